package com.Zenrilin.newsongs;

/**
 * A track's tags, as a lookup gives them to a TrackInfoListener.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
