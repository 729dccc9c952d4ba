package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio457034 as Android runs it: the launcher starts the screen, AudioService is bound for real (a
 * Robolectric-built service behind bindService) and every service the screen starts is run as the
 * host would (the playlist manager's intents through onHandleIntent, AudioService's through
 * onStartCommand). The list's PLAYLIST entry (more.m3u) and the live stream's status page (7.html)
 * come from LocalWebServer on port 8457. Every track lasts a minute; track-info lookups run in line.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457034Test {
    private static final String PKG = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs";
    private static final String FOLDER = "Audio457034/playlist_884070_686881_457034";
    private static final String LIVE = "http://127.0.0.1:8457/live";
    private static final List<String> EXPANDED = Arrays.asList("Song one", "Song two", "Remote song",
            "Live radio", "Song four", "Song five");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerActions = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    private LocalWebServer server;
    private ServiceController<AudioService> audio;
    private final List<ActivityController<Audio457034>> screens = new ArrayList<>();
    private ActivityController<Audio457034> controller;
    private int startId;

    @Before
    public void setUp() throws IOException {
        server = new LocalWebServer(LocalWebServer.PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio457034_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio457034> screen : screens) {
            screen.close();
        }
        server.close();
        audio.destroy();
    }

    private Audio457034 start(Intent launcher) {
        launcher.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio457034.class);
        controller = Robolectric.buildActivity(Audio457034.class, launcher).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    /** Runs the services the screen started, as the host would, until nothing is left to run. */
    private void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(Audio457034_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                ServiceController<Audio457034_PlaylistManager> manager =
                        Robolectric.buildService(Audio457034_PlaylistManager.class, intent).create();
                manager.get().onHandleIntent(intent);
                manager.destroy();
            } else {
                otherServices.add(intent);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(Audio457034 activity) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio457034 activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(Audio457034 activity, int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void clickRow(Audio457034 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private void menu(Audio457034 activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private void contextMenu(Audio457034 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    /** Closes the track-info dialog; Robolectric's showDialog prepares only a new dialog, so it is removed. */
    private static void closeTrackInfo(Audio457034 activity) {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    /** The track-info dialog's view, once shown. */
    private static View trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void playlistIsExpandedOnFirstStartRefreshedSavedOnStopAndLoadedNextTime() {
        Audio457034 activity = start(new Intent());
        assertEquals("Songs and Radio", activity.getSupportActionBar().getTitle());
        assertEquals("No track", text(activity, R.id.track_title));
        // No saved list: LOAD finds none, so the screen has the manager expand its arrays (and save).
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(EXPANDED, rows(activity));
        assertEquals("http://127.0.0.1:8457/songs/track4.ogg", Audio457034_PlaylistManager.getCurrentPlaylist().getItemUri(4));
        assertEquals(PlaylistStatus.SAVED, Audio457034_PlaylistManager.getStatus(activity));

        // Refresh while Song five plays fetches the PLAYLIST entry again (Song five moves up a row);
        // the spinner shows until PLAYLIST_EXPANDED and the player goes on from the moved track.
        clickRow(activity, 5);
        server.put("/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Song five\nsongs/track5.ogg\nsongs/track6.ogg\n".getBytes());
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        List<String> refreshed = Arrays.asList("Song one", "Song two", "Remote song", "Live radio", "Song five", "track6.ogg");
        assertEquals(refreshed, rows(activity));
        assertEquals(4, audio.get().getPlaylist().getCurrentIndex());
        click(activity, R.id.next);
        assertEquals("track6.ogg", text(activity, R.id.track_title));

        managerActions.clear();
        controller.pause().stop();
        run();
        assertEquals(Arrays.asList("SAVE"), managerActions);

        // The next start (a new process: the manager holds no list) loads the saved list, fresh,
        // without expanding, and saves the modes back.
        managerActions.clear();
        Audio457034_PlaylistManager.setCurrentPlaylist(null);
        Audio457034 next = start(new Intent());
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals(refreshed, rows(next));
    }

    @Test
    public void rowsAndControlStripDriveTheBoundService() {
        Audio457034 activity = start(new Intent());
        AudioService service = audio.get();
        menu(activity, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        clickRow(activity, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Song one", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Each redraw while playing replaced the pending position poll instead of adding one.
        assertEquals(1, ScreenHost.pendingPolls(activity, "progressRunner"));

        click(activity, R.id.next);
        assertEquals("Song two", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Song one", text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        clickRow(activity, 1);
        assertEquals("Song two", text(activity, R.id.track_title));
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenu() {
        Audio457034 activity = start(new Intent());
        clickRow(activity, 0);
        Playlist playing = audio.get().getPlaylist();

        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.playlistMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playing.playlistMode);

        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
    }

    @Test
    public void liveStreamRowPlaysSharesShowsStationInfoAndIsNoRingtone() {
        Audio457034 activity = start(new Intent());
        clickRow(activity, 3);
        assertTrue(audio.get().isStreaming());
        assertEquals("Live radio", text(activity, R.id.track_title));

        menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        // Track info asks the stream's server for its status page (StreamInfoListener).
        contextMenu(activity, 6, 3);
        View info = trackInfo();
        assertEquals("Live radio\n\nLive radio - Song of the hour", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online\nListeners: 3 (5 unique)"));
        assertEquals("A live stream", text(info, R.id.description_text));

        // A page that is no status page: title and description only, and the stream is remembered.
        closeTrackInfo(activity);
        server.put("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes());
        contextMenu(activity, 6, 3);
        info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, activity.lastBadHtml);

        // Sound menus: a live stream is refused; a bundled track goes to SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(activity, 3, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
        contextMenu(activity, 3, 0);
        Intent ringtone = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(FOLDER, ringtone.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(4, ringtone.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void trackInfoOfBundledTracksReadsTagsOrShowsTheListEntry() throws IOException {
        // A saved list that names a track the app no longer bundles.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetFolder = FOLDER;
        Playlist saved = expander.addTracks(new String[] {"track1.ogg", "gone.ogg"}, new String[] {"Song one", "Lost song"},
                new String[] {"First song", "Removed"}, new String[] {"AUDIO", "AUDIO"}).build();
        new Playlist.PlaylistLoader(saved).write(app, "Audio457034_playlist.json");
        Audio457034 activity = start(new Intent());
        assertEquals(Arrays.asList("Song one", "Lost song"), rows(activity));

        contextMenu(activity, 6, 0);
        View info = trackInfo();
        assertEquals("Song one", text(info, R.id.title_text));
        assertEquals("First song", text(info, R.id.description_text));
        closeTrackInfo(activity);

        contextMenu(activity, 6, 1);
        info = trackInfo();
        assertEquals("Lost song", text(info, R.id.title_text));
        assertEquals("Removed", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainAfterRotation() {
        Audio457034 activity = start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Song two", text(activity, R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Rotation while playing: the track goes on; the list and title come back.
        controller.recreate();
        run();
        Audio457034 rotated = controller.get();
        assertTrue(audio.get().getCurrentPosition() >= 5000);
        assertEquals(EXPANDED, rows(rotated));
        assertEquals("Song two", text(rotated, R.id.track_title));

        // Stopped, then rotated: the launch request is not played again.
        click(rotated, R.id.stop);
        controller.recreate();
        run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
    }
}
