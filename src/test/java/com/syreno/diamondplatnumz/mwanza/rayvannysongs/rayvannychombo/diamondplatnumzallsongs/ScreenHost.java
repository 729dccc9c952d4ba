package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper playing Android's part for a screen under Robolectric: every track lasts TRACK_MS
 * (ShadowMediaPlayer's provider, unless a test sets another); it creates AudioService for the
 * screens' bindService, starts a screen from its launcher intent, and runs the services the app
 * starts, one instance per service class, as the system would; an IntentService's work is done
 * in line. The user's steps that the screen tests share (tap a row, pick from its context menu,
 * read a text) are here.
 */
final class ScreenHost {
    static final int TRACK_MS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    /** The screens launched, closed by {@link #close}. */
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** Every intent handed to a service, in order. */
    final List<Intent> started = new ArrayList<>();
    final AudioService audioService;
    private int startId;

    ScreenHost() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        nameAssets();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        ComponentName name = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                audioService.onBind(new Intent().setComponent(name)));
    }

    /**
     * A bundled track is opened through a new file descriptor into the resource apk each time; the
     * shadow player and tag reader know it by descriptor and offset, and the offset names the
     * asset, so each descriptor stands for its asset path.
     */
    private void nameAssets() throws IOException {
        AssetManager assets = app.getAssets();
        Map<Long, String> pathAt = new HashMap<>();
        for (String path : assets.list("")) {
            if (path.matches(".*\\.(ogg|mp3|wav|m4a)")) {
                try (AssetFileDescriptor fd = assets.openFd(path)) {
                    pathAt.put(fd.getStartOffset(), path);
                }
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> pathAt.getOrDefault(offset, fd + "@" + offset));
    }

    /** A tag the decoder reports for the bundled track at that asset path. */
    void addTag(String asset, int key, String value) throws IOException {
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()), key, value);
        }
    }

    /** A list the screen's manager saved before, as its LOAD on start finds it. */
    void savePlaylist(Class<? extends Activity> screen, String[] files, String[] titles, String[] descriptions,
            String[] types) throws IOException {
        String name = screen.getSimpleName();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetFolder = name + "/playlist_884070_686881_" + name.substring(5);
        expander.activityClassName = screen.getName();
        new Playlist.PlaylistLoader(expander.addTracks(files, titles, descriptions, types).build())
                .write(app, name + "_playlist.json");
    }

    /** Starts the screen as the launcher does and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, launcherIntent(screen));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    Intent launcherIntent(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
    }

    /** Runs posted work and hands every started service its intent until none is left. */
    void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    /** Closes the screens (their receivers sit on the process-wide LocalBroadcastManager) and the services. */
    void close() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        stopServices();
    }

    /** Ends the services, as the system does with the process. */
    void stopServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** The row at that list position, scrolled into view. */
    View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(Activity screen, int position) {
        row(screen, position).performClick();
        settle();
    }

    /** Long-presses a row and picks the entry of its context menu with that title; its index. */
    int rowMenu(Activity screen, int position, int titleRes) {
        row(screen, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                return i;
            }
        }
        fail("no context menu entry " + screen.getString(titleRes));
        return -1;
    }

    /**
     * Picks "track info", the context menu's first entry, for a row. (Robolectric prepares a
     * managed dialog only when it creates it, Android on every show: dialog 2 is made anew.)
     */
    void pickTrackInfo(Activity screen, int position) {
        screen.removeDialog(2);
        assertEquals(0, rowMenu(screen, position, R.string.audio_context_menu_track_info));
    }

    /** Picks "track info" for a row, waits for its lookup and settles; the info dialog (2) then shown. */
    Dialog trackInfo(Activity screen, int position) throws Exception {
        pickTrackInfo(screen, position);
        AsyncTask<?, ?, ?> lookup = ReflectionHelpers.getField(screen, "trackInfoTask");
        if (lookup != null) {
            lookup.get(20, TimeUnit.SECONDS);
        }
        settle();
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        assertNull(ReflectionHelpers.getField(screen, "trackInfoTask"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The titles of the screen's rows. */
    static List<String> titles(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioListAdapter) adapter).getItem(i).title);
        }
        return titles;
    }

    /** The text of a screen's, dialog's or view's text view; null when it is not shown. */
    static String text(Object owner, int id) {
        View view = owner instanceof Activity ? ((Activity) owner).findViewById(id)
                : owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((View) owner).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The screen's progress polls (its Runnable field) waiting in the main queue. */
    static int pendingPolls(Activity screen, String field) {
        Runnable poll = ReflectionHelpers.getField(screen, field);
        int count = 0;
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            count += message.getCallback() == poll ? 1 : 0;
        }
        return count;
    }

    private void deliver(Intent intent) {
        started.add(intent);
        String name = intent.getComponent().getClassName();
        Class<? extends Service> cls;
        try {
            cls = Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            // The step an IntentService's worker takes for the intent, run here, in line; the
            // service ends when its queue is empty.
            ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create();
            ReflectionHelpers.callInstanceMethod(worker.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            worker.destroy();
            return;
        }
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }
}
