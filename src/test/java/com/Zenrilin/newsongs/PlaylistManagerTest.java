/*
 * Runs the playlist manager's LOAD, SAVE, EXPAND and CANCEL jobs by calling its handlers directly
 * with intents built from fixed action and extra prefixes, and tests the expander against an
 * in-process HTTP server that serves .m3u bodies. setUp starts that server on a free port, records
 * each manager broadcast, and clears the current playlist so no test inherits another's. Results
 * are read from the manager's status, its current playlist and the recorded broadcasts, which
 * arrive only after run idles the main looper.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playlist manager jobs driven by their intents, and the expander against a local .m3u server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.Zenrilin.newsongs.Audio549605.PlaylistManager.";
    private static final String EXTRA = "com.Zenrilin.newsongs.PlaylistManager.extra.";
    private static final String ID = "Audio549605/playlist_992110_850642_549605";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the slow handler once its request arrives, so a test can wait until a
     * download is under way.
     */
    private final CountDownLatch slowRequest = new CountDownLatch(1);
    /**
     * Holds the slow handler's reply back until counted down; tearDown releases it so stopping the
     * server is not held up.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        AppHost.freshProcess();
        // Port 0 lets the system pick a free port, which is read back after start to form base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The lambda reads base only when a request arrives, after base is set below; the body
        // holds a title line, a relative entry, a blank line and an absolute entry, which the
        // expander test traces.
        server.createContext("/list.m3u", exchange -> reply(exchange,
                "#EXTM3U\n#EXTINF:2,One\nremote.wav\n\n" + base + "other.wav\n"));
        server.createContext("/slow.m3u", exchange -> {
            slowRequest.countDown();
            try {
                // Waits at most 10 s, so a test that never releases cannot hold the server thread
                // indefinitely.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(exchange, "late.wav\n");
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Audio549605_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The content length is the UTF-8 byte count, which can differ from the string's length.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Handles each intent in the given order on the test thread through onHandleIntent, then idles
     * the main looper so the local broadcasts the jobs sent are delivered before the caller checks
     * them.
     */
    private Audio549605_PlaylistManager run(Intent... intents) {
        Audio549605_PlaylistManager manager =
                Robolectric.buildIntentService(Audio549605_PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            manager.onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio549605_PlaylistManager.class);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Two tracks, an asset and a URL on the local server, under the same folder id as the shipped
     * list.
     */
    private Playlist builtPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = ID;
        builder.setTracks(new String[] {"tone_a.wav", base + "b.wav"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"file", "url"});
        return builder.build();
    }

    private String lastBroadcast() {
        // Returns the action of the newest broadcast with PREFIX removed, for example
        // broadcast.PLAYLIST_SAVED.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    @Test
    public void firstStartExpandsShippedTracksAndSaves() {
        // The seed is an empty playlist in the shipped folder; EXPAND must fill it from the four
        // resource arrays and, with the save flag, write the JSON file.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = ID;
        Audio549605_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = intent("EXPAND", "Audio549605_playlist.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio549605_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio549605_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio549605_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio549605_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Created before the job runs, so a live instance exists afterwards to check which list it
        // holds.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        run(expand);

        assertEquals(PlaylistStatus.SAVED, Audio549605_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        assertTrue(new File(app.getFilesDir(), "Audio549605_playlist.json").exists());
        Playlist expanded = Audio549605_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.folder);
        // The audio service is handed the expanded list, not the seed
        assertSame(expanded, service.getPlaylist());
        // The four plain entries come first; the .m3u entry is replaced by its entries, or left
        // out when nothing serves it.
        String[] files = app.getResources().getStringArray(R.array.Audio549605_track_files);
        for (int i = 0; i < 4; i++) {
            assertEquals(files[i], expanded.getUri(i));
        }
        for (AudioItem item : expanded.items) {
            assertFalse(item.type == AudioItem.Type.PLAYLIST);
        }
    }

    @Test
    public void reloadsSavedPlaylistWhileYoungerThanADay() {
        Playlist saved = builtPlaylist();
        saved.setCurrentIndex(1);
        Audio549605_PlaylistManager.setCurrentPlaylist(saved);
        // Saves a two-track list whose current index is 1, then clears the current playlist so the
        // load below has to rebuild it from the file.
        run(intent("SAVE", "saved.dat"));
        Audio549605_PlaylistManager.setCurrentPlaylist(null);

        Intent load = intent("LOAD", "saved.dat");
        // 86,400,000 ms is 24 hours; a file written a moment ago is well inside that, so the
        // status is FRESH.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        run(load);

        assertEquals(PlaylistStatus.FRESH, Audio549605_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Audio549605_PlaylistManager.getCurrentPlaylist();
        // A new object is read back, yet it has the same id and items, index 1, and the original
        // timestamp.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.timestamp, loaded.timestamp);
    }

    @Test
    public void oldFileIsStaleAndMissingFileNotFound() throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(builtPlaylist());
        // 25 * 3600 * 1000 = 90,000,000 ms, which is 25 hours back; the LOAD below carries no
        // MAX_AGE extra, and this age is expected to give STALE, PLAYLIST_NOT_LOADED and no
        // current playlist.
        file.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("old.dat", 0))) {
            file.write(out);
        }
        run(intent("LOAD", "old.dat"));
        assertEquals(PlaylistStatus.STALE, Audio549605_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertNull(Audio549605_PlaylistManager.getCurrentPlaylist());

        // A name with no file behind it gives NOT_FOUND rather than an error.
        run(intent("LOAD", "none.dat"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio549605_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingFileNameIsAnError() {
        Audio549605_PlaylistManager.setCurrentPlaylist(builtPlaylist());
        // A LOAD and a SAVE without a filename end in ERROR_LOADING and ERROR_SAVING, and the
        // manager must not report busy afterwards.
        run(intent("LOAD", null));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio549605_PlaylistManager.getStatus(app));
        assertEquals("broadcast.ERROR", lastBroadcast());
        run(intent("SAVE", null));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio549605_PlaylistManager.getStatus(app));
        assertFalse(Audio549605_PlaylistManager.isBusy(app));
    }

    @Test
    public void expanderAddsM3uEntriesAndLeavesOutOneThatFails() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, new ArrayList<AudioItem>());
        expander.title = "Title";
        // Trace: tone_a.wav stays as entry 0; list.m3u gives remote.wav, resolved against base and
        // titled One by its #EXTINF line, as entry 1, then other.wav, which has no #EXTINF and
        // keeps the entry's title List, as entry 2; missing.m3u has no context on the server and
        // adds nothing; b.wav becomes entry 3, for 4 in all.
        Playlist playlist = expander.expand(
                new String[] {"tone_a.wav", base + "list.m3u", base + "missing.m3u", base + "b.wav"},
                new String[] {"A", "List", "Missing", "B"}, new String[] {"", "", "", ""},
                new String[] {"file", "playlist", "playlist", "url"}).build();

        assertEquals(4, playlist.size());
        assertEquals("tone_a.wav", playlist.getUri(0));
        assertEquals(base + "remote.wav", playlist.getUri(1));
        assertEquals("One", playlist.getItem(1).title);
        assertEquals(AudioItem.Type.URL, playlist.getItem(1).type);
        assertEquals("List", playlist.getItem(2).title);
        assertEquals(base + "b.wav", playlist.getUri(3));
        assertEquals("Title", playlist.title);
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, new ArrayList<AudioItem>());
        // Expansion runs on its own thread because the slow request blocks; the test waits until
        // the server has the request, then cancels.
        Thread worker = new Thread(() -> expander.expand(new String[] {base + "slow.m3u"},
                new String[] {"S"}, new String[] {""}, new String[] {"playlist"}));
        worker.start();
        assertTrue(slowRequest.await(5, TimeUnit.SECONDS));
        expander.cancel();
        // The handler is still held on release, so a worker that ends within 5 s shows that cancel
        // stops the wait without the reply, and a cancelled expander builds null.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void cancelIntentMarksQueuedLoadAndExpandCancelled() {
        Audio549605_PlaylistManager.setCurrentPlaylist(builtPlaylist());
        Audio549605_PlaylistManager manager = run(intent("SAVE", "saved.dat"));
        // CANCEL goes through onStartCommand rather than onHandleIntent and takes effect for the
        // jobs handled after it, so the LOAD and EXPAND below report CANCELLED_LOADING and
        // CANCELLED_EXPANDING.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        manager.onHandleIntent(intent("LOAD", "saved.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio549605_PlaylistManager.getStatus(app));
        manager.onHandleIntent(intent("EXPAND", "saved.dat"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio549605_PlaylistManager.getStatus(app));
    }
}
