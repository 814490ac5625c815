/*
 * Opens Track info from a row's long-press menu on Audio549605 and checks the dialog's text
 * fields. pickTrackInfo only starts the reader; askTrackInfo then idles the main looper until the
 * activity flags that the info dialog shows. Asset and url tags come from
 * ShadowMediaMetadataRetriever. The live stream's status comes from a local HttpServer that counts
 * requests and answers only once a latch opens, which lets a test hold the reader mid-request and
 * cancel it.
 */
package com.Zenrilin.newsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the row's context menu: tags of an asset and a url track, the status of a live
 * stream read from a local server, a stream whose status can't be read, and a cancelled reader.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line status text is joined with the platform line separator.
     */
    private static final String CRLF = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Counts every request to the status page, including ones still waiting on the gate.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private static void pickTrackInfo(Audio549605 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Track info must be the first menu entry, because index 0 is clicked below.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                ((MenuItem) menu.getAdapter().getItem(0)).getTitle());
        menu.performItemClick(null, 0, 0);
    }

    /** Picks "Track info" and waits for the reader to finish and dialog 2 to show. */
    private static Dialog askTrackInfo(Audio549605 activity, int position) throws InterruptedException {
        pickTrackInfo(activity, position);
        // Polls up to 500 times at 10 ms each, about 5 s; each round idles the main looper so that
        // results the reader posts back get handled.
        for (int i = 0; i < 500 && !activity.showingTrackInfo; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails here if the dialog never showed within the wait.
        assertTrue(activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes dialog 2 with its button, as the user does. */
    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view, whether GONE or INVISIBLE, reads as null, so tests can assert that a
        // field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Points the shipped stream track at a local server whose 7.html gives the body (404 when
     * null) once the gate opens.
     */
    private void serveStatus(Audio549605 activity, final String body, final CountDownLatch gate)
            throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before waiting, so a request still held by the gate already counts.
            statusRequests.incrementAndGet();
            try {
                // A latch of 0 passes at once; a latch of 1 holds the answer until the test counts
                // it down.
                gate.await();
            } catch (InterruptedException e) {
                // If interrupted while held, the exchange is left without a response.
                return;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; the empty write that follows adds
            // nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Row 3 gets the server's root with no path; the reader asks for /7.html there.
        playlist.getItem(3).uri = "http://localhost:" + server.getAddress().getPort();
    }

    @Test
    public void tagsOfAssetAndUrlTracksFillTheDialogThatComesBackAfterRecreate() throws Exception {
        // Robolectric's decoder stands in for the device's; an asset is known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ActivityController<Audio549605> controller = AppHost.launch();
        Audio549605 activity = controller.get();
        // Keyed the same way the transform names the asset's descriptor, so this metadata is found
        // when tone_a.wav is read.
        DataSource asset = DataSource.toDataSource("asset@" + activity.getAssets()
                .openFd("Audio549605/playlist_992110_850642_549605/tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE,
                "First Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = askTrackInfo(activity, 0);
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("The Oscillators", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // There is no album tag, so its heading is hidden too.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        // The description is not one of the added tags.
        assertEquals("A short tone shipped with the app.", text(dialog, R.id.description_text));

        // After the activity is recreated, the info dialog must show again with the same tags.
        controller.recreate();
        AppHost.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("The Oscillators", text(dialog, R.id.artist_text));

        // Robolectric prepares a dialog only when it creates it, so the url track gets a new screen.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/remote.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Album");
        // A fresh launch; the url track's metadata is keyed by the url string rather than a
        // descriptor.
        dialog = askTrackInfo(AppHost.launch().get(), 2);
        // No title tag was added for the url, and the title shown is the row's own name.
        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("Web Album", text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void streamStatusComesFromItsSevenHtmlPage() throws Exception {
        Audio549605 activity = AppHost.launch().get();
        // Fields in order: 3 listeners, status 1, peak 5, max 32, 2 unique, 128 kbps, then the
        // song title, whose own comma is kept.
        serveStatus(activity, "<html><body>3,1,5,32,2,128,Night Song, Live</body></html>",
                new CountDownLatch(0));

        Dialog dialog = askTrackInfo(activity, 3);
        // The station name, a blank line, then the current song.
        assertEquals("Live Radio" + CRLF + CRLF + "Night Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + CRLF + "Listeners: 3 (2 unique)" + CRLF + "Peak listeners: 5" + CRLF
                + "Max listeners: 32" + CRLF + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadableStreamShowsItsTitleOnlyAndIsNotAskedAgain() throws Exception {
        Audio549605 activity = AppHost.launch().get();
        // A null body makes the status page answer 404.
        serveStatus(activity, null, new CountDownLatch(0));

        Dialog dialog = askTrackInfo(activity, 3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        // Exactly one request was made for the failed status.
        assertEquals(1, statusRequests.get());
        close(dialog);

        // A second ask shows the dialog again from the kept title, without a new request.
        assertTrue(askTrackInfo(activity, 3).isShowing());
        assertEquals("Live Radio", activity.trackInfoTitle);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheReader() throws Exception {
        Audio549605 activity = AppHost.launch().get();
        CountDownLatch gate = new CountDownLatch(1);
        serveStatus(activity, "<html><body>1,1,1,32,1,128,Song</body></html>", gate);

        pickTrackInfo(activity, 3);
        // Kept so its state can be checked after the cancel.
        TrackInfoTask task = activity.trackInfoTask;
        // The latest dialog here is the progress dialog, since the server is still holding the
        // reply.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // No pending row is left after the cancel.
        assertEquals(null, activity.pendingItem);

        // Opens the gate so the held request completes after the cancel.
        gate.countDown();
        // About half a second of idling gives any late result time to arrive; the info dialog must
        // still not show.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(activity.showingTrackInfo);
    }
}
