package com.ralteza.custom.charlysfunradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one. SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED with the file at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one read from its file, else a new one), saves that map, and
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so on Android 8.0 and later it must enter the
        // foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ralteza.custom.charlysfunradio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String cacheFilename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.KEY");
        String path = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.PATH");
        String result = "ERROR";
        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(cacheFilename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                    AudioCacheService.registerCacheMap(cacheFilename, map);
                }
                // The map keeps names in its cache directory, where the download was written
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, cacheFilename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
