/*
 * Runs the ringtone service on one track at a time, directly on the test thread, and checks three
 * outcomes. A local file and a web file are each copied into their type's public directory,
 * registered in the media store and made that type's default. A missing file is reported by an
 * error broadcast, with nothing copied or set. setSound sends the intent and catches the resulting
 * local broadcast. assertSet then reads the copy, the last recorded media insert and the default
 * URI.
 */
package com.ralteza.custom.charlysfunradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void legacyMediaStore() {
        // The app targets SDK 28, whose media store takes _data; Robolectric's scoped-storage fake
        // refuses it, so the media authority is left without a provider and inserts are recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    /** Runs the service for one track and returns the broadcast it sent. */
    private Intent setSound(AudioItem item, String folder, int ringtoneType) {
        // A one-element array lets the anonymous receiver store the broadcast, since it can only
        // capture effectively final locals; a later broadcast overwrites an earlier one.
        final Intent[] received = new Intent[1];
        IntentFilter filter = new IntentFilter("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ralteza.custom.charlysfunradio.SetRingtoneService.ERROR");
        // An intent filter matches only when every category of the intent is in it, so listing the
        // default category admits a broadcast that carries it; one without categories matches
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0] = intent;
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // create() runs the service's onCreate, and onHandleIntent is then called here rather than
        // on a worker thread, so the copy and the broadcast are done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers from a main-looper handler, so the
        // receiver has not run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(received[0]);
        return received[0];
    }

    /** Checks the copy, its media store entry and the default sound of the type. */
    private void assertSet(Intent broadcast, int ringtoneType, String directory, String name, byte[] content,
                           String flag) throws Exception {
        assertEquals("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_SET", broadcast.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        // With no media provider registered, the resolver only records inserts, and the service's
        // insert is taken to be the latest one.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), insert.getUri());
        for (String column : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }) {
            // Exactly the flag column must be true: for IS_ALARM, IS_RINGTONE and IS_NOTIFICATION
            // must read false, and a column absent from the values gives null and fails.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        String set = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType).toString();
        // The default must point at a row under the inserted table, so its URI is the insert URI
        // followed by a slash and more.
        assertTrue(set, set.startsWith(insert.getUri() + "/"));
    }

    @Test
    public void localFileBecomesTheAlarmSound() throws Exception {
        File file = new File(context.getCacheDir(), "wake up.mp3");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // The space is written as %20 in the URI while the copy is expected as "wake up.mp3", so
        // the service has to decode the path.
        AudioItem item = new AudioItem("file://" + file.getPath().replace(" ", "%20"), "Wake up", "",
                AudioItem.TrackType.HTTP_FILE);

        Intent broadcast = setSound(item, null, RingtoneManager.TYPE_ALARM);

        assertSet(broadcast, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "wake up.mp3",
                new byte[] { 1, 2, 3 }, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void webTrackBecomesTheRingtone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shows/last_show.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] { 7, 8 });
            }
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/shows/last_show.mp3", "Last week's show", "", AudioItem.TrackType.HTTP_FILE);

            // An empty folder here and a null one in the other tests cover both forms; the copy is
            // named after the URL's last path segment, not the title.
            Intent broadcast = setSound(item, "", RingtoneManager.TYPE_RINGTONE);

            assertSet(broadcast, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    "last_show.mp3", new byte[] { 7, 8 }, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingFileBroadcastsErrorAndLeavesTheSoundAlone() {
        AudioItem item = new AudioItem(new File(context.getCacheDir(), "gone.mp3").getPath(), "Gone", "",
                AudioItem.TrackType.HTTP_FILE);

        Intent broadcast = setSound(item, null, RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.ralteza.custom.charlysfunradio.SetRingtoneService.ERROR", broadcast.getAction());
        String message = broadcast.getStringExtra("com.ralteza.custom.charlysfunradio.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("Gone"));
        // No default ringtone has been written, so the setting still reads null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "gone.mp3").exists());
    }
}
