/*
 * Robolectric tests for AudioService: setUp creates the service through a ServiceController, makes
 * every media source last 1000 ms with no preparation delay and registers a receiver for five
 * broadcast actions. send() passes an intent to onStartCommand with a new start id and then idles
 * the main looper, so each command's posted work is done before the assertions; play(ms) advances
 * the looper clock, which is what moves ShadowMediaPlayer's playback. states() and last() read the
 * recorded broadcasts in arrival order. Playlists come either from the Audio457020 resource arrays
 * through bundledPlaylist() or from string arrays built inline.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService under Robolectric: the screens' intents go in through onStartCommand and their
 * AudioServiceReceiver's broadcasts are collected. Every track lasts 1000 ms (ShadowMediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs";
    /**
     * Used as a data-source key: the failing test sets ShadowMediaPlayer's exception and error
     * timing against this URL and its "?2" form.
     */
    private static final String REMOTE = "http://127.0.0.1:8457/remote.ogg";

    private final Application context = (Application) RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId = 0;

    @Before
    public void setUp() {
        // Duration 1000 ms and no preparation delay, so play(1000) takes a started track exactly
        // to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + ".broadcast." + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Each call builds a new Playlist object from the same arrays; the last test relies on that to
     * hand the service a newer instance.
     */
    private Playlist bundledPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetFolder = "Audio457020/playlist_884070_686881_457020";
        return expander.addTracks(context, R.array.Audio457020_track_files, R.array.Audio457020_track_titles,
                R.array.Audio457020_track_descriptions, R.array.Audio457020_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(PKG + ".extra.TRACK_INDEX", trackIndex);
        send(intent);
    }

    private void send(Intent intent) {
        // startId grows with each call so every command has its own id.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long millis) {
        // idleFor advances the looper's clock by this much and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps arrival order, so the last element is the latest state broadcast.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                states.add(intent.getStringExtra(PKG + ".extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String name) {
        // Returns the latest broadcast of that action, or null if none came.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + ".broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsBundledTrackAndMovesOnByRepeatMode() {
        Playlist playlist = bundledPlaylist();
        service.setPlaylist(playlist);
        // Index 1 is the second track, "Song two".
        send(service.getPlayAction(), 1);

        // Exactly two state changes: Preparing, then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        // The duration comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
        assertEquals("Song two", service.getNowPlayingText());
        assertEquals("Song two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // OFF: the next track
        play(1000);
        // Repeat is OFF by default, so the end of index 1 moves to index 2.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Song three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // ONE_TRACK: the same track again, from its start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Under 100 ms means the repeat started over rather than going on from the end.
        assertTrue(service.getCurrentPosition() < 100);

        // ALL_TRACKS: past the last track back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1000);
        // Index 2 is the last bundled track, so its end wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Song one", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // OFF at the last track: the list ends and the service stops
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // At the end with repeat OFF the index drops to -1 and the service leaves the foreground.
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(service.hasTrackLoaded());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void controlsPauseResumeSeekSkipAndStop() {
        Playlist playlist = bundledPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // 300 ms of playback, so the pause below holds position 300.
        play(300);

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertFalse(service.isPlaying());
        play(500);
        // Time passing while paused does not move the position.
        assertEquals(300, service.getCurrentPosition());

        // PLAY of the paused track goes on where it paused ...
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(600);
        idle();
        // POSITION_CHANGED carries the seek target once the main looper is idled.
        assertEquals(600, last("POSITION_CHANGED").getIntExtra(PKG + ".extra.SEEK_POSITION", -1));
        assertEquals(600, service.getCurrentPosition());

        // ... unless a screen turned auto-resume off: then it starts at resumePosition
        service.resumePosition = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        assertEquals(0, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        assertEquals("Song two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position and stops itself.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failingSourceReportsErrorAndStops() {
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 200 ms into playback, not while preparing.
        breaking.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Only the "?2" source gets the breaking info; every other source plays normally.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(REMOTE + "?2"))
                ? breaking : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Opening REMOTE itself throws, so track 0 fails before playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("404"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "Remote");
        Playlist playlist = expander.addTracks(new String[] {REMOTE, REMOTE + "?2"}, new String[] {"Gone", "Broken"},
                new String[] {"", ""}, new String[] {"AUDIO", "AUDIO"}).build();
        service.setPlaylist(playlist);

        // the source cannot be opened
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error names the failing track's title.
        assertEquals("Unable to play Gone", last("ERROR").getStringExtra(PKG + ".extra.ERROR_MESSAGE"));

        // the player reports an error while playing
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // The http source makes the service report streaming.
        assertTrue(service.isStreaming());
        play(200);
        // Once the scheduled error fires, the service stops and unloads the track.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrackLoaded());
        assertEquals("Unable to play Broken", last("ERROR").getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void playForUnheldPlaylistLoadsItThenPlays() throws InterruptedException {
        Playlist playlist = bundledPlaylist();
        // The load intent targets the manager by class name; the service receives it only wrapped
        // in a PendingIntent.
        Intent load = new Intent(PKG + ".Audio457020.PlaylistManager.action.LOAD").setClassName(context, PKG + ".Audio457020_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(PKG + ".extra.TRACK_INDEX", 2);
        intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        intent.putExtra(PKG + ".extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        send(intent);

        // With no playlist of that id held, PLAY sends the load intent and stays stopped without
        // one.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());

        // the manager reports the loaded playlist from its worker thread
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        idle();
        assertSame(playlist, service.getPlaylist());
        // The TRACK_INDEX of the held PLAY is applied once the list arrives, and playback starts.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // a newer instance of the held playlist is taken over, the playing track kept current
        Playlist newer = bundledPlaylist();
        AudioService.onPlaylistLoaded(newer);
        idle();
        assertSame(newer, service.getPlaylist());
        // The new instance takes over the current index and player state of the playing one.
        assertEquals(2, newer.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, newer.playerState);

        // once the manager expanded it anew, a PLAY for it loads the saved playlist again
        AudioService.onPlaylistExpanded(bundledPlaylist());
        idle();
        // After onPlaylistExpanded the same PLAY intent sends the load intent again instead of
        // using the held list.
        send(intent);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
    }
}
