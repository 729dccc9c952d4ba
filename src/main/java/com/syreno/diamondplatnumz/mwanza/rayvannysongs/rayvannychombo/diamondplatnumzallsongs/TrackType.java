package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Kind of an entry of a screen's track arrays (the names in {@code R.array.*_track_types}).
 * AUDIO is a playable file (a bundled asset or a URL), LIVE_STREAM a live http stream, PLAYLIST an
 * http(s) M3U list that {@link Playlist.PlaylistExpander} expands into AUDIO tracks.
 */
public enum TrackType {
    AUDIO, LIVE_STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
