/*
 * Robolectric tests that drive Audio457034 through ScreenHost the way Android would. The screen
 * starts from the launcher intent, the bound AudioService is real, and the services the screen
 * starts are run. setUp starts LocalWebServer before the host so the first launch can fetch the
 * remote entries. It also makes ShadowMediaPlayer report a 60000 ms duration for every source and
 * clears the manager's current playlist. The tests cover playlist loading, expanding, refreshing
 * and saving, the control strip and menus, shuffle and repeat, the live-stream row, track info for
 * bundled tracks, and auto-play across rotation. managerActions reads the host's started-intent
 * list, so tests clear that list before each step they check.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.text;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio457034 as Android runs it: the launcher starts the screen, AudioService is bound for real and
 * every service the screen starts is run (ScreenHost plays the system's part). The list's PLAYLIST
 * entry (more.m3u) and the live stream's status page (7.html) come from LocalWebServer on port
 * 8457. Every track lasts a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457034Test {
    /**
     * Prefix of the extra keys SetRingtoneService reads.
     */
    private static final String PKG = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs";
    private static final String FOLDER = "Audio457034/playlist_884070_686881_457034";
    /**
     * Address of the live-stream entry, expected in the share text and in lastBadHtml.
     */
    private static final String LIVE = "http://127.0.0.1:8457/live";
    /**
     * The six rows after the arrays and the remote PLAYLIST entry are expanded. Row 3 is the live
     * stream, row 4 is Song four.
     */
    private static final List<String> EXPANDED = Arrays.asList("Song one", "Song two", "Remote song",
            "Live radio", "Song four", "Song five");

    private ScreenHost host;
    private LocalWebServer server;
    private ActivityController<Audio457034> controller;

    @Before
    public void setUp() throws Exception {
        server = LocalWebServer.onArraysPort();
        host = new ScreenHost();
        // MediaInfo takes a duration and a preparation delay, so every track lasts 60000 ms, shown
        // as "1:00", and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio457034_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    private Audio457034 start(Intent extras) {
        // Extras are put on the launcher intent, so the screen sees values like "AutoPlayTrack" as
        // part of its real launch.
        controller = host.launch(Audio457034.class, host.launcherIntent(Audio457034.class).putExtras(extras));
        return controller.get();
    }

    /** The actions the screen sent its playlist manager, in order, since the host's list was cleared. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started) {
            // Only intents addressed to the manager count; other started services are ignored.
            if (intent.getComponent().getClassName().equals(Audio457034_PlaylistManager.class.getName())) {
                // Keeps the text after the last dot, for example an action ending in ".EXPAND"
                // becomes "EXPAND".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void playlistIsExpandedOnFirstStartRefreshedSavedOnStopAndLoadedNextTime() {
        Audio457034 activity = start(new Intent());
        assertEquals("Songs and Radio", activity.getSupportActionBar().getTitle());
        assertEquals("No track", text(activity, R.id.track_title));
        // No saved list: LOAD finds none, so the screen has the manager expand its arrays (and save).
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(EXPANDED, titles(activity));
        // Index 4 is Song four, whose relative entry resolved against the server's address.
        assertEquals("http://127.0.0.1:8457/songs/track4.ogg", Audio457034_PlaylistManager.getCurrentPlaylist().getItemUri(4));
        assertEquals(PlaylistStatus.SAVED, Audio457034_PlaylistManager.getStatus(activity));

        // Refresh while Song five plays fetches the PLAYLIST entry again (Song five moves up a row);
        // the spinner shows until PLAYLIST_EXPANDED and the player goes on from the moved track.
        host.tapRow(activity, 5);
        // The new m3u gives Song five a title line but not track6.ogg, so the refreshed list names
        // that row by its file name.
        server.put("/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Song five\nsongs/track5.ogg\nsongs/track6.ogg\n".getBytes());
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view (the spinner). After
        // settling it is removed.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        List<String> refreshed = Arrays.asList("Song one", "Song two", "Remote song", "Live radio", "Song five", "track6.ogg");
        assertEquals(refreshed, titles(activity));
        // Song five moved from index 5 to index 4, and the service follows it there.
        assertEquals(4, host.audioService.getPlaylist().getCurrentIndex());
        host.click(activity, R.id.next);
        assertEquals("track6.ogg", text(activity, R.id.track_title));

        // Cleared so the check below sees only what stopping sent.
        host.started.clear();
        controller.pause().stop();
        host.settle();
        assertEquals(Arrays.asList("SAVE"), managerActions());

        // The next start (a new process: the manager holds no list) loads the saved list, fresh,
        // without expanding, and saves the modes back.
        host.started.clear();
        // Clears the manager's static list, as a new process would start without one.
        Audio457034_PlaylistManager.setCurrentPlaylist(null);
        Audio457034 next = start(new Intent());
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(refreshed, titles(next));
    }

    @Test
    public void rowsAndControlStripDriveTheBoundService() {
        Audio457034 activity = start(new Intent());
        AudioService service = host.audioService;
        // Asked before any track has played, the screen can only answer with a toast.
        host.menu(activity, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        host.tapRow(activity, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Song one", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        // While playing, the play button is hidden; pausing shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        host.click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Each redraw while playing replaced the pending position poll instead of adding one.
        assertEquals(1, ScreenHost.pendingPolls(activity, "progressRunner"));

        host.click(activity, R.id.next);
        assertEquals("Song two", text(activity, R.id.track_title));
        host.click(activity, R.id.prev);
        assertEquals("Song one", text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Passing fromUser as true makes this a user seek. 30000 ms then shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        host.click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        host.tapRow(activity, 1);
        assertEquals("Song two", text(activity, R.id.track_title));
        host.menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenu() {
        Audio457034 activity = start(new Intent());
        host.tapRow(activity, 0);
        Playlist playing = host.audioService.getPlaylist();

        host.click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.playlistMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playing.playlistMode);

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, so three clicks from OFF return to OFF.
        host.click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        host.click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        host.menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void liveStreamRowPlaysSharesShowsStationInfoAndIsNoRingtone() throws Exception {
        Audio457034 activity = start(new Intent());
        // Row 3 of EXPANDED is the live stream.
        host.tapRow(activity, 3);
        assertTrue(host.audioService.isStreaming());
        assertEquals("Live radio", text(activity, R.id.track_title));

        host.menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        // Track info asks the stream's server for its status page (StreamInfoListener).
        Dialog info = host.trackInfo(activity, 3);
        assertEquals("Live radio\n\nLive radio - Song of the hour", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online\nListeners: 3 (5 unique)"));
        assertEquals("A live stream", text(info, R.id.description_text));

        // A page that is no status page: title and description only, and the stream is remembered.
        server.put("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes());
        info = host.trackInfo(activity, 3);
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, activity.lastBadHtml);

        // Sound menus: a live stream is refused; a bundled track goes to SetRingtoneService.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.rowMenu(activity, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // Peeking leaves the queue untouched and shows that no service was started for the live
        // stream.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.rowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        Intent ringtone = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(FOLDER, ringtone.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        // 4 is RingtoneManager.TYPE_ALARM, matching the alarm-sound menu entry.
        assertEquals(4, ringtone.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void trackInfoOfBundledTracksReadsTagsOrShowsTheListEntry() throws Exception {
        // A saved list that names a track the app no longer bundles.
        host.savePlaylist(Audio457034.class, new String[] {"track1.ogg", "gone.ogg"}, new String[] {"Song one", "Lost song"},
                new String[] {"First song", "Removed"}, new String[] {"AUDIO", "AUDIO"});
        host.addTag(FOLDER + "/track1.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio A");
        host.addTag(FOLDER + "/track1.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Audio457034 activity = start(new Intent());
        assertEquals(Arrays.asList("Song one", "Lost song"), titles(activity));

        Dialog info = host.trackInfo(activity, 0);
        assertEquals("Song one", text(info, R.id.title_text));
        assertEquals("Studio A", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("First song", text(info, R.id.description_text));

        info = host.trackInfo(activity, 1);
        assertEquals("Lost song", text(info, R.id.title_text));
        assertEquals("Removed", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainAfterRotation() {
        // AutoPlayTrack 1 selects the second row, Song two.
        Audio457034 activity = start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Song two", text(activity, R.id.track_title));
        // Lets five seconds of playback pass, so the position after rotation can be checked
        // against 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Rotation while playing: the track goes on; the list and title come back.
        controller.recreate();
        host.settle();
        Audio457034 rotated = controller.get();
        // The position kept growing through the rotation, so the track was not restarted.
        assertTrue(host.audioService.getCurrentPosition() >= 5000);
        assertEquals(EXPANDED, titles(rotated));
        assertEquals("Song two", text(rotated, R.id.track_title));

        // Stopped, then rotated: the launch request is not played again.
        host.click(rotated, R.id.stop);
        // Recreating after a stop must not replay the track requested at launch, because the
        // extras are still on the intent.
        controller.recreate();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }
}
