/*
 * Checks the Playlist rules the managers' jobs rest on: cursor moves under each play and repeat
 * mode, playlist and track matching, the JSON file round trip through PlaylistLoader, and
 * expansion through PlaylistExpander, including m3u fetches and cancel. It also covers AudioItem
 * parcelling and TimeFormat. playlist() builds small lists whose URIs also serve as titles and
 * descriptions. walk() records the cursor after each step, so each rule reads as an array of
 * indices, with -1 meaning no current track. The fetch tests serve lists from LocalWebServer on a
 * free port or from a socket that never answers.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the playlist managers' jobs rest on: cursor moves, matching, the JSON file, expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Package-visible so PlaylistManagerTest can reuse it; each URI is also the track's title and
     * description, and every track is typed AUDIO.
     */
    static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "AUDIO");
        // Gives every list the title "Title" and asset folder "folder", which the round-trip test
        // checks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
        expander.assetFolder = "folder";
        return expander.addTracks(uris, uris, uris, types).build();
    }

    /**
     * Forward steps use a MANUAL advance; the returned array holds the cursor after each step, not
     * before it.
     */
    private static int[] walk(Playlist p, int steps, boolean forward) {
        int[] seen = new int[steps];
        for (int i = 0; i < steps; i++) {
            if (forward) {
                p.next(Playlist.AdvanceReason.MANUAL);
            } else {
                p.previous();
            }
            seen[i] = p.getCurrentIndex();
        }
        return seen;
    }

    @Test
    public void sequentialMovesHonorRepeatMode() {
        Playlist p = playlist("p", "a", "b", "c");
        // A fresh list starts at -1; with the default repeat, a step past index 2 gives -1, and
        // the next step starts over at 0.
        assertArrayEquals(new int[]{0, 1, 2, -1, 0}, walk(p, 5, true));
        p.setCurrentIndex(1);
        // Going back from 1 stops at 0 and stays there.
        assertArrayEquals(new int[]{0, 0}, walk(p, 2, false));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // ALL_TRACKS wraps in both directions: 1 then 2 then 0 going forward, and 0 then 2 then 1
        // going back.
        assertArrayEquals(new int[]{2, 0}, walk(p, 2, true));
        assertArrayEquals(new int[]{2, 1}, walk(p, 2, false));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // ONE_TRACK still moves on a manual step, wrapping from the last track to 0.
        assertArrayEquals(new int[]{0}, walk(p, 1, true));
        p.setCurrentIndex(-1);
        // Going back from -1 lands on the last track.
        assertArrayEquals(new int[]{2}, walk(p, 1, false));

        // With no tracks the cursor stays at -1 in both directions.
        Playlist empty = playlist("e");
        empty.next(Playlist.AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist("p", "a", "b", "c", "d", "e");
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.setCurrentIndex(3);
        // The shuffle is taken from current index 3, so that track counts as already played.
        p.shuffle();
        int[] order = walk(p, 4, true);
        Set<Integer> seen = new HashSet<>();
        for (int index : order) {
            seen.add(index);
        }
        // Four steps over the other four tracks visit each one exactly once.
        assertEquals(4, seen.size());
        assertFalse(seen.contains(3));
        // Without repeat, the step after the round ends leaves no current track.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());

        // previous() retraces the same order back to the track the shuffle started from.
        p.setCurrentIndex(order[3]);
        // The last two entries show that previous() stops at the starting track and stays there.
        assertArrayEquals(new int[]{order[2], order[1], order[0], 3, 3}, walk(p, 5, false));

        // With repeat, the end starts a new round that plays every other track before this one.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(order[3]);
        seen.clear();
        for (int index : walk(p, 4, true)) {
            seen.add(index);
        }
        assertEquals(4, seen.size());
        // The new round leaves out the track it started from.
        assertFalse(seen.contains(order[3]));
        // Back to sequential, the list order rules again.
        p.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        // In sequential mode the next index follows list order, 1 then 2, whatever the shuffle
        // was.
        assertArrayEquals(new int[]{2}, walk(p, 1, true));
    }

    @Test
    public void matchesByIdUrisAndInstance() {
        Playlist p = playlist("p", "a", "b");
        Playlist same = playlist("p", "a", "b");
        // Same id and tracks in a different order: isSamePlaylist matches on the id, while
        // isEqualTo also needs the same URIs in the same order and the same count.
        Playlist other = playlist("p", "b", "a");
        assertTrue(p.isSamePlaylist(other));
        assertFalse(p.isSamePlaylist(playlist("q", "a", "b")));
        assertFalse(p.isSamePlaylist(null));
        assertTrue(p.isEqualTo(same));
        assertFalse(p.isEqualTo(other));
        assertFalse(p.isEqualTo(playlist("p", "a")));
        // isSameInstance is reference identity, so an equal copy does not match.
        assertFalse(p.isSameInstance(same));
        assertTrue(p.isSameInstance(p));

        assertEquals(1, p.indexOf(p.getItem(1)));
        // indexOf matches the item object itself, while indexOfUri compares only the URI string.
        assertEquals(-1, p.indexOf(same.getItem(1)));
        assertEquals(1, p.indexOfUri(same.getItem(1).uri));
        assertEquals(-1, p.indexOfUri("z"));
        assertTrue(AudioItem.areSameTrack(p.getItem(0), same.getItem(0)));
        assertFalse(AudioItem.areSameTrack(p.getItem(0), null));
        assertFalse(p.getItem(0).isSameTrack(AudioItem.empty()));
        // An index past the end gives null rather than throwing.
        assertNull(p.getItem(2));
        // The screen's template has no id of its own: the asset folder names it.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.assetFolder = "Audio457020/playlist_884070_686881_457020";
        // Built from a context, the template's id comes from its asset folder.
        assertEquals(template.assetFolder, template.build().id);
    }

    @Test
    public void fileRoundTripKeepsTracksModesAndSaveTime() throws Exception {
        Playlist p = playlist("p", "song.ogg", "http://127.0.0.1/live");
        p.getItem(0).artist = "Artist";
        p.getItem(1).trackType = TrackType.LIVE_STREAM;
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.activityClassName = "Screen";
        p.setCurrentIndex(1);
        // The save time must fall between this moment and the check, so it is taken when write
        // runs.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).write(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open reads the header, and with it saveTime, before read builds the playlist; the
        // managers' age check depends on this split.
        loader.open(context, "round.json");
        assertTrue(loader.saveTime >= before && loader.saveTime <= System.currentTimeMillis());
        Playlist back = loader.read(context);
        assertTrue(back.isEqualTo(p));
        assertEquals("Title", back.title);
        assertEquals("folder", back.assetFolder);
        assertEquals("Screen", back.activityClassName);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, back.playlistMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());
        assertEquals("Artist", back.getItem(0).artist);
        // A field never set stays null after the file round trip, rather than becoming an empty
        // string.
        assertNull(back.getItem(1).artist);
        assertTrue(back.getItem(1).trackType.isLiveStream());
        // After a finished read the loader is idle, not cancelled and not failed.
        assertFalse(loader.isRunning() || loader.isCancelled() || loader.hasFailed());
    }

    @Test
    public void loaderReportsMissingBadAndCancelledFiles() throws Exception {
        try {
            // A missing file fails already in open, as FileNotFoundException.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // saveTime is valid but "tracks" is a number, so open succeeds and only read fails.
            out.write("{\"saveTime\": 1, \"tracks\": 3}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(context, "bad.json");
        assertEquals(1, bad.saveTime);
        try {
            bad.read(context);
            fail();
        } catch (IOException expected) {
            // The failure is also recorded on the loader, not only thrown.
            assertTrue(bad.hasFailed());
        }

        new Playlist.PlaylistLoader(playlist("p", "a")).write(context, "c.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
        cancelled.open(context, "c.json");
        // A loader marked CANCELLED returns null from read instead of a playlist.
        assertNull(cancelled.read(context));
        assertTrue(cancelled.isCancelled());
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist("q", "b"));
        writer.taskMode = Playlist.PlaylistLoader.TaskMode.CANCELLED;
        try {
            // A cancelled write throws, and the file from the earlier write keeps playlist "p", as
            // the read below shows.
            writer.write(context, "c.json");
            fail();
        } catch (IOException expected) {
        }
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(context, "c.json");
        assertEquals("p", reader.read(context).id);
    }

    @Test
    public void expanderFetchesM3uListsAndFailsOnABadOne() throws Exception {
        // Example: the relative "songs/one.ogg" resolves against /lists/list.m3u to
        // /lists/songs/one.ogg, "/three.ogg" resolves to the server root, and the absolute URL is
        // kept. The blank line and the comment are skipped, EXTINF supplies titles, and a track
        // with no EXTINF takes its file name as title.
        String m3u = "#EXTM3U\n#EXTINF:12,First\nsongs/one.ogg\n\n# a comment\n"
                + "#EXTINF:-1,Second\nhttp://127.0.0.1:1/two.ogg\n/three.ogg\n";
        // Port 0 lets the system choose a free port; url() reports the one actually bound.
        try (LocalWebServer server = new LocalWebServer(0)) {
            server.put("/lists/list.m3u", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
            Playlist p = expander.addTracks(
                    new String[]{"a.ogg", server.url("/lists/list.m3u"), "http://127.0.0.1/live"},
                    new String[]{"A", "List", "Live"}, new String[]{"d", "ld", "dl"},
                    new String[]{"AUDIO", "PLAYLIST", "LIVE_STREAM"}).build();
            // Five tracks: one bundled, three from the list replacing the PLAYLIST entry, and one
            // live stream.
            assertEquals(5, p.size());
            assertEquals(server.url("/lists/songs/one.ogg"), p.getItemUri(1));
            assertEquals("First", p.getItem(1).title);
            // Fetched tracks take the list entry's title as their description.
            assertEquals("List", p.getItem(1).description);
            assertEquals(TrackType.AUDIO, p.getItem(1).trackType);
            assertEquals("http://127.0.0.1:1/two.ogg", p.getItemUri(2));
            assertEquals("Second", p.getItem(2).title);
            assertEquals(server.url("/three.ogg"), p.getItemUri(3));
            assertEquals("three.ogg", p.getItem(3).title);
            assertTrue(p.getItem(4).trackType.isLiveStream());
            assertFalse(expander.isRunning() || expander.isPending());

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "Title");
            missing.addTracks(new String[]{server.url("/nothing.m3u")}, new String[]{"L"},
                    new String[]{"d"}, new String[]{"PLAYLIST"});
            // A list URL that answers 404 makes build return null rather than a partial playlist.
            assertNull(missing.build());
        }
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
        // A cancel before addTracks leaves the expander cancelled, and build returns an empty
        // playlist.
        cancelled.cancel();
        cancelled.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{"d"}, new String[]{"AUDIO"});
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.build().size());
    }

    @Test
    public void cancelCutsAFetchInProgress() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        AtomicReference<Socket> held = new AtomicReference<>();
        Playlist p;
        long start = System.nanoTime();
        // A peer that takes the request and never answers; cancel() comes once the request is in.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread canceller = new Thread(() -> {
                try {
                    held.set(silent.accept());
                    // readLine returns once the request line arrives, so cancel() lands while the
                    // fetch is waiting for a reply.
                    new BufferedReader(new InputStreamReader(held.get().getInputStream())).readLine();
                    expander.cancel();
                } catch (IOException ignored) {
                }
            });
            canceller.start();
            p = expander.addTracks(new String[]{"http://127.0.0.1:" + silent.getLocalPort() + "/list.m3u", "a"},
                    new String[]{"L", "A"}, new String[]{"d", "d"}, new String[]{"PLAYLIST", "AUDIO"}).build();
            canceller.join();
            // Closing the accepted socket only after build returns keeps the peer silent for the
            // whole fetch.
            held.get().close();
        }
        // Ten seconds in nanoseconds: the cancel, not some long timeout, has to end the wait.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        assertTrue(expander.isCancelled());
        // Even the plain track after the list is dropped once the expansion is cancelled.
        assertEquals(0, p.size());
    }

    @Test
    public void onlyArraysWithAPlaylistEntryAreExpandable() {
        // Only the Audio457034 arrays contain a PLAYLIST entry, so only they can be expanded.
        assertFalse(Playlist.isExpandable(context, R.array.Audio457020_track_types, R.array.Audio457020_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio457034_track_types, R.array.Audio457034_track_files));
        // The screen's in-place build of a bundled list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        Playlist p = expander.addTracks(context, R.array.Audio457020_track_files, R.array.Audio457020_track_titles,
                R.array.Audio457020_track_descriptions, R.array.Audio457020_track_types).build();
        // The Audio457020 arrays build in place into three tracks, with no fetch.
        assertEquals(3, p.size());
        assertTrue(p.getItem(2).isAsset());
        // A bundled asset can be neither shared by URI nor cached.
        assertFalse(p.getItem(2).isUriShareable() || p.getItem(2).isCacheable());
    }

    @Test
    public void audioItemSurvivesAParcelAndKnowsItsKind() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.ogg", "A", "d", TrackType.AUDIO);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel has to be rewound before it is read back.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(back.isSameTrack(item));
        assertEquals("2001", back.year);
        assertNull(back.artist);
        // A plain http audio track can be shared and cached; a live stream below can be shared but
        // not cached.
        assertTrue(back.isUriShareable() && back.isCacheable() && !back.isAsset());
        AudioItem live = new AudioItem("https://127.0.0.1/live", "L", "d", TrackType.LIVE_STREAM);
        assertTrue(live.isUriShareable() && !live.isCacheable());
    }

    @Test
    public void timeFormatShowsMinutesThenHours() {
        // Negative input shows as zero, and 59999 ms truncates to 0:59. 3661000 ms is 1 h 1 min 1
        // s, giving 1:01:01, while 3599000 ms stays in minutes form as 59:59.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01:01", TimeFormat.format(3661000));
        assertEquals("59:59", TimeFormat.format(3599000));
    }
}
