/*
 * Robolectric tests of the Audio457029 screen. Each test starts a fresh ScreenHost and a local
 * receiver that records the playlist manager's broadcasts. It then launches the screen through the
 * host, sometimes after a two-track playlist has been saved. Finally it checks the row count, the
 * broadcast sequence, the saved status and what the track-info dialog shows. setUp clears the
 * manager's current playlist first, so every launch starts with no list held.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.text;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Where Audio457029 differs from Audio457020: its manager runs from the screen (the list holds an
 * http PLAYLIST entry), and its track info goes through StreamStatusCallback, TagInfoCallback,
 * AssetOpenFailedRunnable and TrackInfoFailedRunnable.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457029Test {
    /**
     * Asset folder the playlist reports, and the prefix of every asset path given to addTag.
     */
    private static final String FOLDER = "Audio457029/playlist_884070_686881_457029";

    /**
     * Filled by the receiver with bare action names such as "PLAYLIST_SAVED". The first test
     * clears it between its two launches.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ScreenHost host;
    private ActivityController<Audio457029> controller;
    private Audio457029 screen;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // The manager's list is set through a static call, so it would otherwise outlive the
        // previous test.
        Audio457029_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
        // The receiver strips this prefix, so assertions compare short names like
        // "PLAYLIST_LOADED".
        String prefix = Audio457029_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix + name);
        }
        // An intent matches a filter only if the filter holds every category the intent carries.
        // Adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is kept in a field so tearDown can unregister this exact instance.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, prefix + "PLAYLIST_EXPANDED" is stored as "PLAYLIST_EXPANDED".
                broadcasts.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
    }

    /** Ends the screens, the service and the listening. */
    @After
    public void tearDown() {
        host.close();
        // Left registered, receivers from earlier tests would keep collecting into stale lists.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /**
     * Every launch also asserts the number of rows, so a wrong list fails right at start-up.
     */
    private void launch(int rows) {
        controller = host.launch(Audio457029.class);
        screen = controller.get();
        assertEquals(rows, titles(screen).size());
    }

    /**
     * The titles and descriptions are fixed at two entries, so callers pass two file names and two
     * types.
     */
    private void savedList(String[] files, String[] types) throws Exception {
        host.savePlaylist(Audio457029.class, files, new String[]{"First", "Second"},
                new String[]{"About first", "About second"}, types);
    }

    @Test
    public void managerLoadsExpandsTheRemoteListAndSavesOnStop() throws Exception {
        // The server lives only for the first launch. After the block closes it, the second launch
        // can only show the list saved earlier.
        try (LocalWebServer server = LocalWebServer.onArraysPort()) {
            launch(4);
            assertTrue(broadcasts.contains("PLAYLIST_SAVED"));
        }
        // Nothing saved yet: LOAD answers NOT_FOUND, the screen expands the http list, which is
        // saved after expanding.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist shown = host.audioService.getPlaylist();
        assertEquals(asList("Song one", "Song two", "Song four", "Song five"), asList(shown.getItem(0).title,
                shown.getItem(1).title, shown.getItem(2).title, shown.getItem(3).title));
        assertEquals(FOLDER, shown.assetFolder);

        // Removing the saved file means the save on stop must write it again for the next launch
        // to find a list.
        host.app.deleteFile("Audio457029_playlist.json");
        controller.pause().stop();
        host.settle();
        // Three broadcasts came from the first launch; the stop adds the fourth.
        assertEquals(4, broadcasts.size());
        assertEquals("PLAYLIST_SAVED", broadcasts.get(3));
        assertEquals(PlaylistStatus.SAVED, Audio457029_PlaylistManager.getStatus(screen));

        // The next start loads the saved list; the server is gone.
        controller.destroy();
        // Cleared so that index 0 is the first broadcast of the second launch.
        broadcasts.clear();
        launch(4);
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        // The URI is read from the saved list, so it still names the server's address after the
        // server has closed.
        assertEquals("http://127.0.0.1:8457/songs/track5.ogg", host.audioService.getPlaylist().getItemUri(3));
    }

    @Test
    public void trackInfoOfLiveStreamShowsStationAndSkipsABadStatusPage() throws Exception {
        String page = "<html><body>not a status page</body></html>";
        // Port 0 lets the system pick a free port; url() builds addresses on whatever port was
        // picked.
        try (LocalWebServer station = new LocalWebServer(0);
             LocalWebServer badStation = new LocalWebServer(0).put("/7.html", "text/html", page.getBytes("UTF-8"))) {
            savedList(new String[]{station.url("/live"), badStation.url("/live")},
                    new String[]{"LIVE_STREAM", "LIVE_STREAM"});
            launch(2);

            Dialog info = host.trackInfo(screen, 0);
            // The dialog's expected lines are joined with the platform line separator, with an
            // empty line between title and station title.
            String crlf = System.getProperty("line.separator");
            assertEquals("First" + crlf + crlf + "Live radio - Song of the hour", text(info, R.id.title_text));
            assertEquals("Status: online" + crlf + "Listeners: 3 (5 unique)" + crlf + "Peak listeners: 7" + crlf
                    + "Max listeners: 32" + crlf + "Bitrate: 24 kbps", text(info, R.id.shoutcast_text));
            assertEquals("About first", text(info, R.id.description_text));
            // Stays null while every fetched page parses as a status page.
            assertNull(screen.lastBadHtml);

            // A page that is no status page: the stream is remembered and the dialog still opens.
            info = host.trackInfo(screen, 1);
            assertEquals(badStation.url("/live"), screen.lastBadHtml);
            assertEquals("Second", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            // Asked again, it is not fetched.
            host.pickTrackInfo(screen, 1);
            assertNull(screen.trackInfoTask);
            host.settle();
            assertEquals("Second", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void trackInfoOfAssetShowsItsTagsOrOnlyTitleWhenItCannotBeOpened() throws Exception {
        savedList(new String[]{"track2.ogg", "missing.ogg"}, new String[]{"AUDIO", "AUDIO"});
        // Tags are keyed by the full asset path, FOLDER plus file name.
        host.addTag(FOLDER + "/track2.ogg", METADATA_KEY_ARTIST, "Studio A");
        host.addTag(FOLDER + "/track2.ogg", METADATA_KEY_ALBUM, "Placeholder Tones");
        host.addTag(FOLDER + "/track2.ogg", METADATA_KEY_YEAR, "2018");
        launch(2);

        Dialog info = host.trackInfo(screen, 0);
        assertEquals(asList("First", "Studio A", "Placeholder Tones", "2018", null, "About first"),
                asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));

        // The bundle has no such file: the dialog opens with title and description only.
        info = host.trackInfo(screen, 1);
        assertEquals(asList("Second", null, "About second"), asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.description_text)));
        // After a failed open, no item is left pending for the dialog switch.
        assertNull(screen.trackInfoItem);

        // Android shows a managed progress dialog 3 again when the screen is recreated after a
        // lookup ended but before the dialog switch ran; with no pending item it goes, with a toast.
        screen.showDialog(3);
        // Runs the queued dialog work, which drops dialog 3 and posts the toast.
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
