/*
 * Requests are keyed by FROM_URI in the downloads map; each new one runs as a Download task on the
 * shared pool, and a repeat for a URI already in the map is ignored. The task streams the body
 * into TO_PATH off the main thread. Its callbacks run on the main thread and call finish, which
 * drops the entry, broadcasts the outcome and stops the service once the map is empty.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Service that downloads FROM_URI to TO_PATH over HTTP for AudioCacheService, sending ACCEPT_HEADER
// and refusing a response of one of the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
// PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
// with all the extras of the request. The action CANCEL (FROM_URI) stops a queued or running
// download. A download that does not end as DOWNLOADED leaves no file at TO_PATH.
public class FileDownloader extends Service {

    /**
     * Every action and extra key is built from PREFIX, so senders must use the same qualified
     * names.
     */
    private static final String PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.";
    private static final String EXTRA = PREFIX + "extra.";

    // queued and running downloads by FROM_URI (main thread only)
    private final Map<String, Download> downloads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final Download download = downloads.get(fromUri);
        // Cancel is checked first, so a CANCEL intent never starts a download even when it carries
        // FROM_URI.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            if (download != null) {
                // cancel(false) does not interrupt the worker; the read loop sees isCancelled
                // between buffers and stops, and onCancelled then reports CANCELLED through
                // finish.
                download.cancel(false);
            } else {
                // nothing to stop: the sender still learns that the download has ended
                broadcast("CANCELLED", intent.getExtras());
            }
        } else if (fromUri != null && download == null) {
            final Download started = new Download(intent.getExtras());
            downloads.put(fromUri, started);
            // The pool executor lets several URIs download in parallel instead of queuing on
            // AsyncTask's serial default.
            started.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Stops the service when the request left nothing running, such as a cancel with nothing
        // to stop or an intent without FROM_URI.
        if (downloads.isEmpty()) {
            stopSelf();
        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    private void broadcast(String name, Bundle extras) {
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        // Every category on the intent must be in a receiver's filter, so filters have to list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final class Download extends AsyncTask<Void, Long, String> {

        private final Bundle request;
        private final File target;

        Download(Bundle request) {
            this.request = request;
            target = new File(request.getString(EXTRA + "TO_PATH", ""));
        }

        // returns null when the file is downloaded, else the error message
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // A malformed FROM_URI throws MalformedURLException, an IOException, so it comes
                // back as an error message.
                connection = (HttpURLConnection) new URL(request.getString(EXTRA + "FROM_URI")).openConnection();
                connection.setRequestProperty("Accept", request.getString(EXTRA + "ACCEPT_HEADER", "*/*"));
                final int code = connection.getResponseCode();
                // Any code but 200, e.g. 404 or 206, ends the task as ERROR with a message such as
                // "HTTP 404".
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code;
                }
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header becomes
                // "null" through String.valueOf, so refused types must be lowercase without
                // parameters.
                final String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
                final ArrayList<String> refused = request.getStringArrayList(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    return "Unacceptable MIME type " + type;
                }
                broadcast("DOWNLOADING", request);
                // getContentLength is -1 when the length is unknown, so TOTAL_BYTES is then 0.
                final long total = Math.max(0, connection.getContentLength());
                in = connection.getInputStream();
                out = new FileOutputStream(target);
                final byte[] buffer = new byte[16384];
                long done = 0;
                long nextReport = 0;
                int count;
                // A read of 0 or -1 ends the loop; a cancel is seen only between reads, so a
                // blocked read delays it.
                while (!isCancelled() && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // at most two reports a second
                    if (SystemClock.uptimeMillis() >= nextReport) {
                        nextReport = SystemClock.uptimeMillis() + 500;
                        // The first buffer always reports because nextReport starts at 0; the last
                        // bytes may go unreported, but DOWNLOADED follows.
                        publishProgress(done, total);
                    }
                }
                // Also reached after a cancel, where AsyncTask calls onCancelled instead of
                // onPostExecute.
                return null;
            } catch (IOException e) {
                return e.toString();
            } finally {
                close(in);
                close(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // A copy, so progress extras never enter the request bundle that finish broadcasts.
            final Bundle extras = new Bundle(request);
            extras.putLong(EXTRA + "PROGRESS_BYTES", values[0]);
            extras.putLong(EXTRA + "TOTAL_BYTES", values[1]);
            broadcast("PROGRESS", extras);
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                finish("DOWNLOADED", null);
            } else {
                finish("ERROR", error);
            }
        }

        @Override
        protected void onCancelled() {
            finish("CANCELLED", null);
        }

        private void finish(String name, String error) {
            // Deleting on ERROR and CANCELLED keeps partial files out of TO_PATH.
            if (!"DOWNLOADED".equals(name)) {
                target.delete();
            }
            if (error != null) {
                request.putString(EXTRA + "ERROR_MESSAGE", error);
            }
            downloads.remove(request.getString(EXTRA + "FROM_URI"));
            broadcast(name, request);
            if (downloads.isEmpty()) {
                stopSelf();
            }
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already done with it
            }
        }
    }
}
