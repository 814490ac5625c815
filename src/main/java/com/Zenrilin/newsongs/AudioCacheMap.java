package com.Zenrilin.newsongs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache entries keyed by track uri. Setters create the entry they name. Every method is
 * synchronized, because savers, loaders and CacheSyncTask read the map off the main thread.
 */
public class AudioCacheMap {
    /**
     * Placeholder for "no map"; nothing is written to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface EntryListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public EntryListener entryListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> entries = new HashMap<>();

    public AudioCacheMap(EntryListener entryListener) {
        this.entryListener = entryListener;
    }

    /**
     * Copies the entries of other into this map. Where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                entries.put(e.getKey(), copyOf(e.getValue()));
            }
        }
    }

    /**
     * Cached means retained with a path: the download finished and was not deleted.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = entries.get(uri);
        return item != null && item.retained && item.path != null && item.path.length() > 0;
    }

    public synchronized boolean hasEntry(String uri) {
        return uri != null && entries.containsKey(uri);
    }

    /**
     * The entry's path. A key without an entry is taken as a file name in the cache directory,
     * as CacheSyncTask passes CacheItem.filename.
     */
    public synchronized String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = entries.get(key);
        return item != null ? item.path : new File(getDirectory(), key).getPath();
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getEntry(String uri) {
        CacheItem item = entries.get(uri);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getStatus(String uri) {
        CacheItem item = entries.get(uri);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setState(String uri, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public void setRetained(String uri, boolean retained) {
        CacheItem.CacheItemState state;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.retained == retained) {
                return;
            }
            item.retained = retained;
            state = item.state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * Sets the entry's file. A different file the entry held before is deleted, and the entry
     * listener is told the outcome.
     */
    public void setPath(final String uri, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = entry(uri);
            oldPath = item.path;
            item.path = path;
            item.filename = new File(path).getName();
        }
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (entryListener != null) {
                        entryListener.onFileDeleted(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * The app's external files folder "audio_cache", or "" while that storage is unavailable.
     */
    public String getDirectory() {
        Context context = ConnectivityChecker.context;
        File dir = context != null ? context.getExternalFilesDir("audio_cache") : null;
        return dir != null ? dir.getPath() : "";
    }

    /**
     * A path in the cache directory named after the uri's last segment that no file and no entry
     * uses yet. Example: ".../remote.wav", else ".../remote-1.wav".
     */
    public synchronized String createTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + ext);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : entries.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            entries.put(uri, item);
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.retained = item.retained;
        copy.filename = item.filename;
        copy.state = item.state;
        copy.progress = item.progress;
        copy.path = item.path;
        return copy;
    }

    private static final int FILE_VERSION = 1;

    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.filename);
            data.writeUTF(item.path);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.retained);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote. A download that was running when the map was saved can't be
     * running any more, so it is QUEUED again.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.filename = data.readUTF();
            item.path = data.readUTF();
            try {
                item.state = CacheItem.CacheItemState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state", e);
            }
            item.progress = data.readInt();
            item.retained = data.readBoolean();
            if (item.state == CacheItem.CacheItemState.DOWNLOADING) {
                item.state = CacheItem.CacheItemState.QUEUED;
            }
            map.entries.put(key, item);
        }
        return map;
    }
}
