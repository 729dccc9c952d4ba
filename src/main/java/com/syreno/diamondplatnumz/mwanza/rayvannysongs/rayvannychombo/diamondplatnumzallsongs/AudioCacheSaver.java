/*
 * Saves one in-memory audio cache to its file off the main thread. onStartCommand enters the
 * foreground through the shared startForeground helper, looks the cache up by file name and turns
 * it into JSON text with toJson. A Save task then writes that text with write and, back on the
 * main thread, broadcasts the outcome and stops the service for that start. AudioCacheUpdater
 * reuses startForeground, toJson and write.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

// Foreground service that writes AudioCacheService's cache FILENAME to that file in the files dir
// (read back by AudioCacheLoader); broadcasts SAVED, CANCELLED (no such cache) or ERROR with FILENAME.
public class AudioCacheSaver extends Service {

    /**
     * Namespace for extras and broadcast actions; senders and receivers must use the same string.
     */
    private static final String PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered before any other work, so the foreground deadline is met even when the lookup or
        // serialising is slow.
        startForeground(this, R.id.audio_cache_saver_notification);
        final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Null when AudioCacheService holds no cache under this name; the task then reports
        // CANCELLED and leaves the file alone.
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // the text is made here, on the main thread, where the cache changes
        new Save(fileName, cache != null ? toJson(cache) : null, startId).execute();
        return START_NOT_STICKY;
    }

    // started with startForegroundService, a cache service must call startForeground within 5 s
    static void startForeground(Service service, int id) {
        // Notification channels exist only from Android O; creating the channel on each start
        // keeps it registered before the notification below uses its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(service.getString(R.string.app_name))
            .build());
    }

    // the text of a cache file (see AudioCacheLoader.read)
    static String toJson(AudioCacheMap cache) {
        // Each entry becomes a nested object under its key, e.g. key "k" holding a DOWNLOADED item
        // gives {"k":{"state":"DOWNLOADED","cached":true,"file":...,"progress":...}}; a
        // JSONException is rethrown as IllegalStateException.
        try {
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("cached", item.cached)
                    .put("file", item.filePath)
                    .put("progress", item.progress));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(File file, String text) throws IOException {
        // FileOutputStream replaces any earlier content; close runs in finally, so a failed write
        // still releases the stream and the IOException reaches the caller.
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private final class Save extends AsyncTask<Void, Void, String> {

        private final String fileName;
        private final String text;
        private final int startId;

        Save(String fileName, String text, int startId) {
            this.fileName = fileName;
            this.text = text;
            this.startId = startId;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (text == null) {
                return "CANCELLED";
            }
            try {
                // getFileStreamPath resolves the name in the app's private files directory; an
                // IOException becomes the ERROR outcome rather than ending the task.
                write(getFileStreamPath(fileName), text);
                return "SAVED";
            } catch (IOException e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; the result is the last part of the action, so SAVED is sent
            // as PREFIX + "AudioCacheSaver.broadcast.SAVED".
            final Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.FILENAME", fileName);
            LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(intent);
            // Stops only if no later start has arrived, so overlapping saves keep the service
            // alive until the last one ends.
            stopSelf(startId);
        }
    }
}
