/*
 * Runs each request on the IntentService worker thread, one intent at a time. The requested sound
 * type picks both the target folder and the label used in the messages. The track's bytes are then
 * streamed into a file there, and that file is registered with MediaStore. The resulting content
 * uri becomes the default for the type. A failure at any step after the type is picked ends in the
 * single ERROR broadcast.
 */
package com.Zenrilin.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset or url) into the public Ringtones, Notifications or Alarms folder, adds it
 * to MediaStore and sets it as the default sound of the RingtoneManager type it was given. The
 * outcome goes out locally as RINGTONE_SET or ERROR, with a MESSAGE for the screen.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name given to the superclass names its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.Zenrilin.newsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.Zenrilin.newsongs.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means a ringtone; a value other than notification or alarm keeps the
        // Ringtones folder and the ringtone label.
        int type = intent.getIntExtra("com.Zenrilin.newsongs.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int label = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            label = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            label = R.string.alarm_sound;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked; a folder that can't be made makes the FileOutputStream
            // below throw, which ends in ERROR.
            dir.mkdirs();
            // The file keeps the name the track has in its folder or url.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in;
            // An asset uri is relative to the folder extra, so folder "pop" and uri "a.mp3" open
            // "pop/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file's extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For each of the three known types exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A refused insert becomes an IOException so it reaches the ERROR broadcast like any
            // other failure.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.Zenrilin.newsongs.SetRingtoneService.RINGTONE_SET",
                    getString(R.string.sound_set, item.title, getString(label)));
        } catch (Exception e) {
            // IO, a url without a file name or a refused settings write all end here.
            broadcast("com.Zenrilin.newsongs.SetRingtoneService.ERROR",
                    getString(R.string.unable_to_set_sound, item.title, getString(label)));
        }
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches intent filters, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zenrilin.newsongs.SetRingtoneService.MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
