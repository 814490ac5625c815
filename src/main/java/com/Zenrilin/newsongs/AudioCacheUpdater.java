package com.Zenrilin.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the map of AUDIO_CACHE_FILENAME: the
 * registered map if there is one, else the one stored in that file, else a new one. The map is
 * then written to the file and SAVED or ERROR is broadcast with the request's extras. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.Zenrilin.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Zenrilin.newsongs.extra.KEY");
        String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.PATH");
        String action = "com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.ERROR";
        if (file != null && file.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(file);
                if (map == null) {
                    File stored = getFileStreamPath(file);
                    if (stored.exists()) {
                        try (InputStream in = new FileInputStream(stored)) {
                            map = AudioCacheMap.readFrom(in);
                        }
                    } else {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setRetained(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                action = "com.Zenrilin.newsongs.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
