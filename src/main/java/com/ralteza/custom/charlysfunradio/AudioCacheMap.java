package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by track uri. The savers and loaders run on worker threads,
 * so the items live in a concurrent map.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * Flag of remove: also delete the item's cached file, reported to deleteListener.
     */
    static final int DELETE_FILE = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public FileDeleteListener deleteListener;
    public AudioCacheInterface.ItemStatusListener statusListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the cached files, the app's folder on external storage (see CacheSettings).
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralteza.custom.charlysfunradio/files/audio_cache").getAbsolutePath();
    }

    /**
     * The path of a cached file name in the cache directory.
     */
    public static String getFilePath(String fileName) {
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * A file name for the uri: its guessed name, prefixed by the uri's hash so that equal names
     * from different uris do not collide. Example: "http://host/a/track.mp3" gives
     * "1a2b3c4d_track.mp3".
     */
    public String createFilename(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.cached;
    }

    /**
     * The item, or an empty item for a key that is not tracked.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public String getPath(String key) {
        CacheItem item = find(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return getFilePath(item.fileName);
    }

    public void setFilename(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * A change of the flag is reported to statusListener with the item's status, as a change of
     * the item.
     */
    public void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item.cached != cached) {
            item.cached = cached;
            notifyChanged(key, item.status);
        }
    }

    /**
     * Tracks the key if it is not yet, and reports a change of status to statusListener.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            notifyChanged(key, status);
        }
    }

    /**
     * Takes in the other map's items: those for keys not tracked here, and those cached there but
     * not here.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || (theirs.cached && !mine.cached)) {
                CacheItem copy = new CacheItem();
                copy.cached = theirs.cached;
                copy.fileName = theirs.fileName;
                copy.status = theirs.status;
                copy.progress = theirs.progress;
                items.put(entry.getKey(), copy);
            }
        }
    }

    /**
     * Stops tracking the key; with DELETE_FILE in flags its cached file is deleted too. The
     * removal is reported to statusListener as NONE.
     */
    public void remove(final String key, int flags) {
        CacheItem item = (key != null) ? items.remove(key) : null;
        if (item == null)
            return;
        if ((flags & DELETE_FILE) != 0 && item.cached && item.fileName != null && item.fileName.length() > 0) {
            final String path = getFilePath(item.fileName);
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(key, path, result);
                }
            }).execute(path);
        }
        notifyChanged(key, CacheItem.CacheStatus.NONE);
    }

    /**
     * Writes the items to the app's private file of that name, replacing it.
     */
    public void save(Context context, String filename) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            output.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                output.writeUTF(entry.getKey());
                output.writeBoolean(item.cached);
                output.writeUTF(item.fileName != null ? item.fileName : "");
                output.writeUTF(item.status.name());
            }
        } finally {
            output.close();
        }
    }

    /**
     * Reads a map written by save, with no listeners. A missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = input.readUTF();
                item.cached = input.readBoolean();
                item.fileName = input.readUTF();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(input.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status", e);
                }
                map.items.put(key, item);
            }
        } finally {
            input.close();
        }
        return map;
    }

    private CacheItem find(String key) {
        return (key != null) ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheStatus status) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }
}
