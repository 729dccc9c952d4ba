package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

// answers whether the network and the download cache can be used; every answer is true until
// init (AndromoActivity.onCreate) gives the application context
public final class NetworkState {

    // the application context (AudioCacheMap keeps its files in its external files dir)
    static Context context;

    private NetworkState() {
    }

    public static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    // an active network is connected
    public static boolean isAvailable() {
        if (context == null) {
            return true;
        }
        final NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // the external files dir is mounted and writable
    public static boolean isCacheUsable() {
        if (context == null) {
            return true;
        }
        final File dir = context.getExternalFilesDir(null);
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && dir.canWrite();
    }

    // the network is available and not metered
    public static boolean isDownloadAllowed() {
        return context == null || isAvailable() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
