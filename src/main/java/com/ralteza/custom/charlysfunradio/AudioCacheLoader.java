/*
 * Each request is read on the IntentService worker thread, one at a time, so the file read stays
 * off the main thread. The outcome reaches only receivers in this process, through
 * LocalBroadcastManager, as an action ending in the result name.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME, registers the map read under that name (see
 * AudioCacheService.registerCacheMap), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME");
        String result;
        // A missing or empty name is reported as ERROR without touching any file, and the
        // broadcast carries that null or empty name back.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // The map is registered only after the whole file was read, so a read that fails
                // partway registers nothing.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", filename);
        // The flag is only relayed, and defaults to false when the request lacks it, so the
        // receiver of the result decides what to do with the loaded map.
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
