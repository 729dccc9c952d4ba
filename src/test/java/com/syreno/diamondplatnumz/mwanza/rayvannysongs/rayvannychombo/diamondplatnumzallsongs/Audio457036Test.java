/*
 * Robolectric tests that drive the Audio457036 screen through ScreenHost and check its row titles,
 * the bound AudioService's state and the views that follow it. Each test gets a fresh host and
 * LocalWebServer in setUp, and tearDown closes both. Screens start through launch(), which puts
 * the caller's extras on the host's launcher intent. Tests then act on rows, buttons or the
 * toolbar menu, and call host.settle() before asserting on work that finishes after the call. The
 * track-info test saves its own five-track list and decoder tags before launching, and ends by
 * re-creating the screen from a hand-built saved-state bundle.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.pendingPolls;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.shown;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.text;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/**
 * Audio457036's jobs that differ from Audio457020's, through the real screen: its playlist holds an
 * http PLAYLIST entry, so it opens through Audio457036_PlaylistManager (load, expand, save) and has
 * the refresh item; stop from the menu; and its track-info flow, which runs through the four
 * callback classes. AudioService is bound for real; ScreenHost runs the services the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457036Test {
    /**
     * Asset folder of the bundled tracks; host.addTag keys the decoder tags of track1.ogg under
     * this prefix.
     */
    private static final String FOLDER = "Audio457036/playlist_884070_686881_457036";
    private ScreenHost host;
    private LocalWebServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalWebServer.onArraysPort();
        host = new ScreenHost();
        // Every source lasts 60000 ms and has no preparation delay, so a tapped track reaches
        // Playing without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The manager's loaded playlist is static and outlives a test, so it is cleared here;
        // otherwise LOAD could start from a list an earlier test left.
        Audio457036_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        // The host is closed before the server, so its screens and services go first.
        host.close();
        server.close();
    }

    private ActivityController<Audio457036> launch(Intent extras) {
        // putExtras copies the caller's extras onto the launcher intent; an empty Intent adds
        // nothing, so no track is auto-played.
        return host.launch(Audio457036.class, host.launcherIntent(Audio457036.class).putExtras(extras));
    }

    private static MenuItem menuItem(Audio457036 activity, int id) {
        // Returns null when the toolbar's menu has no item with this id, which is what
        // assertNotNull on R.id.refresh checks.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void opensThroughManagerThenPlaysRowAndStops() throws Exception {
        Audio457036 activity = launch(new Intent()).get();

        // LOAD found no saved list, so the screen asked for EXPAND; the manager saved the result.
        assertEquals(asList("Song one", "Song two", "Song three", "Song five"), titles(activity));
        // The status read back must be SAVED, and the json file below must exist, after the
        // expansion done at launch.
        assertEquals(PlaylistStatus.SAVED, Audio457036_PlaylistManager.readStatus(activity));
        assertTrue(host.app.getFileStreamPath("Audio457036_playlist.json").exists());
        assertNotNull(menuItem(activity, R.id.refresh));

        // Rows are zero-based: row 2 is the third title, "Song three", which the URI and title
        // checks below confirm.
        host.tapRow(activity, 2);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("http://127.0.0.1:8457/songs/track3.ogg", host.audioService.getCurrentItem().uri);
        assertEquals("Song three", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));

        host.click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(activity, R.id.play));

        // The control bar's stop button reaches onClick through its android:onClick attribute.
        host.click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // A stopped player leaves the title empty, not "No track".
        assertEquals("", text(activity, R.id.track_title));

        // Play after stop starts the same track again ("Song three"), so stop keeps the playlist's
        // current item.
        host.click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Song three", text(activity, R.id.track_title));
        // Exactly one progress poll may be pending after play; a second would mean the poller was
        // scheduled twice.
        assertEquals(1, pendingPolls(activity, "progressRunner"));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        // The menu action's effect is checked only after settle, so the stop is expected to
        // complete through queued work.
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void refreshExpandsAgainThroughManager() throws Exception {
        Audio457036 activity = launch(new Intent()).get();
        // Row 3 ("Song five") becomes the playing track before the list changes.
        host.tapRow(activity, 3);
        // Song five moves up a row; Song four comes after it.
        server.put("/collection.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Song five\nsongs/track5.ogg\n"
                + "#EXTINF:1,Song four\nsongs/track4.ogg\n").getBytes(StandardCharsets.UTF_8));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Refresh shows a spinner as the item's action view while the list is being expanded, and
        // removes it when done.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menuItem(activity, R.id.refresh).getActionView());
        host.settle();

        // The first two rows are unchanged; only the two entries of the replaced collection swap
        // order.
        assertEquals(asList("Song one", "Song two", "Song five", "Song four"), titles(activity));
        assertNull(menuItem(activity, R.id.refresh).getActionView());
        // The service plays this screen's list, so it is handed the refreshed one, and goes on
        // from the moved track.
        assertEquals("Song four", host.audioService.getPlaylist().getItem(3).title);
        // The current item is still "Song five" though it moved from index 3 to 2, so next must
        // reach "Song four" at index 3.
        assertEquals("Song five", host.audioService.getCurrentItem().title);
        host.click(activity, R.id.next);
        assertEquals("Song four", host.audioService.getCurrentItem().title);

        // A list that cannot be fetched leaves the screen's list and stops the spinner.
        server.close();
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        host.settle();
        // The failed fetch is recorded as ERROR_EXPANDING, while the rows keep the list from the
        // previous refresh.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio457036_PlaylistManager.readStatus(activity));
        assertEquals(asList("Song one", "Song two", "Song five", "Song four"), titles(activity));
        assertNull(menuItem(activity, R.id.refresh).getActionView());
    }

    @Test
    public void autoplayThenRotationAndReturnKeepPlaybackAndReloadSavedList() throws Exception {
        // AutoPlayTrack is zero-based: 1 plays "Song two" as soon as the screen binds.
        ActivityController<Audio457036> controller = launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Song two", host.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        host.click(controller.get(), R.id.next);
        assertEquals("Song three", host.audioService.getCurrentItem().title);

        // recreate destroys and rebuilds the activity; playback must carry on in the service
        // untouched.
        controller.recreate();
        host.settle();
        Audio457036 activity = controller.get();
        assertEquals(asList("Song one", "Song two", "Song three", "Song five"), titles(activity));
        assertEquals("Song three", host.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Song three", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));

        // Back from another screen, the saved list is read again (onRestart with status SAVED).
        AudioItem shown = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        controller.pause().stop();
        host.settle();
        // Coming back goes through onRestart; with status SAVED the screen reads the saved list
        // again.
        controller.restart().resume();
        host.settle();
        AudioItem reloaded = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // A different object with equal titles shows the adapter was refilled from the saved file,
        // not kept.
        assertNotSame(shown, reloaded);
        assertEquals(asList("Song one", "Song two", "Song three", "Song five"), titles(activity));
        assertEquals("Song three", text(activity, R.id.track_title));

        // Stopped, then rotated: the launch request is not played again.
        host.click(activity, R.id.stop);
        // The AutoPlayTrack extra is still in the intent, yet after a stop a rotation must not
        // start playback again.
        controller.recreate();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void stoppedBeforeTheServiceConnectsLetsTheBindingGo() {
        // Built directly, not through host.launch, so no settle runs and the service connection is
        // never delivered.
        ActivityController<Audio457036> controller = Robolectric.buildActivity(Audio457036.class,
                host.launcherIntent(Audio457036.class));
        // Added to host.screens like launched screens, so the host also has this controller.
        host.screens.add(controller);
        // Left at once: the screen stops before the main thread hands it the connection.
        controller.create().start().stop();
        Object connection = ReflectionHelpers.getField(controller.get(), "playerConnection");
        // Robolectric records each connection passed to unbindService, so this proves onStop
        // unbound even with no connection yet.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
    }

    /** Closes the info dialog with its button. */
    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settle after the click lets the dismissal finish before the next dialog is asked for.
        host.settle();
    }

    @Test
    public void trackInfoOfEachKindOfTrack() throws Exception {
        // Port 0 takes any free port; station has no pages put on it, while offAir serves an HTML
        // page.
        try (LocalWebServer station = new LocalWebServer(0);
             LocalWebServer offAir = new LocalWebServer(0).put("/7.html", "text/html",
                     "<html><body>Off air</body></html>".getBytes(StandardCharsets.UTF_8))) {
            // The remote file lives on the shared server, so its metadata can be keyed by this
            // exact URL.
            String remote = server.url("/remote.ogg");
            // The five arrays run in parallel: entry i of files, titles, descriptions and types
            // all describe track i.
            host.savePlaylist(Audio457036.class,
                    new String[]{"track1.ogg", "missing.ogg", station.url("/live"), offAir.url("/live"), remote},
                    new String[]{"Song one", "Lost song", "Live radio", "Quiet radio", "Remote song"},
                    new String[]{"First song", "Not bundled", "A live stream", "Another stream", "From the web"},
                    new String[]{"AUDIO", "AUDIO", "LIVE_STREAM", "LIVE_STREAM", "AUDIO"});
            // The tags the decoder reports for the bundled track and the remote file.
            host.addTag(FOLDER + "/track1.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio A");
            host.addTag(FOLDER + "/track1.ogg", MediaMetadataRetriever.METADATA_KEY_DATE, "2018");
            // ShadowMediaMetadataRetriever answers by data source, so the album tag is found only
            // for this URL.
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
            // Launched after the save so the screen loads this five-track list.
            ActivityController<Audio457036> controller = launch(new Intent());
            Audio457036 activity = controller.get();
            assertEquals(asList("Song one", "Lost song", "Live radio", "Quiet radio", "Remote song"), titles(activity));

            // Bundled track: its tags (InfoLoadedCallback).
            Dialog dialog = host.trackInfo(activity, 0);
            assertEquals("Song one", text(dialog, R.id.title_text));
            assertEquals("Studio A", text(dialog, R.id.artist_text));
            // No album tag was added for track1.ogg, so the album view stays empty while artist
            // and year are filled.
            assertNull(text(dialog, R.id.album_text));
            assertEquals("2018", text(dialog, R.id.year_text));
            assertEquals("First song", text(dialog, R.id.description_text));
            close(dialog);

            // A bundled track that cannot be opened: title and description (InfoReadyRunnable).
            dialog = host.trackInfo(activity, 1);
            assertEquals("Lost song", text(dialog, R.id.title_text));
            // missing.ogg is not in the asset folder, so only the playlist's own title and
            // description can be shown.
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.year_text));
            assertEquals("Not bundled", text(dialog, R.id.description_text));
            close(dialog);

            // Live stream: the station's status page (AudioItemCallback).
            dialog = host.trackInfo(activity, 2);
            // The expected text is joined with the platform line separator, the same one the
            // dialog's lines are expected to use.
            String nl = System.getProperty("line.separator");
            assertEquals("Live radio" + nl + nl + "Live radio - Song of the hour", text(dialog, R.id.title_text));
            assertEquals("Status: online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                    + "Max listeners: 32" + nl + "Bitrate: 24 kbps", text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.year_text));
            close(dialog);

            // Remote file: its tags (InfoLoadedCallback through the URI loader).
            dialog = host.trackInfo(activity, 4);
            assertEquals("Remote song", text(dialog, R.id.title_text));
            assertEquals("Web album", text(dialog, R.id.album_text));
            assertNull(text(dialog, R.id.artist_text));
            close(dialog);

            // A stream whose page is no status page: title and description; it is not asked again.
            dialog = host.trackInfo(activity, 3);
            assertEquals("Quiet radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            // The screen remembers the URL whose page was not a status page.
            assertEquals(offAir.url("/live"), activity.lastBadHtml);
            close(dialog);
            // No track was played in this test, so the control bar still shows "No track".
            assertEquals("No track", text(activity, R.id.track_title));

            host.pickTrackInfo(activity, 3);
            // Asking for that stream again starts no task, since its URL matches lastBadHtml, yet
            // the dialog still appears after settle.
            assertNull(activity.trackInfoTask);
            host.settle();
            assertEquals("Quiet radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));

            // Re-created by Android with the progress dialog showing and no track pending: a toast
            // (InfoFailedRunnable).
            Bundle dialogs = new Bundle();
            dialogs.putIntArray("android:savedDialogIds", new int[]{3});
            Bundle progress = new Bundle();
            progress.putBoolean("android:dialogShowing", true);
            dialogs.putBundle("android:dialog_3", progress);
            Bundle saved = new Bundle();
            saved.putBundle("android:savedDialogs", dialogs);
            // setup(saved) creates, starts and resumes the new screen with this saved state, so
            // the progress dialog is restored with no request behind it.
            host.screens.add(Robolectric.buildActivity(Audio457036.class, activity.getIntent()).setup(saved));
            host.settle();
            // With no track pending, the restored progress dialog ends in this toast instead of an
            // info dialog.
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        }
    }
}
