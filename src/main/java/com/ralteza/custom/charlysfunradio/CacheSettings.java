package com.ralteza.custom.charlysfunradio;

import android.os.Environment;

/**
 * Where cached audio files can be written.
 */
public class CacheSettings {

    /**
     * Cached files live on external storage, so caching needs it mounted writable.
     */
    public static boolean isCachingAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
