package com.Zenrilin.newsongs;

/**
 * A cache request held for the cache service. Audio549605 only clears its field when that
 * service disconnects, so it has no members.
 */
class PendingCacheAction {
}
