package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Answer of a tag loader, on the main thread. */
interface InfoCallback {
    /** info is null when the track has no artist, album or year tag, or could not be read. */
    void onInfoLoaded(AudioInfo info);
}
