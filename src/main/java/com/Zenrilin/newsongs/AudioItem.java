package com.Zenrilin.newsongs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Tags (artist, album, year) stay null until a track-info task fills
 * them.
 */
public class AudioItem implements Parcelable {

    /**
     * Values of the Audio549605_track_types array.
     */
    public enum Type {
        FILE, URL, STREAM, PLAYLIST;

        /**
         * Only a live stream has no end and no duration.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "file", "url", "stream" or "playlist" in any case. Null or an unknown name gives FILE.
         */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(s.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        // Read order must match writeToParcel.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.fromString(in.readString());
    }

    /**
     * An item with no uri, which matches no track.
     */
    public static AudioItem none() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    public boolean isWebUrl() {
        if (uri == null) return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Assets live in the playlist's folder under assets/.
     */
    public boolean isAsset() {
        return type == Type.FILE;
    }

    public boolean isDownloadable() {
        return isWebUrl() && (type == null || !type.isLiveStream());
    }

    /**
     * Trims, decodes %-escapes and drops a trailing slash, so "http://a/b%20c/" and
     * "http://a/b c" give the same string. Callers still compare without regard to case.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) return null;
        String normalized = Uri.decode(uri.trim());
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when their normalized uris match without regard to case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null || a.uri == null || b.uri == null) return false;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
