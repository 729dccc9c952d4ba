package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * How AudioService plays a track; the screens send its ordinal as the PLAYER_TYPE extra (0).
 */
public enum StreamType {
    STREAM
}
