package com.ralteza.custom.charlysfunradio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's Shoutcast v1 server, used by the start and the tests. It runs
 * on 127.0.0.1 at the given port and serves the station playlist /listen.pls, the live streams
 * /stream and /oldies (silent MP3 frames), the file /shows/last_show.mp3 and the statistics page
 * /7.html, computed from its open streams and its settings.
 */
public class StationServer {

    /** A silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, mono, 417 bytes, ~26 ms. */
    private static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private final String stationName = "Fun Radio Live";
    private volatile String songTitle = "Fun Radio - Fun Tune";
    private volatile int bitrate = 128;
    private final int maxListeners = 32;
    private final long streamMillis = 10 * 60 * 1000L;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    public StationServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/listen.pls")) {
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/stream\nTitle1="
                        + stationName + "\nLength1=-1\nVersion=2\n";
                send(exchange, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") || path.equals("/oldies")) {
                stream(exchange);
            } else if (path.equals("/shows/last_show.mp3")) {
                send(exchange, "audio/mpeg", mp3File("Last week's show"));
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html; charset=UTF-8", stats().getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String stats() {
        // The second field, the stream status, is always 1 here, while a Shoutcast v1 server
        // reports 0 when no source is connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends silent frames in real time until the client closes or streamMillis pass. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", stationName);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Unlike a Shoutcast v1 server, this stream sends no icy-metaint header and no
            // in-stream title metadata, even when the client asks with Icy-MetaData: 1. Its status
            // line is plain HTTP rather than ICY 200 OK.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long end = System.currentTimeMillis() + streamMillis;
            while (System.currentTimeMillis() < end) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** An ID3v2.3 tag with the title, then about a second of silent frames. */
    private static byte[] mp3File(String title) {
        byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
        int frameSize = 1 + text.length;
        int tagSize = 10 + frameSize;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) ((tagSize >> 21) & 0x7F), (byte) ((tagSize >> 14) & 0x7F),
                (byte) ((tagSize >> 7) & 0x7F), (byte) (tagSize & 0x7F)});
        out.writeBytes(new byte[] {'T', 'I', 'T', '2', (byte) (frameSize >> 24),
                (byte) (frameSize >> 16), (byte) (frameSize >> 8), (byte) frameSize, 0, 0, 0});
        out.writeBytes(text);
        for (int i = 0; i < 38; i++) {
            out.writeBytes(SILENT_FRAME);
        }
        return out.toByteArray();
    }

    /** Runs the server on its own: java StationServer [port], 18262 by default. */
    public static void main(String[] args) throws IOException {
        new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 18262).start();
    }
}
