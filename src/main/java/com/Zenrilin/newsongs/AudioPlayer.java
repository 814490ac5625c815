/*
 * Wraps one MediaPlayer for one track. The constructor sends completion and errors straight to the
 * AudioService and keeps the prepared event for itself. playWhenReady remembers a start or pause
 * asked for before preparing ends, so onPrepared either starts or stays paused, and then forwards
 * to the service. The prepared flag guards the queries, which give -1 before then. After release
 * the instance is done with.
 */
package com.Zenrilin.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one track. It starts playing as soon as it is prepared, unless paused
 * before that, and then hands the prepared event to the service.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {
    public enum PlayerFeature {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    /**
     * A live stream has no duration to seek in.
     */
    private final boolean liveStream;
    private boolean prepared;
    /**
     * True by default, so a new track plays once prepared unless pause came first.
     */
    private boolean playWhenReady = true;

    AudioPlayer(AudioService service, AudioAttributes attributes, boolean liveStream) {
        this.service = service;
        this.liveStream = liveStream;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Starting before service.onPrepared lets the service's isPlaying check see the track
        // already playing.
        if (playWhenReady) {
            mediaPlayer.start();
        }
        service.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    void start() {
        playWhenReady = true;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void pause() {
        playWhenReady = false;
        // Only a prepared, playing MediaPlayer is paused. Before preparing ends, the cleared flag
        // alone keeps onPrepared from starting.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean supports(PlayerFeature feature) {
        switch (feature) {
            case SEEK_TO:
                // Seeking needs a prepared player and never applies to a live stream.
                return prepared && !liveStream;
            default:
                return false;
        }
    }

    /**
     * This call has no guard of its own, so callers check supports(SEEK_TO) first, as AudioService
     * does.
     */
    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /**
     * -1 until prepared.
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * -1 until prepared and for a stream without a length.
     */
    int getDuration() {
        int duration = prepared ? mediaPlayer.getDuration() : -1;
        // MediaPlayer reports 0 or a negative value when the length is unknown; both become -1.
        return duration > 0 ? duration : -1;
    }

    void release() {
        // The flag is cleared first, so afterwards isPlaying is false and the position getters
        // return -1.
        prepared = false;
        mediaPlayer.release();
    }
}
