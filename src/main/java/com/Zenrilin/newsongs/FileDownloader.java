/*
 * An IntentService queues each started intent and runs them one after another on a single worker
 * thread, so downloads never overlap. Cancels bypass that queue: onStartCommand stores them on the
 * main thread in the static cancelTimes map. The worker reads that map before, during and after
 * each transfer. Every outcome is sent as a local broadcast that copies the request's extras, so
 * receivers can tell which request it answers.
 */
package com.Zenrilin.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each carrying the request's
 * extras. A partly written file is deleted. The CANCEL action stops downloads of its FROM_URI that
 * were requested (TIMESTAMP) before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.Zenrilin.newsongs.FileDownloader.action.CANCEL";
    /**
     * Outcome names are appended to this prefix, so a progress broadcast has the action prefix
     * plus "PROGRESS".
     */
    private static final String BROADCAST = "com.Zenrilin.newsongs.FileDownloader.broadcast.";

    /**
     * Time of the latest cancel request per uri, for the process.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, because onHandleIntent is busy with the
     * download it cancels. The download stops at its next read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP is stamped with the current time, so it stops every request
        // for that uri made up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("com.Zenrilin.newsongs.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, but onHandleIntent drops it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // The comparison is inclusive: a cancel stamped 1000 stops requests stamped 1000 or
        // earlier, but not one stamped 1001. A request without TIMESTAMP counts as 0, so any
        // recorded cancel for its uri stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.Zenrilin.newsongs.extra.FROM_URI");
        String path = intent.getStringExtra("com.Zenrilin.newsongs.extra.TO_PATH");
        long requestTime = intent.getLongExtra("com.Zenrilin.newsongs.extra.TIMESTAMP", 0L);
        // A request cancelled while it waited in the queue is answered without opening a
        // connection.
        if (isCancelled(uri, requestTime)) {
            send(intent, "CANCELLED");
            return;
        }
        File file = new File(path);
        // This check comes before DOWNLOADING, so a refused request sends only ERROR.
        if (file.exists() && !intent.getBooleanExtra("com.Zenrilin.newsongs.extra.OVERWRITE", false)) {
            sendError(intent, getString(R.string.download_error_file_exists, path));
            return;
        }
        send(intent, "DOWNLOADING");
        String error = null;
        boolean complete = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.Zenrilin.newsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            String type = conn.getContentType();
            // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup in the unacceptable list.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Zenrilin.newsongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_error_http, code, uri);
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = getString(R.string.download_error_mime_type, mimeType, uri);
            } else {
                // An unknown length (-1) becomes 0, so PROGRESS then reports a total of 0.
                long total = Math.max(conn.getContentLength(), 0);
                // About a hundred progress broadcasts a file, or one per 64 KiB of unknown size
                long step = total > 0 ? Math.max(total / 100, 1) : 65536;
                long done = 0;
                long reported = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check comes after every read, so a cancel stops the transfer
                    // within one buffer of 8,192 bytes.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(uri, requestTime); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // With 250,000 bytes the step is 2,500, so progress is sent after each
                        // read that leaves 2,500 or more unreported bytes.
                        if (done - reported >= step) {
                            reported = done;
                            sendProgress(intent, done, total);
                        }
                    }
                }
                // The loop ends either at end of stream or on a cancel, and a cancel recorded
                // after the last read also counts. Only a run that finished sends the final exact
                // progress.
                complete = !isCancelled(uri, requestTime);
                if (complete) {
                    sendProgress(intent, done, total);
                }
            }
            // When an IOException is thrown, this line is skipped.
            conn.disconnect();
        } catch (IOException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        if (complete) {
            send(intent, "DOWNLOADED");
            return;
        }
        // Every run that did not finish deletes the file at TO_PATH, whether it ended in an error
        // or a cancel.
        file.delete();
        // A cancel outranks an error, so a transfer that fails after being cancelled reports
        // CANCELLED.
        if (isCancelled(uri, requestTime)) {
            send(intent, "CANCELLED");
        } else {
            sendError(intent, error);
        }
    }

    private Intent result(Intent request, String name) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied. The request's action is replaced by the broadcast name.
        result.putExtras(request);
        return result;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        // Both values are longs. A TOTAL_BYTES of 0 means the server gave no length.
        progress.putExtra("com.Zenrilin.newsongs.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.Zenrilin.newsongs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void sendError(Intent request, String message) {
        Intent error = result(request, "ERROR");
        error.putExtra("com.Zenrilin.newsongs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
