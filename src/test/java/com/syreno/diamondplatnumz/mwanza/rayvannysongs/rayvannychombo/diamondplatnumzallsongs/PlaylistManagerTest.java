/*
 * Runs the playlist managers' jobs by calling each service's onHandleIntent directly, then checks
 * the local broadcasts it sends and the status it records. Each test registers one receiver on its
 * manager's action prefix; the receiver turns every broadcast into a short "NAME" or "NAME:STATUS"
 * label. sent() idles the main looper so queued broadcasts are delivered, then drains those
 * labels. The managers keep their playlists in static fields, so forgetPlaylists clears them
 * before every test. EXPAND runs need LocalWebServer on its fixed port so the remote list URLs in
 * the string arrays can be fetched.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The managers' jobs (LOAD, EXPAND, SAVE, CANCEL) with intents built as the screens build them,
 * each run on the manager's worker entry; the four managers are near-copies, so each job is run
 * through one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared start of every extra name the managers use; keys such as FILENAME, STATUS or
     * PLAYLIST_ID are appended to it.
     */
    private static final String EXTRA = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Labels for the current sent() window; the list is emptied on each sent() call.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Full intents in arrival order, never cleared, so an index here counts every broadcast since
     * the test began.
     */
    private final List<Intent> intents = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String action = intent.getAction();
            // 11 is the length of ".broadcast.", so only the broadcast name is kept. Example: a
            // PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" is recorded as
            // "PLAYLIST_NOT_LOADED:STALE", and one without STATUS is recorded as its bare name.
            broadcasts.add(action.substring(action.indexOf(".broadcast.") + 11) + (status != null ? ":" + status : ""));
            intents.add(intent);
        }
    };

    @Before
    public void forgetPlaylists() {
        // These setters write static state that outlives a test; clearing it keeps one test's
        // playlist from being read by another. Audio457036's manager names its setter
        // setLoadedPlaylist.
        Audio457020_PlaylistManager.setCurrentPlaylist(null);
        Audio457029_PlaylistManager.setCurrentPlaylist(null);
        Audio457034_PlaylistManager.setCurrentPlaylist(null);
        Audio457036_PlaylistManager.setLoadedPlaylist(null);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Filters on the five broadcast names the tests expect under this manager's prefix.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A broadcast matches only if each of its categories is in the filter, so this lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The manager's broadcasts go to the process-wide LocalBroadcastManager: stop listening. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The broadcasts sent since the last call. */
    private List<String> sent() {
        // LocalBroadcastManager hands broadcasts to receivers through a main-thread handler, so
        // nothing is recorded until Robolectric's main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing means each call returns only the broadcasts sent since the
        // previous call.
        List<String> result = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return result;
    }

    private Intent load(String prefix, Class<?> manager, String file, long maxAge) {
        // maxAge is in milliseconds; the tests pass 86400000, which is one day.
        return new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND intent of the screens' expandPlaylist(), after their template is handed over. */
    private Intent expand(String prefix, Class<?> manager, String screen, boolean save) {
        // The array ids are looked up by name so that one helper serves every screen, for example
        // "Audio457034_track_files".
        int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // Without save the SAVE_AFTER_EXPANDING extra is left out entirely, not set to false.
        return save ? intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true) : intent;
    }

    /**
     * The expander is given no tracks, so the template carries only its folder, modes and screen
     * name.
     */
    private static Playlist template(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // Example: "Audio457029".substring(5) is "457029", giving the folder
        // "Audio457029/playlist_884070_686881_457029".
        expander.assetFolder = screen + "/playlist_884070_686881_" + screen.substring(5);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A placeholder screen name whose survival through EXPAND and LOAD is asserted later.
        expander.activityClassName = "PKG." + screen;
        return expander.build();
    }

    /**
     * Ages the saved file without waiting: only the saveTime field is replaced, and every other
     * field is written back unchanged.
     */
    private void setSaveTime(String file, long saveTime) throws Exception {
        byte[] bytes;
        try (FileInputStream in = app.openFileInput(file)) {
            bytes = in.readAllBytes();
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).put("saveTime", saveTime);
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        String prefix = Audio457020_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio457020_PlaylistManager manager = Robolectric.buildService(Audio457020_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetFolder = "Audio457020/playlist_884070_686881_457020";
        // Built from the screen's bundled arrays, as the screen itself does.
        Playlist playlist = expander.addTracks(app, R.array.Audio457020_track_files, R.array.Audio457020_track_titles,
                R.array.Audio457020_track_descriptions, R.array.Audio457020_track_types).build();
        // A non-zero cursor, so the LOAD below can show the index survives the file.
        playlist.setCurrentIndex(2);
        Audio457020_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(new Intent(prefix + "action.SAVE", null, app, Audio457020_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio457020_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, Audio457020_PlaylistManager.getStatus(app));

        // Cleared so that LOAD has to rebuild the playlist from the file; assertNotSame then
        // proves it did.
        Audio457020_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(prefix, Audio457020_PlaylistManager.class, "Audio457020_playlist.json", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
        // Index 1 because intents still holds the SAVED broadcast at index 0.
        assertEquals(playlist.id, intents.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio457020_PlaylistManager.getStatus(app));
        Playlist loaded = Audio457020_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(2, loaded.getCurrentIndex());

        // Two days old, or dated in the future: stale for a one-day limit, fine with none.
        for (long saveTime : new long[]{System.currentTimeMillis() - 2 * 86400000L, System.currentTimeMillis() + 3600000L}) {
            // The first pass dates the file two days back and the second one hour ahead.
            setSaveTime("Audio457020_playlist.json", saveTime);
            manager.onHandleIntent(load(prefix, Audio457020_PlaylistManager.class, "Audio457020_playlist.json", 86400000L));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), sent());
            assertEquals(PlaylistStatus.STALE, Audio457020_PlaylistManager.getStatus(app));
        }
        // The file still holds the future saveTime from the loop's last pass; the intent from
        // createLoadIntent loads it anyway.
        manager.onHandleIntent(Audio457020_PlaylistManager.createLoadIntent(app, "Audio457020_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());

        // With the file gone, LOAD reports NOT_FOUND rather than STALE.
        app.deleteFile("Audio457020_playlist.json");
        manager.onHandleIntent(Audio457020_PlaylistManager.createLoadIntent(app, "Audio457020_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio457020_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandFetchesTheRemoteListAndSavesIt() throws Exception {
        String prefix = Audio457029_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio457029_PlaylistManager manager = Robolectric.buildService(Audio457029_PlaylistManager.class).create().get();
        Playlist template = template("Audio457029");
        // EXPAND starts from the manager's current playlist, so the template has to be in place
        // first.
        Audio457029_PlaylistManager.setCurrentPlaylist(template);
        // The server runs only for the expansion and is closed before the assertions; onArraysPort
        // retries the fixed port if another run briefly holds it.
        try (LocalWebServer server = LocalWebServer.onArraysPort()) {
            manager.onHandleIntent(expand(prefix, Audio457029_PlaylistManager.class, "Audio457029", true));
        }
        // One sent() window shows the order: the expansion is reported before the save that
        // follows it.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, Audio457029_PlaylistManager.getStatus(app));
        Playlist expanded = Audio457029_PlaylistManager.getCurrentPlaylist();
        // Bundled names stay relative, while the entries fetched from the remote list come back as
        // absolute URLs on the local server.
        assertEquals(Arrays.asList("track1.ogg", "track2.ogg", "http://127.0.0.1:8457/songs/track4.ogg",
                "http://127.0.0.1:8457/songs/track5.ogg"),
                Arrays.asList(expanded.getItemUri(0), expanded.getItemUri(1), expanded.getItemUri(2), expanded.getItemUri(3)));
        assertEquals(4, expanded.size());
        assertEquals("Song four", expanded.getItem(2).title);
        // isSamePlaylist still matches the template, so expansion keeps its id.
        assertTrue(expanded.isSamePlaylist(template));
        assertEquals(template.assetFolder, expanded.assetFolder);
        assertEquals(template.activityClassName, expanded.activityClassName);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, expanded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // LOAD rebuilds the saved expansion from the file, repeat mode included.
        manager.onHandleIntent(Audio457029_PlaylistManager.createLoadIntent(app, "Audio457029_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
        assertTrue(Audio457029_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio457029_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void missingFileThenExpandWithoutSaving() throws Exception {
        // This manager's prefix getter is named getPrefix.
        String prefix = Audio457034_PlaylistManager.getPrefix();
        listen(prefix);
        Audio457034_PlaylistManager manager = Robolectric.buildService(Audio457034_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio457034_PlaylistManager.createLoadIntent(app, "Audio457034_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent());

        // EXPAND needs the screen's template first.
        manager.onHandleIntent(expand(prefix, Audio457034_PlaylistManager.class, "Audio457034", false));
        // With forgetPlaylists having cleared the current playlist, EXPAND has no template and
        // reports ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), sent());

        Audio457034_PlaylistManager.setCurrentPlaylist(template("Audio457034"));
        try (LocalWebServer server = LocalWebServer.onArraysPort()) {
            manager.onHandleIntent(expand(prefix, Audio457034_PlaylistManager.class, "Audio457034", false));
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), sent());
        assertEquals(PlaylistStatus.EXPANDED, Audio457034_PlaylistManager.getStatus(app));
        Playlist expanded = Audio457034_PlaylistManager.getCurrentPlaylist();
        // Six tracks: the screen's own entries plus those fetched from the list, with index 3
        // typed as a live stream.
        assertEquals(6, expanded.size());
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertEquals("http://127.0.0.1:8457/songs/track5.ogg", expanded.getItemUri(5));
        // Without SAVE_AFTER_EXPANDING, EXPAND writes no file.
        assertFalse(app.getFileStreamPath("Audio457034_playlist.json").exists());

        // SAVE writes what EXPAND left, and the next LOAD finds it.
        manager.onHandleIntent(new Intent(prefix + "action.SAVE", null, app, Audio457034_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio457034_playlist.json"));
        manager.onHandleIntent(Audio457034_PlaylistManager.createLoadIntent(app, "Audio457034_playlist.json"));
        // Both jobs ran before sent(), so one looper idle delivers their broadcasts in job order.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertTrue(Audio457034_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
    }

    @Test
    public void cancelEndsLoadAndExpandWithOneError() throws Exception {
        // This manager stores its playlist through getLoadedPlaylist and setLoadedPlaylist, and
        // its status is read with readStatus.
        String prefix = Audio457036_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio457036_PlaylistManager manager = Robolectric.buildService(Audio457036_PlaylistManager.class).create().get();
        // A one-track playlist from PlaylistTest's helper, id "p".
        Audio457036_PlaylistManager.setLoadedPlaylist(PlaylistTest.playlist("p", "a"));
        // SAVE without a FILENAME extra ends in ERROR_SAVING.
        manager.onHandleIntent(new Intent(prefix + "action.SAVE", null, app, Audio457036_PlaylistManager.class));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), sent());
        manager.onHandleIntent(new Intent(prefix + "action.SAVE", null, app, Audio457036_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio457036_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
        // EXPAND will need a template after the cancelled LOAD.
        Audio457036_PlaylistManager.setLoadedPlaylist(template("Audio457036"));

        // CANCEL goes through onStartCommand, not the worker entry; both the LOAD and the EXPAND
        // after it then end cancelled, each with one error broadcast.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio457036_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(Audio457036_PlaylistManager.createLoadIntent(app, "Audio457036_playlist.json"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio457036_PlaylistManager.readStatus(app));
        // The saved file held one track, so a size of 0 shows the cancelled LOAD never read it in.
        assertEquals(0, Audio457036_PlaylistManager.getLoadedPlaylist().size());

        // The local server is not started here, so this EXPAND ends on the cancel before any fetch
        // could succeed.
        manager.onHandleIntent(expand(prefix, Audio457036_PlaylistManager.class, "Audio457036", true));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio457036_PlaylistManager.readStatus(app));
    }
}
