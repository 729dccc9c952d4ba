/*
 * Closes the progress dialog under TASK1_KEY, then shows a long toast saying the track info is
 * unavailable; no track fields or other dialogs change.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class NoItemRunnable implements Runnable {
    final Audio457034 owner;

    NoItemRunnable(Audio457034 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio457034.TASK1_KEY);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
