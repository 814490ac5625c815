package com.Zenrilin.newsongs;

/**
 * How podcast tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
