package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from disk, expands them, or saves them to disk, in a background thread.
 */
public class Audio457029_PlaylistManager extends IntentService {

    /**
     * Every action string and broadcast action is built from this prefix, so changing it changes
     * what registered receivers must match.
     */
    private static final String ACTION_PREFIX =
            "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457029.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a prefix that differs from ACTION_PREFIX, so callers must use these constants
     * rather than building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs" + ".PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // ACTION_PREFIX without its trailing "."
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /** Action for broadcasting that a playlist was loaded successfully. */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Action for broadcasting that a playlist was NOT loaded successfully. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

        // intent action for broadcasting that a playlist was saved successfully.

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Action for broadcasting that a playlist was expanded successfully */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Action for broadcasting that an error was encountered. */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so the playlist outlives each service instance; IntentService may be destroyed and
     * recreated between intents.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Kept in memory as well as in SharedPreferences because broadcastError and the not-loaded
     * broadcast read this field directly.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Returns the prefix used to identify broadcast intents from the {@code PlaylistManager}.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current playlist.
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Changes the current playlist.
     *
     * @param playlist The new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Used for getting the Status saved in SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // With no stored STATUS, or no preferences, this reports UNKNOWN.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string is not a PlaylistStatus name, so enum constants
            // must not be renamed while old values may be stored.
            retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    /**
     * Returns true if the PlaylistManager is currently expanding the current playlist; otherwise, returns
     * false. Note that when this method returns, the PlaylistManager might not be executing a task (i.e.,
     * it is no longer expanding the current playlist), but the PlaylistManager sets its PlaylistStatus to
     * EXPANDING while it is working on expanding a playlist.
     *
     * @param wrapper An instance of ContextWrapper class
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // This reads the persisted status, so it reflects the last step recorded, not whether work
        // is running now.
        boolean retval = false;
        PlaylistStatus status = getStatus(wrapper);

        if (status == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    /**
     * Returns true if the PlaylistManager is currently loading a playlist or expanding the current
     * playlist; otherwise, returns false. Note that when this method returns, the PlaylistManager might
     * not be executing a task (i.e., it is no longer loading or expanding a playlist), but the
     * PlaylistManager sets its PlaylistStatus to LOADING or EXPANDING while it is working on loading or
     * expanding a playlist.
     *
     * @param wrapper An instance of ContextWrapper class
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean retval = false;
        PlaylistStatus status = getStatus(wrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    /**
     * Returns true if the PlaylistManager is currently saving or expanding the current playlist;
     * otherwise, returns false. Note that when this method returns, the PlaylistManager might not be
     * executing a task (i.e., it is no longer saving or expanding a playlist), but the PlaylistManager
     * sets its PlaylistStatus to SAVING or EXPANDING while it is working on saving or expanding a
     * playlist.
     *
     * @param wrapper An instance of ContextWrapper class
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean retval = false;
        PlaylistStatus status = getStatus(wrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    public Audio457029_PlaylistManager() {
        super("Audio457029_PlaylistManager");
    }

    /**
     * Creates an Intent that makes the service load a playlist from disk and broadcast that the
     * playlist was loaded successfully. The broadcast Intent will have a Playlist Id extra, which can
     * be retrieved with Intent.getStringExtra(EXTRA_PLAYLIST_ID).
     *
     * @param appContext Application Context
     * @param fileName File name of the playlist to be loaded
     */
    static Intent createLoadIntent(Context appContext, String fileName) {
        Intent retval = new Intent(ACTION_LOAD, null, appContext, Audio457029_PlaylistManager.class);

        retval.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check in loadPlaylist, so intents from here accept
        // a cached playlist of any age.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /** Saves the specified playlist to the specified file name. */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, null name or empty name skips saving and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent;

                // Tell the user what has been accomplished
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);

                // Returning here keeps the shared error path below from running after a successful
                // save.
                return;  // don't broadcast an error
            } catch (IOException e) {
                // On an IOException the status ends as ERROR_SAVING, not SAVED.
                e.printStackTrace();
            }
        }

        // Set the status of the PlaylistManager
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Tell the user what has been accomplished
        broadcastError(fileName, null);
    }

    /** Saves the specified status to SharedPreferences. */
    private void setStatus(PlaylistStatus playlistStatus) {
        SharedPreferences prefs;

        // The field is set before the preferences write so a broadcast sent right after sees the
        // new value even if the write fails.
        status = playlistStatus;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a process reading getStatus after this call sees
                // the new value.
                editor.commit();
            }
        }
    }

    /** Sends a broadcast intent for an error */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns the failure kind from this extra, so setStatus must run before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, so no broadcast may be sent before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service ends, so a partly written file is
        // not left behind by cancellation.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Ending the Service while the thread is loading or saving the playlist
                    loader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Ending the Service while the thread is expanding the playlist
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String fileName;
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when the intent carries no max-age extra.
        long maxAgeMillis = 1000L * 60 * 60 * 24;  // millisecs * secs * mins * hrs = 24 hours

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here, so the 24-hour default applies only to
                // intents built elsewhere.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

                if (fileName == null || "".equals(fileName)) {
                    // Set the status of the PlaylistManager
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Tell the user what has been accomplished
                    broadcastError(fileName, null);

                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillis);

                // A cancel from onStartCommand, or from the loader or expander, overrides a
                // successful load and yields CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {
                        // Tell the user what has been accomplished
                        setCurrentPlaylist(playlist);
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FILENAME, fileName);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent);
                        }

                        return;
                    } else {
                        // Tell the user what has been accomplished; the status was set in loadPlaylist
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status was set inside loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING,
                        // so receivers can tell why nothing loaded.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(intent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist current = getCurrentPlaylist();

                if (current != null) {
                    String playlistId = current.id;
                    Resources resources;
                    // Each resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty file name turns off save-after-expanding; a null name does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips the work and reports
                    // CANCELLED_EXPANDING with the current playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.assetFolder = current.assetFolder;
                            expander.activityClassName = current.activityClassName;

                            expander.playlistMode = current.playlistMode;
                            expander.repeatMode = current.repeatMode;
                            // The new playlist keeps the current one's id, title, asset folder,
                            // owner and modes; only the tracks come from the resource arrays.
                            playlist = (expander.addTracks(files, titles, descriptions, trackTypes)).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled expander takes precedence over a built playlist, so a late
                    // cancel discards the result.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Set the status of the PlaylistManager
                            setStatus(PlaylistStatus.EXPANDED);

                            // The listener is given the expanded playlist, and the current
                            // playlist is only replaced further down.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent);
                            }

                            if (saveAfterExpanding) {
                                // Saving runs after the expanded broadcast, so receivers may see
                                // EXPANDED before the save finishes or fails.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // Tell the user what has been accomplished
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Set the status of the PlaylistManager
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Tell the user what has been accomplished
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Tell the user what has been accomplished
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running in onHandleIntent.
        if (intent != null && (action = intent.getAction()) != null) {
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also triggers onDestroy, which cancels the loader and
                // expander again when they are still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the specified playlist from disk. If the playlist is older than the max allowable age,
     * the status is set to STALE and no playlist is returned.
     *
     * @param fileName The file name
     * @param maxAgeMillis The max allowable age in milliseconds; 0 or less accepts any age
     * @return The playlist, or null, if it was stale, not found, not loaded or the loading was cancelled
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long timestamp = System.currentTimeMillis();

                loader.open(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: saved at 10,000 ms, now 20,000 ms, gives 10,000 ms elapsed; with a
                    // max of 5,000 it is STALE.
                    long elapsedMillis = timestamp - loader.saveTime;

                    if (maxAgeMillis > 0) {
                        // A negative age, meaning the saved time is later than now, counts as
                        // stale too.
                        if (elapsedMillis < 0 || elapsedMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND and returns null without printing a trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
