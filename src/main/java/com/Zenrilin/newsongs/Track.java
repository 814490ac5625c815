package com.Zenrilin.newsongs;

/**
 * A Shoutcast stream's status, as its 7.html page gives it. A nonzero streamStatus means the
 * stream is online. empty() stands for a stream that was not queried.
 */
public class Track {
    private static final Track EMPTY = new Track(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    Track(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static Track empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
