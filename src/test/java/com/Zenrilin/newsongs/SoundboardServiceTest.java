/*
 * Drives SoundboardService through onStartCommand with the action intents it answers. Each test
 * checks its playback state, position, now-playing text, foreground notification and audio focus.
 * Every test starts from AppHost.freshProcess(), a service created by Robolectric, and a two-track
 * playlist of shipped tones. The position only moves when a test advances the main looper's clock,
 * so expected positions follow the millis elapsed.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void start() {
        AppHost.freshProcess();
        // MediaInfo(1000, 0) means each source lasts 1000 ms and prepares without delay, so
        // playback starts on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio549605/playlist_992110_850642_549605";
        // Two file tracks in the shipped playlist folder: index 0 is Tone A and index 1 is Tone B.
        builder.setTracks(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"Tone A", "Tone B"},
                new String[2], new String[] {"file", "file"});
        service.setPlaylist(builder.build());
    }

    private void send(String action) {
        // Every action gets the same prefix and names track 0; startId is always 1 here.
        service.onStartCommand(new Intent("com.Zenrilin.newsongs.soundboard.action." + action)
                .putExtra("com.Zenrilin.newsongs.extra.TRACK_INDEX", 0), 0, 1);
        // Runs the work posted to the main thread so the state is current before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elapse(long millis) {
        // Advances the main looper's clock, which is what moves the playing position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachActionWithTransientDuckingFocus() {
        send("PLAY");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Focus is asked for as transient with ducking allowed, and the request pauses instead of
        // lowering the volume.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        assertTrue(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.willPauseWhenDucked());

        elapse(500);
        // A second PLAY after 500 ms restarts the track, so the position is back to 0.
        send("PLAY");
        assertEquals(0, service.getPosition());

        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // PAUSE_IF_PLAYING on a paused clip changes nothing.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY");

        // After 300 ms of play, REWIND must bring the position back to 0.
        elapse(300);
        send("REWIND");
        assertEquals(0, service.getPosition());
        send("SKIP");
        // SKIP moves from index 0 to the next track.
        assertEquals("Tone B", service.getNowPlayingText());

        // A URL action carries the clip's address as data and its title as an extra, and plays
        // that clip in place of the playlist track.
        service.onStartCommand(new Intent("com.Zenrilin.newsongs.soundboard.action.URL",
                Uri.parse("http://localhost:8000/remote.wav")).putExtra("com.Zenrilin.newsongs.extra.TITLE", "Clip"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clip", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // STOP hands back the same request object the service kept in audioFocusRequest.
        assertSame(service.audioFocusRequest, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    /** A paused url clip resumes where it stopped, with a playlist and without one. */
    @Test
    public void pausedUrlClipResumes() {
        service.onStartCommand(new Intent("com.Zenrilin.newsongs.soundboard.action.URL",
                Uri.parse("http://localhost:8000/remote.wav")).putExtra("com.Zenrilin.newsongs.extra.TITLE", "Clip"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        elapse(300);
        // The first round runs with the playlist set; the second runs after setPlaylist(null) at
        // the end of the first round.
        for (String resume : new String[] {"PLAY_IF_PAUSED", "PLAY"}) {
            send("PAUSE");
            // There is no TRACK_INDEX extra, so the service must resume the clip rather than a
            // playlist track.
            service.onStartCommand(new Intent("com.Zenrilin.newsongs.soundboard.action." + resume), 0, 3);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals("Clip", service.getNowPlayingText());
            // At least the 300 ms played before the first pause; no idle follows the resume, so
            // the clock has not moved since.
            assertTrue(service.getPosition() >= 300);
            service.setPlaylist(null);
        }
    }

    /** Unplugged headphones pause a playing clip, and leave a stopped one stopped. */
    @Test
    public void noisyAudioPauses() {
        send("PLAY");
        // This is the broadcast sent when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        send("STOP");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        // The same broadcast leaves a stopped service stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
