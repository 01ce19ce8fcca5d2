/*
 * Robolectric tests of FileDownloader against a local HttpServer that serves a 3 MiB track, an
 * HTML page, a track that stalls near its end, and 404 for anything else. Each test builds a
 * request intent with FROM_URI and optionally TO_PATH, calls onHandleIntent directly, and idles
 * the main looper. It then checks the broadcast actions in order, the number of requests served
 * and the file on disk. The cancel test runs the download on its own thread, holds the server
 * mid-body with two latches, and sends CANCEL intents through onStartCommand to see which of them
 * stop the transfer.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {
    private static final String P = "com.ralteza.custom.charlysfunradio.";
    /**
     * 3 MiB, 3145728 bytes; the tests expect two PROGRESS broadcasts for a body of this size.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opens once the server has sent all but the last 4096 bytes of /track-slow.mp3.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Lets the stalled handler send the rest; the handler waits on it for at most 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final byte[] body = new byte[SIZE];
    private HttpServer server;
    private String base;
    private FileDownloader downloader;
    private File dir;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // Each byte is its index cut to a byte, so the values repeat 0..255 and a shifted or
        // missing chunk fails assertArrayEquals.
        for (int i = 0; i < SIZE; i++) body[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() gives a service that is set up but has no work queued; the tests call
        // onHandleIntent themselves.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Releases the slow handler in case a test left it waiting, so its thread is not blocked
        // for up to 10 seconds after the test.
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Every request is counted first, so a test can show that none was made.
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        if (path.equals("/page.html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The declared length 13 matches the 13-byte "<html></html>" body.
            exchange.sendResponseHeaders(200, 13);
            out.write("<html></html>".getBytes());
        } else if (path.startsWith("/track")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            if (path.equals("/track-slow.mp3")) {
                // Past the first progress report, then wait for the test
                out.write(body, 0, SIZE - 4096);
                out.flush();
                slowArrived.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, SIZE - 4096, 4096);
            } else {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        out.close();
    }

    /**
     * TO_PATH is left out when to is null, which the invalid-parameters test needs.
     */
    private Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", base + path);
        if (to != null)
            intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        return intent;
    }

    private void run(Intent intent) {
        downloader.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so it must be idled before the
        // broadcast list is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        return names;
    }

    @Test
    public void downloadsServedFileWithProgress() throws IOException {
        File to = new File(dir, "track.mp3");
        run(request("/track.mp3", to));

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // The third broadcast is the second PROGRESS: its PROGRESS_BYTES and TOTAL_BYTES both
        // equal SIZE, so the last report covers the whole body.
        Intent last = broadcasts.get(2);
        assertEquals(SIZE, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SIZE, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), broadcasts.get(3).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderTargetTakesItsFileNameFromTheUrl() {
        File folder = new File(dir, "shows");
        folder.mkdirs();
        // TO_PATH names an existing folder; the downloader adds the last segment of the url,
        // track.mp3, as the file name.
        run(request("/track.mp3", folder));

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(SIZE, new File(folder, "track.mp3").length());
    }

    @Test
    public void missingTargetPathIsAnError() {
        run(request("/track.mp3", null));

        assertEquals(List.of("ERROR"), actions());
        assertEquals("Invalid parameters", broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // No request was made, so the parameters are checked before any connection is opened.
        assertEquals(0, requests.get());
    }

    @Test
    public void notFoundIsAnErrorAndLeavesNoFile() {
        File to = new File(dir, "missing.mp3");
        run(request("/missing.mp3", to));

        // DOWNLOADING comes before the failure, so the request was made; the 404 leaves no file
        // behind.
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertFalse(to.exists());
    }

    @Test
    public void unacceptableContentTypeIsRefused() {
        File to = new File(dir, "page.mp3");
        Intent intent = request("/page.html", to);
        // text/html is listed as unacceptable, and the page's "text/html; charset=utf-8" is
        // refused even though it carries a charset parameter.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        run(intent);

        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertFalse(to.exists());
    }

    @Test
    public void existingFileIsKeptWhenOverwriteIsOff() throws IOException {
        File to = new File(dir, "track.mp3");
        try (FileOutputStream out = new FileOutputStream(to)) {
            out.write(1);
        }
        Intent intent = request("/track.mp3", to);
        // With OVERWRITE false and a one-byte file already at the target, DOWNLOADED is reported
        // at once, no request is made and the file keeps its one byte.
        intent.putExtra(P + "extra.OVERWRITE", false);
        run(intent);

        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals(0, requests.get());
        assertEquals(1, to.length());
    }

    @Test
    public void cancelMatchesUrlAndIsNotOlderThanTheDownload() throws Exception {
        File to = new File(dir, "slow.mp3");
        Intent intent = request("/track-slow.mp3", to);
        // The download carries TIMESTAMP 500. A cancel with an earlier timestamp (400), or with
        // another uri (at 600), must be ignored; one with the same uri and 600 must stop it.
        intent.putExtra(P + "extra.TIMESTAMP", 500L);
        // The download runs on its own thread, so this thread can send cancels while the server
        // holds back the last 4096 bytes.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // The cancels are sent only once the download is in the middle of the body.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", base + "/track-slow.mp3");
        cancel.putExtra(P + "extra.TIMESTAMP", 400L);
        downloader.onStartCommand(cancel, 0, 2);
        cancel.putExtra(P + "extra.FROM_URI", base + "/other.mp3");
        cancel.putExtra(P + "extra.TIMESTAMP", 600L);
        downloader.onStartCommand(cancel, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither cancel stopped the download.
        assertFalse(actions().contains("CANCELLED"));

        cancel.putExtra(P + "extra.FROM_URI", base + "/track-slow.mp3");
        downloader.onStartCommand(cancel, 0, 4);
        // The server is released only after the matching cancel, so the downloader sees the cancel
        // before the body ends; it then reports CANCELLED and removes the partial file.
        slowRelease.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains("CANCELLED"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(to.exists());

        // A cancel with no extras cancels whatever runs; no queued cancel is taken for a download
        broadcasts.clear();
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 5);
        // onStartCommand queues this cancel on IntentService's own looper, read by reflection from
        // mServiceLooper, so that looper is idled to handle it.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one CANCELLED, with no download running and no other broadcast: the queued
        // CANCEL was not handled as a download.
        assertEquals(List.of("CANCELLED"), actions());
    }
}
