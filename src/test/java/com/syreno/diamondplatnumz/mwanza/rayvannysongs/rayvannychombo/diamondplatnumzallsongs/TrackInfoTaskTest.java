package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks of the context menu's "track info": the station fetcher against a local
 * server, the tag loaders on a bundled track and on a URI. Under Robolectric MediaMetadataRetriever
 * is ShadowMediaMetadataRetriever, so each test registers, as the host's decoder would, the tags of
 * the source it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Logs every answer, in order, as one line. */
    private static final class Recorder implements TrackInfoFetcher.AudioCallback, AudioListener, InfoCallback {
        final List<String> log = new ArrayList<>();

        @Override
        public void onResult(AudioResult result) {
            log.add("result " + describe(result));
        }

        @Override
        public void onError(String uri, int errorCode) {
            log.add("error " + uri + " " + errorCode);
        }

        @Override
        public void onTrackInfo(String uri, AudioResult result) {
            log.add("info " + uri + " " + describe(result));
        }

        @Override
        public void onTrackInfoFailed(String uri, AudioResult result, String html) {
            log.add("failed " + uri + " " + describe(result) + " " + html);
        }

        @Override
        public void onInfoLoaded(AudioInfo info) {
            log.add("tags " + (info == null ? "none" : info.artist + "|" + info.album + "|" + info.year));
        }

        private static String describe(AudioResult r) {
            return r == AudioResult.empty() ? "empty" : r.getSongTitle() + "|status " + r.status
                    + "|listeners " + r.currentListeners + "/" + r.uniqueListeners + "|peak " + r.peakListeners
                    + "|max " + r.maxListeners + "|bitrate " + r.bitrate;
        }
    }

    /** Runs a task on AsyncTask's own threads, waits for it, then lets the main looper deliver. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetcherReadsStationStatusPage() throws Exception {
        try (LocalWebServer server = new LocalWebServer(0)) {
            String live = server.url("/live");
            Recorder recorder = new Recorder();
            String status = "Live radio - Song of the hour|status 1|listeners 3/5|peak 7|max 32|bitrate 24";

            run(new TrackInfoFetcher((TrackInfoFetcher.AudioCallback) recorder), live);
            run(new TrackInfoFetcher((AudioListener) recorder), live);

            assertEquals(asList("result " + status, "info " + live + " " + status), recorder.log);
        }
    }

    @Test
    public void fetcherReportsPageItCannotReadWithItsHtml() throws Exception {
        String page = "<html><body>Live radio - Song of the hour</body></html>";
        byte[] stream = Files.readAllBytes(Paths.get("src/test/resources/www/live"));
        try (LocalWebServer badPage = new LocalWebServer(0).put("/7.html", "text/html", page.getBytes("UTF-8"));
             LocalWebServer noPage = new LocalWebServer(0).put("/7.html", "audio/ogg", stream)) {
            String bad = badPage.url("/live");
            String none = noPage.url("/live");
            Recorder recorder = new Recorder();

            run(new TrackInfoFetcher((TrackInfoFetcher.AudioCallback) recorder), bad);
            // A server that sends its stream for the page has no status page.
            run(new TrackInfoFetcher((TrackInfoFetcher.AudioCallback) recorder), none);
            run(new TrackInfoFetcher((AudioListener) recorder), bad);

            // The error names the stream (the screens keep it as lastBadHtml), then the empty
            // result closes the progress dialog.
            assertEquals(asList("error " + bad + " -1", "result empty",
                    "error " + none + " -3", "result empty",
                    "failed " + bad + " empty " + page), recorder.log);
        }
    }

    @Test
    public void fetcherReportsUnreachableServerAsNetworkError() throws Exception {
        LocalWebServer server = new LocalWebServer(0);
        String live = server.url("/live");
        server.close();
        Recorder recorder = new Recorder();

        run(new TrackInfoFetcher((TrackInfoFetcher.AudioCallback) recorder), live);
        run(new TrackInfoFetcher((AudioListener) recorder), live);

        // Not a bad page: the Audio457020 shape gets a plain empty answer, so it may ask again.
        assertEquals(asList("error " + live + " -2", "result empty", "info " + live + " empty"), recorder.log);
    }

    @Test
    public void assetLoaderReadsTagsOfBundledTrack() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio457020/playlist_884070_686881_457020/track1.ogg");
        // The track's Vorbis comments ARTIST, ALBUM and DATE, as the decoder reports them.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Studio A");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "2018");
        Recorder recorder = new Recorder();

        run(new AssetTrackInfoLoader((InfoCallback) recorder), file);

        assertEquals(asList("tags Studio A|Placeholder Tones|2018"), recorder.log);
    }

    @Test
    public void remoteLoaderReadsTagsOfUriOrAnswersNone() throws Exception {
        String tagged = "http://127.0.0.1:8457/remote.ogg";
        String broken = "http://127.0.0.1:8457/songs/missing.ogg";
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Studio B");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        Recorder recorder = new Recorder();

        run(new RemoteTrackInfoTask((InfoCallback) recorder), tagged);
        run(new RemoteTrackInfoTask((InfoCallback) recorder), broken);
        // The Audio457020 shape has no tag rows: it gets the empty station result.
        run(new RemoteTrackInfoTask((AudioListener) recorder), tagged);

        assertEquals(asList("tags Studio B||2019", "tags none", "info " + tagged + " empty"), recorder.log);
    }
}
