package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Callback for a track info fetch for one item. Results are passed to the owning Audio457029.
 */
final class Audio457029$16 implements TrackInfoFetcher.AudioCallback {
    final Audio457029 this$0;
    final AudioItem val$item;

    Audio457029$16(Audio457029 audio457029, AudioItem audioitem) {
        this$0 = audio457029;
        val$item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        Audio457029.access$3300(this$0, val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            default:
                break;

            // Only codes -3 and -1 keep the error text. All other codes are dropped.
            case -3: 
            case -1: 
                this$0.lastBadHtml = s;
                break;
        }
    }
}
