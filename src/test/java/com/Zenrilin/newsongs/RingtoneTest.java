/*
 * Drives the track list's context menu on a launched Audio549605 and checks each sound choice end
 * to end. For each choice it checks four things: the track's bytes are copied into the matching
 * public folder, the last MediaStore insert carries that path and the type's flag, the system
 * default for the type points at the inserted row, and the toast text is right. Each test
 * registers a fresh LegacyMediaStore before launch, so row ids restart at 1 and match the insert
 * count. A local HttpServer serves the remote track where one is needed and is stopped after the
 * test if still set.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the row's context menu, the
 * live-stream refusal and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Set only by tests that serve a remote track; null means stopServer has nothing to stop.
     */
    private HttpServer server;
    /**
     * A fresh activity for each test; every helper reads views, resources and the content resolver
     * from it.
     */
    private Audio549605 activity;

    /**
     * MediaStore as an app targeting 28 (legacy storage) has it: rows keep the _data path given.
     * Robolectric's own media provider follows scoped storage and needs native SQLite.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Counts inserts; it starts at 0, so the first row id handed out is 1 and the nth is n.
         */
        private int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new count to the given uri, so a first insert into a table returns that
            // table's uri with /1 appended. The values themselves are not kept here.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor; the checks read inserted values from the resolver's recorded
            // insert statements instead.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void launch() {
        // Registered before launch so the activity's MediaStore inserts reach this provider; a new
        // instance per test restarts the id count.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        // Reports external storage as mounted for the copy into the public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Grants storage write at the application level before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = AppHost.launch().get();
    }

    @After
    public void stopServer() {
        // notificationSoundFromAUrlTrack stops and clears the server itself, so this check avoids
        // a second stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void choose(int position, int title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Expects the row to be laid out: findViewHolderForAdapterPosition returns null for a row
        // that is not, and this line would then throw.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press shows the context menu as a framework AlertDialog, read back as the
        // latest dialog.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry whose title text equals the string resource is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(activity.getString(title))) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Callers assert only after this returns, so they see the state after the pick.
        AppHost.settle();
    }

    /** The user's write-settings switch for the app. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ERRORED is the switch off,
        // MODE_ALLOWED is on.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** The file copied into the public folder, registered with MediaStore and set for the type. */
    private void assertSet(int type, String folder, String name, String flag, byte[] content) throws Exception {
        // The copy keeps the track's own file name inside the public folder for the type.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, so this must run right after the set it verifies.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // The type's flag, such as IS_RINGTONE, must be stored as true.
        assertEquals(true, values.getAsBoolean(flag));
        // The row id equals the insert count because LegacyMediaStore numbers rows 1, 2, ... per
        // test. For example, after one insert into a table uri, the default must be that uri plus
        // /1.
        assertEquals(insert.getUri() + "/" + inserts.size(),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, type)));
    }

    private byte[] asset(String name) throws Exception {
        // Reads the bundled copy of the track from the shipped playlist folder to compare byte for
        // byte.
        try (InputStream in = activity.getAssets().open("Audio549605/playlist_992110_850642_549605/" + name)) {
            byte[] bytes = new byte[in.available()];
            // A single read is expected to return the whole asset.
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void ringtoneFromAnAssetTrack() throws Exception {
        // Row 0 is the asset track tone_a.wav.
        choose(0, R.string.audio_context_menu_ringtone);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav",
                MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("tone_a.wav"));
        assertEquals("Tone A is now your ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundFromAUrlTrack() throws Exception {
        final byte[] body = "RIFF remote audio".getBytes("US-ASCII");
        // Port 0 lets the system pick a free port, which is read back below to build the track's
        // url.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/remote.wav", exchange -> {
            // A fixed-length response, so the copy receives exactly the body bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Reads the activity's private playlist field to point row 2 at this server.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(2).uri = "http://localhost:" + server.getAddress().getPort() + "/remote.wav";

        choose(2, R.string.audio_context_menu_notification_sound);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote.wav",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, body);
        assertEquals("Remote Song is now your notification sound.", ShadowToast.getTextOfLatestToast());

        // With the server gone the copy fails, and the screen says so.
        server.stop(0);
        // Cleared so stopServer does not stop it again.
        server = null;
        // Same row, now asking for the ringtone: the download fails and the toast names the type
        // that failed.
        choose(2, R.string.audio_context_menu_ringtone);
        assertEquals("Couldn't set Remote Song as your ringtone.", ShadowToast.getTextOfLatestToast());
    }

    /** Without write-settings access the dialog leads to the system screen; on return it goes on. */
    @Test
    public void alarmSoundAfterTheWriteSettingsStep() throws Exception {
        // With write-settings denied, choosing the alarm sound first shows a dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The positive button must start the system write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Access is granted while the user is away on that screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED, yet the alarm is expected to be set afterwards, so
        // the outcome follows the granted switch rather than the code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_b.wav",
                MediaStore.Audio.AudioColumns.IS_ALARM, asset("tone_b.wav"));
        assertEquals("Tone B is now your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 3 is the shipped live stream.
        choose(3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // No ringtone default was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheListeningToText() {
        choose(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the title followed by the track's url; row 2 keeps its shipped url
        // here because each test launches a new activity.
        assertEquals("Listening to Remote Song http://localhost:8000/remote.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
