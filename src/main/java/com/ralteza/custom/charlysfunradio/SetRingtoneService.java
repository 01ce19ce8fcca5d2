package com.ralteza.custom.charlysfunradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies one track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. The track is a bundled asset (under the
 * playlist's asset folder), a web address or a local file. Ends with a RINGTONE_SET or ERROR
 * broadcast that carries the extras of the starting intent.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        try {
            File file = copyToExternalStorage(item, folder, ringtoneType);
            Uri uri = addToMediaStore(file, item.title, ringtoneType);
            if (uri == null) {
                throw new IOException(file.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            broadcast("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_SET", null, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.ralteza.custom.charlysfunradio.SetRingtoneService.ERROR",
                    getString(R.string.unable_to_set_sound, item.title, e.getMessage()), intent);
        }
    }

    /**
     * Asset tracks live under the playlist folder: folder "music" and uri "track.mp3" give
     * "music/track.mp3"; a null or empty folder uses the uri alone. A file track is a path or a
     * file:// uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        if (item.isWebLink()) {
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * The copy keeps the track's file name and replaces an earlier copy of the same name.
     */
    private File copyToExternalStorage(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directoryType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new FileNotFoundException(directory.getAbsolutePath());
        }
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * An earlier media store entry for the same path is removed first, since the store keeps one
     * entry a path. Returns the new entry's uri, or null when the store refused it.
     */
    private Uri addToMediaStore(File file, String title, int ringtoneType) {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        return getContentResolver().insert(contentUri, values);
    }

    private void broadcast(String action, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy extras from the original intent
        broadcastIntent.putExtras(originalIntent.getExtras());
        if (errorMessage != null) {
            broadcastIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
