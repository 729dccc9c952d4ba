package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper playing Android's part for a screen under Robolectric: it registers a duration for
 * every bundled track (ShadowMediaPlayer), creates AudioService for the screens' bindService,
 * starts a screen from its launcher intent, and runs the services the app starts, one instance
 * per service class, as the system would; an IntentService's work is done in line.
 */
final class ScreenHost {
    static final int TRACK_MS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final AudioService audioService;
    private int startId;

    ScreenHost() throws IOException {
        addTrackMediaInfo();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        ComponentName name = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                audioService.onBind(new Intent().setComponent(name)));
    }

    /**
     * A bundled track is played from the resource apk through a file descriptor, which the
     * shadow player knows by descriptor and offset; the offset names the asset, so each track is
     * registered under its asset path.
     */
    private void addTrackMediaInfo() throws IOException {
        AssetManager assets = app.getAssets();
        Map<Long, String> pathAt = new HashMap<>();
        for (String path : assets.list("")) {
            if (path.matches(".*\\.(ogg|mp3|wav|m4a)")) {
                try (AssetFileDescriptor fd = assets.openFd(path)) {
                    pathAt.put(fd.getStartOffset(), path);
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                        new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> pathAt.getOrDefault(offset, fd + "@" + offset));
    }

    /** Starts the screen as the launcher does and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, launcherIntent(screen));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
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

    /** Ends the services, as the system does with the process. */
    void stopServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private void deliver(Intent intent) {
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
