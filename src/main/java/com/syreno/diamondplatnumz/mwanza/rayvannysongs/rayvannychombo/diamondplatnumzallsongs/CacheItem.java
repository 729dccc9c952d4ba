package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

// the cache record of one URI: its state, whether its file is downloaded, the file, the playback position
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean cached;
    // absolute, or a name inside the cache directory
    public String filePath = "";
    // playback position in ms (AudioCacheService.setProgress)
    public int progress;

    // the record given for a URI that no cache holds (never changed)
    public static CacheItem empty() {
        return EMPTY;
    }
}
