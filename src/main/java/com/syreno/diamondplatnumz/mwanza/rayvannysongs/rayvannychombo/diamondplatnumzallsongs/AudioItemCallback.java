package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Passes audio results for one item to the activity and keeps the failing path only for some error
 * codes.
 */
final class AudioItemCallback implements TrackInfoFetcher.AudioCallback {
	final Audio457036 activity;
	final AudioItem item;

	AudioItemCallback(final Audio457036 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result) {
		activity.onAudioResult(item, result);
	}

	@Override
	public final void onError(final String filePath, final int error) {
		// Only error codes -3 and -1 keep the file path
		if (error == -3 ||
			    error == -1) {
			activity.lastBadHtml = filePath;
		}
	}
};
