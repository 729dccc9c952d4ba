/*
 * Rebuilds an AudioCacheMap from a JSON cache file on a background AsyncTask, then hands it to
 * AudioCacheService.putCache on the main thread and reports the outcome by local broadcast. Each
 * start command runs its own Load task. Each task calls stopSelf with its own start id, so an
 * earlier load finishing does not stop the service while a later start is still pending.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

// Service that reads the cache file FILENAME (written by AudioCacheSaver in the files dir) for
// AudioCacheService: puts the cache read in AudioCacheService's caches, then broadcasts LOADED;
// else FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE are echoed.
public class AudioCacheLoader extends Service {

    /**
     * Both the extra keys and the broadcast actions are built from this prefix, so senders and
     * receivers must use the same strings.
     */
    private static final String PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Load(intent, startId).execute();
        // If the process is killed, Android does not restart the service to redeliver a load
        // request.
        return START_NOT_STICKY;
    }

    // reads a cache file: a JSON object of URI -> {state, cached, file, progress}
    static AudioCacheMap read(File file) throws Exception {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // A read count of 0 or -1 ends the loop.
            while ((count = in.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded only after the whole file is read, so a multi-byte character split
        // across two buffer reads still decodes correctly.
        final JSONObject json = new JSONObject(text.toString("UTF-8"));
        final AudioCacheMap cache = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject(uri);
            final CacheItem item = new CacheItem();
            // An unknown state name or any missing key throws here, and doInBackground turns that
            // into ERROR.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.filePath = entry.getString("file");
            item.progress = entry.getInt("progress");
            // Writing to items directly skips the setters, so no listener is notified while
            // loading.
            cache.items.put(uri, item);
        }
        return cache;
    }

    private final class Load extends AsyncTask<Void, Void, String> {

        private final String fileName;
        private final boolean mergeAndDelete;
        private final int startId;
        /**
         * Set only when read succeeds; onPostExecute reads it after doInBackground has finished.
         */
        private AudioCacheMap cache;

        Load(Intent request, int startId) {
            fileName = request.getStringExtra(PREFIX + "extra.FILENAME");
            mergeAndDelete = request.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
            this.startId = startId;
        }

        @Override
        protected String doInBackground(Void... params) {
            final File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                return "FILE_NOT_FOUND";
            }
            try {
                cache = read(file);
                return "LOADED";
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (cache != null) {
                // The cache is stored only for LOADED, because FILE_NOT_FOUND and ERROR leave
                // cache null.
                AudioCacheService.putCache(fileName, cache);
            }
            // For example, a successful load broadcasts the action PREFIX +
            // "AudioCacheLoader.broadcast.LOADED".
            final Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.FILENAME", fileName);
            intent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", mergeAndDelete);
            LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(intent);
            stopSelf(startId);
        }
    }
}
