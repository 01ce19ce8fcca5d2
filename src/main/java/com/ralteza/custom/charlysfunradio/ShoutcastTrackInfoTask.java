package com.ralteza.custom.charlysfunradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page 7.html of the Shoutcast v1 server that carries a stream. Any path
 * of the stream address leads to the same server, so "http://host:8000/listen.pls" asks
 * "http://host:8000/7.html".
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String, ShoutcastStats> {

    public interface Listener {
        void onStatsReady(ShoutcastStats stats);

        /**
         * The server answered with a page that holds no statistics.
         */
        void onError(String html);
    }

    private final Listener listener;
    private String errorHtml;

    public ShoutcastTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * @return the statistics; ShoutcastStats.empty() when the server could not be reached; null
     * when its reply is no statistics page (kept in errorHtml)
     */
    @Override
    protected ShoutcastStats doInBackground(String... streamUrls) {
        String html;
        try {
            URL streamUrl = new URL(streamUrls[0]);
            html = fetch(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastStats.empty();
        }
        ShoutcastStats stats = ShoutcastStats.parse(html);
        if (stats == null) {
            errorHtml = html;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        if (stats == null) {
            listener.onError(errorHtml);
        } else {
            listener.onStatsReady(stats);
        }
    }

    /**
     * Reads the whole reply, an error page as well. A v1 server sends the page only to a
     * browser's User-Agent; others get the stream.
     */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            InputStream in = (connection.getResponseCode() >= 400)
                    ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            try {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return out.toString(charset(connection.getContentType()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The charset of the content type; v1 servers name none and send ISO-8859-1.
     */
    private static String charset(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return "ISO-8859-1";
    }
}
