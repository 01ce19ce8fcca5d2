package com.ralteza.custom.charlysfunradio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Opens http(s) connections and saves their bodies to files, reporting progress as it goes.
 */
public class HttpDownloader {

    /**
     * Receives the progress of saveToFile.
     */
    public interface DownloadCallback {
        /**
         * Called every getChunkSize() bytes and once at the end.
         *
         * @return True to cancel the download
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    /**
     * Opens a connection that follows redirects. A reply outside 2xx throws: 404 and 410 as
     * FileNotFoundException, others as IOException. Null accept header or user agent are not
     * sent.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an http url: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                throw new FileNotFoundException("HTTP " + code + ": " + url);
            }
            throw new IOException("HTTP " + code + ": " + url);
        }
        return connection;
    }

    /**
     * True when the reply's content type, without parameters such as charset, is one of the given
     * types (case ignored). A reply without a content type is accepted.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int i = contentType.indexOf(';');
        if (i >= 0) {
            contentType = contentType.substring(0, i);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : unacceptableMimeTypes) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reply body to file. A cancel from the callback, or a read or write error, deletes
     * the partial file, so an existing file is always a complete one.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        boolean complete = false;
        try {
            // An unknown length (-1) counts as 0
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long chunkSize = Math.max(callback.getChunkSize(), 1);
            long nextReport = chunkSize;
            long progressBytes = 0;
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                progressBytes += count;
                if (progressBytes >= nextReport) {
                    nextReport = progressBytes + chunkSize;
                    if (callback.onProgress(progressBytes)) {
                        return;
                    }
                }
            }
            // The final report, unless the last chunk ended exactly here
            if (nextReport - chunkSize != progressBytes && callback.onProgress(progressBytes)) {
                return;
            }
            output.close();
            output = null;
            complete = true;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // The partial file is deleted below
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Nothing more is read
                }
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
