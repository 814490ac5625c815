/*
 * Robolectric tests of the audio cache, run against a local HTTP server that answers with a normal
 * wav body, an HTML page or a wav body sent in two parts. Each test launches the screen through
 * AppHost and drives downloads, cancels, deletes and playback through the track context menu,
 * usually a menu pick followed by AppHost.settle. The checks look at the cache service's map, the
 * saved audio_cache.dat file, the files under audio_cache and the local broadcasts the cache
 * sends. Two latches pause the split answer, so a test can act while a download is still in
 * flight.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Forty thousand zero bytes; the slow answer splits them after the first 8192.
     */
    private static final byte[] AUDIO = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last segment of each cache broadcast action, such as DOWNLOADED, in the order received;
     * filled by the receiver that launch registers.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down by the slow handler once its first part is flushed, so the test knows the
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow handler before the rest of the body; tearDown also counts it down, so a
     * handler left waiting does not sit out its ten seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ActivityController<Audio549605> controller;
    private Audio549605 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/remote.wav", ex -> answer(ex, "audio/wav", AUDIO, false));
        server.createContext("/page.wav", ex -> answer(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow.wav", ex -> answer(ex, "audio/wav", AUDIO, true));
        // A cached thread pool lets the slow handler block without holding up the other answers.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The slow handler is released before the server stops, so its thread can finish.
        slowRelease.countDown();
        server.stop(0);
    }

    /** A slow answer sends its first part and waits for the test before the rest. */
    private void answer(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full 40000-byte length is declared even for the slow answer, so the client waits for
        // the rest instead of seeing the body end after 8192.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, slow ? 8192 : body.length);
            if (slow) {
                out.flush();
                slowStarted.countDown();
                // The wait is bounded, so a test that never releases the handler still lets it
                // write the rest and return.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(body, 8192, body.length - 8192);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away
        }
    }

    private void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        cache = AppHost.service(AudioCacheService.class);
        // Listens on the broadcast manager of this launch
        IntentFilter filter = new IntentFilter();
        // The receiver keeps only the text after the last dot, so broadcasts holds DOWNLOADED,
        // ERROR or DELETED.
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED"}) {
            filter.addAction("com.Zenrilin.newsongs.AudioCache.broadcast." + action);
        }
        // With CATEGORY_DEFAULT in the filter, intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered again on each launch, because AppHost.launch drops the previous
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    private Playlist playlist() {
        // Read by reflection so a test can point a track at the local server.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** Picks the context-menu entry of the group for the track; false when the menu lacks it. */
    private boolean select(int group, int position) {
        // The menu is built for the given position and the first item of the group is chosen; the
        // result is what onContextItemSelected returns, so an entry that is listed but not handled
        // also reads false.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return activity.onContextItemSelected(item);
            }
        }
        return false;
    }

    /** The file name the download notification shows. */
    private String progressText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no download notification is posted.
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Settles until the condition holds, for work on AsyncTask threads. */
    private static void settleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds; each round sleeps 20 ms and settle sleeps at least four times 30 ms,
        // so a condition that does not come true gives up after at least 14 seconds and leaves the
        // following assertion to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
    }

    @Test
    public void downloadAndPlayIsKeptAcrossRestartAndDeleted() throws Exception {
        launch();
        String url = base + "/remote.wav";
        // Track 2 is pointed at the local server so its download reaches it.
        playlist().getItem(2).uri = url;
        // Group 11 downloads and then plays, as the assertions that follow show.
        assertTrue(select(11, 2));
        AppHost.settle();

        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(url).state);
        File file = new File(cache.getPath(url));
        assertEquals(app.getExternalFilesDir("audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The map is saved in private storage under audio_cache.dat, the file the restart below
        // reads back.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The autoplay intent played the downloaded file, not the url.
        AudioService audio = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertFalse(audio.isStreaming());
        // Once the track is cached, group 12 gives false.
        assertFalse(select(12, 2));

        // Restart: the screen and the services go, the map comes back from audio_cache.dat.
        controller.pause().stop().destroy();
        // AppHost.launch clears its services map, so every running service is destroyed here
        // first, as on a real restart.
        for (ServiceController<?> service : AppHost.services.values()) {
            service.destroy();
        }
        launch();
        // The new screen has its own playlist, so track 2 is pointed at the url again.
        playlist().getItem(2).uri = url;
        // The new cache service can know the url only from the saved file.
        assertTrue(cache.isCached(url));

        assertTrue(select(19, 2));
        // DELETED comes from background work, so settle alone may not be enough.
        settleUntil(() -> broadcasts.contains("DELETED"));
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // With the file gone, group 12 is handled again.
        assertTrue(select(12, 2));
    }

    private AudioCacheMap savedMap() throws IOException {
        try (InputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
            return AudioCacheMap.readFrom(in);
        }
    }

    /**
     * What the device does once nothing binds the cache service: it destroys the service unless it
     * was started and has not stopped itself since.
     */
    private void unbound(boolean started) {
        // containsKey keeps a second call from destroying a service an earlier call already
        // removed.
        if (AppHost.services.containsKey(AudioCacheService.class) && (!started || shadowOf(cache).isStoppedBySelf())) {
            AppHost.services.remove(AudioCacheService.class).destroy();
        }
    }

    @Test
    public void downloadEndingAfterTheScreenStopsIsRecorded() throws Exception {
        launch();
        String url = base + "/remote.wav";
        playlist().getItem(2).uri = url;
        // Group 12 starts a download without playing it.
        assertTrue(select(12, 2));
        // Every start but the download's own work reaches its service at once, as on the device.
        Intent download = null;
        boolean started = false;
        // The FileDownloader intent is kept aside, so the download finishes only after the screen
        // has stopped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // Whether the cache service was started decides in unbound whether it may be
                // destroyed.
                started = true;
                AppHost.services.get(AudioCacheService.class).withIntent(intent).startCommand(0, 1);
            } else {
                download = intent;
            }
        }
        controller.pause().stop();
        AppHost.settle();
        // With the screen stopped nothing binds the cache service, so it is destroyed here unless
        // it was started and has not stopped itself.
        unbound(started);
        // The download runs only now, with the screen gone and the cache service perhaps gone too.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        AppHost.settle();
        unbound(started);
        assertFalse(AppHost.services.containsKey(AudioCacheService.class));
        // No screen or cache service has to survive for this: the saved file itself records the
        // download.
        assertTrue(savedMap().isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, savedMap().getStatus(url));

        launch();
        playlist().getItem(2).uri = url;
        // Group 14 plays the track, which must come from the cached file rather than a stream.
        assertTrue(select(14, 2));
        AppHost.settle();
        assertFalse(AppHost.service(AudioService.class).isStreaming());
        assertTrue(select(19, 2));
    }

    /**
     * A cold start syncs the map once it has loaded: a file gone since loses its retention, and
     * on an unmetered network a queued download resumes.
     */
    @Test
    public void coldStartSyncsTheLoadedMap() throws Exception {
        String queued = base + "/remote.wav";
        String gone = base + "/gone.wav";
        Playlist.Builder builder = new Playlist.Builder(app);
        // The playlist is saved where the screen loads it at start, so the launch sees these two
        // tracks.
        builder.path = "Audio549605/playlist_992110_850642_549605";
        builder.setTracks(new String[] {queued, gone}, new String[] {"Queued", "Gone"}, new String[2],
                new String[] {"url", "url"});
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio549605_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        // queued is only marked QUEUED; gone has retention and a path to a file that is never
        // written.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setState(queued, CacheItem.CacheItemState.QUEUED);
        saved.setPath(gone, new File(app.getExternalFilesDir("audio_cache"), "gone.wav").getPath());
        saved.setRetained(gone, true);
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            saved.writeTo(out);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network counts as unmetered, which lets the queued download resume.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        // The sync and the download run in the background, so the test waits until the queued url
        // is cached.
        settleUntil(() -> cache.isCached(queued));

        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(queued).state);
        assertFalse(cache.isCached(gone));
        // Track 1 is gone, which lost its cached state, so group 12 is handled for it again.
        assertTrue(select(12, 1));
    }

    /**
     * A cold start with no saved playlist: the map loads before the expansion ends, and the sync
     * runs once the expanded list arrives, so a file gone since loses its retention.
     */
    @Test
    public void coldStartSyncsTheMapWithTheExpandedList() throws Exception {
        // This uri is the one the expanded list gives track 2, as the first assertion below
        // checks.
        String gone = "http://localhost:8000/remote.wav";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(gone, new File(app.getExternalFilesDir("audio_cache"), "remote.wav").getPath());
        saved.setRetained(gone, true);
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            saved.writeTo(out);
        }
        // Without a saved playlist the screen has to build the list by expansion.
        app.deleteFile("Audio549605_playlist.json");
        launch();
        // The sync runs after the expansion, so the test waits for the retention to drop.
        settleUntil(() -> !cache.isCached(gone));

        assertEquals(gone, playlist().getUri(2));
        assertFalse(cache.isCached(gone));
        assertTrue(select(12, 2));
    }

    @Test
    public void cancellingAQueuedEntryWithNoDownloadFreesIt() {
        launch();
        String uri = playlist().getUri(2);
        // QUEUED, though no FileDownloader was started for it.
        cache.setStatus(uri, CacheItem.CacheItemState.QUEUED);
        // A queued track gives false for group 12, while group 13 cancels it.
        assertFalse(select(12, 2));
        assertTrue(select(13, 2));
        AppHost.settle();
        // After the cancel the entry is free again, so group 11 is handled.
        assertTrue(select(11, 2));
    }

    /** Play, pause, restart and stop from the context menu act on the service's current track. */
    @Test
    public void playbackEntriesActOnTheCurrentTrack() {
        launch();
        AudioService audio = AppHost.service(AudioService.class);
        // Before anything plays, group 16 gives false.
        assertFalse(select(16, 2));
        assertTrue(select(14, 2));
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertTrue(select(16, 2));
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        // A nonzero position lets the return to 0 after group 18 show.
        audio.seekTo(500);
        assertTrue(select(18, 2));
        AppHost.settle();
        assertEquals(0, audio.getPosition());
        assertTrue(select(17, 2));
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void htmlAnswerAndUnreachableServerGiveError() throws IOException {
        launch();
        String page = base + "/page.wav";
        // download returns true once it starts; the HTML content type makes it end as ERROR with
        // no file kept.
        assertTrue(cache.download(page, false, false, null));
        AppHost.settle();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getPath(page)).exists());
        // Exactly one broadcast so far; the failed download sent no second one.
        assertEquals(1, broadcasts.size());

        int closedPort;
        // Closing the socket at once leaves a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/remote.wav";
        cache.download(unreachable, false, false, null);
        AppHost.settle();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(unreachable).state);
        // The refused connection adds a second broadcast.
        assertEquals(2, broadcasts.size());
        assertFalse(cache.isCached(unreachable));
    }

    @Test
    public void cancelStopsRunningDownloadAndRepeatedRequestStartsNothing() throws Exception {
        launch();
        String url = base + "/slow.wav";
        playlist().getItem(2).uri = url;
        assertTrue(select(12, 2));
        // A repeated request returns true but adds no start: the queue holds only the cache
        // service start and one downloader.
        assertTrue(cache.download(url, false, false, null));
        assertEquals(AudioCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The downloader runs on its own thread, as its worker would, and the cancel reaches the
        // service through onStartCommand while the download waits on the server.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // onHandleIntent runs on its own thread, as the IntentService worker would, so the main
        // looper stays free for settle.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // The notification shows the file name once the first part has arrived.
        settleUntil(() -> "slow.wav".equals(progressText()));
        assertEquals("slow.wav", progressText());
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, cache.getItem(url).state);
        // Group 13 cancels, which starts the intent handed to the downloader next.
        assertTrue(select(13, 2));
        // startId 2 follows the start of the download itself.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the rest of the body lets the blocked read end, so the downloader can act on
        // the cancel.
        slowRelease.countDown();
        worker.join(10000);
        AppHost.settle();

        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void offlineDownloadStartsNothing() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        String url = base + "/remote.wav";
        assertFalse(cache.download(url, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasEntry(url));
    }

    /** A download that finishes after its map stopped being current is written to that map's file. */
    @Test
    public void downloadForAnotherMapIsRecordedInItsFile() throws IOException {
        launch();
        String url = base + "/remote.wav";
        File target = new File(app.getExternalFilesDir("audio_cache"), "other.wav");
        // The intent names other.dat as its map file, as a download queued for a map that is no
        // longer current would.
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra("com.Zenrilin.newsongs.extra.FROM_URI", url)
                .putExtra("com.Zenrilin.newsongs.extra.TO_PATH", target.getPath())
                .putExtra("com.Zenrilin.newsongs.extra.AUDIO_CACHE_FILENAME", "other.dat");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        AppHost.settle();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The current map gets no entry for the url.
        assertFalse(cache.hasEntry(url));
        try (InputStream in = new FileInputStream(app.getFileStreamPath("other.dat"))) {
            AudioCacheMap other = AudioCacheMap.readFrom(in);
            assertTrue(other.isCached(url));
            assertEquals(target.getPath(), other.getPath(url));
        }
        // That file can be loaded without becoming current, and loaded again once it changes
        Intent load = new Intent("com.Zenrilin.newsongs.AudioCache.action.LOAD_CACHE")
                .putExtra("com.Zenrilin.newsongs.extra.FILENAME", "other.dat");
        // LOAD_CACHE loads other.dat into its own map; the last assertion checks that the current
        // file stays audio_cache.dat.
        cache.onStartCommand(load, 0, 1);
        AppHost.settle();
        assertTrue(AudioCacheService.getCache("other.dat").isCached(url));
        try (OutputStream out = app.openFileOutput("other.dat", 0)) {
            // other.dat is overwritten with an empty map, so the second load must read the file
            // again to drop the url.
            new AudioCacheMap(null).writeTo(out);
        }
        cache.onStartCommand(load, 0, 2);
        AppHost.settle();
        assertFalse(AudioCacheService.getCache("other.dat").isCached(url));
        assertEquals("audio_cache.dat", cache.currentFile);
    }

    @Test
    public void leftoverCacheFileIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap leftover = new AudioCacheMap(null);
        leftover.setPath("http://localhost/old.wav", "/old.wav");
        leftover.setRetained("http://localhost/old.wav", true);
        // A cache file under the name Audio549605_cache.dat, which launch merges into the current
        // map and then deletes.
        try (OutputStream out = app.openFileOutput("Audio549605_cache.dat", 0)) {
            leftover.writeTo(out);
        }
        launch();
        File leftoverFile = app.getFileStreamPath("Audio549605_cache.dat");
        settleUntil(() -> !leftoverFile.exists());

        assertTrue(cache.isCached("http://localhost/old.wav"));
        assertFalse(leftoverFile.exists());
        // The deleted name is recorded as not found, which keeps the merge from running twice.
        assertTrue(AudioCacheService.isNotFound(app, "Audio549605_cache.dat"));
        // The == check confirms that the service's map is the same instance registered under
        // audio_cache.dat.
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.cache);
    }

    /**
     * Coming back to the screen syncs the map: retention needs the file, a DOWNLOADED entry
     * without its file is reset, and a track that is not playing any more is STOPPED.
     */
    @Test
    public void syncFollowsFilesOnDiskAndPlayer() throws Exception {
        launch();
        File dir = app.getExternalFilesDir("audio_cache");
        File present = new File(dir, "present.wav");
        Files.write(present.toPath(), AUDIO);
        String[] uris = new String[4];
        for (int i = 0; i < 4; i++) {
            uris[i] = playlist().getItem(i).uri;
            // Track 1 points at present.wav, which exists; tracks 0, 2 and 3 point at files never
            // written.
            cache.cache.setPath(uris[i], new File(dir, i == 1 ? "present.wav" : "missing" + i + ".wav").getPath());
        }
        // Track 0 is retained without its file and track 1 with it.
        cache.setRetained(uris[0], true);
        cache.setRetained(uris[1], true);
        cache.setStatus(uris[2], CacheItem.CacheItemState.DOWNLOADED);
        // PLAYING, although the player is not playing track 3.
        cache.setStatus(uris[3], CacheItem.CacheItemState.PLAYING);

        // Stopping and restarting the screen starts a CacheSyncTask, read back through the
        // cacheTask field.
        controller.stop().restart();
        AppHost.settle();
        Audio549605.CacheSyncTask task = ReflectionHelpers.getField(activity, "cacheTask");
        // The test waits for the task's background work, then settles for whatever it leaves on
        // the main looper.
        task.get(10, TimeUnit.SECONDS);
        AppHost.settle();

        assertFalse(cache.getItem(uris[0]).retained);
        assertTrue(cache.getItem(uris[1]).retained);
        assertEquals(CacheItem.CacheItemState.NONE, cache.getItem(uris[2]).state);
        assertEquals(CacheItem.CacheItemState.STOPPED, cache.getItem(uris[3]).state);
    }
}
