/*
 * Reads the tags of one audio file packed in the app's assets and hands them to the listener given
 * at construction. doInBackground reads the tags through a MediaMetadataRetriever, and
 * onPostExecute passes the array it returned to report.
 */
package com.Zenrilin.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets. The descriptor is closed after.
 */
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTagReaderTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the packed app file, so the audio is only the slice
            // that starts at getStartOffset and runs for getLength bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on success and on failure, so both the retriever and the
            // descriptor are let go here.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
