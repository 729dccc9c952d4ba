/*
 * Passes a stream status lookup's result to the owner along with the track it was requested for,
 * and stores the stream's URI in owner.lastBadHtml when the lookup fails.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

final class StreamStatusCallback implements TrackInfoFetcher.AudioCallback {
    final Audio457029 owner;
    final AudioItem item;

    StreamStatusCallback(Audio457029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // Also called with AudioResult.empty() right after onError, so the owner hears back from
        // every lookup.
        owner.onAudioResult(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        switch (errorCode) {
            default:
                break;

            // Only NOT_STATUS_PAGE and BAD_HTML remember the stream's URI. NETWORK_ERROR is dropped.
            case TrackInfoFetcher.NOT_STATUS_PAGE:
            case TrackInfoFetcher.BAD_HTML:
                owner.lastBadHtml = uri;
                break;
        }
    }
}
