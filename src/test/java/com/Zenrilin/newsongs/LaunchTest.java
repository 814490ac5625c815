/*
 * Launches the screen once and reads the text of each laid-out row to check the shipped list
 * before anything plays: the first four titles in order, no row for the web playlist entry, a No
 * track header, and the play button shown with pause gone.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** The web playlist's entry gives way to its tracks, which follow the other shipped ones. */
    @Test
    public void launchedScreenListsShippedTracksWithNoTrackControls() {
        Audio549605 activity = AppHost.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only rows attached as child views are read, so the check covers what the RecyclerView
        // has laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote Song", "Live Radio"), rows.subList(0, 4));
        assertFalse(rows.contains("Web Playlist"));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
