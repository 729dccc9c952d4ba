/*
 * Robolectric tests for AudioCacheService in which the test class plays the host. AsyncTask work
 * is diverted into the work list, so it runs only when host(true) pulls it, and host() starts each
 * service the app asks for through deliver(), which keeps one ServiceController per class in
 * services. A LocalBroadcastManager receiver records the cache broadcasts, and last() returns the
 * newest of one action. restart() destroys the cache service and clears the static caches so that
 * the next instance must read from disk. tearDown destroys every controller, unregisters the
 * recorder, clears NetworkState.context and empties the static caches of the three file names the
 * tests use.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AudioCacheService's jobs through FileDownloader, AudioCacheSaver/Loader/Updater, with the test as the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that the service's actions, broadcasts and extras are built on.
     */
    private static final String P = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.";
    private static final String CACHE = "audio_cache.dat";
    private static final String SCREEN_CACHE = "Audio457020_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> work = new ArrayList<>(); // AsyncTask work, run by host(true)
    /**
     * Keyed by service class, so a second start of the same class reaches the same instance and
     * tests can fetch AudioCacheSaver's.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>(); // AudioCache.broadcast.*
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private LocalWebServer server;
    private String uri;
    /**
     * Raised before each delivery so every startCommand gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; uri is built from the port actually bound.
        server = new LocalWebServer(0);
        uri = server.url("/remote.ogg");
        NetworkState.init(app); // as AndromoActivity.onCreate does
        // Each task's Runnable is added to work instead of running, which lets a test hold a
        // download between queueing and running.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A filter matches an intent only if it lists each of the intent's categories, so
        // broadcasts carrying CATEGORY_DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy(); // their receivers stay in LocalBroadcastManager's singleton else
        }
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // NetworkState keeps its context in a static field, so it is cleared to keep the next test
        // from inheriting it.
        NetworkState.context = null;
        for (String name : new String[] {CACHE, SCREEN_CACHE, "first.dat"}) {
            // Static caches survive a test; null empties each name so no test starts with
            // another's items.
            AudioCacheService.putCache(name, null);
        }
    }

    @Test
    public void downloadIsSavedAndLoadedBack() throws Exception {
        final AudioCacheService cache = startCacheService();
        // Chosen before the download, so the save afterwards writes CACHE and the SAVED broadcast
        // names it.
        cache.setCacheFile(CACHE);
        download(uri);
        final String path = cache.getPath(uri);
        // The downloaded file must match byte for byte the resource the server hands out for
        // /remote.ogg.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/www/remote.ogg")), Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CACHE, last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // The cache service holds no foreground notification once done, while the saver it started
        // did post one with a non-zero id.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNotEquals(0, shadowOf((Service) services.get(AudioCacheSaver.class).get()).getLastForegroundNotificationId());

        final AudioCacheService restarted = restart();
        restarted.setCacheFile(CACHE);
        // Runs the loader that setCacheFile queued; only after it has the restarted service the
        // item again.
        host(true);
        assertEquals(CACHE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(restarted.isCached(uri));
        // The stored filePath must resolve back to the same absolute path the first service
        // downloaded to.
        assertEquals(path, restarted.getCachedFilePath(restarted.getItem(uri).filePath));
    }

    @Test
    public void itemsHeldBeforeACacheFileIsChosenAreKept() throws Exception {
        final AudioCacheService cache = startCacheService();
        download(uri);
        cache.setCacheFile(CACHE); // no such file yet: its loader finds none
        host(true);
        // Loading an absent file must not wipe items downloaded before a cache file was set.
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void mergeCacheTakesInTheScreensCacheFileAndDeletesIt() throws Exception {
        final AudioCacheService cache = startCacheService();
        cache.setCacheFile(SCREEN_CACHE);
        download(uri);
        // The save after the download wrote the screen's cache file.
        assertTrue(app.getFileStreamPath(SCREEN_CACHE).exists());

        final AudioCacheService restarted = restart();
        restarted.setCacheFile(CACHE);
        // Merging reads the screen's file into the current cache and then deletes it; LOADED names
        // the merged file, not CACHE.
        restarted.mergeCache(SCREEN_CACHE);
        host(true);
        assertTrue(restarted.isCached(uri));
        assertFalse(app.getFileStreamPath(SCREEN_CACHE).exists());
        assertEquals(SCREEN_CACHE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        final AudioCacheService cache = startCacheService();
        // True means the download was accepted and a service start was requested.
        assertTrue(cache.queueDownload(uri));
        host(false); // the downloader holds the download, not yet run
        cache.cancelDownload(uri);
        host(true);
        // The held download, run after the cancel, ends CANCELLED and leaves no file at its path.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        final AudioCacheService cache = startCacheService();
        download(uri);
        final String path = cache.getPath(uri);
        assertTrue(new File(path).exists());

        // Sent as a start request like the screens send, so deliver hands it to onStartCommand.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host(true);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        final AudioCacheService cache = startCacheService();
        final String page = server.url("/7.html"); // served as text/html
        download(page);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        // A refused content type ends in ERROR and its message names the type.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        final String missing = server.url("/missing.ogg");
        download(missing);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        // An HTTP failure's message names the status code.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isCached(page) || cache.isCached(missing));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        // A null active network makes isDownloadAllowed false, checked first so the test fails
        // early if it does not.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isDownloadAllowed());
        final AudioCacheService cache = startCacheService();
        // Refused up front: no service start is requested and no item is created.
        assertFalse(cache.queueDownload(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadOfACacheNoLongerCurrentIsMarkedInItsFile() throws Exception {
        final AudioCacheService cache = startCacheService();
        // Loaded through host(true) first, so first.dat is the current cache when the download is
        // queued.
        cache.setCacheFile("first.dat");
        host(true);
        assertTrue(cache.queueDownload(uri));
        final String path = cache.getPath(uri);
        host(false); // the downloader holds the download
        // The cache file changes while the download is still held, so it finishes for a cache that
        // is no longer current.
        cache.setCacheFile(CACHE);
        host(true);
        // Read straight from disk: first.dat must record the item as cached at its path even
        // though the current cache has no such item.
        final CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("first.dat")).getItem(uri);
        assertTrue(item.cached);
        assertEquals(path, item.filePath);
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    private AudioCacheService startCacheService() {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        return controller.get();
    }

    /** Ends the process: the service goes and the caches it held in memory with it. */
    private AudioCacheService restart() {
        // Removed from the map so deliver builds a new instance for the next start.
        services.remove(AudioCacheService.class).destroy();
        // Lets work the destroy left behind run before the caches are cleared.
        host(true);
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService.putCache(SCREEN_CACHE, null);
        return startCacheService();
    }

    private void download(String from) throws Exception {
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", from));
        host(true);
    }

    /** Does what Android would: runs the main looper, starts the services asked for and, if runWork, the background work. */
    private void host(boolean runWork) {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (runWork && !work.isEmpty()) {
                work.remove(0).run();
            } else {
                return;
            }
        }
    }

    private void deliver(Intent intent) {
        final Class<? extends Service> type;
        try {
            // The component's class name names the service; a name that does not load fails the
            // test.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<?> controller = services.get(type);
        // Created on first use, so a service started only by another service still gets a
        // controller.
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // Flags 0 and a new start id, as one onStartCommand call per start request.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent last(String name) {
        // Scans from the end, so the most recent broadcast of that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }
}
