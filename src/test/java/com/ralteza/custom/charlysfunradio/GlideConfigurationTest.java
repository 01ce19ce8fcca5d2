/*
 * Checks that Glide, built for the Robolectric application, picks up a module that switches its
 * decode format to ARGB_8888, reading Glide's private decode format by reflection.
 */
package com.ralteza.custom.charlysfunradio;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideGetAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3.7 decodes RGB_565 unless a module asks for ARGB_8888.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter is not public, so access must be lifted first, or invoke throws
        // IllegalAccessException.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
