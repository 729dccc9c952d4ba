package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.Context;

/** The application's name for share texts. */
public final class AppConfig {

    private AppConfig() {
    }

    /** The string nameResId names, or the application label when the id is 0 or less. */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The string id of the application label (0 when the label is not a resource). */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
