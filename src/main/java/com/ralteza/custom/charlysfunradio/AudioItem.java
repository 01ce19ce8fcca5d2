package com.ralteza.custom.charlysfunradio;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: where it is (uri), what it is (trackType) and its tags.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The names, in lower case, are the values of the track type arrays.
     */
    public enum TrackType {
        ASSET, HTTP_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromString(String type) {
            return (type == null || type.length() == 0) ? HTTP_FILE : valueOf(type.trim().toUpperCase());
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.HTTP_FILE);

    public String uri;
    public String title;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared item that stands for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * True for a track that lives at a web address.
     */
    public boolean isWebLink() {
        return !isAsset() && URLUtil.isNetworkUrl(uri);
    }

    public boolean isDownloadable() {
        return isWebLink();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://host/a/" and "http://host/a" match.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * True when both are null, or both are the same track.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.equals(b));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.areEqual(uri, item.uri) && ObjectUtils.areEqual(title, item.title)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
