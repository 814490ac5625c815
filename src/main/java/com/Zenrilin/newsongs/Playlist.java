package com.Zenrilin.newsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list with a cursor (the current index) and the shuffle and repeat rules that
 * move it. The activity, the service and the playlist manager may share one instance.
 */
public class Playlist {

    public enum Mode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a user's next, TRACK_ENDED the end of the current track.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public enum LoadMode {AUTOMATIC, MANUAL}

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String imageName;
    /**
     * Assets are opened relative to this folder under assets/.
     */
    public String folder;
    public String ownerClassName;
    public Builder.Source source;
    public Mode mode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The same list object as items.
     */
    public List<AudioItem> tracks = items;
    /**
     * Track indices in shuffled play order; null until shuffle() first runs.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were built (expanded), in milliseconds; a saved file carries it on.
     */
    public long timestamp;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over everything the file has read. The source becomes FILE.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist saved = file.playlist;
        id = saved.id;
        name = saved.name;
        title = saved.title;
        subtitle = saved.subtitle;
        description = saved.description;
        imageName = saved.imageName;
        folder = saved.folder;
        ownerClassName = saved.ownerClassName;
        source = Builder.Source.FILE;
        mode = saved.mode;
        repeatMode = saved.repeatMode;
        loadMode = saved.loadMode;
        items = saved.items;
        tracks = items;
        shuffleOrder = saved.shuffleOrder;
        playerState = saved.playerState;
        timestamp = file.timestamp;
        setCurrentIndex(saved.currentIndex);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Two playlists are the same list when their ids match, whatever their tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Makes a new random play order. The current track goes first, so every other track follows
     * it once before the order ends.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track and returns its index. SHUFFLE follows shuffleOrder. At a track's
     * end ONE_TRACK repeats it, and after the last track only ALL_TRACKS wraps to the first;
     * otherwise playback ends and -1 is returned. A user's next ignores ONE_TRACK and always
     * wraps.
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean wrap = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
        int position = getOrderPosition() + 1;
        if (position >= count) {
            position = wrap ? 0 : -1;
        }
        currentIndex = position == -1 ? -1 : getOrderIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index. At the first track (of shuffleOrder in
     * SHUFFLE) it stays there.
     */
    public int previous() {
        if (size() == 0) {
            currentIndex = -1;
            return -1;
        }
        int position = getOrderPosition() - 1;
        currentIndex = getOrderIndex(position < 0 ? 0 : position);
        return currentIndex;
    }

    /**
     * Position of the current track in play order, -1 when there is none.
     */
    private int getOrderPosition() {
        if (mode == Mode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int getOrderIndex(int position) {
        return mode == Mode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * True when the shipped track types hold a playlist entry, which expansion replaces with the
     * entries of its remote .m3u.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio549605_track_types);
        for (String type : types) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared field by field. Items compare by value through
     * AudioItem.equals and the other fields are plain values, so nothing has to be prepared.
     */
    public static void prepareComparison() {
    }

    public static class Builder {

        public enum Source {RESOURCES, FILE, EXPANDED}

        /**
         * The playlist's id and its asset folder.
         */
        public String path;
        public Source source = Source.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * One track for each entry of the four parallel arrays.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromString(types[i])));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.source = source;
            if (loadMode != null) playlist.loadMode = loadMode;
            if (mode != null) playlist.mode = mode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items.addAll(tracks);
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * A whole playlist, with its timestamp, written to or read from a file through Data streams.
     * The manager may set the state to CANCELLED from another thread; a load then stops early.
     */
    public static class PlaylistFile {

        public enum FileState {LOADING, SAVING, DONE, FAILED, CANCELLED}

        public volatile FileState state;
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file from the app's private storage. A missing file throws
         * FileNotFoundException; a read error marks the file FAILED and is rethrown.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            DataInputStream in;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            try {
                read(in);
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        private void read(DataInputStream in) throws IOException {
            timestamp = in.readLong();
            Playlist list = new Playlist();
            list.id = readString(in);
            list.name = readString(in);
            list.title = readString(in);
            list.subtitle = readString(in);
            list.description = readString(in);
            list.imageName = readString(in);
            list.folder = readString(in);
            list.ownerClassName = readString(in);
            list.source = Builder.Source.valueOf(in.readUTF());
            list.mode = Mode.valueOf(in.readUTF());
            list.repeatMode = RepeatMode.valueOf(in.readUTF());
            list.loadMode = LoadMode.valueOf(in.readUTF());
            list.playerState = AudioService.PlaybackState.valueOf(in.readUTF());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) return;
                AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
                        AudioItem.Type.fromString(in.readUTF()));
                item.artist = readString(in);
                item.album = readString(in);
                item.year = readString(in);
                list.items.add(item);
            }
            int orderSize = in.readInt();
            if (orderSize >= 0) {
                list.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < orderSize; i++) {
                    list.shuffleOrder.add(in.readInt());
                }
            }
            // Set directly: the index is checked against the tracks in Playlist(PlaylistFile).
            list.currentIndex = in.readInt();
            playlist = list;
        }

        /**
         * Writes the playlist in the order read() reads it. Closing the stream is the caller's.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist list = playlist;
            out.writeLong(timestamp);
            writeString(out, list.id);
            writeString(out, list.name);
            writeString(out, list.title);
            writeString(out, list.subtitle);
            writeString(out, list.description);
            writeString(out, list.imageName);
            writeString(out, list.folder);
            writeString(out, list.ownerClassName);
            out.writeUTF((list.source != null ? list.source : Builder.Source.RESOURCES).name());
            out.writeUTF(list.mode.name());
            out.writeUTF(list.repeatMode.name());
            out.writeUTF(list.loadMode.name());
            out.writeUTF(list.playerState.name());
            int count = list.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                AudioItem item = list.items.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.type.name());
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
            }
            ArrayList<Integer> order = list.shuffleOrder;
            out.writeInt(order != null ? order.size() : -1);
            if (order != null) {
                for (int index : order) {
                    out.writeInt(index);
                }
            }
            out.writeInt(list.currentIndex);
        }

        /**
         * A flag before each string, so null survives the round trip.
         */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist's tracks from the four track arrays. Each playlist entry is a remote .m3u
     * whose entries become url tracks; one that can't be fetched is left out. cancel() may come
     * from another thread and ends a running fetch.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, EXPANDING, DONE, CANCELLED}

        public volatile ExpanderState state = ExpanderState.PENDING;
        public final String id;
        public List<AudioItem> tracks;
        public String title;
        public String subtitle;
        public String description;
        public String imageName;
        public String ownerClassName;

        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = ExpanderState.EXPANDING;
            List<AudioItem> expanded = new ArrayList<>();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        expanded.addAll(fetchEntries(files[i], titles[i], descriptions[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    expanded.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            synchronized (this) {
                if (!isCancelled()) {
                    tracks = expanded;
                    state = ExpanderState.DONE;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null unless expansion has finished.
         */
        public Playlist build() {
            if (state != ExpanderState.DONE) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.ownerClassName = ownerClassName;
            playlist.source = Builder.Source.EXPANDED;
            playlist.items.addAll(tracks);
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public synchronized void cancel() {
            if (state != ExpanderState.DONE) {
                state = ExpanderState.CANCELLED;
            }
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Reads the .m3u at url. Comment lines are skipped; an #EXTINF title names the entry that
         * follows, else the entry takes the playlist entry's title. Relative entries resolve
         * against url.
         */
        private List<AudioItem> fetchEntries(String url, String title, String description) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            connection = c;
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(base, line).toString(),
                                entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                                description, AudioItem.Type.URL));
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection = null;
                c.disconnect();
            }
            return entries;
        }
    }
}
