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
 * Service for loading, expanding, and saving playlists.
 */
public class Audio457036_PlaylistManager extends IntentService {
    //--- Actions ---
    private static final String ACTION_PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    //--- Broadcasts ---
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    //--- Extras ---
    private static final String EXTRA_PREFIX =
            "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Default maximum age of a saved playlist before it is treated as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000; // 24 hours

    private static final String SHARED_PREFS_NAME =
            "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager";

    /**
     * Most recently loaded or expanded playlist.
     */
    private static Playlist sLoadedPlaylist;

    /**
     * Loader or writer of the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Instance of expander object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag indicating whether or not the user tried to cancel an
     * in-progress task. Checked when a task completes, and if true,
     * the cancel request is honored.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager for load, save, and other events.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio457036_PlaylistManager() {
        super("Audio457036_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist and the necessary extras.
     * @param context Context in which the intent will be created.
     * @param filename Partial or complete path of the playlist file.
     * @return Intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio457036_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so playlists started through this
        // intent load however old they are; intents without this extra use the 24-hour default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist (if it exists).
     * @param filename Complete path to the playlist to load.
     * @param maxAgeMillis Maximum age of the saved playlist (milliseconds); 0 or less for no limit.
     * @return Loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader reports cancellation, the status stays as the caller left it
                // (LOADING) and null is returned; a failure sets ERROR_LOADING below.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistSaveTime = loader.saveTime;
                    // Check to see if the entire playlist is too old. Skip it if it is.
                    // Also check for invalid system time (e.g., order is reversed, clock was changed).
                    long age = now - playlistSaveTime;
                    // A limit of 0 or less turns the age check off. A negative age means the save
                    // time is later than now, for example after the clock was set back, and is
                    // treated as stale. With the default limit of 86,400,000 ms, a playlist saved
                    // 25 hours ago has an age of 90,000,000 ms and is skipped.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The saved entry is too old. Skip it.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The entry isn't too old. Read it.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Update the service with the most recently loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This is expected if the file hasn't been saved yet.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is read back from shared preferences rather than from the field so that other
     * components, with no reference to the service instance, can query it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    /**
     * Returns the prefix for actions.
     * @return Prefix for all actions associated with the service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist, used by activities.
     * @param playlist Playlist to use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        sLoadedPlaylist = playlist;
    }

    /**
     * Saves the playlist.
     * @param filename Complete path to the playlist to save.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to the error path below.
        if (thePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(thePlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // After an I/O failure, control falls through to the error status and error
                // broadcast below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the filename is sent; save errors carry no playlist id.
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the service.
     * @param newStatus New status for the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Commit the new status immediately so other components can read it.
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", newStatus.name());
                // commit writes synchronously rather than with apply, so a status read immediately
                // afterwards by another component sees the new value.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Broadcasts an error. Listeners can use fallback handling when
     * the service encounters a fatal error.
     * @param filename Name of the file that could not be loaded or saved.
     * @param playlistId Id for playlist that encountered an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() { return sLoadedPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, since an expansion may end with a save.
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process, so only local receivers registered with
        // LocalBroadcastManager get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not left half written; load tasks and
        // expansion are cancelled because the service is going away.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel an unfinished file task unless a save is in progress.
            loader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
        }
        // Cancel the expansion if necessary.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxAgeMillis = DEFAULT_MAX_AGE_MILLISECS;
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // This could take a while. Check to see if it's cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // The loading or expanding task was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist covers stale, missing and failed cases; the status extra
                    // tells listeners which one it was.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Set the playlist as loaded.
                        setLoadedPlaylist(playlist);
                        // Broadcast that the playlist has been loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                playlist = null;
                // Expand with the loaded playlist.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // A missing resource id defaults to 0, which is not a valid resource, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A missing filename (null) still passes
                    // this test, and savePlaylist then rejects it and reports a save error.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // These fields are copied from the loaded playlist so that the
                                    // expanded list keeps its asset folder, owner and modes.
                                    expander.assetFolder = loadedPlaylist.assetFolder;
                                    expander.activityClassName = loadedPlaylist.activityClassName;
                                    expander.playlistMode = loadedPlaylist.playlistMode;
                                    expander.repeatMode = loadedPlaylist.repeatMode;
                                    playlist = (expander.addTracks(filenames, titles, descriptions,
                                            trackTypes)).build();
                                }
                            }
                        }
                    }
                    // Check to see if the task was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // Playlist expanded successfully.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, which becomes the loaded
                        // playlist below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast that the playlist has been expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the expanded playlist as loaded.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the success broadcast, so listeners get
                        // EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Playlist was not expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a playlist loaded earlier; without one, an error with no
                    // filename or id is broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving uses the shared loaded playlist, which may have come from a load, an
                // expansion or setLoadedPlaylist.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here, on the main thread, because IntentService runs queued intents
        // one at a time on its worker thread, so a cancel sent to onHandleIntent would only be
        // seen after the running task had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so every later intent handled by this instance is treated
            // as cancelled until the service is destroyed and recreated.
            cancelled = true;
            if (loader != null) {
                // Cancel playlist load/save.
                loader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
            }
            if (expander != null) {
                // Cancel playlist expansion.
                expander.cancel();
            }
            // Stop the service.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
