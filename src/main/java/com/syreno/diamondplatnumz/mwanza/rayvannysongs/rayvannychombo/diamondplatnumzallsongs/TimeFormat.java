package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import java.util.Locale;

/** Formats a play position or duration for the player's time labels. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** {@code m:ss}, or {@code h:mm:ss} from one hour on; a negative time gives {@code 0:00}. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
