package com.elmemex.dev.momolandfullsongfree.mp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable only (not Serializable), so putExtra(String, item) resolves
 * to the Parcelable overload.
 */
public class AudioItem implements Parcelable {

    /**
     * The words of the *_track_types arrays: a file in the playlist's assets folder, a remote
     * file, a live stream, or a playlist (.m3u) to expand.
     */
    public enum Type {
        FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromWord(String word) {
            // Trims and upper-cases in the root locale, so " remote " matches REMOTE in any
            // locale. An unknown word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Every field is null, so isSameAs is false both to and from it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A singleton that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A public (http) link worth sharing, as opposed to a file in the assets. */
    public boolean hasShareableUri() {
        // startsWith("http") also admits https.
        return !isAsset() && uri != null && uri.startsWith("http");
    }

    /** The uri is a file under assets/&lt;playlist.folder&gt;/. */
    public boolean isAsset() {
        return type == Type.FILE;
    }

    /** Only a remote file can be downloaded to the cache; a live stream never ends. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** Same uri; never true against empty(). */
    public boolean isSameAs(AudioItem other) {
        // Two items with null uris are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // All fields are set from the parcel, so the constructor's nulls do not last.
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
