package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.Context;

/**
 * Player preferences the screens read in onStart. The app offers one way of playing, streaming
 * through AudioService, so that is the answer.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
