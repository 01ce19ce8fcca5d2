/*
 * Checks the two track-info lookups that read tags through MediaMetadataRetriever, which
 * Robolectric's shadow answers only from metadata registered for a matching data source. finish
 * waits for the background work, then idles the main looper so the listener stores result.
 */
package com.ralteza.custom.charlysfunradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String SHOW_URL = "http://localhost:18262/shows/last_show.mp3";

    private AudioItem result;

    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfoReady(AudioItem item) {
            result = item;
        }
    };

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("jingle", ".mp3");
        // The 64 bytes are never read as audio; the shadow returns the registered tags for a data
        // source built from this descriptor with offset 0 and length 64, matching the
        // AssetFileDescriptor.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Charly");

        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
        task.execute(afd);
        finish(task);

        assertEquals("Station jingle", result.title);
        assertEquals("Charly", result.artist);
        // A missing album tag gives an empty string, not null.
        assertEquals("", result.album);
    }

    @Test
    public void httpFileWithoutTitleTagIsNamedByItsFile() throws Exception {
        HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
        task.execute(SHOW_URL);
        finish(task);

        // No tag is registered for SHOW_URL, so the title falls back to the last segment of the
        // URL path.
        assertEquals("last_show.mp3", result.title);
    }
}
