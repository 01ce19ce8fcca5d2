/*
 * Runs the Shoutcast statistics lookup against a real local HTTP server and checks both listener
 * callbacks. lookUp starts the task and waits up to 20 seconds for its background work. It then
 * idles the main looper, where the listener is called, so stats or errorHtml is set once it
 * returns.
 */
package com.ralteza.custom.charlysfunradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastTrackInfoTaskTest {

    private ShoutcastStats stats;
    private String errorHtml;

    private void lookUp(String streamUrl) throws Exception {
        ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(new ShoutcastTrackInfoTask.Listener() {
            @Override
            public void onStatsReady(ShoutcastStats s) {
                stats = s;
            }

            @Override
            public void onError(String html) {
                errorHtml = html;
            }
        });
        task.execute(streamUrl);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statsOfTheStationServerCountTheOpenStream() throws Exception {
        StationServer server = new StationServer(0);
        server.setBitrate(96);
        server.setSongTitle("Charly, the DJ - Fun, Fun, Fun");
        server.start();
        // Holding a /stream connection open and reading one byte makes sure the server's stream
        // handler has counted this listener before the statistics are fetched.
        HttpURLConnection listener = (HttpURLConnection)
                new URL("http://localhost:" + server.getPort() + "/stream").openConnection();
        try {
            InputStream in = listener.getInputStream();
            in.read();
            // The lookup is given the playlist URL, yet the statistics it reports come from the
            // same server's /7.html page.
            lookUp("http://localhost:" + server.getPort() + "/listen.pls");
        } finally {
            listener.disconnect();
            server.stop();
        }
        // The stats line is comma separated and the title itself holds three commas, so getting
        // all of "Charly, the DJ - Fun, Fun, Fun" back shows that everything after the sixth field
        // is kept.
        assertEquals(1, stats.serverStatus);
        assertEquals(1, stats.currentListeners);
        assertEquals(96, stats.bitrate);
        assertEquals("Charly, the DJ - Fun, Fun, Fun", stats.getSongTitle());
        assertNull(errorHtml);
    }

    @Test
    public void aReplyWithoutStatisticsIsAnError() throws Exception {
        final String page = "<html><body><h1>404 Not Found</h1></body></html>";
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Any path on this server answers 404 with an HTML page and no statistics line; the
            // whole body must reach onError unchanged.
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            lookUp("http://localhost:" + other.getAddress().getPort() + "/stream");
        } finally {
            other.stop(0);
        }
        assertEquals(page, errorHtml);
        assertNull(stats);
    }
}
