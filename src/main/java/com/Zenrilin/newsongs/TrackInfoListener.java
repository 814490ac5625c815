package com.Zenrilin.newsongs;

/**
 * Receives a track's tags. The info is null when none were found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
