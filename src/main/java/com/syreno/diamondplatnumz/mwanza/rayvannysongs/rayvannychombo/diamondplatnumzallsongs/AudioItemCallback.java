package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Passes audio results for one item to the activity and remembers the stream's URI only for some
 * error codes.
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
	public final void onError(final String uri, final int errorCode) {
		// Only NOT_STATUS_PAGE and BAD_HTML remember the stream's URI
		if (errorCode == TrackInfoFetcher.NOT_STATUS_PAGE ||
			    errorCode == TrackInfoFetcher.BAD_HTML) {
			activity.lastBadHtml = uri;
		}
	}
}
