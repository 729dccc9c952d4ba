package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// a download cache: the CacheItem of each URI; every change is reported to the listener
// (AudioCacheService saves the cache only after one). The downloaded files live in
// "audio_cache" in the app's external files dir.
public class AudioCacheMap {

    public interface Callback {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Callback callback;
    public AudioRowHolder.Listener listener;
    // concurrent: the screens' sync tasks and the saver read it off the main thread
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Callback callback) {
        this.callback = callback;
    }

    // takes over the items of another cache; they replace those of the same URIs
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue());
            changed(entry.getKey(), entry.getValue());
        }
    }

    public void setProgress(String fromUri, int progress) {
        final CacheItem item = obtain(fromUri);
        if (item.progress != progress) {
            item.progress = progress;
            changed(fromUri, item);
        }
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        final CacheItem item = obtain(fromUri);
        if (item.state != state) {
            item.state = state;
            changed(fromUri, item);
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        final CacheItem item = obtain(fromUri);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(fromUri, item);
        }
    }

    public void setFileName(String fromUri, String fileName) {
        final CacheItem item = obtain(fromUri);
        if (!fileName.equals(item.filePath)) {
            item.filePath = fileName;
            changed(fromUri, item);
        }
    }

    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public CacheItem getItem(String fromUri) {
        final CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    // the file of the URI ("" when it has none)
    public String getPath(String fromUri) {
        final String filePath = getItem(fromUri).filePath;
        if (filePath.length() == 0 || new File(filePath).isAbsolute()) {
            return filePath;
        }
        return new File(getDirectory(), filePath).getPath();
    }

    // "" until NetworkState.init gave the context, or when there is no external storage
    public String getDirectory() {
        final Context context = NetworkState.context;
        final File dir = context != null ? context.getExternalFilesDir(null) : null;
        return dir != null ? new File(dir, "audio_cache").getPath() : "";
    }

    // a name for the URI's file: the hash of the URI, then the last segment of its path
    public String createFileName(String fromUri) {
        final String segment = Uri.parse(fromUri).getLastPathSegment();
        return Integer.toHexString(fromUri.hashCode()) + "_"
            + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheItem item) {
        if (listener != null) {
            listener.onStatusChange(fromUri, item.state);
        }
    }
}
