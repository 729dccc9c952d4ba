package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Callback for the track info fetch. */
final class StreamInfoListener implements TrackInfoFetcher.AudioCallback {
    final Audio457034 owner;

    final AudioItem item;

    StreamInfoListener(Audio457034 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // A result is handed to the owner along with the item this callback was created for.
        owner.onAudioResult(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only NOT_STATUS_PAGE and BAD_HTML remember the stream's URI; other errors are ignored.
        if (errorCode == TrackInfoFetcher.NOT_STATUS_PAGE || errorCode == TrackInfoFetcher.BAD_HTML) {
            owner.lastBadHtml = uri;
        }
    }
}
