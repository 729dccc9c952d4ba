package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio457036's jobs that differ from Audio457020's, through the real screen: its playlist holds an
 * http PLAYLIST entry, so it opens through Audio457036_PlaylistManager (load, expand, save) and has
 * the refresh item; stop from the menu; and its track-info flow, which runs through the four
 * callback classes. AudioService is bound for real; the services the screen starts are run here as
 * the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457036Test {
    private static final String FOLDER = "Audio457036/playlist_884070_686881_457036";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio457036_PlaylistManager manager;
    private LocalWebServer server;
    private int startId;
    private final List<ActivityController<Audio457036>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.serveArraysPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        manager = Robolectric.buildService(Audio457036_PlaylistManager.class).create().get();
        Audio457036_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        // Screens left alive would keep their receivers on the process-wide LocalBroadcastManager.
        for (ActivityController<Audio457036> screen : screens) {
            screen.close();
        }
        server.close();
        manager.onDestroy();
        service.onDestroy();
    }

    /** Runs the services the screen started, in order, until none is left. */
    private void runStartedServices() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else {
                // The manager is an IntentService: each intent is handled on its worker, in order.
                manager.onHandleIntent(intent);
            }
        }
    }

    private ActivityController<Audio457036> launch(Intent extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio457036.class).putExtras(extras);
        ActivityController<Audio457036> controller = Robolectric.buildActivity(Audio457036.class, launcher).setup();
        screens.add(controller);
        runStartedServices();
        return controller;
    }

    private static View row(Audio457036 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private static boolean shown(Audio457036 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Object owner, int id) {
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Audio457036) owner).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static MenuItem menuItem(Audio457036 activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String titles(Audio457036 activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(i > 0 ? "|" : "").append(((AudioListAdapter) adapter).getItem(i).title);
        }
        return titles.toString();
    }

    @Test
    public void opensThroughManagerThenPlaysRowAndStops() throws Exception {
        Audio457036 activity = launch(new Intent()).get();

        // LOAD found no saved list, so the screen asked for EXPAND; the manager saved the result.
        assertEquals("Song one|Song two|Song three|Song five", titles(activity));
        assertEquals(PlaylistStatus.SAVED, Audio457036_PlaylistManager.readStatus(activity));
        assertTrue(app.getFileStreamPath("Audio457036_playlist.json").exists());
        assertNotNull(menuItem(activity, R.id.refresh));

        row(activity, 2).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://127.0.0.1:8457/songs/track3.ogg", service.getCurrentItem().uri);
        assertEquals("Song three", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));

        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(activity, R.id.play));

        // The control bar's stop button reaches onClick through its android:onClick attribute.
        activity.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(activity, R.id.track_title));

        activity.findViewById(R.id.play).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Song three", text(activity, R.id.track_title));
        assertEquals(1, ScreenHost.pendingPolls(activity, "progressRunner"));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void refreshExpandsAgainThroughManager() throws Exception {
        Audio457036 activity = launch(new Intent()).get();
        row(activity, 3).performClick();
        runStartedServices();
        // Song five moves up a row; Song four comes after it.
        server.put("/collection.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Song five\nsongs/track5.ogg\n"
                + "#EXTINF:1,Song four\nsongs/track4.ogg\n").getBytes(StandardCharsets.UTF_8));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menuItem(activity, R.id.refresh).getActionView());
        runStartedServices();

        assertEquals("Song one|Song two|Song five|Song four", titles(activity));
        assertNull(menuItem(activity, R.id.refresh).getActionView());
        // The service plays this screen's list, so it is handed the refreshed one, and goes on
        // from the moved track.
        assertEquals("Song four", service.getPlaylist().getItem(3).title);
        assertEquals("Song five", service.getCurrentItem().title);
        activity.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Song four", service.getCurrentItem().title);

        // A list that cannot be fetched leaves the screen's list and stops the spinner.
        server.close();
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        runStartedServices();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio457036_PlaylistManager.readStatus(activity));
        assertEquals("Song one|Song two|Song five|Song four", titles(activity));
        assertNull(menuItem(activity, R.id.refresh).getActionView());
    }

    @Test
    public void autoplayThenRotationAndReturnKeepPlaybackAndReloadSavedList() throws Exception {
        ActivityController<Audio457036> controller = launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Song two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        controller.get().findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Song three", service.getCurrentItem().title);

        controller.recreate();
        runStartedServices();
        Audio457036 activity = controller.get();
        assertEquals("Song one|Song two|Song three|Song five", titles(activity));
        assertEquals("Song three", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Song three", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));

        // Back from another screen, the saved list is read again (onRestart with status SAVED).
        AudioItem shown = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        controller.pause().stop();
        runStartedServices();
        controller.restart().resume();
        runStartedServices();
        AudioItem reloaded = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        assertNotSame(shown, reloaded);
        assertEquals("Song one|Song two|Song three|Song five", titles(activity));
        assertEquals("Song three", text(activity, R.id.track_title));

        // Stopped, then rotated: the launch request is not played again.
        activity.findViewById(R.id.stop).performClick();
        runStartedServices();
        controller.recreate();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /** Opens the row's context menu as a long press does and picks "track info". */
    private static void pickTrackInfo(Audio457036 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Picks "track info" for the row and waits for its lookup; the dialog then shown. */
    private static Dialog trackInfo(Audio457036 activity, int position) throws Exception {
        pickTrackInfo(activity, position);
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Audio457036 activity, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // it: the next showDialog(2) is to create it again.
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoOfEachKindOfTrack() throws Exception {
        try (LocalWebServer station = new LocalWebServer(0);
             LocalWebServer offAir = new LocalWebServer(0).put("/7.html", "text/html",
                     "<html><body>Off air</body></html>".getBytes(StandardCharsets.UTF_8))) {
            String remote = server.url("/remote.ogg");
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.assetFolder = FOLDER;
            expander.activityClassName = Audio457036.class.getName();
            new Playlist.PlaylistLoader(expander.addTracks(
                    new String[]{"track1.ogg", "missing.ogg", station.url("/live"), offAir.url("/live"), remote},
                    new String[]{"Song one", "Lost song", "Live radio", "Quiet radio", "Remote song"},
                    new String[]{"First song", "Not bundled", "A live stream", "Another stream", "From the web"},
                    new String[]{"AUDIO", "AUDIO", "LIVE_STREAM", "LIVE_STREAM", "AUDIO"}).build())
                    .write(app, "Audio457036_playlist.json");
            // The tags the decoder reports for the bundled track (any descriptor) and the remote file.
            DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
            DataSource bundled = DataSource.toDataSource(new FileDescriptor(), 0, 0);
            ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio A");
            ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_DATE, "2018");
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
            ActivityController<Audio457036> controller = launch(new Intent());
            Audio457036 activity = controller.get();
            assertEquals("Song one|Lost song|Live radio|Quiet radio|Remote song", titles(activity));

            // Bundled track: its tags (InfoLoadedCallback).
            Dialog dialog = trackInfo(activity, 0);
            assertEquals("Song one", text(dialog, R.id.title_text));
            assertEquals("Studio A", text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.album_text));
            assertEquals("2018", text(dialog, R.id.year_text));
            assertEquals("First song", text(dialog, R.id.description_text));
            close(activity, dialog);

            // A bundled track that cannot be opened: title and description (InfoReadyRunnable).
            dialog = trackInfo(activity, 1);
            assertEquals("Lost song", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.year_text));
            assertEquals("Not bundled", text(dialog, R.id.description_text));
            close(activity, dialog);

            // Live stream: the station's status page (AudioItemCallback).
            dialog = trackInfo(activity, 2);
            String nl = System.getProperty("line.separator");
            assertEquals("Live radio" + nl + nl + "Live radio - Song of the hour", text(dialog, R.id.title_text));
            assertEquals("Status: online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                    + "Max listeners: 32" + nl + "Bitrate: 24 kbps", text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.year_text));
            close(activity, dialog);

            // Remote file: its tags (InfoLoadedCallback through the URI loader).
            dialog = trackInfo(activity, 4);
            assertEquals("Remote song", text(dialog, R.id.title_text));
            assertEquals("Web album", text(dialog, R.id.album_text));
            assertNull(text(dialog, R.id.artist_text));
            close(activity, dialog);

            // A stream whose page is no status page: title and description; it is not asked again.
            dialog = trackInfo(activity, 3);
            assertEquals("Quiet radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals(offAir.url("/live"), activity.lastBadHtml);
            close(activity, dialog);
            assertEquals("No track", text(activity, R.id.track_title));

            pickTrackInfo(activity, 3);
            assertNull(activity.trackInfoTask);
            shadowOf(Looper.getMainLooper()).idle();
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
            screens.add(Robolectric.buildActivity(Audio457036.class, activity.getIntent()).setup(saved));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        }
    }
}
