/*
 * Tests SetRingtoneService by running its worker step on the test thread with the extras a screen
 * sends, then checking the one broadcast it answers with, the default sound RingtoneManager now
 * points to, the bytes behind that URI and its MediaStore row. A receiver registered before each
 * test collects the broadcasts, and setAsSound takes the single one out, so each request is
 * checked against an empty list. The cases are a bundled track for each of the three sound types,
 * a track fetched from a local web server, and a missing asset reported as an error.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix ends with a dot, so each action and extra name is this prefix plus a short name,
     * such as SERVICE + "ERROR".
     */
    private static final String SERVICE = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcasts in arrival order; setAsSound removes the one it checks, so leftovers would
     * fail the next count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        // A device maps .ogg; Robolectric's table lacks it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        // The filter of the screens' SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // The service's intents carry no category, and an intent with none still matches, because
        // only an intent's own categories must all appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** The service's broadcasts go to the process-wide LocalBroadcastManager: stop listening. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** A screen's playlist, built from its track arrays as the screen builds it. */
    private Playlist playlist(String folder, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetFolder = folder;
        return expander.addTracks(context, files, titles, descriptions, types).build();
    }

    /** Sends the request a screen's setAsSound sends and returns the service's one broadcast. */
    private Intent setAsSound(AudioItem item, String folder, int type) {
        // The three extras are the track, the asset folder its relative uri is resolved against,
        // and a RingtoneManager type constant.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type);
        // The IntentService worker's step, run on this thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Lets the main looper run anything the service posted, so a broadcast delivered through
        // the main thread is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Both a missing answer and a second answer fail here.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /**
     * Reads the first row of the query as strings, in the order the columns were asked for; an
     * empty result fails the assertion.
     */
    private String[] row(Uri uri, String... columns) {
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = cursor.getString(i);
            }
            return values;
        }
    }

    /**
     * Counts every row of the external audio table, showing whether a request added an entry or
     * reused one.
     */
    private int rows() {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private byte[] content(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsABundledTrackAsEachSoundType() throws Exception {
        Playlist playlist = playlist("Audio457020/playlist_884070_686881_457020", R.array.Audio457020_track_files,
                R.array.Audio457020_track_titles, R.array.Audio457020_track_descriptions, R.array.Audio457020_track_types);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Track i is set as types[i] and must land in dirs[i], so three tracks cover ringtone,
        // notification and alarm once each.
        for (int i = 0; i < 3; i++) {
            AudioItem item = playlist.getItem(i);
            Intent result = setAsSound(item, playlist.assetFolder, types[i]);

            assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
            assertEquals(types[i], result.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // Reads the asset from the source tree, relative to the working directory the tests
            // run in.
            byte[] asset = Files.readAllBytes(Paths.get("src/main/assets", playlist.assetFolder, item.uri));
            assertArrayEquals(asset, content(set));
            String[] row = row(set, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM);
            // Shared storage's public folder of the type.
            assertTrue(row[0], row[0].startsWith(new File(Environment.getExternalStorageDirectory(), dirs[i]) + "/"));
            assertEquals(item.title, row[1]);
            // Exactly one flag is "1": for i = 1 the expected flags are 0, 1, 0.
            assertArrayEquals(new String[]{i == 0 ? "1" : "0", i == 1 ? "1" : "0", i == 2 ? "1" : "0"},
                    Arrays.copyOfRange(row, 2, 5));
        }
        // Setting a track again overwrites its copy and keeps its entry.
        Uri first = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Track 0 again as the ringtone: the default URI must stay the same and the table must
        // keep its three rows from the loop.
        setAsSound(playlist.getItem(0), playlist.assetFolder, RingtoneManager.TYPE_RINGTONE);
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(3, rows());
    }

    @Test
    public void setsARemoteTrackFromItsUrl() throws Exception {
        Playlist playlist;
        Intent result;
        // The server answers only inside this block; the checks below use what the service already
        // stored.
        try (LocalWebServer server = LocalWebServer.onArraysPort()) {
            playlist = playlist("Audio457034/playlist_884070_686881_457034", R.array.Audio457034_track_files,
                    R.array.Audio457034_track_titles, R.array.Audio457034_track_descriptions, R.array.Audio457034_track_types);
            // Guards the premise that the third track of these arrays points at the local server's
            // port, not at a bundled file.
            assertEquals("http://127.0.0.1:8457/remote.ogg", playlist.getItem(2).uri);
            result = setAsSound(playlist.getItem(2), playlist.assetFolder, RingtoneManager.TYPE_NOTIFICATION);
        }
        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        // The stored notification must match the file the local server serves, byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/www/remote.ogg")),
                content(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void reportsAMissingTrackAsAnError() {
        String folder = "Audio457020/playlist_884070_686881_457020";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetFolder = folder;
        // A one-track playlist whose file does not exist in that asset folder.
        AudioItem missing = expander.addTracks(new String[]{"missing.ogg"}, new String[]{"Gone"},
                new String[]{""}, new String[]{"AUDIO"}).build().getItem(0);

        Intent result = setAsSound(missing, folder, RingtoneManager.TYPE_ALARM);

        assertEquals(SERVICE + "ERROR", result.getAction());
        String message = result.getStringExtra(SERVICE + "ERROR_MESSAGE");
        // The error message must name the asset path the service tried to open.
        assertTrue(message, message.contains(folder + "/missing.ogg"));
        // A failed request sets no default alarm and adds no MediaStore row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(0, rows());
    }
}
