package com.ralteza.custom.charlysfunradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the info of one track in the background. The activity keeps the running task so it
 * can cancel it; a cancelled task calls no listener, because AsyncTask skips onPostExecute then.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Sent with the requests to servers, some of which answer only browsers.
     */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

    public interface Listener {
        void onTrackInfoReady(AudioItem item);
    }

    /**
     * Copies the tags the retriever found into item; a missing tag leaves the field as it is.
     */
    static void readTags(MediaMetadataRetriever retriever, AudioItem item) {
        item.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
        item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, item.artist);
        item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, item.album);
        item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, item.year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key, String fallback) {
        String value = retriever.extractMetadata(key);
        return (value == null || value.trim().length() == 0) ? fallback : value.trim();
    }
}
