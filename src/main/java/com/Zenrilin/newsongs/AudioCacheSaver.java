package com.Zenrilin.newsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir and broadcasts
 * SAVED or ERROR with the FILENAME. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater hold while they write, on the channel
     * AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.Zenrilin.newsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        String action = "com.Zenrilin.newsongs.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.Zenrilin.newsongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.Zenrilin.newsongs.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
