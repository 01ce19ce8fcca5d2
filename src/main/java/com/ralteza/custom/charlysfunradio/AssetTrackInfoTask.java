package com.ralteza.custom.charlysfunradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor of its bytes inside the package.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        AudioItem item = new AudioItem("", "", null, AudioItem.TrackType.ASSET);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            readTags(retriever, item);
        } catch (RuntimeException e) {
            // Not a media file the retriever knows: the item keeps no tags.
            e.printStackTrace();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onTrackInfoReady(item);
    }
}
