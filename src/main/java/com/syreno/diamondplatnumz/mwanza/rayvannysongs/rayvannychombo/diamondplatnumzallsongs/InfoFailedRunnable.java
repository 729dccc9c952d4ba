/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
	final Audio457036 activity;
	
	InfoFailedRunnable(final Audio457036 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
				        activity.removeDialog(3);
						Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
