/*
 * Each test builds its playlist through Playlist.Builder, mostly through threeTracks, then checks
 * the indexes that next, previous and the index helpers return and the current index they leave,
 * with no service or screen involved.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Playlist rules: advancing by repeat and shuffle modes, previous, index checks, identity, and
 * the tracks built from the shipped arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three file tracks, a.wav to c.wav, titled A to C, at indexes 0 to 2.
     */
    private static Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "folder";
        builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"});
        return builder.build();
    }

    @Test
    public void nextFollowsRepeatModeAtTrackEndAndWrapsOnManualNext() {
        Playlist playlist = threeTracks();
        // A new playlist's first track-end advance returns 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));

        // ONE_TRACK repeats on track end, returning 0 again, but a manual next still moves on to
        // 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index, 2, ALL_TRACKS wraps to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, a manual next from 2 still wraps to 0, while a track end from 2 returns
        // -1 and also sets the current index to -1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist playlist = threeTracks();
        playlist.mode = Playlist.Mode.SHUFFLE;
        // With order [2, 0, 1], the first advance goes to 2 and the next to 0; previous from 0
        // goes back to 2, and from 2, first in the order, it stays at 2.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
        assertEquals(2, playlist.previous());
        // Track 1 is last in the order, so with repeat off its end returns -1.
        playlist.setCurrentIndex(1);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));

        // A new order keeps the current track first and holds every track once.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        assertEquals(Integer.valueOf(1), playlist.shuffleOrder.get(0));
        // Sorting a copy turns the permutation check into a plain list comparison.
        ArrayList<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
    }

    @Test
    public void previousStaysAtFirstTrack() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        // previous from index 0 stays at 0 rather than wrapping or going to -1.
        assertEquals(0, playlist.previous());
        assertEquals(0, playlist.previous());
        assertEquals("a.wav", playlist.getCurrentItem().uri);
    }

    @Test
    public void invalidIndexesAndIdentity() {
        Playlist playlist = threeTracks();
        // Index 3 is one past the end of a three-track list; an out-of-range setCurrentIndex
        // leaves -1, and -1 is not reported as current.
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(-1));
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));

        Playlist other = threeTracks();
        other.items.clear();
        // isSameAs goes by id, not items: an emptied copy still matches, a changed id does not,
        // and null does not.
        assertTrue(playlist.isSameAs(other));
        other.id = "another";
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void shippedArraysGiveTypedTracksInTheirFolder() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio549605/playlist_992110_850642_549605";
        builder.setTracks(res.getStringArray(R.array.Audio549605_track_files),
                res.getStringArray(R.array.Audio549605_track_titles),
                res.getStringArray(R.array.Audio549605_track_descriptions),
                res.getStringArray(R.array.Audio549605_track_types));
        Playlist playlist = builder.build();

        assertEquals(builder.path, playlist.folder);
        // The shipped arrays give five tracks: an asset at 0, a downloadable URL at 2, a live
        // stream at 3 that is not downloadable, and a playlist entry at 4.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(4).type);
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void itemSurvivesParcelAndMatchesOtherSpellings() {
        AudioItem item = new AudioItem("http://localhost:8000/a%20b.wav", "T", "D", AudioItem.Type.URL);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        // Rewinds to position 0 before reading, since a parcel reads from its current data
        // position.
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertEquals(item.hashCode(), copy.hashCode());

        // isSame treats the leading space, the upper-case scheme, a space in place of %20 and the
        // trailing slash as the same address, while equals does not, and AudioItem.none() does not
        // match the item.
        AudioItem other = new AudioItem(" HTTP://localhost:8000/a b.wav/", null, null, AudioItem.Type.URL);
        assertTrue(AudioItem.isSame(item, other));
        assertFalse(item.equals(other));
        assertFalse(AudioItem.isSame(item, AudioItem.none()));
    }
}
