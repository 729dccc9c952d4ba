/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to shared preferences under "STATUS", so other components can poll it through the static
 * getStatus helpers. A static currentPlaylist is shared across requests: a successful load or
 * expand replaces it, and expand and save read it, so a load or setCurrentPlaylist call must come
 * before either. A cancel request is handled on the main thread in onStartCommand, which flags the
 * running loader or expander that the worker checks after each step.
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

public class Audio457020_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process; set by a successful
     * load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to tell receivers what happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

//    Actions that can be performed using this Service
    private static final String ACTION_LOAD
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.ERROR";

//    Extra data keys shared by actions and broadcasts
    private static final String EXTRA_FILE_NAME
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.STATUS";

//    Extra data keys for specific actions

    //    The maximum age of a playlist in milliseconds, when loading a playlist.
    //       Playlists older than this will be flagged as stale.
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    //    Ids of string arrays in resources, used when expanding a playlist which references tracks.
    private static final String EXTRA_FILES_RES_ID
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //    Whether to save the expanded playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used both as the shared preferences file name and, with a trailing dot, as the prefix
     * returned by getActionPrefix.
     */
    private static final String PREFS
            = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager";

    public Audio457020_PlaylistManager() {
        super("Audio457020_PlaylistManager");
    }

    /**
    * Creates an intent to load a playlist from a file.
    *
    * @see IntentService
    */
    static Intent createLoadIntent(Context context, String fileName) {
        // Naming this class makes the intent explicit, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio457020_PlaylistManager.class);

        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A max age of 0 turns off the staleness check, since loadPlaylist compares ages only when
        // maxAge > 0; without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist and sets FRESH, or returns null with STALE, NOT_FOUND or ERROR_LOADING
     * set. On cancel it returns null and leaves the status unchanged. The loader
     * is kept in a field so cancellation can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // Stored before open so a cancel arriving on the main thread can set this loader's task
        // mode while the file is being read.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader == null) {
            return null;
        }

        PlaylistStatus newStatus;

        try {
            // Taken before opening the file, so the age is measured from the start of this
            // request.
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, fileName);

            // Returns before any age check; a failure sets ERROR_LOADING. The caller detects
            // cancellation through isCancelled.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: now = 100000, saveTime = 40000, maxAge = 50000 gives age 60000 > 50000, so
            // STALE; a saveTime later than now gives a negative age, which also counts as STALE.
            long age = now - this.playlistLoader.saveTime;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The body is read only after the age check passes, so a stale file is never parsed.
            playlist = this.playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or
            // NOT_FOUND could never be set.
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(newStatus);

        // Still null on this path, because only the success branch assigns the playlist.
        return playlist;
    }

    /**
    * Checks the status of playlist creation tasks performed by this service.
    *
    * @param context an Activity or Service for which getSharedPreferences will be called with
    *        PREFS and MODE_PRIVATE.
    * @return The stored PlaylistStatus, or UNKNOWN if no status is stored.
    */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Takes any ContextWrapper, so activities can poll the status the service wrote.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // For example, ACTION_LOAD starts with this prefix; the EXTRA_ keys do not.
        return PREFS + ".";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING; otherwise the playlist is written, SAVED is set and a saved broadcast carries
     * the file name, while an IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field; onDestroy leaves it alone while the status is SAVING, so a
            // write in progress is not flagged as cancelled.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.write(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILE_NAME, fileName);
                this.broadcaster.sendBroadcast(intent);
                // Returning here keeps the error status and broadcast below for invalid input or a
                // failed write.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

//    Persists the status of this service in shared preferences.
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError sees the new status even when preferences
        // cannot be obtained.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously on the calling worker thread, so the value is stored by
            // the time the following broadcast is sent.
            editor.commit();
        }
    }

    /**
     * Puts the current status name in the error broadcast so receivers can tell which step failed;
     * the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method: Checks whether the status of a pending playlist is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method: Checks whether the status of a pending playlist is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method: Checks whether the status of a pending playlist is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled; only a pending or running load gets its task
        // mode set to CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is validated, so pollers see the request
                // as started.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading returns, so a cancel reported by the flag, the loader or
                // an expander overrides any result loadPlaylist produced.
                boolean cancel = this.cancelled ||
                        this.playlistLoader != null && this.playlistLoader.isCancelled() ||
                        this.playlistExpander != null && this.playlistExpander.isCancelled();

                if (cancel) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast goes out, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILE_NAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(i);
                    return;
                }

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                i.putExtra(EXTRA_STATUS, this.status.name());
                i.putExtra(EXTRA_FILE_NAME, filename);
                this.broadcaster.sendBroadcast(i);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist, so a load or setCurrentPlaylist
                // must have run first.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each id defaults to 0 when the extra is missing, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILE_NAME);

                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived earlier is reported before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title
                            );

                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Copies the source playlist's settings, so the expanded playlist
                                // keeps them.
                                this.playlistExpander.assetFolder = playlist.assetFolder;
                                this.playlistExpander.activityClassName = playlist.activityClassName;
                                this.playlistExpander.playlistMode = playlist.playlistMode;
                                this.playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during the build is reported even if build returned a playlist, and
                    // that playlist is discarded.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist changes and before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced so that a later save, including the one just below, writes
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(i);
                        }

                        if (save) {
                            // The status then moves from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, with a second broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the moment this request is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expander again.
                this.stopSelf();
            }
       }
        // The super call queues every intent for onHandleIntent, including cancel intents, which
        // do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
