package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// skeleton: the service helper replaces this file
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist p) {
    }

    static void onPlaylistExpanded(Playlist p) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
