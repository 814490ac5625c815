package com.Zenrilin.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map saved under FILENAME in the app's files dir, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
        String action = "com.Zenrilin.newsongs.AudioCacheLoader.broadcast.ERROR";
        if (file != null && file.length() > 0) {
            File stored = getFileStreamPath(file);
            if (!stored.exists()) {
                action = "com.Zenrilin.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                try (InputStream in = new FileInputStream(stored)) {
                    AudioCacheService.registerCache(file, AudioCacheMap.readFrom(in));
                    action = "com.Zenrilin.newsongs.AudioCacheLoader.broadcast.LOADED";
                } catch (IOException e) {
                    // Reported as ERROR below
                }
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
