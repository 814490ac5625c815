package com.Zenrilin.newsongs;

/**
 * One entry of an AudioCacheMap: the state of a track's download and playback, and the file it
 * was downloaded to. Only retained entries count as cached.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean retained;
    /**
     * Name of the downloaded file inside the cache directory, and its full path.
     */
    public String filename = "";
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    public String path = "";

    /**
     * A new item with no file and state NONE, returned where there is no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
