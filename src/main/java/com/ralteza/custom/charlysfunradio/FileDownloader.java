/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the request's extras. onHandleIntent reads the request, stores its
 * URL and timestamp in volatile fields and calls downloadFile. downloadFile holds a Wi-Fi lock,
 * sends DOWNLOADING, opens the connection and saves through HttpDownloader with a ProgressReporter
 * that sends PROGRESS. onStartCommand runs on the main thread before a request is queued, so a
 * matching CANCEL can raise the cancel flag on both the service and the reporter while a download
 * is still running. A finished download sends DOWNLOADED, an IOException sends ERROR and a raised
 * flag sends CANCELLED.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads one file.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                     Collection<String> unacceptableMimeTypes, boolean overwrite,
                                     Intent originalIntent) {
        // Returns the saved or already present file, or null when an argument is missing or an
        // IOException has already been reported as ERROR; onHandleIntent sends DOWNLOADED only for
        // a non-null result.
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in /song.mp3
        // saved to a Music directory lands at Music/song.mp3.
        if (destFile.isDirectory()) {
            // Guess a file name from the source url
            String sChildFilename = URLUtil.guessFileName(fromUri, null, null);
            if (sChildFilename == null) {
                // This is thrown before the try block, so no ERROR broadcast is sent and the
                // exception propagates out of onHandleIntent.
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            } else {
                destFile = new File(destFile, sChildFilename);
            }
        }

        // With overwrite off, an existing file is returned without touching the network, and
        // onHandleIntent still reports it as DOWNLOADED unless a cancel arrived.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A full Wi-Fi lock keeps the Wi-Fi radio active during the transfer; the finally block
        // releases it on every path out of the try.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Acquiring the lock may be unsupported; continue without it
                    e.printStackTrace();
                }
            }

            String sChildFilePath = destFile.getAbsolutePath();
            broadcastDownloading(fromUri, sChildFilePath, originalIntent);
            // The reporter is kept in a field so that onStartCommand and onDestroy can raise its
            // cancelled flag from the main thread; it gets its own copy of the request intent.
            progress = new ProgressReporter(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type lands in the
                // catch below: its message goes out in an ERROR broadcast and null is returned.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.saveToFile(connection, destFile, progress);
            }
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Only a held lock is released, which covers the case where acquire threw above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Called from onStartCommand with the cancel request as originalIntent, and from
     * onHandleIntent with the download request, so the copied extras differ between the two.
     */
    private void broadcastCancelled(String url, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied before FROM_URI is put, so the URL passed here replaces any FROM_URI
        // the request carried; every broadcast in this class keeps that order.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            // Copy extras from the original intent
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent before the connection is opened, with TO_PATH already resolved to the full file path
     * when the target was a directory.
     */
    private void broadcastDownloading(String url, String newFilePath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from the original intent
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", newFilePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * errorMessage is either an exception message or the invalid-parameters string, and url is
     * null when the request lacked FROM_URI.
     */
    private void broadcastError(String url, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            // Copy extras from the original intent
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges HttpDownloader's callback to PROGRESS broadcasts and carries the cancel flag raised
     * by onStartCommand or onDestroy.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Volatile because it is written on the main thread and read on the worker thread during
         * the transfer.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // Once cancelled, no further PROGRESS is sent, and the flag is returned as the
            // callback's result.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total or 2 MiB, whichever is larger: 100 MiB gives 5 MiB, while
            // 10 MiB gives 512 KiB so 2 MiB wins, as it does when setTotalBytes was never called
            // and the total is 0. The double-to-int cast saturates, so a huge total cannot wrap to
            // a negative size.
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024 *2);
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from the original intent
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcasts
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast method can
        // rely on this manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both flags so a download still running when the service is torn down stops
        // sending PROGRESS and ends with CANCELLED.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; they describe the download currently or last handled.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressReporter progress;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel the current download when the request matches it
            if (action != null && action.equals("com.ralteza.custom.charlysfunradio.FileDownloader.action.CANCEL")) {
                final String url = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ralteza.custom.charlysfunradio.extra.TIMESTAMP", 0L);
                // A CANCEL with no URL cancels whatever is current, and one with an empty URL
                // cancels nothing. Otherwise the URL must match the current one and, when both
                // timestamps are set, the cancel's must not be older: with a current timestamp of
                // 100, a cancel stamped 90 is ignored, while 100 or 120 applies.
                if (url == null || (url.length() > 0 && url.equals(fromUri) && (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp))) {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }

                    // The CANCELLED broadcast names the current download URL, not the one in the
                    // cancel request.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has to skip
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it reaches here only to end its start request.
        if ("com.ralteza.custom.charlysfunradio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ralteza.custom.charlysfunradio.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ralteza.custom.charlysfunradio.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without this extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.ralteza.custom.charlysfunradio.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag wins over any result. A null file without a cancel means
            // downloadFile already sent ERROR, so nothing more is broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent); // Possible to be cancelled after successful download.
            } else if (downloadedFile != null) {
                String sChildFilePath = downloadedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralteza.custom.charlysfunradio.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Copy extras from the original intent
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TO_PATH", sChildFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }
}
