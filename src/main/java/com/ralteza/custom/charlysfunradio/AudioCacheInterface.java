package com.ralteza.custom.charlysfunradio;

/**
 * What an audio cache offers its clients.
 */
public interface AudioCacheInterface {

    /**
     * Told of each status change of a cache item.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
