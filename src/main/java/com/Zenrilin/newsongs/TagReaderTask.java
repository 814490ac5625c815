/*
 * Reads the title, artist, album and year tags of the first given url with MediaMetadataRetriever
 * in the background, then hands them to the Listener through TrackInfoTask.report on the main
 * thread.
 */
package com.Zenrilin.newsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its url.
 */
public class TagReaderTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public TagReaderTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
