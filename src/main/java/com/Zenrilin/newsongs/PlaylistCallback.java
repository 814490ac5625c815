package com.Zenrilin.newsongs;

/**
 * Result of a stream status lookup: the Track on success, or an error text and code.
 */
interface PlaylistCallback {
    interface Listener {
        void onResult(Track track);

        void onError(String error, int errorCode);
    }
}
