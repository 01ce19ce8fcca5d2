package com.ralteza.custom.charlysfunradio;

/**
 * The cache entry of one track: whether its file is cached, the file's name in the cache
 * directory, and its download or play status.
 */
public class CacheItem {

    /**
     * The one status of a cache item, for downloads (READY to ERROR) and for play (PLAYING to
     * PAUSED). NONE is an item with no status yet.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean cached;
    String fileName;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /**
     * A new item that is not cached, has no file and no status. Changing it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
