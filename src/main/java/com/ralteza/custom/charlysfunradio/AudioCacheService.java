/*
 * Keeps a current AudioCacheMap of downloaded audio items keyed by URI and hands the real work to
 * other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater updates caches other than the current one. Requests
 * arrive through onStartCommand intents or direct calls. enqueueDownload starts a download,
 * records the URI as pending and raises an active-download count. Four inner receivers then take
 * the helpers' local broadcasts, update item status and rebroadcast results under AudioCache
 * action names. When the active count falls back to zero, the cache is saved if it changed and the
 * foreground notification is removed. A static filename-to-map registry lets the helper services
 * reach the same map objects, and the receivers must be registered in onCreate before any helper
 * result can be handled.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that coordinates audio downloading with the audio cache
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Static registry shared by every instance and by helper services that call findCacheMap.
     * ConcurrentHashMap rejects null keys and values, so registerCacheMap ignores null or empty
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate and used to replace the foreground notification with progress updates under
     * the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and kept, so each progress update edits the one
     * builder rather than starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the current map belongs to, "" until switchCache runs. It is the
     * default target for SAVE_CACHE and LOAD_CACHE, and it travels with every download so results
     * can be matched back to the cache that queued them.
     */
    String currentFilename = "";
    /**
     * Assigned in onCreate; every broadcast this class sends or receives goes through it, so none
     * can happen before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Raised by each enqueueDownload call that queues a download and lowered as those downloads
     * end. It is clamped to 0 whenever it drops that far.
     */
    private int activeDownloads;                    // Number of downloads in-progress
    /**
     * Created on first add and set back to null whenever it empties, so isPendingDownload treats
     * null and empty alike.
     */
    private Set<String> pendingDownloads;           // Set of URIs with pending downloads
    /**
     * Millisecond stamps compared by hasUnsavedChanges: itemListener and the loader receiver move
     * lastChangeTime, and only a matching SAVED broadcast moves lastSaveTime.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name of the save or load now running. The start methods refuse a second run for the same
     * name, and the receivers act only on results whose filename matches, then reset the field to
     * "".
     */
    private String saverFilename, loaderFilename;   // Filenames being saved/loaded
    /**
     * When non-empty, the saver receiver starts a load for this name once the running save ends in
     * any way, so the load never overlaps that save.
     */
    private String pendingLoadFilename = "";        // Temporarily holds filename to load
    /**
     * Created and registered in onCreate; unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles results from AudioCacheUpdater, which updates caches other than the current one
     * after their downloads finish.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener that itemListener tells of each status change after broadcasting
     * it; null means only the broadcast is sent.
     */
    private AudioCacheInterface.ItemStatusListener listener;
    /**
     * Registered in onCreate for the five FileDownloader actions: DOWNLOADED, DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR.
     */
    private FileDownloaderReceiver downloaderReceiver;  // Listens for file download status
    /*
     * Broadcasts the result of deleting a cached file
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * Starts with the delete listener only; onCreate attaches itemListener. switchCache and the
     * loader receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);     // Current AudioCacheMap object
    /*
     * Tracks status changes of cached items
     */
    private AudioCacheInterface.ItemStatusListener itemListener = new AudioCacheInterface.ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            /*
             * Mark that changes have been made
             */
            lastChangeTime = System.currentTimeMillis();
            /*
             * Broadcast a status change
             */
            Intent intent = new Intent();
            // The status travels as the enum's name() string, so a receiver has to turn it back
            // with CacheStatus.valueOf; FILE carries the item's key.
            intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.STATUS", status.name());
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            /*
             * Notify listeners that an item status has changed
             */
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Register a cache map
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, and a null map removes the entry. For example,
        // registerCacheMap("a", m) and then registerCacheMap("a", null) leaves findCacheMap("a")
        // returning null.
        if (filename != null && filename.length() > 0) {
            // Created on the first registration; until then findCacheMap returns null for every
            // name.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /*==============================================================================================
    HELPER METHODS
    ==============================================================================================*/

    /**
     * Save to cache
     */
    private void saveCurrentCache() {
        // Starts a saver only when a change has been stamped since the last confirmed save.
        // lastSaveTime moves only when the SAVED broadcast arrives, so a repeat call before then
        // is held back by startCacheSaver's same-name check.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startCacheSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is already running.
     * A save for a different name is not blocked and replaces saverFilename, so only the newest
     * save's result is matched.
     */
    private void startCacheSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(saverFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because the intent carries only the
            // filename and the saver must reach the object through the static registry.
            AudioCacheService.registerCacheMap(filename, map);
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", filename);
            saverFilename = filename;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Stores a boolean true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply() writes in the background, and the flag stays after the process ends.
     * Null or empty names are skipped.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that is not
     * registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true; a save confirmed at 6000 ms
     * gives false until the next change. Both start at 0, so a new service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" must match the channel onCreate creates on API 26 and later.
     * Because the builder is reused, a value set by one update, such as the progress bar, stays
     * until a later call replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // don't alert again when the notification is updated
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add a pending download, one that is waiting to start or has started
     */
    private void addPendingDownload(String uri) {
        /*
         * Add to pendingDownloads set
         */
        if (pendingDownloads == null) {
            // Created lazily; the result handlers set it back to null once it empties.
            pendingDownloads = new ArraySet<>();
        }
        // Adding a URI that is already present changes nothing, so the DOWNLOADING handler can
        // call this again for a URI queued here.
        pendingDownloads.add(uri);
    }

    /**
     * Check if a URI is a pending download
     *
     * @return True if the URI is a pending download
     */
    final boolean isPendingDownload(String uri) {
        // Check pending downloads
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /*==============================================================================================
    BROADCAST MESSAGES
    ==============================================================================================*/

    /**
     * Broadcast download complete
     */
    final void broadcastDownloaded(String uri, String filename) {
        // Sent both when the current cache records a download and when AudioCacheUpdater confirms
        // one for another cache; TO_PATH is the downloader's destination path.
        Intent intent = new Intent();
        intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", uri);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cache loaded
     */
    final void broadcastLoaded(String filename) {
        // Sent after a normal load becomes current and after a merge-and-delete load is folded in;
        // FILENAME names the loaded file.
        Intent intent = new Intent();
        intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cache item deleted
     */
    final void broadcastDeleted(String uri, String filename) {
        // Reached from deleteListener for deletions the map runs, and from deleteCachedFile's
        // callback.
        Intent intent = new Intent();
        intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", uri);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a generic error
     */
    final void broadcastError() {
        // Carries an empty FILE and no ERROR_MESSAGE extra, so listeners cannot tell which item or
        // file failed.
        Intent intent = new Intent();
        intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with a message
     */
    final void broadcastErrorMessage(String file, String errormessage) {
        // Uses the same ERROR action as broadcastError, so listeners tell the two apart by whether
        // ERROR_MESSAGE is present.
        Intent intent = new Intent();
        intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.ERROR_MESSAGE", errormessage);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cancelled
     */
    final void broadcastCancelled(String filename) {
        // Used for both saver and loader cancellations; FILENAME is the only field that says which
        // run stopped.
        Intent intent = new Intent();
        intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*==============================================================================================
    INTERFACE METHODS
    ==============================================================================================*/

    final void saveCache(String filename) {
        // Writes the current map under the given name, which need not be currentFilename, and does
        // not check hasUnsavedChanges first.
        startCacheSaver(filename, cacheMap);
    }

    /**
     * Start loading a new cache
     */
    final void switchCache(String filename, boolean merge) {
        // If no map is registered for the name, a fresh empty map becomes current at once, is
        // registered, and a loader is started to fill it; merge has no effect in that case. If a
        // map is registered, it is given this service's listeners and, when merge is set, takes in
        // the items of the map it replaces.
        AudioCacheMap newCache = AudioCacheService.findCacheMap(filename);
        if (newCache == null) {
            /*
             * If a cache is not found, create a new object
             */
            newCache = new AudioCacheMap(deleteListener);
            // The delete listener came from the constructor; the status listener makes changes to
            // the new map stamp lastChangeTime.
            newCache.statusListener = itemListener;
            AudioCacheService.registerCacheMap(filename, newCache);
            cacheMap = newCache;
            /*
             * Try to load the cache in a separate service
             */
            startCacheLoader(filename);
        } else {
            /*
             * Make sure a cache is assigned listeners
             */
            newCache.deleteListener = deleteListener;
            // Listeners are set again because a registered map may have been built elsewhere or
            // may still hold listeners from before.
            newCache.statusListener = itemListener;
            /*
             * Add the previous list of cached items to this cache
             */
            if (merge && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            // The previous map is dropped as current but stays in the static registry under any
            // name it was registered with.
            cacheMap = newCache;
        }
        // Set in both branches, even when no loader started because a load for this name was
        // already running.
        currentFilename = filename;
    }

    final void startCacheLoader(String filename) {
        // Skips null or empty names and a name whose load is already running. A plain startService
        // is used here, not a foreground start.
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);
            // Clears a queued load for this name so the saver receiver does not start the same
            // load a second time.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Shorthand for a download without overwrite or autoplay; returns what enqueueDownload
     * returns.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true in three cases: the URI is already pending (nothing else happens and nothing is
     * broadcast), the item is cached and its file exists (ALREADY_IN_CACHE is sent), or a new
     * download was started. Returns false for no map, a null or empty URI, or caching not
     * available. A cached item whose file is missing goes on to a fresh download.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri))
            return true;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            String filename;
            Intent intent;
            /*
             * If overwrite has not been set to true, check if the item
             * is already cached first to avoid duplicate files
             */
            if (!overwrite && cacheMap.isCached(uri)) {
                // The recorded path is checked on disk because the cached flag alone can outlast a
                // file deleted by other means.
                filename = cacheMap.getPath(uri);
                /*
                 * Double check that the file is there
                 */
                if (new File(filename).exists()) {
                    // Setting READY also fires itemListener, so this stamps a change and
                    // broadcasts STATUS_CHANGE before ALREADY_IN_CACHE.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    /*
                     * Broadcast to inform callers that the file is already in the cache
                     */
                    intent = new Intent();
                    intent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", uri);
                    intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            /*
             * Add a file to download
             */
            if (CacheSettings.isCachingAvailable()) {
                /*
                 * Start a foreground service
                 */
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises only for a download that is queued here, which the downloader's
                // broadcasts lower again. The service enters the foreground under the same
                // notification id that progress updates reuse, so those updates replace this
                // notification instead of adding new ones.
                activeDownloads++;
                // Called for each queued download; repeating startForeground with the same id
                // updates the notification in place rather than adding another.
                startForeground(R.id.audio_download_notification, notification);
                /*
                 * Set to queued
                 */
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                /*
                 * Create the directory to make sure it exists
                 */
                filename = cacheMap.getDirectory();
                (new File(filename)).mkdirs();
                /*
                 * Create a filename for the download
                 */
                filename = cacheMap.createFilename(uri);
                // The new filename is stored before getPath is read for TO_PATH, so the downloader
                // writes to the name created here.
                cacheMap.setFilename(uri, filename);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", uri);
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY", autoplay);
                // The cache name goes along so a result that arrives after switchCache can still
                // be matched to the cache that queued it; the receiver compares it with
                // currentFilename.
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is told not to overwrite whatever the overwrite argument was;
                // that argument only decides whether the cached check above is skipped.
                intent.putExtra("com.ralteza.custom.charlysfunradio.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ralteza.custom.charlysfunradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                /*
                 * Add to pending downloads
                 */
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when caching is available and the URI is cached, even though the deletion runs
     * in the background; the outcome comes later as a DELETED or ERROR broadcast. A recorded file
     * that is already gone clears the flags at once with no broadcast. Returns false otherwise.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            /*
             * Permanently delete from the cache if caching is available
             */
            if (CacheSettings.isCachingAvailable() && cacheMap.isCached(uri)) {
                /*
                 * Get the full file path and delete it
                 */
                final String filename = cacheMap.getPath(uri);
                // An empty recorded path still returns true below, although nothing is deleted and
                // the flags stay as they are.
                if (filename != null && filename.length() > 0) {
                    if (new File(filename).exists()) {
                        (new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                // Flags change only after a successful deletion, so a failed one
                                // leaves the item marked cached and reports the error.
                                if (result) {
                                    /*
                                     * Deleted: clear the cached flag, reset the status
                                     * and broadcast
                                     */
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, filename);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        })).execute(filename);
                    } else {
                        // The file is already gone, so only the bookkeeping is reset, to the same
                        // state a successful delete leaves.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Changes made through the delegates below also pass through itemListener whenever the map
     * reports them, and they have no effect once onDestroy has cleared the map.
     */
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setItemFlag(String uri, boolean isCached) {
        if (cacheMap != null)
            cacheMap.setCached(uri, isCached);
    }

    /**
     * With no map this returns CacheItem.empty() instead of null, so callers need no null check.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * False when there is no map; being tracked does not mean the file has been downloaded.
     */
    public final boolean isTracked(String uri) {
        if (cacheMap != null)
            return cacheMap.isTracked(uri);
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    /**
     * The path of a cached file name in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // Static lookup that does not depend on which map is current.
        return AudioCacheMap.getFilePath(fileName);
    }

    /**
     * Stops tracking the uri in the current map. Flags: 0, or AudioCacheMap.DELETE_FILE to delete
     * its cached file too.
     */
    public final void removeItem(String uri, int flags) {
        if (cacheMap != null)
            cacheMap.remove(uri, flags);
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getCachedPath(String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        return "";
    }

    /*==============================================================================================
    RECEIVER CLASSES
    ==============================================================================================*/

    /**
     * Receives download status updates from the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch accepts an event only if it came from the current cache or its URI is
         * tracked by the current map. The one exception is DOWNLOADED for another cache, which is
         * passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            /*
             * Get the cache filename to use this across all conditions
             */
            String intentCacheFile = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name counts as not current, so the event then depends on whether the
            // current map tracks the URI.
            boolean isCurrentCache = (intentCacheFile != null && intentCacheFile.equals(currentFilename));
            // This if stands apart from the else-if chain below, but the action is a single value,
            // so at most one branch runs.
            if ("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri))) {
                    String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH");
                    /*
                     * Set status to downloading, add to pending downloads, and
                     * broadcast the downloading status
                     */
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds the URI to the pending set without raising activeDownloads.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The first block updates the current map; the second, when the result belongs to
            // another cache, forwards it so that cache file gets updated. A URI that the current
            // map tracks but that was queued for another cache goes through both.
            if ("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                /*
                 * uri - Use this to keep track of what is downloaded
                 * filename - The path of the downloaded file
                 */
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(uri)) {
                        String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH");
                        /*
                         * Mark the item as cached and downloaded
                         */
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        /*
                         * Start the pending intent
                         */
                        if (intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY", false)) {
                            // Fired as soon as the file is recorded. A cancelled PendingIntent
                            // raises CanceledException, which is ignored, so playback is just
                            // skipped.
                            PendingIntent pending = intent.getParcelableExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        /*
                         * Remove from pending downloads and lower the active count
                         */
                        boolean isActive = (isCurrentCache || isPendingDownload(uri));
                        // isActive was read before this removal, because afterwards
                        // isPendingDownload returns false for the URI.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        /*
                         * Broadcast message
                         */
                        broadcastDownloaded(uri, filename);
                        /*
                         * Lower the active downloads
                         */
                        if (isActive) {
                            // Example: two queued downloads give a count of 2. The first
                            // DOWNLOADED takes it to 1 and the notification stays; the second
                            // takes it to 0, which saves the cache if it changed and removes the
                            // notification. The clamp keeps extra results from driving the count
                            // negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // All original extras are copied, then the cache name, KEY and PATH are added,
                    // so AudioCacheUpdater receives autoplay data too and fires it when it
                    // confirms the update.
                    if (!isCurrentCache) {
                        String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH");
                        /*
                         * Make sure intentCacheFile and filename are valid
                         */
                        if (intentCacheFile != null && !intentCacheFile.isEmpty() && uri != null && !uri.isEmpty() && filename != null && !filename.isEmpty()) {
                            /*
                             * Start a new service to update the cache
                             */
                            Intent serviceIntent = new Intent("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            /*
                             * Add extras
                             */
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUDIO_CACHE_FILENAME", intentCacheFile);
                            serviceIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.KEY", uri);
                            serviceIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.PATH", filename);
                            // Started as a foreground service through ContextCompat, which picks
                            // the right call for the API level.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri))) {
                    // Missing byte counts default to 0. The update reuses the foreground
                    // notification's id, so it replaces that notification rather than posting a
                    // new one.
                    long nProgress = intent.getLongExtra("com.ralteza.custom.charlysfunradio.extra.PROGRESS_BYTES", 0);
                    long nTotal = intent.getLongExtra("com.ralteza.custom.charlysfunradio.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH");
                    if (filename != null) {
                        // Keep only the file name part of the path
                        String downloadItem = filename;
                        // Keeps only the last path part, for example "/files/audio/track.mp3"
                        // becomes "track.mp3"; a backslash is tried only if no slash is found.
                        int i = downloadItem.lastIndexOf('/');
                        if (i < 0)
                            i = downloadItem.lastIndexOf('\\');
                        if (i >= 0)
                            downloadItem = downloadItem.substring(i + 1);
                        filename = downloadItem;
                    } else
                        filename = "";
                    /*
                     * Build new notification
                     */
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) nTotal, (int) nProgress, false)
                            .build();
                    /*
                     * Update notification
                     */
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri))) {
                    // Read before the status change and before the removal below, while pending
                    // membership still reflects this download.
                    boolean isActive = (isCurrentCache || isPendingDownload(uri));
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    /*
                     * Remove from pending downloads
                     */
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        /*
                         * Lower the active downloads
                         */
                        activeDownloads--;
                        // The same clamp-save-stop step as DOWNLOADED, so a cancellation can be
                        // the event that ends foreground mode.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
                // Same gate as the other branches: events for a URI the current map does not
                // track, from another cache, are dropped.
                if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.isTracked(uri))) {
                    boolean isActive = (isCurrentCache || isPendingDownload(uri));
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    // A non-empty message goes out with the URI; otherwise the generic error is
                    // sent, which names no item.
                    String errorMessage = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else
                        broadcastError();
                    /*
                     * Remove from pending downloads
                     */
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        /*
                         * Lower the active downloads
                         */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save named in saverFilename. Each outcome clears that name and
     * then starts any queued load, so a load waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralteza.custom.charlysfunradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                // Only SAVED moves lastSaveTime, so after CANCELLED or ERROR hasUnsavedChanges
                // stays true and the next saveCurrentCache tries again.
                if (filename != null && filename.equals(saverFilename)) {
                    /*
                     * Update the last save time
                     */
                    lastSaveTime = System.currentTimeMillis();
                    /*
                     * Broadcast message
                     */
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralteza.custom.charlysfunradio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    /*
                     * Reset flags
                     */
                    saverFilename = "";
                    /*
                     * Check for a queued load
                     */
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // startCacheLoader already clears pendingLoadFilename when the names
                        // match; clearing it here also covers a load that startCacheLoader
                        // skipped.
                        startCacheLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    /*
                     * Broadcast cancelled
                     */
                    broadcastCancelled(filename);
                    /*
                     * Reset sync option since it was unsuccessful
                     */
                    saverFilename = "";
                    /*
                     * Check for a queued load
                     */
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startCacheLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    /*
                     * Call error
                     */
                    broadcastError();
                    /*
                     * Reset sync option since it was unsuccessful
                     */
                    saverFilename = "";
                    /*
                     * Check for a queued load
                     */
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startCacheLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads AudioCacheUpdater recorded into another cache. The autoplay
     * intent for such downloads is fired here, not in the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Every branch reads the URI from KEY, the extra the downloader receiver set when
                // it forwarded the result.
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.PATH");
                    /*
                     * Start the pending intent
                     */
                    if (intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    /*
                     * Check if this item is pending
                     */
                    if (isPendingDownload(uri)) {
                        /*
                         * Remove from pending downloads and lower the active count
                         */
                        if (pendingDownloads != null) {
                            // Only URIs still pending count against activeDownloads, so an update
                            // for a download not queued by this instance changes no count.
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        /*
                         * Broadcast message
                         */
                        broadcastDownloaded(uri, filename);
                        /*
                         * Lower the active downloads
                         */
                        activeDownloads--;
                        // Same clamp-save-stop step as the downloader receiver, so an update
                        // result can end foreground mode.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        /*
                         * Still broadcast
                         */
                        broadcastDownloaded(uri, filename);
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    /*
                     * Check if this item is pending
                     */
                    if (isPendingDownload(uri)) {
                        // Cancelled and failed updates do not broadcast, but they still release
                        // the pending slot so the active count can reach zero.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        /*
                         * Lower the active downloads
                         */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    /*
                     * Check if this item is pending
                     */
                    if (isPendingDownload(uri)) {
                        /*
                         * Remove from pending downloads
                         */
                        if (pendingDownloads != null) {
                            // Same release as the CANCELLED branch; no error broadcast is sent for
                            // a failed update.
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        /*
                         * Lower the active downloads
                         */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A normal load becomes current only if its name is still
     * currentFilename. A MERGE_AND_DELETE load folds another cache into the current one, deletes
     * that cache's file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete never applies to the current file itself. It needs the
                    // loaded map in the registry under its name; without it nothing changes and
                    // nothing is broadcast.
                    if (intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            /*
                             * Merge the loaded cache map with the current one
                             */
                            AudioCacheMap mapToMergeTo = AudioCacheService.findCacheMap(filename);
                            if (mapToMergeTo != null) {
                                /*
                                 * Make sure a cache is assigned listeners
                                 */
                                mapToMergeTo.deleteListener = deleteListener;
                                // Listeners are attached before the map becomes current so its
                                // later changes are tracked.
                                mapToMergeTo.statusListener = itemListener;
                                /*
                                 * Add the previous list of cached items to this cache
                                 */
                                if (mapToMergeTo != cacheMap && cacheMap != null)
                                    mapToMergeTo.merge(cacheMap);
                                // Items from the current map are merged into the loaded map, which
                                // then replaces it; the identity check keeps a map from merging
                                // into itself.
                                cacheMap = mapToMergeTo;
                                /*
                                 * Register it under the current filename
                                 */
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                /*
                                 * Now that it's been loaded, delete and set flags
                                 */
                                File fileObj = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The deletion runs in the background and its result is
                                // ignored.
                                String actualFilename = fileObj.getAbsolutePath();
                                if (fileObj.exists())
                                    (new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            /*
                                             * There isn't anything to do here
                                             */
                                        }
                                    })).execute(actualFilename);
                                /*
                                 * Mark this cache as not found or deleted so that no more tries
                                 * are done
                                 */
                                markNotFound(AudioCacheService.this, filename);
                                /*
                                 * Remove from cache maps
                                 */
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Set only on this path, so the change stamp and LOADED broadcast
                                // below happen only when a merge really took place.
                                deleted = true;
                            }
                        }
                        /*
                         * Mark the change and broadcast
                         */
                        if (deleted) {
                            // Stamping a change makes hasUnsavedChanges true, so the merged map is
                            // written on the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A result for a name the service has since switched away from is ignored.
                        if (filename.equals(currentFilename)) {
                            // With merge set, switchCache finds the map registered under this
                            // name. If the loader filled the same object switchCache registered,
                            // it is already current and the identity check skips the merge.
                            switchCache(filename, true);
                            /*
                             * Check for pending queued filename
                             */
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            /*
                             * Broadcast message
                             */
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            /*
                             * Reset flags
                             */
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                // Only the running load's name is accepted; clearing loaderFilename lets a load
                // for that name start again.
                if (filename != null && filename.equals(loaderFilename)) {
                    /*
                     * Broadcast cancelled
                     */
                    broadcastCancelled(filename);
                    /*
                     * Reset flags
                     */
                    loaderFilename = "";
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                // For merge-and-delete a missing file is only recorded as not found, with no
                // broadcast; for a normal load it is reported as an error.
                if (intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        /*
                         * Call error
                         */
                        broadcastError();
                        /*
                         * Reset flags
                         */
                        loaderFilename = "";
                    }
                }
            } else if ("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast or any reset.
                if (!intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        /*
                         * Call error
                         */
                        broadcastError();
                        /*
                         * Reset flags
                         */
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /*==============================================================================================
    SERVICE
    ==============================================================================================*/

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because the receiver registration below and every broadcast depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Setup notification
         */
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. Low importance with no lights,
        // vibration, badge or lock-screen display keeps the download notification quiet, and the
        // id must match the builder's "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        /*
         * Make sure a cache object exists
         */
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // A null map or the shared EMPTY map is replaced before itemListener is attached, so the
        // listener is not put on that shared object.
        cacheMap.statusListener = itemListener;
        /*
         * Setup download receiver
         */
        if (downloaderReceiver == null) {
            // The filter includes the default category, the same category that every broadcast
            // this class sends adds.
            IntentFilter filter = new IntentFilter("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        /*
         * Setup saved receiver
         */
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralteza.custom.charlysfunradio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save guard starts empty, so the first save request for any name is allowed.
                saverFilename = "";
            }
        }
        /*
         * Setup loaded receiver
         */
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The load guard starts empty, so the first load request for any name is allowed.
                loaderFilename = "";
            }
        }
        /*
         * Setup saved downloaded receiver
         */
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START only keeps the service running and SET_ITEM has
        // no effect.
        String action = intent.getAction();
        if (action.equals("com.ralteza.custom.charlysfunradio.AudioCache.action.START")) {
            /*
             * Nothing to do here
             */
        } else if (action.equals("com.ralteza.custom.charlysfunradio.AudioCache.action.SAVE_CACHE")) {
            /*
             * Save the cache, optionally only if it has changed
             */
            String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
            // Falls back to currentFilename when no name is given; if both are empty,
            // startCacheSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when a
            // change came after the last confirmed save.
            if (!intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.ralteza.custom.charlysfunradio.AudioCache.action.LOAD_CACHE")) {
            /*
             * If a filename is passed in, set this as the new name to load
             */
            String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
            // Same fallback to currentFilename as SAVE_CACHE; an empty result is ignored by
            // startCacheLoader.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startCacheLoader(filename);
        } else if (action.equals("com.ralteza.custom.charlysfunradio.AudioCache.action.SET_ITEM")) {
            // Do nothing for now

        } else if (action.equals("com.ralteza.custom.charlysfunradio.AudioCache.action.DOWNLOAD")) {
            /*
             * Queue up a file download
             */
            enqueueDownload(intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.ralteza.custom.charlysfunradio.AudioCache.action.DELETE")) {
            /*
             * Delete a file from the cache
             */
            deleteCachedFile(intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        /*
         * Unregister receivers, since this is the end of the service
         */
        if (downloaderReceiver != null) {
            // Receivers go first, so the save started below runs in its own service and its result
            // broadcast is no longer handled here.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        /*
         * Save the cache if it has changed
         */
        saveCurrentCache();
        /*
         * Remove listeners
         */
        if (cacheMap != null) {
            // The map may stay in the static registry after this service ends, so listeners that
            // point back at this instance are cleared.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        /*
         * Remove the reference to the cache object
         */
        cacheMap = null;
        /*
         * Finally call super
         */
        super.onDestroy();
    }

}
