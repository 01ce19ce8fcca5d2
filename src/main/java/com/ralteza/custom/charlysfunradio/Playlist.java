package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index and the rules that choose the next one.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL: the listener asked for another track. AUTOMATIC: the current track ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    String id;
    String name;
    String title;
    String source;
    String folder;
    String ownerClassName;
    String m_mediaId;
    String m_description;
    String m_category;
    String m_language;
    PlayMode playMode = PlayMode.SEQUENTIAL;
    UpdateMode updateMode = UpdateMode.MANUAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    volatile AudioService.State playerState = AudioService.State.Stopped;
    /**
     * When the tracks were expanded; a saved and reloaded playlist keeps it, so its age counts
     * from the expansion.
     */
    long lastUpdated;
    private int currentIndex = -1;
    private List<Integer> shuffleOrder;

    Playlist() {
    }

    /**
     * A playlist read from its file.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.m_playlist);
    }

    private Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        source = other.source;
        folder = other.folder;
        ownerClassName = other.ownerClassName;
        m_mediaId = other.m_mediaId;
        m_description = other.m_description;
        m_category = other.m_category;
        m_language = other.m_language;
        playMode = other.playMode;
        updateMode = other.updateMode;
        repeatMode = other.repeatMode;
        items = new ArrayList<>(other.items);
        lastUpdated = other.lastUpdated;
        currentIndex = other.currentIndex;
    }

    /**
     * Expanding fetches the stations' playlist files, so it needs a network connection.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }

    /**
     * Playlists share no state, so there is nothing to check before two are compared.
     */
    static void validate() {
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        return (index == currentIndex) && isValidIndex(index);
    }

    /**
     * The same playlist, though perhaps another copy or version of it.
     */
    boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Moves to the next track and returns its index, or -1 when an automatic advance reaches the
     * end with repeat off (the index then stays). A finished track repeats under ONE_TRACK; a
     * manual advance always moves on, and wraps at the end.
     */
    int next(AdvanceType type) {
        int count = getCount();
        if (count == 0) {
            return -1;
        }
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = order().indexOf(currentIndex) + 1;
        if (position >= count) {
            if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return -1;
            }
            shuffleOrder = null;
            position = 0;
            if ((playMode == PlayMode.SHUFFLE) && (count > 1)) {
                // The new round does not start with the track that ended the last one.
                Collections.swap(order(), 0, 1 + new Random().nextInt(count - 1));
            }
        }
        currentIndex = order().get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order, wrapping at the start.
     */
    int previous() {
        int count = getCount();
        if (count == 0) {
            return -1;
        }
        int position = order().indexOf(currentIndex) - 1;
        currentIndex = order().get((position < 0) ? count - 1 : position);
        return currentIndex;
    }

    /**
     * The play order: the list order, or one shuffled order, starting at the current track and
     * kept until it is played through.
     */
    private List<Integer> order() {
        List<Integer> order = shuffleOrder;
        if ((playMode != PlayMode.SHUFFLE) || (order == null) || (order.size() != items.size())) {
            order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            if (playMode == PlayMode.SHUFFLE) {
                Collections.shuffle(order);
                if (isValidIndex(currentIndex)) {
                    order.remove(Integer.valueOf(currentIndex));
                    order.add(0, currentIndex);
                }
                shuffleOrder = order;
            }
        }
        return order;
    }

    /**
     * The JSON file a playlist is saved in and loaded from.
     */
    static class PlaylistFile {

        enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile FileState m_fileState = FileState.IDLE;
        /**
         * When the tracks of the file were expanded.
         */
        long m_lastUpdated;
        Playlist m_playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            m_playlist = playlist;
            m_lastUpdated = playlist.lastUpdated;
        }

        boolean isCancelled() {
            return m_fileState == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files; a cancel while it reads leaves it unread.
         */
        void load(Context context, String filename) throws IOException {
            m_fileState = FileState.LOADING;
            String json;
            try (InputStream input = context.openFileInput(filename)) {
                json = read(input, this);
            }
            if (json == null) {
                return;
            }
            try {
                m_playlist = parse(new JSONObject(json));
            } catch (JSONException e) {
                m_fileState = FileState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            m_lastUpdated = m_playlist.lastUpdated;
            m_fileState = FileState.LOADED;
        }

        /**
         * The text of a stream, or null once the file's load is cancelled.
         */
        static String read(InputStream input, PlaylistFile file) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                if ((file != null) && file.isCancelled()) {
                    return null;
                }
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }

        void save(DataOutputStream output) throws IOException {
            Playlist playlist = m_playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("type", item.trackType.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("source", playlist.source)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("mediaId", playlist.m_mediaId).put("description", playlist.m_description)
                        .put("category", playlist.m_category).put("language", playlist.m_language)
                        .put("playMode", playlist.playMode.name()).put("updateMode", playlist.updateMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("lastUpdated", m_lastUpdated).put("items", items);
                output.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        static Playlist parse(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.source = json.optString("source", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.m_mediaId = json.optString("mediaId", null);
            playlist.m_description = json.optString("description", null);
            playlist.m_category = json.optString("category", null);
            playlist.m_language = json.optString("language", null);
            playlist.playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
            playlist.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.MANUAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.lastUpdated = json.optLong("lastUpdated", 0L);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem track = new AudioItem(item.getString("uri"), item.optString("title", ""),
                        item.optString("description", ""), AudioItem.TrackType.fromString(item.optString("type")));
                track.album = item.optString("album", "");
                track.artist = item.optString("artist", "");
                track.year = item.optString("year", "");
                playlist.items.add(track);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Builds a playlist: from the bundled asset playlist (loadTracks), or from the track arrays,
     * where an entry that names a station's playlist file (.pls or .m3u) is fetched and expanded
     * into the streams it lists.
     */
    static class PlaylistExpander {

        enum ExpandState { IDLE, LOADING, EXPANDING, EXPANDED, CANCELLED }

        volatile ExpandState m_expandState = ExpandState.IDLE;
        String m_id;
        String m_mediaId;
        String m_name;
        String m_description;
        String m_category;
        String m_language;
        String m_folder;
        String assetPath;
        String ownerClassName;
        UpdateMode updateMode = UpdateMode.MANUAL;
        PlayMode playMode = PlayMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        PlaylistExpander(String id, String mediaId) {
            m_id = id;
            m_mediaId = mediaId;
        }

        void cancel() {
            m_expandState = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return m_expandState == ExpandState.CANCELLED;
        }

        /**
         * Adds the tracks of the bundled asset playlist (JSON, as a playlist file holds them).
         */
        PlaylistExpander loadTracks(Context context) {
            try (InputStream input = context.getAssets().open(assetPath)) {
                items.addAll(PlaylistFile.parse(new JSONObject(PlaylistFile.read(input, null))).items);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * One track per entry; a station whose playlist file can't be fetched is left out.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                String lower = files[i].toLowerCase();
                List<String> uris = Collections.singletonList(files[i]);
                if (lower.endsWith(".pls") || lower.endsWith(".m3u")) {
                    m_expandState = ExpandState.LOADING;
                    try {
                        uris = fetchPlaylistFile(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        uris = Collections.emptyList();
                    }
                }
                if (isCancelled()) {
                    break;
                }
                m_expandState = ExpandState.EXPANDING;
                for (String uri : uris) {
                    items.add(new AudioItem(uri, titles[i], descriptions[i], type));
                }
            }
            if (!isCancelled()) {
                m_expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * The stream addresses a PLS ("FileN=...") or M3U (one per line) file lists.
         */
        private static List<String> fetchPlaylistFile(String url) throws IOException {
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 15000, 15000);
            List<String> uris = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.+")) {
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)https?://.+")) {
                        uris.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return uris;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            String assetName = (assetPath != null) ? assetPath.substring(assetPath.lastIndexOf('/') + 1) : null;
            playlist.id = (m_id != null) ? m_id : assetName;
            playlist.name = (m_name != null) ? m_name : playlist.id;
            playlist.title = playlist.name;
            playlist.source = assetPath;
            playlist.folder = ((m_folder == null) && (assetPath != null) && assetPath.contains("/"))
                    ? assetPath.substring(0, assetPath.lastIndexOf('/')) : m_folder;
            playlist.ownerClassName = ownerClassName;
            playlist.m_mediaId = m_mediaId;
            playlist.m_description = m_description;
            playlist.m_category = m_category;
            playlist.m_language = m_language;
            playlist.updateMode = updateMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.lastUpdated = System.currentTimeMillis();
            return playlist;
        }
    }
}
