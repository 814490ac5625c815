package com.Zenrilin.newsongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default shared preferences.
 */
public class PodcastPreferences {
    /**
     * STREAM until a mode is stored under "playback_mode".
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlaybackMode.valueOf(prefs.getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
