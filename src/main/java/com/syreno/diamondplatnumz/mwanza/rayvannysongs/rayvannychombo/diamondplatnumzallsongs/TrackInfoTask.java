package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the screens' track-info lookups: each runs once off the main thread and answers on
 * it; the screens keep it to cancel(true) it when the progress dialog goes away.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set, and releases it.
     * The year falls back to the leading year of the date tag (Vorbis comments carry DATE).
     * Null when none of the three is there.
     */
    static AudioInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (year == null && date != null && date.matches("\\d{4}.*")) {
                year = date.substring(0, 4);
            }
            if (artist == null && album == null && year == null) {
                return null;
            }
            AudioInfo info = new AudioInfo();
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing to keep from a retriever that is done with
        }
    }

    /**
     * Hands a tag lookup's answer to the listener the loader was made with. An AudioListener gets
     * the empty station result, as a tag lookup has no station status.
     */
    static void deliverTags(AudioListener listener, InfoCallback callback, String uri, AudioInfo info) {
        if (callback != null) {
            callback.onInfoLoaded(info);
        } else if (listener != null) {
            listener.onTrackInfo(uri, AudioResult.empty());
        }
    }
}
