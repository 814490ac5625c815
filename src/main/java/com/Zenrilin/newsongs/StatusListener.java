package com.Zenrilin.newsongs;

/**
 * Told by an AudioCacheMap when an entry changes state or retention.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
}
