package com.ralteza.custom.charlysfunradio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a ringtone from the screen: the menu entries stay off, but the permission results
 * still reach the ringtone service with the request that waited for them.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneFromScreenTest {
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void grantedPermissionsSetTheWaitingTrack() throws Exception {
        host = new Host().withStation();
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio262658 activity = host.launch().get();

        // Group 2 (notification sound) for the jingle waited for the write settings screen.
        ReflectionHelpers.setField(activity, "pendingRingtoneType", 2);
        ReflectionHelpers.setField(activity, "pendingTrackIndex", 2);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(50, 0, null);
        host.run();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "jingle.mp3").exists());

        // Then storage permission was granted for an alarm sound of the same track.
        ReflectionHelpers.setField(activity, "pendingTrackIndex", 2);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
