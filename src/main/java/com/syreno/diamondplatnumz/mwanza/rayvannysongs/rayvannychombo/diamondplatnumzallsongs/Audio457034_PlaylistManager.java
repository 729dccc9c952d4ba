/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. LOAD reads a file into a static current
 * playlist. EXPAND builds a larger playlist from that one plus four string-array resources and may
 * then save it. SAVE writes the current playlist. Every step records a PlaylistStatus in a field
 * and in private SharedPreferences, so static helpers can check progress from other components.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader or
 * expander.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457034_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.";
  private static final String PREFS_NAME = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.";

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String PREF_STATUS = "STATUS";

  // Default maximum playlist age: one day
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; each load or save replaces it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static so it outlives a single service instance; LOAD, EXPAND and setCurrentPlaylist set it,
   * and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only in onStartCommand on CANCEL, and only to true, so later LOAD and EXPAND intents
   * handled by this same instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  
  public Audio457034_PlaylistManager() {
    super(Audio457034_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read;
   * intents without this extra fall back to one day instead.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio457034_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Loads the playlist from the given file.
   * @return null if the file is missing, stale or unreadable, or if loading was cancelled or failed
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Note this can be negative
          final long elapsedTimeMillis = now - loader.saveTime;
          // With maxAgeMillis 0 any file is read. With the one-day default of 86,400,000 ms, a
          // file saved 7,200,000 ms ago is read as FRESH, while one saved 90,000,000 ms ago, or
          // with a save time after now, is left unread as STALE and null is returned.
          if (maxAgeMillis <= 0 || elapsedTimeMillis >= 0 && elapsedTimeMillis <= maxAgeMillis) {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist here on the worker thread, before
            // onHandleIntent stores it in the static field and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it works from any component without a running service; gives
   * UNKNOWN when nothing has been written yet, and valueOf throws if the stored name matches no
   * constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    Audio457034_PlaylistManager.currentPlaylist = playlist;
  }
  
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename is not written; it falls through to ERROR_SAVING
    // and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
            
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          // Only when write returns without an IOException is the status set to SAVED and the
          // saved broadcast sent; the early return skips the error path below.
          loader.write(this, filename);
          
          setStatus(PlaylistStatus.SAVED);
          
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
          
          return;
        } catch (final IOException e) {
          e.printStackTrace();
          // Drop through to error
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so getStatus callers see the new status before the handler takes
   * its next step.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name, which tells receivers which stage failed or was
   * cancelled; filename and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Whether the stored status is EXPANDING.
   */
  static boolean isExpanding(final ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running load is cancelled here. If a save is running, its loader is left alone so the file
    // is not cut off part-way through.
    if (status != PlaylistStatus.SAVING) { 
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
        }
      }
    }
    
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
         expander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day only when the extra is absent; createLoadIntent always sets 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel that arrives during the load, seen through the flag or either worker,
          // discards the result and reports CANCELLED_LOADING instead of a loaded broadcast.
          if (!cancelled && (loader == null || !loader.isCancelled()) && 
            (this.expander == null || !this.expander.isCancelled())) {
            // If no playlist, something went wrong; the status will have been set
            if (playlist != null) {
              if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced only after a successful, uncancelled load, just
                // before the broadcast that carries its id.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
              return;
            } else {
              // The status loadPlaylist left, such as NOT_FOUND or STALE, travels in this
              // broadcast so receivers can tell the causes apart.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
              return;
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist playlist = null;
        setStatus(PlaylistStatus.EXPANDING);
        
        // The expansion's id, title, asset folder and modes come from the loaded playlist, so a LOAD
        // must come first. Without one this branch reports ERROR_EXPANDING.
        final Playlist current = currentPlaylist;
        if (current != null) {
          final String playlistId = current.id;
          // All four array ids are needed: the default 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean save = false;
          // The save flag is read only when the filename is not empty; a null filename passes this
          // test and then makes savePlaylist report ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else {
            if (current != null) {
              final Resources res = getResources();
              if (res != null) {                
                // The expander starts from the current playlist's id and title, then copies its
                // asset folder, activity class name and play and repeat modes, so the expanded
                // playlist keeps the current one's identity and settings.
                this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                if (this.expander != null) {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  
                  this.expander.assetFolder = current.assetFolder;
                  this.expander.activityClassName = current.activityClassName;
                  
                  this.expander.playlistMode = current.playlistMode;
                  this.expander.repeatMode = current.repeatMode;
                  
                  // build returns the new playlist, which replaces the current one only after the
                  // cancellation check below.
                  playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
            
          // Cancellation is checked before the result, so a playlist built by a cancelled expander
          // is dropped and the current playlist is kept.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service gets the expanded playlist; the static field is replaced with it
            // just after.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
    
            // The save runs after the expanded broadcast on the same worker thread, so the status
            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(playlist, filename);
            }
            
            return;
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVE writes whatever playlist is current; with none set, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Not used, see onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stop the service
        stopSelf();
      }
    }
    
    // The intent, CANCEL included, is still passed on and queued; onHandleIntent does nothing for
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
