/*
 * Declares the one callback that records a cache state against a source uri.
 */
package com.Zenrilin.newsongs;

public interface CacheController {
    void setStatus(String fromUri, CacheItem.CacheItemState status);
}
