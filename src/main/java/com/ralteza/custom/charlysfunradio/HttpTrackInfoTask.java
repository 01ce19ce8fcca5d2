package com.ralteza.custom.charlysfunradio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of an audio file on a web server. Without a title tag the file name is the
 * title.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String, AudioItem> {

    private final TrackInfoTask.Listener listener;

    public HttpTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        String url = urls[0];
        String fileName = Uri.parse(url).getLastPathSegment();
        AudioItem item = new AudioItem(url, (fileName != null) ? fileName : url, null,
                AudioItem.TrackType.HTTP_FILE);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", USER_AGENT);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, headers);
            readTags(retriever, item);
        } catch (RuntimeException e) {
            // Unreachable or no media file: the item keeps its file name as the title.
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return item;
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onTrackInfoReady(item);
    }
}
