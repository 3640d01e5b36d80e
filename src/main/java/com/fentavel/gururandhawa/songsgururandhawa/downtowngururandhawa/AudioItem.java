/*
 * Holds one playlist track as a parcelable value: the Source enum says what kind of track it is,
 * and the helpers classify it from its uri and source. writeToParcel writes seven strings in a
 * fixed order, and CREATOR reads them back in that same order.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder; a file's is a
 * path; web tracks and live streams have an http(s) uri.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, FILE, WEB, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * All fields are null. Two empty items count as the same track, because both the null uris and
     * the null sources match.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title, artist, album, year, uri, description;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return hasWebUri() && source != Source.LIVE_STREAM;
    }

    /** Same uri and same source. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && Objects.equals(uri, other.uri) && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a non-null item never do.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must match this write order field for field.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            String source = in.readString();
            // valueOf throws IllegalArgumentException if the parcel holds a name that is not a
            // Source constant.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
