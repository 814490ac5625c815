/*
 * Keeps an in-memory map of cached audio files, keyed by source URI, and drives helper services
 * that download the files and save, load or update the map on disk. Requests arrive as start
 * actions or as direct calls. download first looks for an existing file. Otherwise it queues the
 * item, shows a foreground notification and starts FileDownloader. Four local broadcast receivers,
 * registered in onCreate, take results back from the downloader, saver, loader and updater. They
 * set item states, rebroadcast them under AudioCache actions and keep the pending set and
 * activeDownloads counter. savingFile and loadingFile stop a second save or load of the same name,
 * and a static map keeps cache maps by file name across service instances.
 */
package com.Zenrilin.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the current map through the CacheController methods and through a binder. Its state is
 * reachable both from start intents and from bound callers, and all of it is touched on the main
 * thread by the receivers below.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Obtained in onCreate. The PROGRESS handler uses it to replace the foreground notification
     * under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused. Each update only changes the content
     * text and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that hold the foreground notification. It is decremented on each finished,
     * cancelled or failed download and clamped at 0. At 0 the cache is saved if it changed, the
     * notification is removed and the service, which each download started, stops itself.
     */
    private int activeDownloads;

    /**
     * URIs of downloads started here or reported as DOWNLOADING. It is set back to null whenever
     * it empties, so every reader checks for null first. A URI in this set makes download return
     * early and makes its result count against activeDownloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers only when the field is null, and onDestroy unregisters and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the stored map now held in cache; empty until setCurrentFile runs. It is the default
     * FILENAME for save and load, and download stamps it as AUDIO_CACHE_FILENAME so that a later
     * result can be matched to the map it was started for.
     */
    String currentFile = "";
    /**
     * Turns deletion results reported by the map into DELETED or ERROR broadcasts. It is attached
     * to every map this service adopts and detached in onDestroy.
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastFailure(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map every accessor reads. It is replaced by setCurrentFile or by a merge-and-delete
     * load, and it is null after onDestroy, which is why each public accessor checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * Name currently being written by AudioCacheSaver, or empty when idle. Saver results for any
     * other name are ignored.
     */
    private String savingFile;
    /**
     * Name currently being read by AudioCacheLoader, or empty when idle. A LOADED result for the
     * current file clears it, and so do CANCELLED, FILE_NOT_FOUND and ERROR results for the same
     * name.
     */
    private String loadingFile;
    /**
     * Name waiting to be loaded once the running save ends. Each saver outcome loads it and then
     * clears it, and loadCache or a LOADED result for that name clears it too.
     */
    private String queuedFile = "";
    /**
     * hasChanged compares this with lastSaveTime. For example, a status change at 5000 ms after a
     * save recorded at 4000 ms counts as unsaved. lastSaveTime is taken when SAVED arrives, not
     * when the save starts.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * If set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener statusListener;
    /**
     * Installed as the map's statusListener. Every state change stamps lastChangeTime, which is
     * what makes saveIfChanged write the map later, and then broadcasts STATUS_CHANGE with the
     * state's enum name and the URI.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.Zenrilin.newsongs.extra.STATUS", status.name());
            statusIntent.putExtra("com.Zenrilin.newsongs.extra.FILE", fromUri);
            broadcaster.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Static, so it outlives each service instance and onDestroy. It is created lazily by
     * registerCache, and until then getCache returns null for every key.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Sends and receives broadcasts only inside this app's process. Every AudioCache result and
     * every helper result in this class travels through it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Formatted with the file name. A name such as "songs" becomes the preference key
     * "notfound_songs".
     */
    private static final String NOT_FOUND_PREF_PATTERN = "notfound_%s";
    /**
     * Records in the private "AudioCacheService" preferences that a stored map was not found or
     * has been merged away. apply() writes in the background, so a read right after still sees the
     * in-memory value. Null or empty keys are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(String.format(NOT_FOUND_PREF_PATTERN, key), true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the flag written by markNotFound and is false when it was never set. The key must be
     * non-null. An empty key returns false without opening the preferences.
     */
    static boolean isNotFound(Context context, String key) {
        boolean isNotFound = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE
            );
            if (prefs != null) {
                isNotFound = prefs.getBoolean(String.format(NOT_FOUND_PREF_PATTERN, key), false);
            }
        }
        return isNotFound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this instance, so bound callers reach the same
        // cache as start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when a client binds
        // again after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must be set before anything else, because the receivers registered below
        // and every broadcast helper use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. There the foreground notification built
        // with channel id "audio_cache" needs this channel. It is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally leaves a fresh map here. An EMPTY sentinel is swapped for
        // a real map so that state changes can be stored.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        // Without this listener, state changes would neither stamp lastChangeTime nor produce
        // STATUS_CHANGE broadcasts.
        cache.statusListener = itemListener;
        if (downloaderReceiver == null) {
            // Each filter also lists CATEGORY_DEFAULT. Every category on a broadcast must appear
            // in the filter, so broadcasts carrying that category still match.
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Zenrilin.newsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Zenrilin.newsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Zenrilin.newsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Zenrilin.newsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // The guard starts empty, so the first save of any name is allowed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // The guard starts empty, so the first load of any name is allowed.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregistering first means helper results that arrive after this point are no longer seen
        // by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cache is still set, because startSave registers the map under
        // currentFile and starts the saver from it.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static caches. Detaching the listeners stops it from calling
            // back into this destroyed instance.
            cache.statusListener = null;
            cache.entryListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because onStartCommand returns START_NOT_STICKY, the system does not restart the service
        // with a null intent after killing it, so each intent here came from a start call.
        final String action = intent.getAction();
        // START is sent by download only to put the service into the started state, so it keeps
        // running until stopSelf once the last download ends. SET_ITEM likewise needs no work
        // here.
        if (action.equals("com.Zenrilin.newsongs.AudioCache.action.START")) {

        } else if (action.equals("com.Zenrilin.newsongs.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
            // With no FILENAME extra the current file is used. If both are empty, startSave
            // ignores the empty key and nothing is saved.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request always starts a
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Zenrilin.newsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(file);
            }
        } else if (action.equals("com.Zenrilin.newsongs.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadCache(file);
        } else if (action.equals("com.Zenrilin.newsongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Zenrilin.newsongs.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Zenrilin.newsongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Zenrilin.newsongs.extra.AUTOPLAY", false);
            // Sent once the download finishes, and only when AUTOPLAY is true.
            PendingIntent completeIntent = intent.getParcelableExtra("com.Zenrilin.newsongs.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlay, completeIntent);
        } else if (action.equals("com.Zenrilin.newsongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves whatever map is current under the given name, which need not be currentFile.
     */
    final void saveCache(final String key) {
        startSave(key, cache);
    }

    /**
     * Skips the save when no status change was stamped after the last recorded save. Otherwise it
     * writes under currentFile.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(this.currentFile);
        }
    }

    /**
     * The saver receives only the file name. The map is therefore registered under that name in
     * the static caches before the saver starts. ContextCompat uses startForegroundService from
     * API 26 and startService below it.
     */
    private void startSave(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null) {
            // A repeat request for the name already being saved is dropped, not queued. A request
            // for a different name starts a second saver and moves the guard to it, so saver
            // results for the earlier name are then ignored.
            if (key.equals(savingFile)) {
                // You're busy. Sit down.
            } else {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                registerCache(key, cache);
                saver.putExtra("com.Zenrilin.newsongs.extra.FILENAME", key);
                savingFile = key;
                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }

    /**
     * Switches the service to the map stored under key. If none is registered, an empty map is
     * registered and a load is started, and the loaded data arrive later through LOADED. Otherwise
     * the registered map is adopted, and with merge set the previous map is merged into it.
     * currentFile changes in both cases.
     */
    final void setCurrentFile(final String key, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(key);
        if (newCache == null) {
            // The previous map's entries are not carried into this new empty map.
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = itemListener;
            AudioCacheService.registerCache(key, cache);
            loadCache(key);
        } else {
            // Listeners are reattached because onDestroy of an earlier instance may have cleared
            // them on this registered map.
            newCache.entryListener = this.mapListener;
            newCache.statusListener = this.itemListener;
            // The identity check keeps a map from being merged into itself when the key already
            // names the current map.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = key;
    }

    /**
     * Starts AudioCacheLoader for the name with a plain startService, not as a foreground service.
     * Null or empty keys are ignored.
     */
    final void loadCache(final String key) {
        if (key != null && key.length() > 0) {
            // While the same name is still loading, a repeat request is dropped. Its result
            // arrives through AudioCacheLoaderReceiver.
            if (key.equals(loadingFile)) {
                // You're busy. Sit down.
            } else {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.Zenrilin.newsongs.extra.FILENAME", key);
                loadingFile = key;
                startService(loader);
                if (key.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && caches != null) ? caches.get(key) : null;
    }
    /**
     * A null map removes the entry. ConcurrentHashMap rejects null values, so removal is how a
     * name is unregistered. Null or empty keys change nothing.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Carries an empty FILE and no message, so receivers learn only that some operation failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.Zenrilin.newsongs.extra.FILE", "");
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Used for save and load cancellations, keyed by file name, not by URI.
     */
    final void broadcastCancelled(String key) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.Zenrilin.newsongs.extra.FILENAME", key);
        broadcaster.sendBroadcast(cancelIntent);
    }

    final void broadcastLoaded(String key) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.Zenrilin.newsongs.extra.FILENAME", key);
        broadcaster.sendBroadcast(loadedIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.Zenrilin.newsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.Zenrilin.newsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent under the same ERROR action as broadcastError, but with a message and the affected URI.
     */
    final void broadcastFailure(String fileUri, String message) {
        Intent failureIntent = new Intent();
        failureIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.ERROR");
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra("com.Zenrilin.newsongs.extra.ERROR_MESSAGE", message);
        failureIntent.putExtra("com.Zenrilin.newsongs.extra.FILE", fileUri);
        broadcaster.sendBroadcast(failureIntent);
    }

    /**
     * The set is created lazily. Adding a URI twice has no effect, so repeated DOWNLOADING events
     * for one URI leave one entry.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }


    /**
     * Safe to call with a null file or before any download has been tracked. Both cases return
     * false.
     */
    final boolean isPending(String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    /**
     * Built once with channel "audio_cache". Ongoing keeps it from being swiped away.
     * setOnlyAlertOnce keeps the repeated PROGRESS notify calls from alerting again. Callers set
     * the content text before each build because the builder keeps earlier values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached, or when a
     * download was started. It returns false for a null cache, an empty URI or no connection, and
     * then no state changes.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent completeIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // With overwrite set, the cache check is skipped. A cached entry whose file is missing
            // on disk falls through and is downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File cached = new File(path);
                if (cached.exists()) {
                    // An existing file marks the item READY and announces ALREADY_IN_CACHE with
                    // its path. No download or notification follows.
                    cache.setState(uri, CacheItem.CacheItemState.READY);

                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", uri);
                    alreadyInCacheIntent.putExtra("com.Zenrilin.newsongs.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(alreadyInCacheIntent);

                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the directory and temp path are prepared. The temp path
                // stored on the entry is the TO_PATH the downloader writes to.
                cache.setState(uri, CacheItem.CacheItemState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String tempPath = cache.createTempPath(uri);
                cache.setPath(uri, tempPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.TO_PATH", cache.getPath(uri));
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.AUTOPLAY", autoPlay);
                // If currentFile has changed by the time DOWNLOADED arrives,
                // FileDownloaderReceiver sees this stamp as another file's download and hands the
                // result to AudioCacheUpdater.
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (completeIntent != null) {
                    downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.AUTOPLAY_INTENT", completeIntent);
                }
                downloaderIntent.putExtra("com.Zenrilin.newsongs.extra.OVERWRITE", false);
                ArrayList<String> errorPages = new ArrayList<>();
                errorPages.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.Zenrilin.newsongs.extra.UNACCEPTABLE_MIME_TYPES", errorPages);
                // This uses the same notification id as the PROGRESS handler, so progress updates
                // replace this notification. Only a started download holds it, and it starts this
                // service, so that the result is recorded after the screen unbinds.
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised before the service enters the started and foreground
                // state. It is lowered only when a result for this URI is handled.
                activeDownloads++;
                startService(new Intent("com.Zenrilin.newsongs.AudioCache.action.START", null, this,
                        AudioCacheService.class));
                startForeground(R.id.audio_download_notification, n);
                startService(downloaderIntent);
                // The URI is tracked only after the downloader has been started. The isPending
                // check at the top then makes repeat calls return true without a second download.
                trackDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * No overwrite, no autoplay and no completion intent.
     */
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the URI has a cached entry, even when its path is empty and nothing is
     * deleted. It returns false with no cache, an empty key, no connection or no cached entry.
     * Deletion runs in FileDeleteTask, and the callback reports the result later.
     */
    public final boolean deleteCache(final String key) {
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()) {
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // On success the entry stays but is no longer retained and is
                                // READY again. On failure the entry is left as it was and an ERROR
                                // with the path is sent.
                                if (success) {
                                    cache.setRetained(key, false);
                                    cache.setState(key, CacheItem.CacheItemState.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // File already doesn't exist
                        cache.setRetained(key, false);
                        // A file that is already gone gets the same entry changes as a successful
                        // delete, but no DELETED broadcast.
                        cache.setState(key, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and the ones after it fall back to false, an empty path, CacheItem.empty() or
     * no action when cache is null after onDestroy.
     */
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final boolean hasEntry(String fromUri) {
        if (cache != null) {
            return cache.hasEntry(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getEntry(fromUri);
        }
        return CacheItem.empty();
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setRetained(String fromUri, boolean isRetained) {
        if (cache != null) {
            cache.setRetained(fromUri, isRetained);
        }
    }

    private boolean hasChanged() {
        // Strictly greater, so a change stamped in the same millisecond as the recorded save
        // counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheItemState status) {
        if (cache != null) {
            cache.setState(fromUri, status);
        }
    }

    /**
     * Handles only results whose FILENAME equals savingFile, so results for an older save are
     * ignored. Every matching outcome clears the guard and then starts the load that waited in
     * queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Zenrilin.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChanged stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Zenrilin.newsongs.extra.FILENAME", file);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    // Load the file queued while saving
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    // Load the file queued while saving
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // The error is rebroadcast without the file name.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader events into cache states, AudioCache broadcasts and download
     * bookkeeping. Each event is applied to the current map only when it was stamped with
     * currentFile or when that map already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String thisFile = intent.getStringExtra("com.Zenrilin.newsongs.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while currentFile was "a" and finishing after a
            // switch to "b" has thisFile "a". It is handled here only if map "b" also holds the
            // URI.
            final boolean isCurrentFile = thisFile != null && thisFile.equals(currentFile);
            if ("com.Zenrilin.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A DOWNLOADING event also tracks the URI, so a download started elsewhere
                    // still counts as active when its result arrives.
                    if (isCurrentFile || cache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
                        trackDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Zenrilin.newsongs.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.Zenrilin.newsongs.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Zenrilin.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean fromActiveDownload = false;
                    if (isCurrentFile || cache.hasEntry(uri)) {
                        final String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.TO_PATH");
                        // Marked retained before the state changes, so a listener reacting to
                        // DOWNLOADED already sees the entry as retained.
                        cache.setRetained(uri, true);
                        cache.setState(uri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.Zenrilin.newsongs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // The completion intent is sent before the DOWNLOADED broadcast. A
                            // cancelled PendingIntent is ignored.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Zenrilin.newsongs.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // User cancelled action
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set, because
                        // isPending is false afterwards.
                        if (isCurrentFile || isPending(uri)) {
                            fromActiveDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (fromActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true removes the download notification as foreground
                                // ends.
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                    // A result stamped with another file is handed to AudioCacheUpdater with all
                    // original extras plus KEY and PATH, so it can update that file's stored map.
                    // This also runs when the current map held the URI and was updated above. Its
                    // SAVED result reaches AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        final String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.TO_PATH");
                        if (thisFile != null && !thisFile.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Zenrilin.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Zenrilin.newsongs.extra.AUDIO_CACHE_FILENAME", thisFile);
                            updaterIntent.putExtra("com.Zenrilin.newsongs.extra.KEY", uri);
                            updaterIntent.putExtra("com.Zenrilin.newsongs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Zenrilin.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only refreshes the notification and does not change the item's state.
                final String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasEntry(uri)) {
                        long progressBytes = intent.getLongExtra("com.Zenrilin.newsongs.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.Zenrilin.newsongs.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            // Only the last path segment is shown. "/data/app/cache/song.mp3"
                            // becomes "song.mp3". A backslash is tried when there is no slash, and
                            // a path with neither is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                path = path.substring(i + 1);
                            }
                        }
                        // The byte counts are cast to int for the progress bar. Counts above
                        // Integer.MAX_VALUE do not fit in an int and wrap.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Reusing the startForeground id replaces that notification instead of
                        // adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        );
                    }
                }
            } else if ("com.Zenrilin.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasEntry(uri)) {
                        // The state moves to CANCELLED, but the temp path stays on the entry.
                        cache.setState(uri, CacheItem.CacheItemState.CANCELLED);
                        boolean fromActiveDownload = false;
                        if (isCurrentFile || isPending(uri)) {
                            fromActiveDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (fromActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            } else if ("com.Zenrilin.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasEntry(uri)) {
                        // The state is set before broadcasting. The broadcast carries the
                        // downloader's message and URI when a message exists, and otherwise goes
                        // out without any file.
                        cache.setState(uri, CacheItem.CacheItemState.ERROR);
                        String message = intent.getStringExtra("com.Zenrilin.newsongs.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Zenrilin.newsongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Zenrilin.newsongs.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.Zenrilin.newsongs.extra.FILE", uri);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean fromActiveDownload = false;
                        if (isCurrentFile || isPending(uri)) {
                            fromActiveDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (fromActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds. Normal loads are for currentFile.
     * MERGE_AND_DELETE loads fold another stored map into the current one and then delete the
     * other file. Only normal loads use the loadingFile guard.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("com.Zenrilin.newsongs.extra.MERGE_AND_DELETE", false)) {
                        // Just merge with current cache bro!
                        boolean merged = false;
                        // Nothing happens, and nothing is broadcast, when the name is the current
                        // file or no map is registered under it.
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(file);
                            if (newCache != null) {
                                // Make sure cache is registered
                                if (newCache != null) {
                                    newCache.entryListener = AudioCacheService.this.mapListener;
                                    newCache.statusListener = AudioCacheService.this.itemListener;
                                    if (newCache != cache && cache != null) {
                                        // The current in-memory map is merged into the loaded map,
                                        // which then becomes the current map.
                                        newCache.mergeFrom(cache);
                                    }
                                    cache = newCache;
                                    // Registered under currentFile so the next save of the current
                                    // name writes the merged map.
                                    AudioCacheService.registerCache(currentFile, cache);
                                }

                                // Now delete
                                File statusFile = getFileStreamPath(file);
                                final String statusPath = statusFile.getAbsolutePath();
                                if (statusFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // We don't care anymore
                                        }
                                    })).execute(statusPath);
                                }

                                markNotFound(AudioCacheService.this, file);
                                if (file.length() > 0 && AudioCacheService.caches != null) {
                                    // The merged-away name no longer maps to any cache.
                                    AudioCacheService.caches.remove(file);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentFile.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A normal load is applied only when it is for the current file. Another
                        // file's map stays registered under its name, and the guard is cleared.
                        if (file.equals(currentFile)) {
                            // With merge set, the map held before the load is merged into the
                            // loaded map registered under this name, so entries changed while
                            // loading are kept.
                            setCurrentFile(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);

                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                // For a merge-and-delete load a missing file is only recorded. No error goes out
                // and the guard is untouched.
                if (intent.getBooleanExtra("com.Zenrilin.newsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
                // Just fail silently if we're loading up replacement map
                if (!intent.getBooleanExtra("com.Zenrilin.newsongs.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off because they belonged to another
     * file. Only URIs still pending lower activeDownloads. CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.Zenrilin.newsongs.extra.AUTOPLAY", false);
                    // The completion intent is sent before the DOWNLOADED broadcast, as in the
                    // downloader receiver. A cancelled PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Zenrilin.newsongs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // User cancelled action
                            }
                        }
                    }
                    // A URI that is no longer pending was already counted down, or was never
                    // counted, so it only gets the DOWNLOADED broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.KEY");
                // Results for URIs no longer pending are dropped, so a download is never counted
                // down twice.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            } else if ("com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.KEY");
                // The error carries no message and is not rebroadcast. Only the pending
                // bookkeeping is updated.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }
}
