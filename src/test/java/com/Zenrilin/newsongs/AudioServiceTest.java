/*
 * Robolectric tests that drive the playback service through the Audio549605 screen, and in the
 * last test through start intents alone. Each test except the last begins with launch(), which
 * fills the shared fields for the activity controller, the activity and the service that the
 * helpers and assertions use. The helpers that act on the UI or the clock call AppHost.settle()
 * afterwards, so assertions run after each action's follow-up work. Time passes only through
 * elapse(), so track ends and the repeat and shuffle advances happen at points the test picks.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private ActivityController<Audio549605> controller;
    private Audio549605 activity;
    private AudioService service;

    /**
     * Must run before the other instance helpers, since row, tap, menu and text all read the
     * activity field it sets, and the service field is what the assertions query.
     */
    private void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        service = AppHost.service(AudioService.class);
    }

    /**
     * Uses getChildAt, so the index counts laid-out child views of the RecyclerView rather than
     * adapter positions.
     */
    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        AppHost.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given span and runs whatever falls due within it,
     * which is how a 1 s track reaches its end with no real waiting.
     */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    private static String notificationText(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void tappedRowPlaysAndControlsDriveTheService() {
        launch();
        // Row 1 is Tone B, whose total reads 0:01; one tap updates the header, swaps play for
        // pause and bolds that row's title.
        tap(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(android.R.id.text1)).getTypeface().getStyle());

        elapse(300);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Invokes the registered listener directly with fromUser set to true, as a user drag
        // would, and expects the service to seek to exactly 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        AppHost.settle();
        assertEquals(600, service.getPosition());

        tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed-time view is expected to be hidden after 500 ms and shown
        // again once playback resumes.
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        tap(activity.findViewById(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Resuming keeps the point sought to, so the position can only have grown from 600.
        assertTrue(service.getPosition() >= 600);

        // Next from Tone B lands on Remote Song, which plays by streaming, and previous then
        // returns to Tone B.
        tap(activity.findViewById(R.id.next));
        assertEquals("Remote Song", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(service.isStreaming());
        tap(activity.findViewById(R.id.prev));
        assertEquals("Tone B", service.getNowPlayingText());

        // Stop from the menu resets the header to No track with a 0:00 elapsed time.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Tone A lasts 1 s; the last row is a web track (2 s here), whether or not the .m3u is served. */
    @Test
    public void trackEndGoesOnByRepeatAndShuffle() {
        // Repeat is off at first, so the end of the last row stops playback instead of wrapping.
        launch();
        int last = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() - 1;
        tap(row(last));
        // Two seconds covers the 2 s web track, so it has ended before the check.
        elapse(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));

        // The chosen mode is stored under REPEAT_MODE in the screen's private preferences as the
        // enum name.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.Zenrilin.newsongs.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        tap(row(last));
        // With ALL_TRACKS the end of the last row wraps to row 0, Tone A.
        elapse(2000);
        assertEquals("Tone A", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Tone A lasts 1 s, so after 1000 ms ONE_TRACK has restarted it; a position under 500 ms
        // shows a fresh start rather than a continuation.
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", service.getNowPlayingText());
        assertTrue(service.getPosition() < 500);

        menu(R.id.repeat_mode_off);
        // Shuffle is switched on from the indicator view, not from the menu.
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.Mode.SHUFFLE, service.getMode());
        // The entry at position 1 of the shuffle order is the track the test expects to follow
        // once the current 1 s track ends.
        int next = service.getPlaylist().shuffleOrder.get(1);
        elapse(1000);
        assertEquals(next, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(next).title, text(R.id.track_title));
    }

    @Test
    public void notificationFocusAndReconnectingScreen() {
        launch();
        tap(row(0));
        // Playing puts the service in the foreground, and the notification text pairs the title
        // with the state in parentheses.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A (playing)", notificationText(notification));
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Playback asks for AUDIOFOCUS_GAIN, the lasting kind of focus, rather than a transient
        // one.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        // A transient loss pauses, shows the play button and leaves the foreground; regaining
        // focus resumes playing.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Stopping the activity leaves the service playing, and a newly built second screen picks
        // up the current track and shows the pause button.
        controller.pause().stop();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Audio549605 second = Robolectric.buildActivity(Audio549605.class).setup().get();
        AppHost.settle();
        assertEquals("Tone A", ((TextView) second.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Follows the content PendingIntent of the last foreground notification to the intent it
     * saved, and returns the class name of that intent's target component.
     */
    private String notificationScreen() {
        return shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName();
    }

    /** The expanded list, and the one loaded from its file on the next start, name the screen. */
    @Test
    public void playingNotificationOpensTheScreen() {
        launch();
        tap(row(0));
        assertEquals(Audio549605.class.getName(), notificationScreen());
        // Destroying this screen and launching again makes the second check run against the screen
        // built on the next start.
        controller.pause().stop().destroy();
        launch();
        tap(row(1));
        assertEquals(Audio549605.class.getName(), notificationScreen());
    }

    @Test
    public void rowSharingThePlayingUrlPlaysItself() {
        launch();
        // Reads the screen's private playlist field by reflection so row 3 can be given row 2's
        // URI; tapping row 3 must then play row 3 under its own title and bold that row.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(3).uri = playlist.getUri(2);
        tap(row(2));
        tap(row(3));
        assertEquals("Live Radio", text(R.id.track_title));
        assertEquals("Live Radio", service.getNowPlayingText());
        assertEquals(Typeface.BOLD, ((TextView) row(3).findViewById(android.R.id.text1)).getTypeface().getStyle());
    }

    /** After a refresh the playing row stays marked, and its end moves on to the next row. */
    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        launch();
        tap(row(1));
        menu(R.id.refresh);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(android.R.id.text1)).getTypeface().getStyle());
        // Tone B lasts 1 s, so a 1000 ms wait ends it and lets the refreshed list supply the next
        // track.
        elapse(1000);
        assertEquals("Remote Song", text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        launch();
        tap(row(2));
        menu(R.id.share);
        // The share intent is captured as the next started activity, and its EXTRA_TEXT joins the
        // title with the track URL.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Song http://localhost:8000/remote.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Driven directly: a PLAY for another playlist loads it and plays once it arrives, a cached
     * track plays from its file, and an asset that is missing reports an error.
     */
    @Test
    public void broadcastsStatesAndPlaysAPlaylistOnceItArrives() {
        // No screen is launched here; the service is built on its own and driven only by
        // onStartCommand.
        AppHost.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Sets media durations by data source: a path starting with /cache reports 3000 ms and
        // anything else 1000 ms, so a duration shows whether a track played from the cache.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").startsWith("/cache") ? 3000 : 1000, 0));
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.Zenrilin.newsongs.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logs each event as its action without the 32-character
                // com.Zenrilin.newsongs.broadcast. prefix, followed by a space and the value of a
                // known extra if one is present; if several are present, the last in the list
                // wins.
                String extra = "";
                for (String name : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("com.Zenrilin.newsongs.extra." + name)) {
                        extra = " " + intent.getStringExtra("com.Zenrilin.newsongs.extra." + name);
                    }
                }
                events.add(intent.getAction().substring(32) + extra);
            }
        }, filter);
        // Three tracks: an asset, an asset named gone.wav that the test expects to fail, and a
        // URL.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio549605/playlist_992110_850642_549605";
        builder.setTracks(new String[] {"tone_a.wav", "gone.wav", "http://localhost:8000/remote.wav"},
                new String[] {"Tone A", "Gone", "Remote Song"}, new String[3], new String[] {"file", "file", "url"});
        Playlist playlist = builder.build();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();

        // The PLAY names a playlist id the service does not hold yet, so it starts the supplied
        // load PendingIntent and stays Stopped; track 0 plays only once onPlaylistLoaded delivers
        // the list.
        Intent load = Audio549605_PlaylistManager.createLoadIntent(app, "Audio549605_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.Zenrilin.newsongs.extra.TRACK_INDEX", 0)
                .putExtra("com.Zenrilin.newsongs.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.Zenrilin.newsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        AudioService.onPlaylistLoaded(playlist);
        // Idling the main looper delivers the local broadcasts, which must arrive in this order,
        // with Preparing before the track change and Playing last.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone A",
                "STATE_CHANGED Playing"), events);
        assertEquals(1000, service.getDuration());

        // Maps the remote URL to /cache/remote.wav and marks it retained; the two NEXT commands go
        // from 0 to 1 to 2, and the 3000 ms duration with isStreaming false shows Remote Song
        // played from that path.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath("http://localhost:8000/remote.wav", "/cache/remote.wav");
        cache.setRetained("http://localhost:8000/remote.wav", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remote Song", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());

        events.clear();
        // Previous goes back to Gone, whose failure ends in Stopped, an empty now-playing text and
        // an error naming the track, after which the position reads -1.
        service.onStartCommand(new Intent(service.getPreviousAction()), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Gone",
                "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Gone"), events);
        assertEquals(-1, service.getPosition());
        // A PAUSE after the failure still sets Paused, and the now-playing text reads Gone again.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 5);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Gone", service.getNowPlayingText());
        // Unregisters the cache so later tests do not see it.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
