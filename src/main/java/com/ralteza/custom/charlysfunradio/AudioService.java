/*
 * Owns one MediaPlayer for the current track and drives it from start commands. PLAY resumes a
 * paused track or prepares the track at an index. When the named playlist is not held, PLAY fires
 * its load intent and waits for onPlaylistLoaded to hand the playlist over on the main thread.
 * Every state change goes through setState, which mirrors the state into the playlist, broadcasts
 * it and enters or leaves the foreground with a notification. Completion asks the playlist for the
 * next index, so repeat and play modes are decided there. Track, text, position and error changes
 * go out as further local broadcasts.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions and bound by the screens, which follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error; Paused is entered only from
     * Playing, by PAUSE.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ralteza.custom.charlysfunradio.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * The running service, which the playlist manager hands the playlists it loads.
     */
    private static volatile AudioService running;

    /**
     * Sent as PLAYER_TYPE with every STATE_CHANGED broadcast; its default is 0.
     */
    int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean useCache;
    /**
     * Set while a PLAY waits for a playlist to load; takePlaylist clears it once a playlist with
     * that id arrives and then plays awaitedTrackIndex, which is -1 when the PLAY gave no index.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so a playlist handed over from another thread is taken on the
     * thread where the player and these fields are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The playlist manager loaded a playlist: a PLAY that waits for it plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the check and the post use the same instance; with
        // no running service the playlist is dropped.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * An expanded playlist is handled exactly like a newly loaded one, so it takes effect only
     * when its id is awaited.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {
        // A playlist whose id is not awaited is ignored, as is any playlist when no PLAY waits
        // (awaitedPlaylistId is null).
        if ((awaitedPlaylistId != null) && awaitedPlaylistId.equals(loaded.id)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            playTrack(awaitedTrackIndex);
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes over the current state at once, so its playerState agrees with
        // the service before the next setState.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return (currentItem != null) && currentItem.trackType.isLiveStream();
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The playing track's title, with album, artist and year where it has them.
     */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.PlayMode getPlayMode() {
        return (playlist != null) ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * The position in the track in milliseconds, or -1 with nothing prepared.
     */
    int getCurrentPosition() {
        // The player is asked only while Playing or Paused; in Preparing or Stopped the result is
        // -1.
        return ((player != null) && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    /**
     * Stops and forgets the current track.
     */
    void reset() {
        // stop broadcasts Stopped and position 0 while currentItem still names the old track; only
        // after that is the track forgotten.
        stop();
        currentItem = null;
        nowPlayingText = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Publishes this instance for onPlaylistLoaded; onDestroy clears it only if no newer
        // instance has replaced it.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the command does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A load is requested only when the PLAY names a playlist and brings its load intent,
            // and the held playlist is absent or has another id.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The playlist is not here: the manager loads it, and takePlaylist plays it.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later playlist with that id is
                    // not taken.
                    awaitedPlaylistId = null;
                }
            } else if (isPaused() && ((index == -1) || (playlist == null) || AudioItem.isSame(playlist.getItem(index), currentItem))) {
                player.start();
                setState(State.Playing);
            } else {
                playTrack(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(State.Paused);
                // The position reached is broadcast together with the Paused state.
                broadcastPosition(player.getCurrentPosition());
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // With no playlist held, NEXT and PREVIOUS do nothing.
            if (playlist != null) {
                playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous());
            }
        }
        // NOT_STICKY: a service the system kills is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Prepares the track at index; it plays once prepared.
     */
    private void playTrack(int index) {
        // No playlist, or an index with no item, stops playback instead of keeping the old track.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        nowPlayingText = describe(item);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset is opened inside the playlist's folder when it has one; for example
                // folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                player.setDataSource(getCachedPathOr(item.uri));
            }
            // Preparation is asynchronous, so a network track does not block the main thread;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure leaves the state Stopped, broadcasts ERROR and skips the track
            // change broadcasts below.
            fail(e.getMessage());
            return;
        }
        // Preparing is set before the broadcasts, so receivers of TRACK_CHANGED already see the
        // new state.
        setState(State.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
    }

    /**
     * The cached copy of a track when the cache is in use and holds it.
     */
    private String getCachedPathOr(String uri) {
        // Only the map registered as audio_cache.dat is consulted; when none is registered or it
        // lacks a cached copy, the uri itself is played.
        AudioCacheMap cache = useCache ? AudioCacheService.findCacheMap("audio_cache.dat") : null;
        return ((cache != null) && cache.isCached(uri)) ? cache.getPath(uri) : uri;
    }

    /**
     * Example: title Song, empty album, artist Band and year 1999 give join("", "Band") = "Band",
     * then "Band, 1999", so the text is "Song (Band, 1999)"; an empty title falls back to the uri.
     */
    private static String describe(AudioItem item) {
        StringBuilder text = new StringBuilder((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
        String details = join(join(item.album, item.artist), item.year);
        if (details.length() > 0) {
            text.append(" (").append(details).append(')');
        }
        return text.toString();
    }

    /**
     * A comma appears only when both parts are non-empty; null counts as empty, so two empty parts
     * give "".
     */
    private static String join(String a, String b) {
        boolean hasA = (a != null) && (a.length() > 0);
        boolean hasB = (b != null) && (b.length() > 0);
        return (hasA && hasB) ? a + ", " + b : (hasA ? a : (hasB ? b : ""));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Every stop also announces position 0.
        broadcastPosition(0);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Example: title Song and message "error 1 (2)" give the error_playing_track text for Song
     * followed by ": error 1 (2)"; a null message adds nothing.
     */
    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        String title = (currentItem != null) ? currentItem.title : "";
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, title) + ((message != null) ? ": " + message : "")));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The prepared player starts at once, so a PLAY needs no second call after preparation.
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * A finished track moves on by the playlist's repeat and play modes; at the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // No playlist, or -1 from the playlist, stops playback; any other index is prepared next.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail("error " + what + " (" + extra + ")");
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        // Each Playing enters the foreground again, which also refreshes the notification text;
        // Paused stays in the foreground, and only Stopped leaves it and removes the notification.
        if (newState == State.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        // Every broadcast of the service carries the DEFAULT category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playing notification; a tap reopens the playlist's screen.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; the call runs on each Playing and updates the same
        // channel rather than adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Opens the playlist's owner screen by class name when it has one, else the app's launch
        // screen; SINGLE_TOP reuses that screen when it is already on top.
        Intent open = ((playlist != null) && (playlist.ownerClassName != null))
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static link is cleared only if it still points here, so a newer instance stays
        // published.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
}
