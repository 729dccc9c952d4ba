package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by URI (a remote file, or a file path) off the main thread. */
final class RemoteTrackInfoTask extends TrackInfoTask<String, AudioInfo> {
    private final AudioListener listener;
    private final InfoCallback callback;
    private String uri;

    RemoteTrackInfoTask(AudioListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    RemoteTrackInfoTask(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(String... uris) {
        uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes http(s) URIs as well as paths; the plain form only paths.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        deliverTags(listener, callback, uri, info);
    }
}
