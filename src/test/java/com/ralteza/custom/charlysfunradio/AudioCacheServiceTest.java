/*
 * Robolectric tests of AudioCacheService against a local HttpServer. Requests go in through
 * onStartCommand, and the broadcasts the service sends on LocalBroadcastManager are recorded by
 * their action suffix. The resulting cache state is read back through the service and straight
 * from disk through AudioCacheMap. setUp clears the static map registry and switches the service
 * to audio_cache.dat, so every test starts with an empty cache; tearDown unregisters the receiver,
 * destroys the service and stops the server. The tests cover download, save and reload, a cache
 * switch during a download, merging an old cache file, deletion and a refused HTML reply.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ralteza.custom.charlysfunradio.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final byte[] BODY = "not really mp3".getBytes();

    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private Host host;
    private AudioCacheService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so runs never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        // Robolectric reports external storage as mounted, so any code that checks the storage
        // state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after "AudioCache.broadcast." is kept, such as "DOWNLOADED", so
                // the assertions compare plain lists of names in the order they arrived.
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The registry is static: start each test without a map from an earlier one
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        service = host.service(AudioCacheService.class);
        // As the activity does on connect; no cache file yet, so the load finds none
        service.switchCache(CACHE_FILE, false);
        host.run();
        // Drops the broadcasts that setUp's own load produced, so each test sees only the
        // broadcasts it caused.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: unregister this test's receivers
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        server.stop(0);
    }

    /**
     * /track.mp3 answers BODY as audio/mpeg, /page.mp3 answers a two-byte HTML body under an .mp3
     * name, and any other path gets 404 with no body (length -1).
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        if (path.equals("/track.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            out.write(BODY);
        } else if (path.equals("/page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 2);
            out.write("<p".getBytes());
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        out.close();
    }

    /**
     * Sends one AudioCache.action.<action> intent for a uri with start id 1, then runs the host;
     * the assertions after it expect that request's broadcasts to be in the list already.
     */
    private void start(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
        host.run();
    }

    @Test
    public void downloadIsCachedSavedAndLoadedAgain() throws IOException {
        String uri = base + "/track.mp3";
        start("DOWNLOAD", uri);

        // A single download gives exactly two broadcasts, in this order: the file arrived, then
        // the map was written.
        assertEquals(List.of("DOWNLOADED", "SAVED"), broadcasts);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        String path = service.getCachedPath(uri);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));

        // Asking again for a cached uri, or for none, leaves no download notification behind
        start("DOWNLOAD", uri);
        // The empty uri checks that a request with nothing to fetch also leaves the foreground
        // state ended.
        start("DOWNLOAD", "");
        assertTrue(shadowOf(service).isForegroundStopped());

        // Forget the item, so only the saved file can bring it back
        AudioCacheMap before = service.cacheMap;
        // After this isTracked is false, so the LOAD_CACHE below can only find the entry again in
        // the file written when SAVED was broadcast.
        service.removeItem(uri, 0);
        assertFalse(service.isTracked(uri));
        // LOAD_CACHE is sent with no component and start id 2, straight to onStartCommand.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
        host.run();

        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        // assertNotSame shows that the load put in a new map object rather than keeping the old
        // one, and that the same path comes back from it.
        assertNotSame(before, service.cacheMap);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachedPath(uri));
    }

    /**
     * FileDeleter deletes on a background thread, then reports on the main looper.
     */
    private void awaitMainLooper(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper
        // each round; on timeout it returns quietly and the assertion that follows reports the
        // failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = base + "/track.mp3";
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
        // The switch comes after the download is started but before host.run carries it out, so
        // the download ends while other.dat is the active cache.
        service.switchCache("other.dat", false);
        host.run();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The result is not in the active other.dat map; it is in audio_cache.dat, which
        // AudioCacheMap.load reads straight from disk.
        assertFalse(service.isTracked(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, CACHE_FILE);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
    }

    @Test
    public void mergeAndDeleteLoadTakesInAnOldCacheFile() throws IOException, InterruptedException {
        String uri = base + "/old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(uri, "old.mp3");
        old.setCached(uri, true);
        // An old cache file is written by hand with one cached entry; AudioCacheLoader is then
        // started with MERGE_AND_DELETE to fold that file into the active map.
        old.save(app, "Radio262658_cache.dat");
        // As the activity does on connect
        Intent intent = new Intent(app, AudioCacheLoader.class);
        intent.putExtra(P + "extra.FILENAME", "Radio262658_cache.dat");
        intent.putExtra(P + "extra.MERGE_AND_DELETE", true);
        app.startService(intent);
        host.run();

        assertEquals(List.of("LOADED"), broadcasts);
        assertTrue(service.isCached(uri));
        // The merge leaves a notfound_ flag for the old file name in the AudioCacheService
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Radio262658_cache.dat", false));
        File oldFile = app.getFileStreamPath("Radio262658_cache.dat");
        // The old file is deleted on a background thread, so the test polls until it is gone
        // before asserting.
        awaitMainLooper(() -> !oldFile.exists());
        assertFalse(oldFile.exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        String uri = base + "/track.mp3";
        start("DOWNLOAD", uri);
        File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());

        start("DELETE", uri);
        // DELETED is sent only after the background delete reports on the main looper, so the test
        // polls for it.
        awaitMainLooper(() -> broadcasts.contains("DELETED"));

        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // A deleted entry stays tracked, with status READY, instead of being removed.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void htmlReplyIsRefusedAndEndsInError() {
        String uri = base + "/page.mp3";
        start("DOWNLOAD", uri);

        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        // getCachedPath still gives a path for the refused uri, but no file exists there: the HTML
        // body was not kept.
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }
}
