package com.Zenrilin.newsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page, <stream>/7.html, whose body is
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE inside html tags. A page that can't be read
 * gives a null Track.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, Track> {
    public interface Listener {
        void onShoutcastInfo(Track track);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0] + "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return parse(readAll(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        listener.onShoutcastInfo(track);
    }

    /**
     * The song title may hold commas, so the body is split into seven fields at most.
     */
    static Track parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            values[i] = Integer.parseInt(fields[i].trim());
        }
        return new Track(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
