package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Answer of any track-info task in the shape Audio457020 takes, on the main thread. */
interface AudioListener {
    /** The lookup ended; result is AudioResult.empty() when there is no station status to show. */
    void onTrackInfo(String uri, AudioResult result);

    /**
     * The stream's server answered without a readable status page; result is AudioResult.empty()
     * and html the page it sent (null when it sent none).
     */
    void onTrackInfoFailed(String uri, AudioResult result, String html);
}
