/*
 * Shows a playlist of tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and plays it through a bound AudioService and downloads it through a bound
 * AudioCacheService. onCreate builds the playlist from resource arrays or asks
 * Audio549605_PlaylistManager to load or expand it. onStart binds both services and registers
 * local broadcast receivers, and onStop saves, unbinds and unregisters them. Whenever a service
 * connects or a playlist arrives, the activity's playlist is matched with the service's, and
 * CacheSyncTask reconciles cache entries with files on disk. Track details go through progress
 * dialog 3, then dialog 2.
 */
package com.Zenrilin.newsongs;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter built in refreshAdapter receives this activity as its click and context-menu
 * listener, so row taps reach onTrackClick and long presses reach onCreateTrackContextMenu, while
 * the control buttons wired in onCreate reach onClick.
 */
public class Audio549605 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance of the activity; in this class it is consulted
     * only by isParentReachable to test for the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Index of this class in the activity_000_classes array, found in onCreate; it stays -1 when
     * there is no match and is passed to ActivityTitles.get to build the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Set from the binder in onServiceConnected and tested for null before nearly every use;
     * onDestroy sets it back to null, while onServiceDisconnected only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Set from the binder when the cache service connects; the context-menu and download code fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown by the adapter. It is replaced by the service's own instance when the two are
     * the same playlist, and by the manager's playlist after a load or expansion, so the activity
     * and service can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * trackInfoScrollY through trackInfoDescription hold the contents of the track-info dialog (id
     * 2); they survive recreation through onSaveInstanceState and onCreate, and
     * fillTrackInfoDialog hides any section whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The tag or stream-status task currently running for dialog 3; it is cancelled when that
     * dialog is cancelled and in onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned null; isNewUrl compares against it
     * so the same stream is not queried again, and it is kept across recreation.
     */
    volatile String lastTrackInfoUrl;
    /**
     * True while dialog 2 is meant to be showing; the OK button and cancel clear it, and
     * fillTrackInfoDialog does nothing while it is false.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The item whose details dialog 3 is fetching; it is saved as a parcelable so a recreated
     * activity restarts the lookup, and cleared once results arrive or the lookup fails.
     */
    AudioItem pendingItem;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) held while a permission dialog, settings
     * screen or permission request is outstanding; -1 means nothing pending, and every outcome
     * resets it together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast;
    /**
     * Replaced by applyColors, which runs from onCreate and again when the toolbar swatch is
     * ready; activeColor tints the controls and active indicators, inactiveColor the indicators
     * that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several checks
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved across recreation.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set just
     * before bindService; onStart binds only when both are false, and onStop unbinds when either
     * is set, so one binding is made and released per start and stop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from Playlist.isExpandable; when true, onStop saves the playlist, onRestart reloads or
     * re-expands it, and onCreate loads it from its file instead of the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share action of the options menu; all start true and nothing in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track plays once both the service and the playlist are available;
     * onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Null when the menu has not been built or the refresh item was removed; startRefreshAnimation
     * then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    /**
     * Only the most recent CacheSyncTask is kept: syncCache cancels the previous one before
     * starting another, and onStop cancels the last.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the refresh animation is asked for before the options menu exists, so
     * onCreateOptionsMenu can start it then; it is saved across recreation for the same reason.
     */
    private boolean startProgressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Toggles the current-time text between visible and invisible while playback is paused;
     * startBlinking and stopBlinking drive it through its handler, task, interval and running
     * fields.
     */
    private PeriodicTask blinkHelper = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is looked up lazily and may still be null, in which case the run
            // changes nothing, not even blinkVisible.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // Flipped after each run, so successive runs alternate: with blinkVisible true the
                // text is shown and the next run hides it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshes the seek bar and elapsed time once per second; it reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report; the elapsed time then
                // reads 0:00 rather than a formatted negative value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The next tick is scheduled 1000 ms later on the seek bar's own queue, and only
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; results from
     * track-info tasks are posted here before they touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the startup intent's AutoPlayTrack extra, or -1; onServiceConnected or
     * refreshAdapter consumes it once and resets it to -1 so a later rebind does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs in this order: take the service, redraw the controls, resume blinking if paused on
        // this playlist, reconcile the two playlists, then handle any pending auto-play and
        // restore the shuffle and repeat icons from preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService: get its instance from the binder
            LocalBinder binder = (LocalBinder) service;
            // The reference held by the binder is read once here; the steps below test
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update our UI using the service, if needed
            refreshPlaybackUi();

            if (audioService != null) {
                // Restores the blinking elapsed time when the activity is recreated while the
                // service is paused on this same playlist.
                if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            }

            // Synchronize playlists
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts this activity's playlist, starting at
                // offset 0 with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over autoPlayFirst; for example AutoPlayTrack=2 plays
                // track 2 and then resets both, so a later reconnect starts nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Icons follow the saved preferences, not the service's playlist, so both indicators
            // match what onPrepareOptionsMenu checks.
            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * On connection it points the cache service at the shared file audio_cache.dat, asks
     * AudioCacheLoader to merge and delete this activity's own cache file, then starts a cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService: get its instance from the binder
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Load AudioCache cache
            AudioCacheService cacheService = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // If a cache is already loaded under another file name, it is registered and saved
                // under that name before the switch so its entries are not lost; the second
                // argument of setCurrentFile differs between the branches.
                if (cacheService.cache != null) {
                    if (!filename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCurrentFile(filename, false);
                        } else {
                            cacheService.setCurrentFile(filename, true);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(filename, false);
                }
            }
            // Merge this activity's leftover cache file
            cacheService = audioCacheService;
            filename = "Audio549605_cache.dat";
            // The merge is skipped when AudioCacheService.isNotFound reports the file missing or
            // when it is already the current file, since merging a file into itself and deleting
            // it would lose it.
            if (filename.length() > 0 && !AudioCacheService.isNotFound(cacheService, filename)
                    && !filename.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Zenrilin.newsongs.extra.FILENAME", filename);
                intent.putExtra("com.Zenrilin.newsongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Reconcile the cache entries with the files on disk and with the player
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // pendingAction is cleared along with cacheBound when the cache service disconnects.
            pendingAction = null;
        }
    };
    private PendingCacheAction pendingAction;

    /**
     * Builds share text for an item: title, then artist, album and year in parentheses, then the
     * uri for web urls. For example title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; with no title only the uri is used. The result is passed through the
     * listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; with none the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Web urls are appended after a space, so a shared message carries the link as
                // well as the title.
                if (item.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri itself is the text; a missing or empty uri leaves it
                // empty.
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getEventName() {
        // Lower-cases the literal, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes the RingtoneManager TYPE values, not the action codes 1 to 3. Any other value throws.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Before API 23 (M) there is no run-time write-settings grant, so the answer is true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no TelephonyManager counts as call-capable; only a reported phone type of
     * PHONE_TYPE_NONE makes this false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean isCallCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the action and track, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes through
     * requestTrackSetPermission once the grant is present. Cancel or dismissal clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int action, final int trackIndex) {
        permissionRequestCode = action;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    // showChoiceDialog passes this same listener for the negative button, which
                    // lands in the default branch.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Zenrilin.newsongs"));
                        // Request code 50 is the one onActivityResult matches to resume the
                        // pending ringtone action.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound: with storage permission granted it maps the action straight
     * to a sound type; otherwise it shows the rationale dialog or requests the permission
     * directly, using the action code (1 to 3) as request code so onRequestPermissionsResult can
     * map the result back.
     */
    private void requestTrackSetPermission(final int action, final int trackIndex) {
        permissionRequestCode = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write music & ringtone files.
            // See if we can show a dialog explaining why we want permission to do this.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio549605.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Action codes map to RingtoneManager types: 1 ringtone, 2 notification sound, 3
            // alarm; any other code does nothing.
            switch (action) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows an immediate grant, so the pending pair is cleared
            // here.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted writable, that there is a playlist and a
     * valid item, that it is not a live stream, and for ringtones that the device can make calls;
     * only then does SetRingtoneService receive the item, folder and type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        final String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED only; a read-only mount falls to the unable_to_set_no_external_storage
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // getSoundTypeLabel receives the RingtoneManager type passed in here, one of
                    // the three values it accepts.
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as sounds
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCallCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // We can't set a ringtone on a device without telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the file in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Zenrilin.newsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Zenrilin.newsongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Zenrilin.newsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        // SetRingtoneReceiver listens for this service's RINGTONE_SET and ERROR
                        // broadcasts and shows their message as a toast.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancelling by back press or touching outside goes to cancelListener, not to the button
     * listener.
     */
    private void showChoiceDialog(String text,
                                  DialogInterface.OnClickListener positiveClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Reuses one Toast, created on first use with empty text and updated with setText afterwards;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.Mode type) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (type) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both tinted active; OFF and any other value show the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode type) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (type) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * force is normally the service's isPlaying; the pause button shows only when that is true and
     * this activity's playlist is the one the service holds, otherwise the play button shows. Both
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean isActive = force && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up lazily because onStop does not clear this view, and it may be missing if the
     * controls stub did not inflate.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks against no_track
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * The running flag prevents a second post, so repeated Paused broadcasts do not start parallel
     * blink loops; the first toggle runs after one interval.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            PeriodicTask blinker = blinkHelper;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Makes the time text visible again, since blinking may have stopped it mid-cycle while
     * hidden; with no time view found the blinker keeps its state.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeText != null) {
            PeriodicTask blinker = blinkHelper;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * swatchColor -1 means no swatch was supplied: the control colour of the toolbar theme is used
     * if R.attr.toolbar_theme resolves, otherwise activeColor keeps its current value.
     * inactiveColor is then derived from activeColor through the same theme, or equals it.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = swatchColor;
        }
        // Without a toolbar theme the indicators get the same colour as the active controls.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start inactive here; updateShuffleIcon and updateRepeatIcon apply the
        // mode tint when they next run.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * True only when a service instance is held and it reports the same playlist as this activity
     * (by isSameAs, not identity); the broadcast receiver, seek bar and prev/next buttons depend
     * on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets the playlist's current index, reads the item through the adapter's playlist, and only
     * when both the item and the service exist hands the service this playlist and sends its play
     * action with TRACK_INDEX. An unknown index or a missing service changes just the current
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null && adapter.playlist != null) {
            nextItem = adapter.playlist.getItem(index);
        }
        if (nextItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Zenrilin.newsongs.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi take the title from the
            // service for the new track.
            trackTitleText = null;
            if (!serviceBound) {
                // Bind to the audio service
                serviceBindRequested = true;
                // Binding with the play intent lets onServiceConnected refresh the UI once the
                // service is up; when already bound the refresh happens right away.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Places a playlist with this activity's path, saved modes and owner in the manager, then
     * sends EXPAND with the four resource arrays and asks it to save the result to
     * Audio549605_playlist.json. PlaylistManagerReceiver handles the EXPANDED or ERROR broadcast
     * and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Zenrilin.newsongs.Audio549605.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio549605_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio549605/playlist_992110_850642_549605";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.mode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the manager already holds the playlist when it handles
        // EXPAND.
        Audio549605_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549605_track_files);
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549605_track_titles);
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549605_track_descriptions);
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549605_track_types);
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", "Audio549605_playlist.json");
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the playlist file with a maximum age; onCreate passes
     * AlarmManager.INTERVAL_DAY, or 0 while a track-info dialog is being restored, and onRestart
     * passes INTERVAL_DAY. PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Zenrilin.newsongs.Audio549605.PlaylistManager.action.LOAD", null, this,
                Audio549605_PlaylistManager.class);
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", "Audio549605_playlist.json");
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
     * listIndex, then starts any pending auto-play if the service is already bound; otherwise
     * onServiceConnected handles auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from saveListPosition, defaulting to the top row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Only start playback when the service is stopped,
                //   or paused on a different playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the startup request is honoured
                // at most once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Only start playback when the service is stopped,
                //   or paused on a different playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds list
     * position; it stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.Zenrilin.newsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws for a stored name that is not
     * a Mode constant. The later fallbacks to the playlist, the service or SEQUENTIAL apply only
     * when no preferences object is returned.
     */
    private Playlist.Mode getSavedPlaylistMode() {
        Playlist.Mode type = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            type = Playlist.Mode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }
        if (type == null) {
            if (playlist != null) {
                type = playlist.mode;
            } else {
                if (audioService != null) {
                    type = audioService.getMode();
                } else {
                    type = Playlist.Mode.SEQUENTIAL;
                }
            }
        }
        return type;
    }

    /**
     * Same lookup as getSavedPlaylistMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode type = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            type = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (type == null) {
            if (playlist != null) {
                type = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    type = audioService.getRepeatMode();
                } else {
                    type = Playlist.RepeatMode.OFF;
                }
            }
        }
        return type;
    }

    /**
     * Applies the mode to this playlist and to the service's, saves it and updates the icon. On
     * shuffle the service copies this playlist's order when it has no items or the same count:
     * with 10 items and a 10-entry order it copies; with 12 items it reshuffles by itself.
     */
    private void setPlaylistMode(Playlist.Mode type, String toastMessage) {
        // Apply the new mode to both playlists
        if (playlist != null) {
            playlist.mode = type;
            if (type == Playlist.Mode.SHUFFLE) {
                // Reshuffles on every switch to SHUFFLE; if the service already shares this
                // object, the copy below is of the order just made.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = type;
            if (type == Playlist.Mode.SHUFFLE) {
                // Reuse this activity's shuffle order when the service playlist has
                //   no tracks or the same number of tracks
                boolean filledShuffledList = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        filledShuffledList = true;
                    }
                }
                if (!filledShuffledList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(type);

        // Save the preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode through the service's setter and directly on this playlist, then
     * updates the icon and preferences; a null toastMessage, as from the options menu, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String toastMessage) {
        // Apply the new mode to the service and the playlist
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }
        if (playlist != null) {
            playlist.repeatMode = type;
        }
        updateRepeatIcon(type);

        // Save the preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Puts a ProgressBar in place of the refresh item; before the menu exists only
     * startProgressWhenReady is set, and onCreateOptionsMenu calls this again later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call because onStop clears it. When the service plays this
     * playlist the bar gets duration, position, title and a user-seek listener; otherwise it is
     * disabled and all text reset to 0:00 and no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title is used only when no title view is cached or the current
                    // text is empty or no_track, so text set by broadcasts is not overwritten.
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which stops by itself when playback
                        // stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only drags by the user seek; setProgress calls made by this class arrive
                        // with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so the list reflects the state after this playlist stopped
                // being the active one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), under listIndex
     * in the activity's own preferences, plus the playlist's player state name and current track;
     * refreshAdapter reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save current view position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isNewUrl(String urlString) {
        // A null uri is never treated as new; any other uri is new unless it equals
        // lastTrackInfoUrl.
        return urlString != null && !urlString.equals(lastTrackInfoUrl);
    }

    /**
     * Called with the stream-status result: null means the status could not be read, Track.empty()
     * means no lookup was made. It clears the pending task and item, then on the main thread
     * closes dialog 3, fills the fields and shows dialog 2.
     */
    private void fetchTrackInfo(final AudioItem item, final Track track) {
        // Show the track's information
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The platform line separator joins the title and status lines.
                    String crlf = System.getProperty("line.separator");

                    if (track == null || track == Track.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Radio", blank line, "Song X".
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + crlf + crlf + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline (any non-zero streamStatus counts as
                        // online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(track.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        track.currentListeners, track.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                        track.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners,
                                        track.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate,
                                        track.bitrate);
                    }
                    // Artist, album and year are blank for streams, so fillTrackInfoDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream whose status could not be read is not queried again.
                    if (track == null) {
                        lastTrackInfoUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Static entry point for callers holding an activity reference.
     */
    static void fetchTrackInfo(Audio549605 activity, AudioItem item, Track track) {
        activity.fetchTrackInfo(item, track);
    }

    /**
     * Clears every track-info field; with the title null, dialog 2 falls back to the
     * track_has_no_title text.
     */
    static void resetTrackInfo(Audio549605 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Hands the current playlist to the manager before sending SAVE, so the manager writes this
     * object to Audio549605_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Zenrilin.newsongs.Audio549605.PlaylistManager.action.SAVE", null, this,
                Audio549605_PlaylistManager.class);
        intent.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", "Audio549605_playlist.json");
        Audio549605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // RecyclerView reports -1 as NO_POSITION; any negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id carries the action and the item id carries the track position, which
     * onContextItemSelected reads back: 6 info, 1 to 3 sounds, 4 share, 11 and 12 download, 13
     * cancel, 14 play, 16 pause, 17 stop, 18 restart, 19 delete download.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that can make calls, matching the
            // check in setAsSound.
            if (ringtoneEnabled && isCallCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries follow the track's cache entry, playback entries the service's
            // current track.
            if (item != null) {
                CacheItem.CacheItemState state = audioCacheService != null
                        ? audioCacheService.getItem(item.uri).state : CacheItem.CacheItemState.NONE;
                // Queued and running downloads offer cancel instead of the download entries.
                boolean downloading = state == CacheItem.CacheItemState.QUEUED
                        || state == CacheItem.CacheItemState.DOWNLOADING;
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                if (item.isDownloadable() && !cached && !downloading) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // playlist is non-null here because the outer check requires it.
                boolean current = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // Pause replaces play only for the current track while the service is playing it;
                // stop and restart appear for the current track in any state.
                if (current && audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cached) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the material theme is in use.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 50 is the request code from the write-settings screen; when the grant is now present the
        // pending action continues to the storage permission step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestTrackSetPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist and its current index (0 with no playlist) to the service; pause
     * and stop forward the service's actions. Play, pause and stop do nothing until the service is
     * bound.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Zenrilin.newsongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Zenrilin.newsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev goes to the service; otherwise only this
            // playlist's current index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this playlist, otherwise the
            // local playlist moves with reason MANUAL.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.Mode currentMode = getSavedPlaylistMode();
            // Toggles against the saved mode: SEQUENTIAL becomes SHUFFLE and any other mode
            // becomes SEQUENTIAL.
            if (currentMode == Playlist.Mode.SEQUENTIAL) {
                setPlaylistMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getSavedRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 cannot be a track position, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }

                // Setting a sound needs the write-settings grant first; once granted,
                // onActivityResult continues with requestTrackSetPermission for the storage
                // permission.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, position);
                } else {
                    requestTrackSetPermission(1, position);
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, position);
                } else {
                    requestTrackSetPermission(2, position);
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, position);
                } else {
                    requestTrackSetPermission(3, position);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;
                // Shares the item's formatted now-playing text, or the activity title text when
                // that is empty.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String text = formatNowPlaying(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ActivityTitles.get(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    break;
                }

                break;
            case 6:
                // Storing pendingItem before showDialog(3) lets onPrepareDialog start the lookup
                // for it.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds an AudioService play intent for this track and playlist, with a pending
            // intent that reloads the playlist file, and passes it as the auto-play action of the
            // download. Separate request codes from RequestCodes.next keep the two PendingIntents
            // from being matched to each other.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.Zenrilin.newsongs.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Zenrilin.newsongs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Zenrilin.newsongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Zenrilin.newsongs.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.Zenrilin.newsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio549605_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Zenrilin.newsongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio549605_PlaylistManager.createLoadIntent(this,
                                "Audio549605_playlist.json");
                        playIntent.putExtra("com.Zenrilin.newsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carries the uri, the AUTOPLAY flag and
                            // the auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.Zenrilin.newsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.Zenrilin.newsongs.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.Zenrilin.newsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Same checks as case 11, but the download has no auto-play.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(selectedItem.uri);
                            break;
                        } else {
                            Intent serviceIntent = new Intent("com.Zenrilin.newsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.Zenrilin.newsongs.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selectedItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemState state = cacheService.cache.getStatus(uri);
                            // Only queued or running downloads can be cancelled
                            if (state == CacheItem.CacheItemState.QUEUED
                                    || state == CacheItem.CacheItemState.DOWNLOADING) {
                                // An entry left queued with no download behind it has nothing to
                                // report its cancel, so it is cancelled here.
                                if (!cacheService.isPending(uri)) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemState.CANCELLED);
                                }
                                // The downloader gets the uri, the current time and the cache file
                                // name, so it can match the cancel to the entry in that cache.
                                Intent cancelIntent = new Intent("com.Zenrilin.newsongs.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.Zenrilin.newsongs.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Zenrilin.newsongs.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                break;
                            }
                        }
                    }
                }
                break;
            // 15 is not added by onCreateTrackContextMenu but is handled the same as play.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current track of the playlist the service is
                // playing; for any other row the selection does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                    break;
                }

                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                    break;
                }

                break;
            case 18:
                // Restart seeks to 0 and resets stored progress for the current track of the
                // active playlist; for any other row only stored progress is reset, which needs
                // the cache service. Rows are redrawn only when something was reset.
                boolean positionUpdated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        positionUpdated = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        positionUpdated = true;
                    }
                }
                if (positionUpdated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached download directly when bound, otherwise through a DELETE
                // intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                            break;
                        } else {
                            Intent serviceIntent = new Intent("com.Zenrilin.newsongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports the selection as consumed, even when a guard meant no action
        // was taken.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549605_activity_title);

        // The control layout is inflated into the stub before the buttons are looked up, since
        // they live in it; NO_ID keeps the ids of the inflated layout.
        android.view.ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by package-qualified name. For example, the
        // entry "Audio549605" matches "com.Zenrilin.newsongs.Audio549605". If there is no match,
        // activityIndex stays -1.
        if (activityIndex == -1) {
            Class<?> thisClass = getClass();
            String thisClassName = thisClass.getName();
            Resources res = getResources();
            String[] classNames = res.getStringArray(R.array.activity_000_classes);
            int listIndex = -1;
            String packageName = getPackageName() + ".";
            int count = classNames.length;
            for (int index = 0; index < count; index++) {
                if (thisClassName.equals(packageName + classNames[index])) {
                    listIndex = index;
                    break;
                }
            }
            activityIndex = listIndex;
        }

        // True when dialog 2 was showing or dialog 3 was still fetching at save time; it makes the
        // playlist load below ask for maximum age 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Keys match those written in onSaveInstanceState.
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Retrieve the value of autoPlayTrack in the startup Intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager has no playlist, an expandable one is loaded from its file in the
        // background, and a non-expandable one is built from the resource arrays right away. If
        // the manager already holds one, expandability is worked out only on a fresh start, the
        // refresh animation runs while the manager is busy, and the list shows the held playlist.
        if (!Audio549605_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a playlist file up to one day old; while a track-info
                // dialog is being restored the age passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio549605/playlist_992110_850642_549605";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio549605_track_files),
                        res.getStringArray(R.array.Audio549605_track_titles),
                        res.getStringArray(R.array.Audio549605_track_descriptions),
                        res.getStringArray(R.array.Audio549605_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.mode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // The service is usually not bound yet at this point, so auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; only a fresh start works them out
                // again.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio549605_PlaylistManager.isBusy(this)) {
                startRefreshAnimation();
            }
            playlist = Audio549605_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so fillTrackInfoDialog and
            // onSaveInstanceState can reach its children.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                // Indeterminate progress shown while a lookup runs; cancelling it cancels the task
                // and removes the dialog so it is built fresh next time, but only when a task is
                // recorded.
                final android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced onto the toolbar with its own icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup keeps a late result from opening dialog 2 for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the item also goes
            // to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            // Repeat items act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.share: {
                // Prefers the service's now-playing text unless it is empty or no_track, adding a
                // web uri; otherwise the playlist's current item; otherwise the activity title
                // text.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position is saved on every pause, so the list reopens where it was left.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is refilled each time it is shown, so it reflects the current trackInfo
            // fields.
            case 2:
                fillTrackInfoDialog();
                break;
            case 3:
                // A live stream whose uri is new gets a stream-status lookup; a repeated stream
                // uri goes straight to dialog 2 with Track.empty(). Assets are read from their
                // file descriptor and anything else by uri with a tag reader.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // lastTrackInfoUrl holds a stream whose status came back null, so that
                        // stream is not queried a second time.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(Track info) {
                                    fetchTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            fetchTrackInfo(item, Track.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String artist,
                                                    final String album, final String year) {
                                // Results are applied through handler, on the main thread, where
                                // dialog 3 is removed and dialog 2 shown.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty or missing tag title falls back to the
                                            // playlist item's title.
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetTagReaderTask task = new AssetTagReaderTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String filename;
                                // Asset path: with folder "music" and uri "a.mp3" it opens
                                // "music/a.mp3"; with a null or empty folder it opens "a.mp3".
                                if (folder == null || "".equals(folder)) {
                                    filename = uri;
                                } else {
                                    filename = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            TagReaderTask task = new TagReaderTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, removal is posted so it runs after the dialog has
                    // finished preparing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields while it is showing. Each optional section (heading,
     * line and text) is hidden when its value is null or empty.
     */
    private void fillTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // The title line always shows, with the track_has_no_title text when the title is
                // null or empty.
                String text = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                }
                titleTextView.setText(text);
            }
            // text is reused across the sections below; each section shows its heading, rule and
            // text only when its field is non-empty.
            String text = null;
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                text = trackInfoArtist;
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                text = trackInfoAlbum;
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                text = trackInfoYear;
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                text = trackInfoShoutcast;
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                text = trackInfoDescription;
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new text has been laid out,
                    // restoring the offset saved in onSaveInstanceState.
                    final ScrollView scrollView = trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both static helpers refill dialog 2 for callers holding an activity reference.
     */
    static void updateTrackInfoViews(Audio549605 activity) {
        activity.fillTrackInfoDialog();
    }

    static void refreshTrackInfoDisplay(Audio549605 activity) {
        activity.fillTrackInfoDialog();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = null;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                switch (getSavedPlaylistMode()) {
                    case SEQUENTIAL:
                        itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = null;
                // Checks the submenu item matching the saved repeat mode; unknown values check
                // OFF.
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the action codes used in requestTrackSetPermission; with the
        // grant the pending track is set as that sound type. Other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome or request code.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, reload or re-expand depending on the manager's status.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio549605_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a lookup is running, so onCreate restarts it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read only while dialog 2 shows; otherwise no offset is
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Skips binding when already bound or when a bind is in progress, for example one made by
        // playTrack.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to our service
            serviceBindRequested = true;
            Intent intent = new Intent("com.Zenrilin.newsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Zenrilin.newsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; onStop releases it.
        if (!cacheBound) {
            bindService(new Intent("com.Zenrilin.newsongs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null, and onStop unregisters and nulls them, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.Zenrilin.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Zenrilin.newsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.Zenrilin.newsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.Zenrilin.newsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Zenrilin.newsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the stopped state until the service connects and onServiceConnected redraws.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless the manager reports it
        // already saved.
        if (playlistExpandable && !Audio549605_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when only a bind was requested, because bindService has already been
            // called.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no toolbar colour; otherwise the control bar takes it as background. The status
        // bar colour then sets the control tints.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * LOADED adopts the manager's playlist, applies the saved modes, reconciles it with the
     * service, refreshes the list, saves and resyncs the cache; NOT_LOADED falls back to
     * expansion; EXPANDED adopts the new list keeping the current track; ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; it is also true when the service has no playlist.
                boolean needSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.Mode savedPlaylistMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio549605_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.mode = savedPlaylistMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded playlist is saved again with the saved modes just applied.
                    savePlaylist();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        // Resumes blinking when the service is paused on the playlist just loaded.
                        if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                    syncCache();
                }
            } else if ("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.Mode savedPlaylistMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio549605_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The refreshed list reaches the service pointing at the track that the old
                    // one is at.
                    if (playlist != null) {
                        // Carries the current track across: if the old current item sits at index
                        // 5 of the new list, index 5 becomes current; if absent, indexOf passes
                        // -1.
                        loadedPlaylist.setCurrentIndex(loadedPlaylist.items.indexOf(playlist.getCurrentItem()));
                    }
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.mode = savedPlaylistMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                    syncCache();
                }
                stopRefreshAnimation();
            } else if ("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Zenrilin.newsongs.Audio549605.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.Zenrilin.newsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }

        /**
         * Updates the playlist in the service, if necessary.
         *
         * @param loadedPlaylist The new playlist.
         */
        private void syncPlaylistWithService(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepareComparison();
                    // Callers set the playlist field to loadedPlaylist before calling, so this
                    // compares the new playlist with the service's, field by field when they are
                    // different objects.
                    boolean isSameObject = playlist == oldPlaylist;
                    boolean hasSameContents = isSameObject ||
                            (playlist instanceof Playlist
                                    && (EqualityUtils.areEqual(oldPlaylist.name, playlist.name)
                                    && EqualityUtils.areEqual(oldPlaylist.id, playlist.id)
                                    && EqualityUtils.areEqual(oldPlaylist.title, playlist.title)
                                    && EqualityUtils.areEqual(oldPlaylist.folder, playlist.folder)
                                    && EqualityUtils.areEqual(oldPlaylist.mode, playlist.mode)
                                    && EqualityUtils.areEqual(oldPlaylist.source, playlist.source)
                                    && EqualityUtils.areEqual(oldPlaylist.repeatMode, playlist.repeatMode)
                                    && EqualityUtils.areEqual(oldPlaylist.loadMode, playlist.loadMode)
                                    && EqualityUtils.areEqual(oldPlaylist.items, playlist.items)
                                    && EqualityUtils.areEqual(oldPlaylist.shuffleOrder, playlist.shuffleOrder)
                            ));
                    // Find the current track in the new playlist if the contents have changed
                    if (!hasSameContents) {
                        // A different playlist altogether is left alone: the method returns
                        // without handing it to the service.
                        if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                            return;
                        }

                        // Get the index of the old playlist's current item
                        int index = oldPlaylist.getCurrentIndex();

                        // Check that it is the item the service is playing
                        if (index != -1) {
                            // The old current index is trusted only if that item is the one the
                            // service is actually playing.
                            AudioItem oldItem = oldPlaylist.getItem(index);
                            if (!AudioItem.isSame(oldItem,
                                    audioService.getCurrentItem())) {
                                index = -1;
                            }
                        }
                        if (index == -1) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                // Try to find an exact item match
                                if (loadedPlaylist.items != null && currentItem != null) {
                                    int count = loadedPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                // If that's not found, try to find an item with the same uri
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if (loadedPlaylist.items != null && uri != null) {
                                        int count = loadedPlaylist.items.size();
                                        for (int i = 0; i < count; i++) {
                                            if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        // Only a valid index is applied; -1 leaves the new playlist's current
                        // index as it is.
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new playlist takes over the service's playback state.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // Reached whenever the service had no playlist or the two match; the service then
                // plays from this object at offset 0.
                audioService.setPlaylist(loadedPlaylist);
                audioService.trackOffset = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions show the MESSAGE extra as a toast; showToast ignores a missing or empty
            // message.
            if ("com.Zenrilin.newsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(intent.getStringExtra("com.Zenrilin.newsongs.SetRingtoneService.MESSAGE"));
            } else if ("com.Zenrilin.newsongs.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Zenrilin.newsongs.SetRingtoneService.MESSAGE"));
            }
        }
    }

    /**
     * Runs the cache sync again, in place of one still running. The loaded map and the track list
     * arrive apart, so each arrival calls this and the last one syncs both.
     */
    private void syncCache() {
        // A run still in progress is cancelled; its loop stops at the next item and its result is
        // not applied.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and services
        // through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * LOADED: the map the sync at connection time saw may have been empty, so the loaded one is
     * synced again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Zenrilin.newsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Zenrilin.newsongs.extra.STATE");
                intent.getIntExtra("com.Zenrilin.newsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the bar and time and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Zenrilin.newsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Zenrilin.newsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.Zenrilin.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent
                        .getStringExtra("com.Zenrilin.newsongs.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped a non-empty text is
                // replaced by an empty one, unless the title already reads no_track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.Zenrilin.newsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Zenrilin.newsongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent
                        .getStringExtra("com.Zenrilin.newsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background: retained entries whose file is gone lose the flag,
     * downloaded entries become retained or reset to NONE depending on whether their file exists,
     * and with the service bound it also marks the current track as playing, streaming or paused
     * and stale playing marks as stopped. onPostExecute redraws rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio549605 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist localPlaylist = owner.playlist;
            boolean hasChanges = false;
            if (localPlaylist != null && owner.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                boolean hasExternalStorage = false;
                // A read-only mount counts, since the checks only need to see whether files exist.
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    hasExternalStorage = true;
                }

                boolean autoDownload = AutoDownload.isAllowed();

                if (owner.audioService != null) {
                    // Current-item marks apply only when this is the service's playlist; otherwise
                    // the comparison is made against AudioItem.none().
                    boolean isServicePlaylist = localPlaylist.isSameAs(owner.audioService.getPlaylist());
                    boolean isCurrentItem;

                    AudioItem currentItem = null;
                    if (isServicePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int count = localPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = localPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            // Both uris are normalized by AudioItem.normalizeUri and compared
                            // ignoring case.
                            isCurrentItem = currentItem != null && item.uri != null
                                    && currentItem.uri != null
                                    && AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentItem.uri));

                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A retained entry keeps its flag only if its file can still be
                                // found in the cache path; no external storage counts as missing.
                                if (cacheItem.retained) {
                                    // A retained item is only valid if the target file still exists.
                                    boolean exists = false;
                                    if (hasExternalStorage) {
                                        File file = null;
                                        if (owner.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            file = new File(owner.audioCacheService
                                                    .getPath(cacheItem.filename));
                                        }
                                        if (file != null && file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setRetained(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean retain = false;
                                    if (hasExternalStorage) {
                                        File file = null;
                                        if (owner.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            file = new File(owner.audioCacheService
                                                    .getPath(cacheItem.filename));
                                        }
                                        if (file != null && file.exists()) {
                                            retain = true;
                                        }
                                    }
                                    if (!retain) {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.NONE);
                                    } else {
                                        owner.audioCacheService.setRetained(uri, true);
                                    }
                                    hasChanges = true;
                                }
                                boolean isCurrentUriPlaying = isServicePlaylist
                                        && isCurrentItem;
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // With auto-download allowed, queued downloadable non-stream
                                // entries are started here; this alone does not count as a change.
                                if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheItemState.PLAYING
                                        || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    if (!isCurrentUriPlaying) {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused; in any other state it is skipped without
                            // counting a change.
                            if (isServicePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and no playback marks are
                    // touched.
                    int count = localPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = localPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.retained) {
                                    boolean exists = false;
                                    // A retained item is only valid if the target file still exists.
                                    if (hasExternalStorage) {
                                        File file = null;
                                        if (owner.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            file = new File(owner.audioCacheService
                                                    .getPath(cacheItem.filename));
                                        }
                                        if (file != null && file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setRetained(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean retain = false;
                                    if (hasExternalStorage) {
                                        File file = null;
                                        if (owner.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            file = new File(owner.audioCacheService
                                                    .getPath(cacheItem.filename));
                                        }
                                        if (file != null && file.exists()) {
                                            retain = true;
                                        }
                                    }
                                    if (!retain) {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.NONE);
                                    } else {
                                        owner.audioCacheService.setRetained(uri, true);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object returnValue) {
            // Rows are redrawn only for a run that was not cancelled and changed something, and
            // only while the list view exists.
            boolean hasChanges = ((Boolean) returnValue).booleanValue();
            if (!isCancelled() && hasChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
