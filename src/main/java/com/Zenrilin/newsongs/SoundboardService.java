/*
 * An AudioService that plays soundboard clips as media with music content. onStartCommand maps the
 * soundboard action strings onto the base class's play, pause, skip, stop, rewind, URL and
 * conditional play or pause operations. The noisy-audio receiver also calls onStartCommand
 * directly, to pause playback when output becomes noisy. Audio focus is requested and abandoned
 * through focusListener, with focusState recording the result; on Android O and later this uses
 * one AudioFocusRequest that is built once and reused. The receiver is registered in onCreate and
 * unregistered in onDestroy, and the track, progress and playback callbacks do nothing here.
 */
package com.Zenrilin.newsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Reacts to ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // This intent is not sent anywhere; it goes straight into this instance's
                // onStartCommand, where its PAUSE action leads to pause(true).
                Intent pauseIntent = new Intent("com.Zenrilin.newsongs.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.Zenrilin.newsongs.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /**
     * Built lazily by buildAudioFocusRequest and kept so the same object is used for both request
     * and abandon.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getAudioType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getPlaybackType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }



    @Override
    public final String getPlayAction() {
        return "com.Zenrilin.newsongs.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.Zenrilin.newsongs.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.Zenrilin.newsongs.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.Zenrilin.newsongs.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.Zenrilin.newsongs.soundboard.action.REWIND";
    }



    @Override
    protected final void onTrackChanged(final String audioSource) {

    }

    @Override
    protected final void onTrackProgress(final String audioSource, final long progress) {
        //Soundboard doesn't notify progress changes
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() { }

    @Override
    protected final void onPlaybackRewound() { }



    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Any exception is swallowed, so a failed registration does not stop the service from
            // being created.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }catch(Exception e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // and the catch absorbs that case.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }catch(Exception e){}
    }

    @Override
    final void requestAudioFocus(){
        // On API 26 and later, focus is requested with the AudioFocusRequest object; older
        // versions request it by stream type. In both cases focus is requested only when not
        // already focused, and focusState changes only if the listener reports success.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //= OREO
            if (focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocus(buildAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        }else{
            if (focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    //release the audio focus
    @Override
    final void abandonAudioFocus(){
        // Abandoning passes the same cached request that was used to gain focus.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //= OREO
            if (focusState == FocusState.Focused && focusListener != null
                    && focusListener.abandonFocus(buildAudioFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        }else{
            if (focusState == FocusState.Focused && focusListener != null
                    && focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    final void play(Intent intent){
        // If a clip is already playing and the player can seek, playback restarts from 0 before
        // the base play runs, so pressing play again replays the clip from its start.
        if(playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerFeature.SEEK_TO))
            player.seekTo(0);
        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if(audioFocusRequest == null){
            // Requests transient focus that allows ducking, accepts a delayed grant, and pauses
            // instead of ducking. The request captures focusListener as it is on the first call.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer){
        // Once the player is prepared, the state becomes Playing and the notification shows the
        // title followed by the playing label.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, and any action not listed below does nothing.
        if(intent != null){
            String action = intent.getAction();

            if("com.Zenrilin.newsongs.soundboard.action.PLAY".equals(action)){
                play(intent);
            }else if("com.Zenrilin.newsongs.soundboard.action.PAUSE".equals(action)){
                pause(true);
            }else if("com.Zenrilin.newsongs.soundboard.action.SKIP".equals(action)){
                skip();
            }else if("com.Zenrilin.newsongs.soundboard.action.STOP".equals(action)){
                stop();
            }else if("com.Zenrilin.newsongs.soundboard.action.REWIND".equals(action)){
                rewind();
            }else if("com.Zenrilin.newsongs.soundboard.action.URL".equals(action)){
                playUrl(intent);
            }else if("com.Zenrilin.newsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)){
                pauseIfPlaying();
            }else if("com.Zenrilin.newsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)){
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it kills it.
        return Service.START_NOT_STICKY;
    }
}
