/*
 * Plays audio for the app as a started and bound service. Commands arrive in onStartCommand as
 * actions under ACTION_PREFIX. PLAY, URL, SKIP, NEXT, PREVIOUS and a track's end all lead to
 * playItem, which replaces the AudioPlayer and prepares the new track from a cached file, an asset
 * or its url. The player calls back onPrepared (Playing, notification), onCompletion (the playlist
 * picks the next index) and onError (stop and an ERROR broadcast). Every state change is sent as a
 * local broadcast. Playlists arrive through the static callbacks, which reach the running instance
 * on the main thread.
 */
package com.Zenrilin.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The music player. It plays one item at a time from its playlist (or a url) through an
 * AudioPlayer, goes on by the playlist's modes when a track ends, reports its state through local
 * broadcasts and keeps a foreground notification while playing. Bound clients read its state;
 * commands arrive as started intents.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the time from playItem to onPrepared. Paused also covers a track cued by
     * pause() while stopped, which has no player yet.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * This holds only whether the last request was granted; requestAudioFocus does nothing while
     * Focused.
     */
    public enum FocusState {
        NoFocus, Focused
    }

    private static final String ACTION_PREFIX = "com.Zenrilin.newsongs.audio.action.";
    private static final String CHANNEL_ID = "com.Zenrilin.newsongs.audio";
    /**
     * The foreground notification and the plain one share this id, so each post replaces the last.
     */
    private static final int NOTIFICATION_ID = 549605;

    /**
     * The running instance, for the playlist manager's static callbacks.
     */
    private static AudioService instance;

    /**
     * Every assignment in this class goes through setPlaybackState, so each change is also
     * broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;
    /**
     * Null while stopped and for a cued track. playItem always builds a new one.
     */
    AudioPlayer player;
    /**
     * Position in ms the next prepared track starts at. It is used once; 0 starts at the
     * beginning.
     */
    public int trackOffset;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * False for a url played through the URL action, which has no place in the playlist.
     */
    private boolean playingFromPlaylist;
    /**
     * Set only by playItem, so it keeps the last track's value after a stop.
     */
    private boolean streaming;
    /**
     * Marks a pause caused by focus loss, so that only such a pause resumes when focus comes back.
     * A user pause clears it.
     */
    private boolean pausedByFocusLoss;
    /**
     * Taken from the last PLAY and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Set by a PLAY for another playlist: that playlist's track is played when the playlist
     * arrives through onPlaylistLoaded or onPlaylistExpanded.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * The TRACK_INDEX of that PLAY, -1 when the intent had none.
     */
    private int pendingTrackIndex = -1;
    private String notificationText = "";
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * Posts to the main thread, so playlists from other threads are applied where the rest of the
     * service runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Requests and abandons audio focus, and pauses and resumes the service as focus goes and
     * comes back.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            // The request-object form, used from API 26.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Before API 26, this listener is registered directly for the music stream.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Abandoning must name the same request that gained focus.
         */
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // Resumes only a pause that came from focus loss and that nothing has changed
                // since.
                if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                    pausedByFocusLoss = false;
                    resume();
                }
            } else {
                // Any loss pauses; a later gain resumes.
                focusState = FocusState.NoFocus;
                // Every value other than GAIN, transient or ducking included, counts as a loss. A
                // Paused or Stopped service is left as it is.
                if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                    pause(true);
                    // Set after the call because pause() clears the flag.
                    pausedByFocusLoss = true;
                }
            }
        }
    }

    /**
     * Both static callbacks take the same path.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * The manager calls from its worker thread, so the playlist is handed over on the main thread.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        // The instance is read once into a local, so the null check and the post see the same
        // service even if onDestroy clears the field in between.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(newPlaylist);
                }
            });
        }
    }

    /**
     * A pending PLAY for this playlist plays its track; otherwise a service without a playlist
     * takes it.
     */
    private void onPlaylistArrived(Playlist newPlaylist) {
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)
                && newPlaylist.isValidIndex(pendingTrackIndex)) {
            autoPlay = false;
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            // The current index is set too, so the playlist stays in step with the track that
            // plays, as it does in play().
            newPlaylist.setCurrentIndex(pendingTrackIndex);
            playIndex(pendingTrackIndex);
        } else if (playlist == null && newPlaylist.size() > 0) {
            setPlaylist(newPlaylist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper(this);
        // Notification channels exist only from API 26. IMPORTANCE_LOW gives a notification with
        // no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra("com.Zenrilin.newsongs.extra.IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                next();
            } else if ((ACTION_PREFIX + "URL").equals(action)) {
                playUrl(intent);
            } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
            // START only brings the service up.
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * onStartCommand compares incoming actions with these strings, so clients must build their
     * intents from them.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Usage of the audio attributes.
     */
    int getAudioType() {
        // Used by both the player's attributes and the focus request, so the two always agree.
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * Content type of the audio attributes.
     */
    int getPlaybackType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getAudioType())
                .setContentType(getPlaybackType())
                .build();
    }

    /**
     * PLAY plays TRACK_INDEX of the playlist (its current index when absent). The row already
     * loaded resumes or goes on playing, and so does a paused url when no TRACK_INDEX is given. A
     * PLAYLIST_ID other than the playlist's sends PLAYLIST_LOAD_INTENT and waits for that
     * playlist.
     */
    void play(Intent intent) {
        // Stored even when this PLAY ends up starting nothing.
        playerType = intent.getIntExtra("com.Zenrilin.newsongs.extra.PLAYER_TYPE", 0);
        int index = intent.getIntExtra("com.Zenrilin.newsongs.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.Zenrilin.newsongs.extra.PLAYLIST_ID");
        // Without PLAYLIST_LOAD_INTENT, autoPlay stays set and waits for the playlist to arrive
        // some other way.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("com.Zenrilin.newsongs.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent clears autoPlay, so a later arrival of that playlist does
                    // not play by itself.
                    autoPlay = false;
                }
            }
            return;
        }
        // Here !playingFromPlaylist means a url track, which is resumed only when no index was
        // asked for.
        if (!playingFromPlaylist && index < 0 && player != null && playbackState == PlaybackState.Paused) {
            resume();
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A current index of -1 becomes 0, so PLAY without an index starts the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Because equals compares every field, changed tags count as a new item and restart the
        // track. player != null leaves out a cued track, which goes to playIndex.
        if (player != null && playingFromPlaylist && item.equals(currentItem)
                && playbackState != PlaybackState.Stopped) {
            // A track that is already Playing or Preparing is left as it is.
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            playIndex(index);
        }
    }

    /**
     * Plays the url in the intent's data, titled by the TITLE extra.
     */
    void playUrl(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        String url = intent.getData().toString();
        String title = intent.getStringExtra("com.Zenrilin.newsongs.extra.TITLE");
        // Type URL: not an asset and not a live stream, so it can seek once prepared.
        playItem(new AudioItem(url, title, "", AudioItem.Type.URL), false);
    }

    private void playIndex(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index that no longer names an item stops playback.
        if (item == null) {
            stop();
            return;
        }
        playItem(item, true);
    }

    /**
     * Starts a fresh player for the item: from the cached file when the audio cache holds it,
     * from the playlist's asset folder for a file item, else from its url.
     */
    private void playItem(AudioItem item, boolean fromPlaylist) {
        // The old player is released before anything else. Preparing and TRACK_CHANGED go out
        // before preparation, and focus is asked for whether or not it is granted.
        releasePlayer();
        currentItem = item;
        playingFromPlaylist = fromPlaylist;
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.uri);
        requestAudioFocus();

        // Only a STREAM item is marked live, which turns off seeking.
        player = new AudioPlayer(this, getAudioAttributes(), item.type != null && item.type.isLiveStream());
        try {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // The registered map named audio_cache.dat is checked first, and a retained file with
            // a path wins over the url.
            if (cache != null && cache.isCached(item.uri)) {
                streaming = false;
                player.setDataSource(cache.getPath(item.uri));
            } else if (item.isAsset()) {
                streaming = false;
                String folder = playlist != null ? playlist.folder : null;
                // With folder "songs" and uri "a.mp3" the asset is "songs/a.mp3"; with no folder
                // the uri is used as it is.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd);
                // MediaPlayer keeps its own reference once setDataSource returns, so the
                // descriptor is closed here.
                afd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting up goes through onPlayError, which stops and broadcasts
            // ERROR.
            onPlayError();
        }
    }

    private void resume() {
        if (player == null || currentItem == null) {
            return;
        }
        // Focus is asked for again, because a loss or an earlier abandon may have dropped it.
        requestAudioFocus();
        player.start();
        if (player.isPrepared()) {
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotification();
        } else {
            // A track paused during preparation goes back to Preparing. Its player's playWhenReady
            // is true again, so onPrepared starts it and sets Playing.
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /**
     * A paused track stays loaded. Unless ignoreIfStopped, a pause while stopped cues the
     * playlist's current track paused, so the next PLAY starts it.
     */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // A user pause clears the focus flag, so regaining focus will not resume it.
            pausedByFocusLoss = false;
            if (player != null) {
                player.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped
                && playlist != null && playlist.getCurrentItem() != null) {
            // The track is only cued: no player exists, resume ignores it, and the next PLAY loads
            // it through playIndex.
            currentItem = playlist.getCurrentItem();
            playingFromPlaylist = true;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        // Unlike pause(), this skips a track that is still Preparing.
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Passes on only from Paused, and then the usual PLAY rules apply.
            play(intent);
        }
    }

    void stop() {
        releasePlayer();
        abandonAudioFocus();
        // Cleared before onPlaybackStopped, so the now-playing text sent there is "".
        currentItem = null;
        pausedByFocusLoss = false;
        // true removes the notification along with the foreground state.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // This ends only the started state; a bound client keeps the service alive.
        stopSelf();
    }

    /**
     * Skips the current track: the playlist's next one, or a stop when there is none.
     */
    void skip() {
        // A url track, or a service with no playlist, simply stops.
        if (playingFromPlaylist && playlist != null) {
            int index = playlist.next(Playlist.AdvanceReason.MANUAL);
            if (index != -1) {
                playIndex(index);
            } else {
                stop();
            }
        } else {
            stop();
        }
        onPlaybackSkipped();
    }

    void rewind() {
        // Has no effect unless the player can seek, yet onPlaybackRewound is still called.
        seekTo(0);
        onPlaybackRewound();
    }

    private void previous() {
        if (playlist != null) {
            int index = playlist.previous();
            // An invalid index leaves the current track playing.
            if (playlist.isValidIndex(index)) {
                playIndex(index);
            }
        }
    }

    private void next() {
        // Unlike skip, this does not check playingFromPlaylist, so during a url track it moves
        // through the playlist. With no playlist it does nothing.
        if (playlist != null) {
            int index = playlist.next(Playlist.AdvanceReason.MANUAL);
            if (index != -1) {
                playIndex(index);
            } else {
                stop();
            }
        }
    }

    public void seekTo(int position) {
        // The broadcast carries the requested position, not one read back from the player.
        if (player != null && player.supports(AudioPlayer.PlayerFeature.SEEK_TO)) {
            player.seekTo(position);
            onTrackProgress(currentItem != null ? currentItem.uri : null, position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: with trackOffset 30000 a seekable track starts at 30 s. The offset is cleared
        // either way, so it never reaches the next track.
        if (trackOffset > 0 && player.supports(AudioPlayer.PlayerFeature.SEEK_TO)) {
            player.seekTo(trackOffset);
        }
        trackOffset = 0;
        // A track paused while preparing is not playing here, so the Paused state set by pause()
        // stays.
        if (player.isPlaying()) {
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotification();
        }
    }

    /**
     * At a track's end the playlist decides what comes next (repeat and shuffle modes); -1
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playingFromPlaylist && playlist != null) {
            int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            if (index != -1) {
                playIndex(index);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlayError();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Stops, then reports which item could not be played.
     */
    private void onPlayError() {
        // The title is read before stop clears currentItem; otherwise the message would name "".
        String name = getTitle();
        stop();
        Intent intent = new Intent("com.Zenrilin.newsongs.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zenrilin.newsongs.extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && focusListener != null) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focusListener.requestFocus(buildAudioFocusRequest());
            } else {
                granted = focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            }
            // A denied request leaves NoFocus, yet playback goes on.
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusListener != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focusListener.abandonFocus(buildAudioFocusRequest());
            } else {
                abandoned = focusListener.abandonFocus();
            }
            // If abandoning fails the state stays Focused, and a later call tries again.
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * Built once, so that abandoning refers to the request that gained focus.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void setPlaybackState(PlaybackState state) {
        // Broadcast on every call, even when the state has not changed.
        playbackState = state;
        Intent intent = new Intent("com.Zenrilin.newsongs.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zenrilin.newsongs.extra.STATE", state.name());
        intent.putExtra("com.Zenrilin.newsongs.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Foreground while playing; otherwise the notification stays without holding the service.
     */
    void updateNotification() {
        Intent contentIntent = null;
        // A tap opens the playlist's owner activity by class name. Without one the notification
        // opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            contentIntent = new Intent().setClassName(this, playlist.ownerClassName);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing);
        if (contentIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, 0));
        }
        Notification notification = builder.build();
        // Foreground only while Playing. Otherwise stopForeground(false) keeps the notification,
        // and notify posts the updated one under the same id.
        if (playbackState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Sends TRACK_CHANGED and the new now-playing text.
     */
    protected void onTrackChanged(String audioSource) {
        // audioSource is not used; the broadcast carries no extras.
        Intent intent = new Intent("com.Zenrilin.newsongs.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
        sendNowPlayingText();
    }

    /**
     * Sends POSITION_CHANGED.
     */
    protected void onTrackProgress(String audioSource, long progress) {
        Intent intent = new Intent("com.Zenrilin.newsongs.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The long progress is cast to int for the extra.
        intent.putExtra("com.Zenrilin.newsongs.extra.SEEK_POSITION", (int) progress);
        broadcastManager.sendBroadcast(intent);
    }

    protected void onPlaybackPaused() {
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        updateNotification();
    }

    /**
     * Sends the empty now-playing text of the no-track state.
     */
    protected void onPlaybackStopped() {
        sendNowPlayingText();
    }

    /**
     * Hook for subclasses; the music player reports a skip through the state broadcasts.
     */
    protected void onPlaybackSkipped() {
    }

    /**
     * Hook for subclasses; the music player reports a rewind through POSITION_CHANGED.
     */
    protected void onPlaybackRewound() {
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("com.Zenrilin.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zenrilin.newsongs.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current item's title, its uri when untitled, "" with no track.
     */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // An untitled item falls back to its uri, which may itself be null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return getTitle();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference changes; the current item, the player and the notification are left
        // as they are.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.Mode getMode() {
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode keeps returning OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while playing from a url rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In ms, -1 when unknown.
     */
    public int getPosition() {
        // Also -1 while a player is unprepared, because AudioPlayer returns -1 then.
        return player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 when unknown.
     */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }
}
