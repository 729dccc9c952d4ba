package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * A live stream's station status, read by TrackInfoFetcher from its server's status page.
 * empty() is the one "no status" answer; the screens tell it apart by reference (==).
 */
final class AudioResult {
    private static final AudioResult EMPTY = new AudioResult("");

    /** Non-zero when a source feeds the station (online). */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    private final String songTitle;

    AudioResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static AudioResult empty() {
        return EMPTY;
    }

    /** The title the station is playing now; "" when it gives none. */
    String getSongTitle() {
        return songTitle;
    }
}
