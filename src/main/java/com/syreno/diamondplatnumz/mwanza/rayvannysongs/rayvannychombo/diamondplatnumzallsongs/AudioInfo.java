package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Tags of one track, read by AssetTrackInfoLoader or RemoteTrackInfoTask; "" for a missing tag. */
final class AudioInfo {
    String artist;
    String album;
    String year;
}
