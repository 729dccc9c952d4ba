package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// foreground service that manages actions related to caches of audio files
public class AudioCacheService
 extends Service implements AudioRowHolder {

 // there is a global caches dictionary where all caches are stored
 // the caches dictionary is indexed on a filename of the cache
 private static Map<String, AudioCacheMap> caches;
 // broadcast manager (used to send and receive progress and status information)
 LocalBroadcastManager broadcastManager;
 // filename of the current cache
 private String currentFile = "";
 // filename of the cache being loaded, and of the cache to load once saving finishes
 private String loadingFile, pendingFile = "";
 // filename of the cache which is currently being saved
 private String savingFile;

 private long lastChangeMillis; // when the cache was last changed
 private long lastSaveMillis; // when the cache was last saved

 private Set<String> downloadingFiles; // files being downloaded
 private int activeDownloads; // amount of downloads keeping the service in the foreground

 private AudioRowHolder.Listener listener;

 private NotificationCompat.Builder notificationBuilder; // builds download notifications
 private NotificationManager notificationManager; // used to update the notification

 private FileDownloaderReceiver downloaderReceiver;
 private AudioCacheSaverReceiver saverReceiver;
 private AudioCacheLoaderReceiver loaderReceiver;
 private AudioCacheUpdaterReceiver updaterReceiver;

 // broadcast receiver that listens to broadcasts from file updaters
 public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
    // file saved
    final String key = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.KEY"
    );

    if (key != null && key.length() > 0) {
     final String path = intent.getStringExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PATH"
     );
     final boolean autoPlay = intent.getBooleanExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", false
     );
     if (autoPlay) {
      // fire an intent for the player to start playback
      PendingIntent pendingIntent = intent.getParcelableExtra(
       "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT"
      );
      if (pendingIntent != null) {
       try {
        // A cancelled PendingIntent is ignored; the saved broadcast below is still sent.
        pendingIntent.send();
       } catch (PendingIntent.CanceledException ex) {
        // ignore
       }
      }
     }

     // Only a key still in the download set lowers the foreground count, so duplicate SAVED
     // broadcasts for one key finish the download once.
     if (isDownloading(key)) {
      // if the key is being downloaded, stop waiting for it
      forgetDownloading(key);
      // broadcast that the file has downloaded
      notifyDownloaded(key, path);
      finishDownload();
     } else {
      // notify that a file has been saved
      // (regardless of whether it's in the downloads map or not)
      notifyDownloaded(key, path);
     }
    }
   } else
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.broadcast.CANCELLED"
    .equals(action)) {
    // the update operation was cancelled
    final String key = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.KEY"
    );

    // stop waiting for this file
    if (key != null && key.length() > 0 && isDownloading(key)) {
     forgetDownloading(key);
     finishDownload();
    }
   } else
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.broadcast.ERROR"
    .equals(action)) {
    // encountered an error
    final String key = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.KEY"
    );

    // stop waiting for this file
    if (key != null && key.length() > 0 && isDownloading(key)) {
     forgetDownloading(key);
     finishDownload();
    }
   }
  }

 }

 // starts the file updater service for a cache that is not the current one
 private void startUpdater(String fileName, String key, String path, Intent intent) {
  // All three values are needed by the updater; with any of them null or empty nothing is started
  // and the download is not recorded in the other cache file.
  if (fileName != null && !fileName.isEmpty() &&
   key != null && !key.isEmpty() &&
   path != null && !path.isEmpty()) {
   final Intent updaterIntent = new Intent(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
    getApplicationContext(), AudioCacheUpdater.class
   );

   if (intent != null) {
    // copy any extras provided with the file downloader intent
    // (like the autoplay flag and intent)
    updaterIntent.putExtras(intent.getExtras());
   }

   updaterIntent.putExtra(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUDIO_CACHE_FILENAME", fileName
   );
   updaterIntent.putExtra(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.KEY", key
   );
   updaterIntent.putExtra(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PATH", path
   );

   ContextCompat.startForegroundService(this, updaterIntent);
  }
 }

 // checks if a saved file has been cached, merges it in and returns true if successful
 private boolean mergeCachedFile(final String fileName) {
  // The current file is never merged into itself; a name equal to currentFile returns false.
  if (fileName != null && fileName.length() > 0 &&
   !fileName.equals(currentFile)) {
   // retrieve cache with the filename from the
   // static cache collection
   final AudioCacheMap cache = getCache(fileName);
   if (cache != null) {
    // merge the current cache into the found one,
    // then make the found cache the current one
    if (cache != null) {
     cache.callback = mapCallback;
     cache.listener = statusListener;
     // The in-memory cache is merged into the found one, so entries gathered before the switch are
     // carried over rather than lost.
     if (cache != cacheMap && cacheMap != null) {
      cache.merge(cacheMap);
     }
     cacheMap = cache;
     // update the static collection
     putCache(currentFile, cacheMap);
    }

    // delete the merged cache file
    final File file = getFileStreamPath(fileName);
    final String cacheFileName = file.getAbsolutePath();
    if (file.exists()) {
     new DeleteFileTask(new DeleteFileTask.Listener() {
      @Override public void onDeleted(boolean deleted) { }
     }).execute(cacheFileName);
    }
    // Marked as not found so that a later mergeCache for the same name skips starting the loader
    // again.
    markNotFound(this, fileName);
    if (fileName != null && fileName.length() > 0 &&
     caches != null) {
     // The merged name's entry is dropped from the static map after it was merged and its file
     // deleted.
     caches.remove(fileName);
    }

    return true;
   }
  }
  return false;
 }

 // listener for cache updates
 // reports the result of deleting a cached file
 private AudioCacheMap.Callback mapCallback =
  new AudioCacheMap.Callback() {
   @Override public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
    if (deleted) {
     notifyDeleted(fromUri, toPath);
    } else {
     notifyError(fromUri,
      getString(R.string.unable_to_delete_file, toPath)
     );
    }
   }
  };

 // the current cache (AudioRowHolder interface implemented using this)
 AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

 // internal listener for status change events
 private AudioRowHolder.Listener statusListener =
  new AudioRowHolder.Listener() {
   @Override public final void onStatusChange(String fromUri, CacheItem.CacheState state) {
    // update last change
    lastChangeMillis = System.currentTimeMillis();

    // broadcast that there has been a status change
    final Intent intent = new Intent();
    intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.STATUS", state.name());
    intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);

    // forward the event to any listener
    if (listener != null) {
     listener.onStatusChange(fromUri, state);
    }
   }
  };

 @Override public IBinder onBind(Intent intent) {
  return new ServiceBinder<>(this);
 }

 @Override public boolean onUnbind(Intent intent) {
  // allow rebind
  return true;
 }

 @Override public void onCreate() {
  super.onCreate();

  // initialize fields
  broadcastManager = LocalBroadcastManager.getInstance(this);
  notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
   // create notification channel for the service
   NotificationChannel channel = new NotificationChannel(
    "audio_cache",
    getString(R.string.audio_manager_notification_channel),
    NotificationManager.IMPORTANCE_LOW
   );
   channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
   channel.setShowBadge(false);
   channel.enableLights(false);
   channel.enableVibration(false);
   notificationManager.createNotificationChannel(channel);
  }

  // A cache taken over from EMPTY or lost earlier is replaced so that the listener below is never
  // set on the shared EMPTY instance.
  if (cacheMap == null ||
   cacheMap == AudioCacheMap.EMPTY) {
   cacheMap = new AudioCacheMap(mapCallback);
  }
  cacheMap.listener = statusListener;

  // Each receiver is registered only once per instance; the null checks stop a second onCreate
  // call from registering it twice.
  if (downloaderReceiver == null) {
   // initialize the FileDownloader receiver
   IntentFilter filter = new IntentFilter(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.DOWNLOADED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.DOWNLOADING"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.PROGRESS"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.CANCELLED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.ERROR"
   );
   filter.addCategory(Intent.CATEGORY_DEFAULT);

   downloaderReceiver = new FileDownloaderReceiver();
   if (downloaderReceiver != null) {
    broadcastManager.registerReceiver(downloaderReceiver, filter);
   }
  }

  if (saverReceiver == null) {
   IntentFilter filter = new IntentFilter(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheSaver.broadcast.SAVED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheSaver.broadcast.CANCELLED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheSaver.broadcast.ERROR"
   );
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   saverReceiver = new AudioCacheSaverReceiver();
   if (saverReceiver != null) {
    broadcastManager.registerReceiver(saverReceiver, filter);
    // initialize state
    savingFile = "";
   }
  }

  if (loaderReceiver == null) {
   IntentFilter filter = new IntentFilter(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.LOADED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.CANCELLED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.ERROR"
   );
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   loaderReceiver = new AudioCacheLoaderReceiver();
   if (loaderReceiver != null) {
    broadcastManager.registerReceiver(loaderReceiver, filter);
    // initialize state
    loadingFile = "";
   }
  }

  if (updaterReceiver == null) {
   IntentFilter filter = new IntentFilter(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.broadcast.SAVED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.broadcast.CANCELLED"
   );
   filter.addAction(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheUpdater.broadcast.ERROR"
   );
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   updaterReceiver = new AudioCacheUpdaterReceiver();
   if (updaterReceiver != null) {
    broadcastManager.registerReceiver(updaterReceiver, filter);
   }
  }
 }
 @Override public int onStartCommand(Intent intent, int flags, int startId) {
  // Assumes a non-null intent with an action; a restarted service would get a null intent, which
  // START_NOT_STICKY below avoids.
  final String action = intent.getAction();
  if (action.equals("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.START")) {
   // service started
  } else
  if (action.equals("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.SAVE_CACHE")) {
   // saves the cache using the saver service
   String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME");
   // An empty FILENAME extra falls back to the current cache file; if both are empty the save and
   // load calls below do nothing.
   if ((fileName == null || fileName.length() == 0) &&
    currentFile != null && currentFile.length() > 0) {
    fileName = currentFile;
   }
   final boolean onlyIfChanged = intent.getBooleanExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ONLY_IF_CHANGED", false);
   // With ONLY_IF_CHANGED set the save is skipped unless a change was recorded after the last
   // confirmed save.
   if (!onlyIfChanged || hasChanged()) {
    saveFile(fileName);
   }
  } else
  if (action.equals("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.LOAD_CACHE")) {
   String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME");
   if ((fileName == null || fileName.length() == 0) &&
    currentFile != null && currentFile.length() > 0) {
    fileName = currentFile;
   }
   loadFile(fileName);
  } else
  if (action.equals("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.SET_ITEM")) {
   // not handled
  } else
  if (action.equals("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD")) {
   // downloads a file asynchronously
   final String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI");
   final boolean overWrite = intent.getBooleanExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.OVERWRITE", false);
   final boolean autoPlay = intent.getBooleanExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", false);
   PendingIntent pendingIntent =
    intent.getParcelableExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT");
   download(fromUri, overWrite, autoPlay, pendingIntent);
  } else
  if (action.equals("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DELETE")) {
   // deletes a file asynchronously
   final String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI");
   deleteCachedFile(fromUri);
  }
  // don't restart the service if it gets killed
  return START_NOT_STICKY;
 }

 @Override public void onTaskRemoved(Intent intent) {
  super.onTaskRemoved(intent);
 }

 @Override public void onDestroy() {
  if (downloaderReceiver != null) {
   broadcastManager.unregisterReceiver(downloaderReceiver);
   downloaderReceiver = null;
  }
  if (saverReceiver != null) {
   broadcastManager.unregisterReceiver(saverReceiver);
   saverReceiver = null;
   savingFile = "";
  }
  if (loaderReceiver != null) {
   broadcastManager.unregisterReceiver(loaderReceiver);
   loaderReceiver = null;
   loadingFile = "";
  }
  if (updaterReceiver != null) {
   broadcastManager.unregisterReceiver(updaterReceiver);
   updaterReceiver = null;
  }

  // when the service is destroyed, write changes to file
  saveIfChanged();

  // release reference to listeners
  if (cacheMap != null) {
   cacheMap.listener = null;
   cacheMap.callback = null;
  }
  // allow GC to clean up the memory
  cacheMap = null;

  super.onDestroy();
 }

 @Override public void onLowMemory() {
  super.onLowMemory();
  // don't do anything
 }

 // puts a cache in the collection for retrieval by filename
 public static void putCache(String fileName, AudioCacheMap cache) {
  // Null or empty names are ignored; a null cache removes the entry for that name.
  if (fileName != null && fileName.length() > 0) {
   if (caches == null) {
    // The map is concurrent because it is static and shared through the public putCache and
    // getCache methods.
    caches = new ConcurrentHashMap<>();
   }
   if (caches != null) {
    if (cache != null) {
     caches.put(fileName, cache);
    } else {
     caches.remove(fileName);
    }
   }
  }
 }

 // retrieves a cache from the collection
 public static AudioCacheMap getCache(String fileName) {
  if (fileName != null && fileName.length() > 0 && caches != null) {
   return caches.get(fileName);
  }
  return null;
 }


 /**
  * Returns the part after the last slash, or after the last backslash if there is no slash; for
  * example "a/b/song.mp3" gives "song.mp3".
  */
 private String baseName(String fileName) {
  if (fileName == null) return "";
  int pos = fileName.lastIndexOf('/');
  if (pos < 0) pos = fileName.lastIndexOf('\\');
  if (pos >= 0) fileName = fileName.substring(pos + 1);
  return fileName;
 }

 // caches file by saving it
 private void saveFile(String fileName) {
  // starts the AudioCacheSaver service
  startSaver(fileName, cacheMap);
 }

 // loads a cache file
 final void loadFile(final String fileName) {
  // A request for the name already loading is dropped, so repeated LOAD_CACHE commands start one
  // loader; loadingFile is reset only when the load ends.
  if (fileName != null && fileName.length() > 0 &&
   !fileName.equals(loadingFile)) {
   // start the AudioCacheLoader service
   final Intent intent = new Intent(this,
    AudioCacheLoader.class
   );
   intent.putExtra(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME", fileName
   );
   loadingFile = fileName;
   startService(intent);
   // Starting the load clears it as pending, so the saver receivers do not start a second load
   // later.
   if (fileName.equals(pendingFile)) {
    pendingFile = "";
   }
  }
 }

 // returns whether the cache has changed since the last save operation
 private boolean hasChanged() { return lastChangeMillis > lastSaveMillis; }

 // switch the current cache to a different one, loads the persisted cache with
 // the given filename when the cache has not been retrieved from the static collection
 private void switchCache(
  final String fileName, final boolean combine
 ) {
  // retrieve from the static cache collection
  AudioCacheMap newCache = getCache(fileName);
  // With no cache in memory a new one (holding the current items when combining) is made current
  // straight away and filled asynchronously; the loader's LOADED broadcast later merges it in.
  if (newCache == null) {
   // create new cache and load it
   newCache = new AudioCacheMap(mapCallback);
   if (combine && cacheMap != null) {
    newCache.merge(cacheMap);
   }
   cacheMap = newCache;
   cacheMap.listener = statusListener;
   putCache(fileName, cacheMap);
   loadFile(fileName);

  } else {
   // immediately switch cache
   newCache.callback = mapCallback;
   newCache.listener = statusListener;

   // Merging happens only when asked and only between two different instances; merging a map into
   // itself is never attempted.
   if (combine && cacheMap != null && newCache != cacheMap) {
    newCache.merge(cacheMap);
   }

   cacheMap = newCache;
  }
  // set the current file
  currentFile = fileName;
 }

 public final void setProgress(final String fromUri, final int progress) {
  if (cacheMap != null) {
   cacheMap.setProgress(fromUri, progress);
  }
 }

 public final void setState(final String fromUri, final CacheItem.CacheState state) {
  if (cacheMap != null) {
   cacheMap.setState(fromUri, state);
  }
 }

 public final void setDownloaded(final String fromUri, final boolean downloaded) {
  if (cacheMap != null) {
   cacheMap.setDownloaded(fromUri, downloaded);
  }
 }

 public final boolean hasItem(String fromUri) {
  if (cacheMap != null) {
   return cacheMap.hasItem(fromUri);
  }
  return false;
 }

 public final boolean isCached(String fromUri) {
  if (cacheMap != null) {
   return cacheMap.isCached(fromUri);
  }
  return false;
 }

 public final CacheItem getItem(String fromUri) {
  if (cacheMap != null) {
   return cacheMap.getItem(fromUri);
  }
  return CacheItem.empty();
 }

 public final String getPath(String fromUri) {
  if (cacheMap != null) {
   return cacheMap.getPath(fromUri);
  }
  return "";
 }

 // the file a CacheItem.filePath names: itself when absolute, else inside the cache directory
 public final String getCachedFilePath(String filePath) {
  if (cacheMap == null || filePath == null || filePath.length() == 0) {
   return "";
  }
  return new File(filePath).isAbsolute() ? filePath : new File(cacheMap.getDirectory(), filePath).getPath();
 }

 final void notifyDownloaded(final String fromUri, final String toPath) {
  final Intent intent = new Intent();
  intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.DOWNLOADED");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH", toPath);
  broadcastManager.sendBroadcast(intent);
 }

 final void notifyDeleted(final String fromUri, final String toPath) {
  final Intent intent = new Intent();
  intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.DELETED");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH", toPath);
  broadcastManager.sendBroadcast(intent);
 }

 final void notifyLoaded(final String fileName) {
  final Intent intent = new Intent();
  intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.LOADED");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME", fileName);
  broadcastManager.sendBroadcast(intent);
 }

 final void broadcastError() {
  final Intent intent = new Intent();
  intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.ERROR");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILE", "");
  broadcastManager.sendBroadcast(intent);
 }

 final void notifyCancelled(final String fileName) {
  final Intent intent = new Intent();
  intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.CANCELLED");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME", fileName);
  broadcastManager.sendBroadcast(intent);
 }

 final void notifyError(final String fromUri, final String message) {
  final Intent intent = new Intent();
  intent.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.ERROR");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ERROR_MESSAGE", message);
  intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILE", fromUri);
  broadcastManager.sendBroadcast(intent);
 }

 private NotificationCompat.Builder getNotificationBuilder() {
  if (notificationBuilder == null) {
   notificationBuilder = new NotificationCompat.Builder(
    getApplicationContext(),
    "audio_cache"
   )
    .setContentTitle(getString(R.string.status_downloading))
    .setCategory(NotificationCompat.CATEGORY_SERVICE)
    .setSmallIcon(android.R.drawable.stat_sys_download)
    .setTicker("")
    .setOnlyAlertOnce(true)
    .setOngoing(true)
    .setShowWhen(false);
  }
  return notificationBuilder;
 }

 // merges a saved cache file into the current cache, then deletes the file
 public final void mergeCache(final String fileName) {
  // Throws on a null name, since length is read before any check.
  if (fileName.length() > 0) {
   // skip files that were already reported as not found
   boolean notFound;
   if (fileName.length() > 0) {
    final SharedPreferences prefs =
     getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    // A file already reported missing by the loader is not requested again, so names that never
    // existed are not reloaded on every call.
    notFound = prefs != null && prefs.getBoolean("notfound_" + fileName, false);
   } else {
    // too short to care
    notFound = false;
   }

   if (!notFound && !fileName.equals(currentFile)) {
    // start the AudioCacheLoader service
    final Intent intent = new Intent(this,
     AudioCacheLoader.class
    );
    intent.putExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME", fileName
    );
    intent.putExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.MERGE_AND_DELETE", true
    );
    startService(intent);
   }
  }
 }

 public final void setCacheFile(final String fileName) {
  if (fileName.length() > 0) {
   if (cacheMap != null) {
    if (fileName.equals(currentFile)) {
     return;
    }
    // With no current file yet, the cache held in memory is merged into the new one, keeping items
    // added before any file was chosen.
    if (currentFile == null || currentFile.length() <= 0) {
     // no current cache yet, combine with the cache in memory
     switchCache(fileName, true);
     return;
    }
    // flush the current cache to the store...
    putCache(currentFile, cacheMap);
    // then save the physical version of the current file
    saveFile(currentFile);
   }
   // switch to (or reconstruct) the cache identified by the filename
   switchCache(fileName, false);
  }
 }

 private void saveIfChanged() {
  if (hasChanged()) {
   startSaver(currentFile, cacheMap);
  }
 }

 // start the saver
 private void startSaver(final String fileName, final AudioCacheMap cache) {
  // A save for a name already being saved is dropped; savingFile is cleared only by the SAVED,
  // CANCELLED or ERROR broadcast for that name.
  if (fileName != null && fileName.length() > 0 &&
   cache != null && !fileName.equals(savingFile)) {
   final Intent intent = new Intent(this,
    AudioCacheSaver.class
   );
   // flush current cache collection
   putCache(fileName, cache);

   // raise event to save the cache
   intent.putExtra(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME", fileName
   );
   // Set before the service starts so that the saver receiver can match its broadcast against this
   // name.
   savingFile = fileName;
   // start the saver service in the foreground
   ContextCompat.startForegroundService(this, intent);
  }
 }

 // manages state of downloads in a set
 final boolean isDownloading(String fromUri) {
  return downloadingFiles != null && fromUri != null &&
   downloadingFiles.contains(fromUri);
 }

 private void trackDownloading(String fromUri) {
  if (downloadingFiles == null) {
   downloadingFiles = new ArraySet<>();
  }
  downloadingFiles.add(fromUri);
 }

 private void forgetDownloading(String fromUri) {
  if (downloadingFiles != null) {
   downloadingFiles.remove(fromUri);
   // The set is dropped when empty, and isDownloading treats a null set as empty.
   if (downloadingFiles.isEmpty()) {
    downloadingFiles = null;
   }
  }
 }

 // reduces download count and leaves the foreground when the count reaches 0
 private void finishDownload() {
  // Each finished, cancelled or failed download lowers the count by one; only when it reaches zero
  // is the cache saved and the foreground notification removed.
  activeDownloads--;
  if (activeDownloads <= 0) {
   // set back to 0 -- there shouldn't be a state with negative downloads...
   activeDownloads = 0;
   // since the service is finished with downloads,
   // save the cache if anything has changed
   saveIfChanged();
   // de-escalate to background service
   stopForeground(true /* remove notification */);
  }
 }

 private static final String PREFS_KEY = "AudioCacheService";

 private static void markNotFound(Context context, String name) {
  if (name != null && name.length() > 0) {
   final SharedPreferences prefs =
    context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
   if (prefs != null) {
    final SharedPreferences.Editor edit = prefs.edit();
    if (edit != null) {
     edit.putBoolean("notfound_" + name, true);
     edit.apply();
    }
   }
  }
 }

 // adds a file to the download queue if it's not available yet
 public final boolean queueDownload(String fromUri) {
  return download(fromUri, false, false, null);
 }

 // downloads a file and broadcasts when finished
 public final boolean download(
  String fromUri, boolean overWrite, boolean autoPlay,
  PendingIntent autoPlayIntent
 ) {
  // check if the item is already downloading
  if (isDownloading(fromUri)) {
   return true;
  }

  if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
   // nothing can be done...
  } else
  // check if the item already exists in the current cache
  // and whether it should be overwritten
  if (overWrite || !cacheMap.isCached(fromUri)
  // check if the file already exists
  || !(new File(cacheMap.getPath(fromUri))).exists()) {
   if (!NetworkState.isAvailable()) {
    // nothing to download
    return false;
   }

   final Notification notification =
    getNotificationBuilder()
     .setContentText("")
     .build();
   // counted only for a download that is started, which finishDownload counts off
   activeDownloads++;
   // "escalate" to foreground service
   startForeground(R.id.audio_download_notification, notification);

   cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

   // make sure the directory exists (could be deleted...)
   final File cachePath = new File(cacheMap.getDirectory());
   // The directory is created again on each download in case it was removed while the entry was
   // kept.
   cachePath.mkdirs();

   // create the filename to store the file to
   final String fileName = cacheMap.createFileName(fromUri);
   cacheMap.setFileName(fromUri, fileName);

   // start the file downloader
   final Intent fileDownloader = new Intent(this,
    FileDownloader.class
   );
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH", cacheMap.getPath(fromUri));
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ACCEPT_HEADER", "audio/*");
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", autoPlay);
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TIMESTAMP", System.currentTimeMillis());
   if (autoPlayIntent != null) {
    fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
   }
   // OVERWRITE is always sent as false to the downloader, whatever was passed in.
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.OVERWRITE", false);

   final ArrayList<String> unacceptableTypes =
    new ArrayList<>();
   unacceptableTypes.add("text/html");
   // don't accept web pages
   fileDownloader.putStringArrayListExtra(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes
   );

   // start the downloader service
   startService(fileDownloader);

   // remember that this file is being downloaded (to keep service alive)
   trackDownloading(fromUri);
   return true;
  } else {
   final String fileName = cacheMap.getPath(fromUri);
   // mark that the file is up-to-date
   cacheMap.setState(fromUri, CacheItem.CacheState.READY);
   // broadcast already in cache
   final Intent completed = new Intent();
   completed.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
   completed.addCategory(Intent.CATEGORY_DEFAULT);
   completed.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
   completed.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH", fileName);
   broadcastManager.sendBroadcast(completed);
   return true;
  }
  return false;
 }

 // notifies the downloader to stop downloading
 public final void cancelDownload(String fromUri) {
  // ask the downloader service to abort a queued or running download
  if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
   return;
  }
  final CacheItem.CacheState cacheState =
   cacheMap.getState(fromUri);
  // Only queued or downloading items are cancelled; for any other state the call does nothing.
  if (cacheState == CacheItem.CacheState.QUEUED ||
   cacheState == CacheItem.CacheState.DOWNLOADING) {
   final Intent fileDownloader = new Intent(
    "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.action.CANCEL", null,
    getApplicationContext(), FileDownloader.class
   );
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TIMESTAMP", System.currentTimeMillis());
   fileDownloader.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
   startService(fileDownloader);
  }
 }

 // deletes a cached file
 public final boolean deleteCachedFile(String fromUri) {
  if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
   NetworkState.isAvailable() && cacheMap.isCached(fromUri)) {
   final String cacheFileName = cacheMap.getPath(fromUri);
   if (cacheFileName != null && cacheFileName.length() > 0) {
    if ((new File(cacheFileName)).exists()) {
     // delete the file
     new DeleteFileTask(new DeleteFileTask.Listener() {
      @Override public void onDeleted(boolean deleted) {
       if (deleted) {
        // Runs later on completion, so it uses whatever cacheMap is current then, which may be a
        // different cache after a switch, or none once the service is destroyed.
        setDownloaded(fromUri, false);
        setState(fromUri, CacheItem.CacheState.READY);
        notifyDeleted(fromUri, cacheFileName);
       } else {
        notifyError(fromUri,
         getString(R.string.unable_to_delete_file, cacheFileName)
        );
       }
      }
     }).execute(cacheFileName);
    } else {
     // file does not exist
     cacheMap.setDownloaded(fromUri, false);
     cacheMap.setState(fromUri, CacheItem.CacheState.READY);
    }
   }
   return true;
  }
  return false;
 }

 public class FileDownloaderReceiver
  extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();

   // check if the trafficked cache is the current one
   final String fileName =
    intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUDIO_CACHE_FILENAME");
   final boolean isCurrent = fileName != null &&
    fileName.equals(currentFile);

   // simply forward downloading state
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    final String fromUri = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI"
    );
    // isCurrent is tested first, but hasItem is still called on cacheMap without a null check when
    // the file is not current.
    if (fromUri != null && fromUri.length() > 0 &&
     (isCurrent || cacheMap.hasItem(fromUri))) {
     cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

     // remember that this file is being downloaded (to keep service alive)
     final String toPath = intent.getStringExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH"
     );
     trackDownloading(fromUri);

     // broadcast status
     final Intent status = new Intent();
     status.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.DOWNLOADING");
     status.addCategory(Intent.CATEGORY_DEFAULT);
     status.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
     status.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH", toPath);
     broadcastManager.sendBroadcast(status);
    }
   } else

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.DOWNLOADED"
    .equals(action)) {
    final String fromUri = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI"
    );
    if (fromUri != null && fromUri.length() > 0) {
     if (isCurrent || cacheMap.hasItem(fromUri)) {
      final String toPath = intent.getStringExtra(
       "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH"
      );
      cacheMap.setDownloaded(fromUri, true);
      cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

      final boolean autoPlay = intent.getBooleanExtra(
       "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", false
      );
      if (autoPlay) {
       // fire an intent for the player to start playback
       PendingIntent pendingIntent = intent.getParcelableExtra(
        "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT"
       );
       if (pendingIntent != null) {
        try {
         pendingIntent.send();
        } catch (PendingIntent.CanceledException ex) {
         // ignore
        }
       }
      }

      // Decide before forgetDownloading runs, since it clears the set entry that isDownloading
      // checks; when isCurrent is true finishDownload runs even if this service never counted the
      // download, and the clamp in finishDownload absorbs the extra decrement.
      final boolean finish = isCurrent || isDownloading(fromUri);
      forgetDownloading(fromUri);
      // broadcast that the file has downloaded
      notifyDownloaded(fromUri, toPath);
      if (finish) {
       finishDownload();
      }
     }

     // start the updater to update the downloads
     // map collection in the background
     // (if not the current cache, which will be written on exit)
     if (!isCurrent) {
      final String toPath = intent.getStringExtra(
       "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH"
      );
      startUpdater(fileName, fromUri, toPath, intent);
     }
    }
   } else

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.PROGRESS"
    .equals(action)) {
    final String fromUri = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI"
    );
    if (fromUri != null && fromUri.length() > 0 &&
     (isCurrent || cacheMap.hasItem(fromUri))) {
     final long bytesTransferred = intent.getLongExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PROGRESS_BYTES", 0L
     );
     final long totalBytes = intent.getLongExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TOTAL_BYTES", 0L
     );
     final String toPath = intent.getStringExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TO_PATH"
     );
     final String displayName = toPath != null ?
      baseName(toPath) : "";

     // update the "escalated" notification
     final Notification notification =
      getNotificationBuilder()
       .setContentText(displayName)
       .setProgress(
        (int)totalBytes /* max */, (int)bytesTransferred /* progress */,
        false /* indeterminate */
       )
       .build();
     // update notification
     notificationManager.notify(
      R.id.audio_download_notification, notification
     );
    }
   } else

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.CANCELLED"
    .equals(action)) {
    final String fromUri = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI"
    );
    if (fromUri != null && fromUri.length() > 0 &&
     (isCurrent || cacheMap.hasItem(fromUri))) {
     cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
     if (isCurrent || isDownloading(fromUri)) {
      forgetDownloading(fromUri);
      finishDownload();
     }
    }
   } else
   // if file downloader encounters an error:
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.FileDownloader.broadcast.ERROR"
    .equals(action)) {
    final String fromUri = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI"
    );
    if (fromUri != null && fromUri.length() > 0 &&
     (isCurrent || cacheMap.hasItem(fromUri))) {
     cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
     final String errorMessage = intent.getStringExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ERROR_MESSAGE"
     );
     if (errorMessage != null && errorMessage.length() > 0) {
      // broadcast the specified error message
      final Intent error = new Intent();
      error.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.ERROR");
      error.addCategory(Intent.CATEGORY_DEFAULT);
      error.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ERROR_MESSAGE", errorMessage);
      error.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILE", fromUri);
      broadcastManager.sendBroadcast(error);
     } else {
      // broadcast generic error
      broadcastError();
     }
     if (isCurrent || isDownloading(fromUri)) {
      forgetDownloading(fromUri);
      finishDownload();
     }
    }
   }
  }
 }

 public class AudioCacheSaverReceiver
  extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheSaver.broadcast.SAVED"
    .equals(action)) {
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    // Broadcasts for names other than savingFile are ignored, so a late answer from an earlier
    // save does not clear the current one.
    if (fileName != null && fileName.equals(savingFile)) {
     // record the time of the last save
     // for future update checks
     lastSaveMillis = System.currentTimeMillis();
     // broadcast that the cache was saved
     final Intent status = new Intent();
     status.setAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.broadcast.SAVED");
     status.addCategory(Intent.CATEGORY_DEFAULT);
     status.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME", fileName);
     broadcastManager.sendBroadcast(status);
     savingFile = "";

     // A load held back while saving is started once the save ends, whether it succeeded, was
     // cancelled or failed.
     if (pendingFile != null && pendingFile.length() > 0) {
      loadFile(pendingFile);
      pendingFile = "";
     }
    }
   } else

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheSaver.broadcast.CANCELLED"
    .equals(action)) {
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    if (fileName != null && fileName.equals(savingFile)) {
     notifyCancelled(fileName);
     savingFile = "";

     if (pendingFile != null && pendingFile.length() > 0) {
      loadFile(pendingFile);
      pendingFile = "";
     }
    }
   } else

   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheSaver.broadcast.ERROR"
    .equals(action)) {
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    if (fileName != null && fileName.equals(savingFile)) {
     // broadcast the error to the listening broadcaster
     broadcastError();
     savingFile = "";

     if (pendingFile != null && pendingFile.length() > 0) {
      loadFile(pendingFile);
      pendingFile = "";
     }
    }
   }
  }

 }

 public class AudioCacheLoaderReceiver
  extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.LOADED"
    .equals(action)) {
    // load the supplied state into the current state
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    if (fileName != null && fileName.length() > 0) {
     final boolean mergeAndDelete = intent.getBooleanExtra(
      "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.MERGE_AND_DELETE", false
     );
     if (mergeAndDelete) {
      // lastChangeMillis is raised only when the merge succeeds, so the merged data is saved on
      // the next check.
      if (mergeCachedFile(fileName)) {
       // broadcast that the cache was loaded
       lastChangeMillis = System.currentTimeMillis();
       notifyLoaded(fileName);
      }
     } else {
      // set current state to saved state
      if (fileName.equals(currentFile)) {
       switchCache(fileName, true);
       if (fileName.equals(pendingFile)) {
        pendingFile = "";
       }
       // cache was loaded, mark it
       lastChangeMillis = System.currentTimeMillis();

       // broadcast that the cache was loaded
       notifyLoaded(fileName);
       // reset loading file to allow for reloads
       loadingFile = "";
      }
     }
    }
   } else
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.CANCELLED"
    .equals(action)) {
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    if (fileName != null && fileName.equals(loadingFile)) {
     notifyCancelled(fileName);
     loadingFile = "";
    }
   } else
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
    .equals(action)) {
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    final boolean mergeAndDelete = intent.getBooleanExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.MERGE_AND_DELETE", false
    );
    // In merge mode a missing file is only recorded; no error is broadcast, and loadingFile is
    // left as it is.
    if (mergeAndDelete) {
     // the file was not in cache
     markNotFound(AudioCacheService.this, fileName);
    } else {
     if (fileName != null && fileName.equals(loadingFile)) {
      // broadcast the error to the listening broadcaster
      broadcastError();
      // reset loading file to allow for reloads
      loadingFile = "";
     }
    }

   } else
   if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCacheLoader.broadcast.ERROR"
    .equals(action)) {
    final String fileName = intent.getStringExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FILENAME"
    );
    final boolean mergeAndDelete = intent.getBooleanExtra(
     "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.MERGE_AND_DELETE", false
    );
    // Errors during a merge are ignored; only a normal load for the file being loaded reports an
    // error and resets loadingFile.
    if (!mergeAndDelete) {
     if (fileName != null && fileName.equals(loadingFile)) {
      // broadcast the error to the listening broadcaster
      broadcastError();
      loadingFile = "";
     }
    }

   }
  }

 }

}
