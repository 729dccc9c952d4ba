package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Callback for the track info fetch. */
final class StreamInfoListener implements TrackInfoFetcher.AudioCallback {
    final Audio457034 owner;

    final AudioItem item;

    StreamInfoListener(Audio457034 audio457034, AudioItem audioitem) {
        owner = audio457034;

        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult result) {
        // A result is handed to the owner along with the item this callback was created for.
        Audio457034.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String badHtml, int errorType) {
        // Only error types -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
