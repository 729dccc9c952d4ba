/*
 * Records a finished download in a saved audio cache. When AudioCacheService holds that cache,
 * onStartCommand marks it on the main thread and serialises it. Otherwise the Update task reads
 * the file, or starts from an empty map when there is none, marks that copy and serialises it.
 * Either way the task writes the text with AudioCacheSaver.write, broadcasts SAVED or ERROR and
 * stops the service for that start.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

// Foreground service that marks a finished download in a cache other than AudioCacheService's
// current one (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY = URI, PATH = file): in that cache when
// it is in memory, and in its file. Broadcasts SAVED or ERROR with the request's extras.
public class AudioCacheUpdater extends Service {

    private static final String PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before the action check, so even an unknown action shows the
        // notification until stopSelf.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            final AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
            if (cache != null) {
                markDownloaded(cache, intent);
            }
            new Update(intent, cache != null ? AudioCacheSaver.toJson(cache) : null, startId).execute();
        } else {
            // Any other action is ignored and no broadcast is sent.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The same three setters update both the in-memory cache and the copy read from file, so both
     * record the path, the downloaded flag and the DOWNLOADED state for KEY.
     */
    private static void markDownloaded(AudioCacheMap cache, Intent request) {
        final String key = request.getStringExtra(PREFIX + "extra.KEY");
        cache.setFileName(key, request.getStringExtra(PREFIX + "extra.PATH"));
        cache.setDownloaded(key, true);
        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
    }

    private final class Update extends AsyncTask<Void, Void, String> {

        private final Intent request;
        private final String text;
        private final int startId;

        // text: the cache when it is in memory, else null (the file is read and changed)
        Update(Intent request, String text, int startId) {
            this.request = request;
            this.text = text;
            this.startId = startId;
        }

        @Override
        protected String doInBackground(Void... params) {
            final File file = getFileStreamPath(request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
            try {
                String json = text;
                if (json == null) {
                    // A missing file counts as an empty cache, so the first recorded download of a
                    // cache creates its file.
                    final AudioCacheMap cache = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
                    markDownloaded(cache, request);
                    json = AudioCacheSaver.toJson(cache);
                }
                AudioCacheSaver.write(file, json);
                return "SAVED";
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            final Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every request extra (cache file name, KEY, PATH) so receivers can tell which
            // download the outcome belongs to.
            intent.putExtras(request);
            LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(intent);
            stopSelf(startId);
        }
    }
}
