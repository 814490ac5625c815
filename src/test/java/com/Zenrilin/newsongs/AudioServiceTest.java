package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Audio549605 activity;
    private AudioService service;

    @Before
    public void launch() {
        activity = AppHost.launch().get();
        service = AppHost.service(AudioService.class);
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    @Test
    public void tappedRowPlaysAndControlsDriveTheService() {
        tap(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(android.R.id.text1)).getTypeface().getStyle());

        elapse(300);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        assertEquals(600, service.getPosition());

        tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(activity.findViewById(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(600, service.getPosition());

        tap(activity.findViewById(R.id.next));
        assertEquals("Remote Song", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(service.isStreaming());
        tap(activity.findViewById(R.id.prev));
        assertEquals("Tone B", service.getNowPlayingText());

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }
}
