package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

// a holder of cache rows (AudioCacheService); its Listener hears of every status change of a row
public interface AudioRowHolder {

    interface Listener {
        void onStatusChange(String fromUri, CacheItem.CacheState state);
    }
}
