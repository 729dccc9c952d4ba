package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen with getAssets().openFd, off the main
 * thread; the descriptor is closed when done.
 */
final class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, AudioInfo> {
    private final AudioListener listener;
    private final InfoCallback callback;

    AssetTrackInfoLoader(AudioListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    AssetTrackInfoLoader(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // the tags are read already
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        deliverTags(listener, callback, null, info);
    }
}
