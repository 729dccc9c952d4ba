package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. {@code uri} is an http(s) URL, or, without a scheme, a file in
 * the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared item with no track (empty uri). */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or name the same track. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameTrack(b);
    }

    /** Same track: same uri. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** The uri is a web address that others can open. */
    public boolean isUriShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that may be downloaded (a live stream has no end). */
    public boolean isCacheable() {
        return isUriShareable() && !trackType.isLiveStream();
    }

    /** A bundled asset: a path without a scheme. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains(":") && !uri.startsWith("/");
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
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
