package com.ralteza.custom.charlysfunradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio262658 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be navigated to.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Content of the track info dialog (id 2). showTrackInfoDialog fills these fields and
     * onPrepareDialog copies them into the views. onSaveInstanceState and onCreate carry them
     * across recreation, so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track whose info lookup is under way. It is set before showDialog(3) and read by
     * onPrepareDialog to choose the lookup. It is cleared when the result dialog is posted or the
     * progress dialog is cancelled. It is saved as GettingTrackInfo, so a recreated activity can
     * restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Text reported by the last failed live-stream lookup; isNewErrorHtml compares against it. It
     * is written from a lookup callback, and volatile makes that write visible to the main thread.
     */
    volatile String lastErrorHtml;
    /**
     * Cancelled and cleared in onStop; while running it reconciles cache entries in the
     * background.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True only for a fresh launch that did not come from a notification. The service connection
     * or refreshPlaylistAdapter consumes it, whichever first has both the playlist and the
     * service, by starting track 0 when the player is idle.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Whether the playlist can be expanded through the playlist manager. In onCreate it decides
     * between a manager load and a direct asset build. It also gates saving in onStop and the
     * content refresh in onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in the options menu. It is null before the menu is built or when the
     * refresh action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator should be showing while no menu item exists yet;
     * onCreateOptionsMenu replays it. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh action belongs in the menu at all; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds an equivalent one, the connection
     * callback swaps in the service's instance, so both see the same current index and state.
     */
    private Playlist playlist;
    /**
     * -1 means no station has been chosen yet. onCreate then uses AppInfo's default, which the
     * share texts name when nothing is playing.
     */
    int stationId = -1;
    /**
     * A ringtone request carried across the permission prompts: the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the track position. Both are -1 when nothing is
     * pending, and every exit from the prompt flow resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It wins over
     * autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheInterface pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText. It is also compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Reused so that a new message replaces the one showing instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Colors for the control icons and texts until applyThemeColor derives them from the toolbar
     * theme.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. It moves dialog work off the
     * lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers it only when it
     * is null, and onStop unregisters it and sets it to null, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection to the playback service. On connect it attaches the UI to the player, reconciles
     * the two playlists and carries out any pending auto-play. On disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance comes from the binder's reference; every later use checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            // Refreshes the title, elapsed time and buttons. It does nothing unless the service
            // already holds this playlist.
            updatePlaybackState();

            // A player reattached while paused on this playlist starts the blinking time again, so
            // it looks the same as pausing on screen.
            if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                // Playlist reconciliation. A non-empty service playlist equivalent to ours
                // replaces our instance and the adapter's, so the screen follows the player's
                // index. An empty or missing one receives ours. A non-empty playlist from
                // elsewhere stays with the service, and ours is kept.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
                {
                    if (Radio262658.this.playlist.isSameAs(servicePlaylist))
                    {
                        Radio262658.this.playlist = servicePlaylist;
                        // Player type 3 is the value this class sends as PLAYER_TYPE in every play
                        // and start intent.
                        audioService.playerType = 3;
                        // isAudioCacheEnabled returns false, so the service is told not to use the
                        // cache.
                        audioService.setUseCache(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(Radio262658.this.playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // An explicit track from the launch intent takes precedence and starts here
                // without the idle check. Both auto-play markers are cleared, so a later reconnect
                // does not start playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                // As in onResume, a track already playing is not restarted.
                if (autoPlayPending)
                {
                    // Track 0 starts only when the player is stopped, or paused on a different
                    // playlist. Example: paused on this playlist stays paused, while paused on
                    // another playlist starts this one from its first track.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it makes audio_cache.dat the service's
     * active cache file. Unless this activity's own cache file was recorded as not found, it also
     * starts the loader for that file with MERGE_AND_DELETE set to true.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;

            if ("audio_cache.dat".length() > 0)
            {
                // With no cache loaded, audio_cache.dat is loaded directly. When another file is
                // current, its map is registered and saved under its own name before switching, so
                // its entries are kept. A null or empty current name has nothing to save, and the
                // switch runs with the second argument true.
                if (audioCacheService.cacheMap == null)
                {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
                else if (!"audio_cache.dat".equals(audioCacheService.currentFilename))
                {
                    if ((audioCacheService.currentFilename != null) && (audioCacheService.currentFilename.length() > 0))
                    {
                        AudioCacheService.registerCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                        audioCacheService.saveCache(audioCacheService.currentFilename);
                        audioCacheService.switchCache("audio_cache.dat", false);
                    }
                    else
                    {
                        audioCacheService.switchCache("audio_cache.dat", true);
                    }
                }
            }

            if ("Radio262658_cache.dat".length() > 0)
            {
                // AudioCacheService keeps a notfound_ flag per file name in its own preferences; a
                // file marked as not found is not requested again.
                boolean cacheNotFound = false;
                if ("Radio262658_cache.dat".length() > 0)
                {
                    SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (prefs != null)
                    {
                        cacheNotFound = prefs.getBoolean("notfound_" + "Radio262658_cache.dat", false);
                    }
                }
                // The loader is also skipped when this activity's file is already the current one.
                if (!cacheNotFound && !"Radio262658_cache.dat".equals(audioCacheService.currentFilename))
                {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.ralteza.custom.charlysfunradio.extra.FILENAME", "Radio262658_cache.dat");
                    intent.putExtra("com.ralteza.custom.charlysfunradio.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
            }
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // pendingLoader belongs to the lost connection, so it is dropped with it.
            cacheServiceBound = false;
            pendingLoader = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the visibility. blinkOn starts false, so the first tick after
            // startBlinking hides the time and the next one shows it.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the elapsed time from the service position, and the seek bar too when one exists. It
     * then re-posts itself one second later, but only while the service is playing, so the chain
     * ends by itself on pause or stop. A position of -1 means none is known and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int offsetMillisecs = audioService.getCurrentPosition();
                    if (offsetMillisecs != -1)
                    {
                        seekBar.setProgress(offsetMillisecs);
                        setCurrentTimeText(formatTime(offsetMillisecs));
                    }
                    else
                    {
                        seekBar.setProgress(offsetMillisecs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                isTimeDisplayEnabled();
                int offsetMillisecs = audioService.getCurrentPosition();
                if (offsetMillisecs != -1)
                {
                    setCurrentTimeText(formatTime(offsetMillisecs));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fixed switches for this screen: the seek bar is off, the time display and now-playing text
     * are on, and the audio cache is off. The result of isAudioCacheEnabled is what the service
     * receives through setUseCache.
     */
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isAudioCacheEnabled()
    {
        return false;
    }

    /**
     * Reads the saved repeat mode from the shared AudioActivity preferences, defaulting to OFF.
     * The stored value is an enum name written by setRepeatMode. A string that is not a RepeatMode
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.ralteza.custom.charlysfunradio.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds the analytics event name: "Radio" lowercased gives "radio", so the result is
     * "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns false when there is no cache service or the name is null or empty. Otherwise it asks
     * the service for the file's path and checks that the file exists on storage.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The running flag keeps a second call from queueing a second blink chain. The first tick
     * comes after the timer's interval.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Also forces the time to be visible, so stopping halfway through a blink never leaves it
     * hidden. Without a time view nothing changes, including the running flag.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to zero, looking it up first if the reference was dropped, and shows 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The built playlist is handed over through Radio262658_PlaylistManager.setCurrentPlaylist rather
     * than the intent, and is set before the service starts. The manager expands it with the track
     * resource arrays and saves it to the playlist file.
     */
    private void startPlaylistExpand()
    {
        // The explicit component together with the EXPAND action routes the request to this
        // activity's playlist manager.
        Intent intent = new Intent("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio262658_PlaylistManager.class);

        // Same expander settings as the direct asset build in onCreate, except that no tracks are
        // loaded here. The saved shuffle and repeat modes go into the new playlist, so expanding
        // keeps the user's choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio262658/radio_playlist_1023787_820259_262658";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Radio262658_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids of the track arrays are sent, as ints, not the arrays' contents.
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262658_track_files);
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262658_track_titles);
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262658_track_descriptions);
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262658_track_types);
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.FILENAME", "Radio262658_playlist.json");
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh indicator now, or records the request if the menu is not built yet.
        // The EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshIndicator();
    }

    /**
     * Points the list at the current playlist, restores the scroll position saved by
     * savePlaylistPosition, and then settles any pending auto-play. The adapter is created on the
     * first call and reused after that.
     */
    private void refreshPlaylistAdapter()
    {
        PlaylistAdapter adapter = null;
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the context and as both the click listener and the
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex defaults to 0, so a first run starts at the top.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without the service nothing is started, and both auto-play markers stay set for
        // onServiceConnected to handle.
        if ((playlist != null) && (audioService != null))
        {
            // Here, unlike in the service connection, the explicit track also passes the idle
            // check. It starts only when the player is stopped or paused on another playlist, so a
            // track already playing continues.
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (!autoPlayPending)
            {
                // Nothing is pending, so the method returns without touching the flag.
                return;
            }
            else
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resolves the shuffle mode in this order: the saved preference, the activity's playlist, the
     * service, then SEQUENTIAL. Example: with no preference, no playlist and no service, the
     * result is SEQUENTIAL. A saved string that is not a PlayMode name makes valueOf throw.
     */
    private Playlist.PlayMode getPlaylistMode()
    {
        String savedMode = getSharedPreferences("com.ralteza.custom.charlysfunradio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.playMode;
            }
            if (audioService != null)
            {
                return audioService.getPlayMode();
            }
            mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, then saves it. commit writes synchronously, so getPlaylistMode sees the new value at
     * once. A null or empty message keeps the change silent, which is how the options menu calls
     * it.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralteza.custom.charlysfunradio.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is told through setRepeatMode
     * instead of having its playlist edited.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralteza.custom.charlysfunradio.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. With no service playlist, the new
        // one is handed over directly and keeps its own index.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Compares the activity's playlist and the service's field by field. Identical
                // instances count as the same without comparing, and a null activity playlist
                // counts as different.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.areEqual(servicePlaylist.name, current.name)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.playMode, current.playMode)
                                || !ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.title, current.title)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist)
                {
                    // When the playlists differ, the new one is handed over only if the service's
                    // playlist is equivalent to it. Otherwise the method returns and leaves the
                    // service playing whatever it has.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Finds the service's current track in the new playlist. The service's own
                    // index is kept when it still points at the item the player reports. Otherwise
                    // the player's current item is searched for by equality, then by URI ignoring
                    // case. Example: the player is on song.mp3 at old index 2; if the new list has
                    // an equal item, or only the same URI, at index 5, position becomes 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) || (!AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = -1;
                            if ((newPlaylist.items != null) && (currentItem != null))
                            {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        position = i;
                                        break;
                                    }
                                }
                            }

                            if (position == -1)
                            {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With no current item at all, no position is carried over.
                            position = -1;
                        }
                    }

                    // Only a valid index is applied; -1 or an out-of-range value leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the player's state, so it reports the same playing,
                // paused or stopped status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share and status text. It starts with the title, then adds album, artist and year
     * in parentheses, whichever are present, then the URI for web links. Without a title it uses
     * the URI alone. The result is wrapped in the listening_to string. Example: title Song, no
     * album, artist Band and year 1999 give Song (Band, 1999) inside that string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String playingText = "";
        if (item != null)
        {
            String name = item.title;
            if ((name != null) && (name.length() > 0))
            {
                playingText = name;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    playingText += " (";

                    if (hasAlbum)
                    {
                        playingText += album;
                        if (hasArtist)
                        {
                            playingText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            playingText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        playingText += artist;
                        if (hasYear)
                        {
                            playingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        playingText += year;
                    }
                    playingText += ")";
                }

                if (item.isWebLink())
                {
                    if (playingText.length() > 0)
                    {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    playingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, playingText);
    }

    /**
     * Shows the info dialog for a finished lookup. The task and pending item are cleared first, so
     * a later rotation does not restart the lookup. The UI work is posted to the handler, which
     * runs it on the main thread whatever thread the callback used.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastStats stats)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // 3 is the "getting track info" progress dialog
                    removeDialog(3);

                    String shoutcast = "";
                    // Null and the empty stats both mean there are no station statistics. Then
                    // only the item title is shown, and the statistics row stays hidden.
                    if ((stats != null) && (stats != ShoutcastStats.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0)
                        {
                            // With a song title in the stats, the dialog title becomes the item
                            // title, a blank line, and then the song title.
                            trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero serverStatus reads as online. Listener counts and bitrate
                        // follow, one per line.
                        shoutcast = ((stats.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always emptied, so those rows are hidden. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // 2 is the track info dialog
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when the string is non-null and differs from the last recorded error text.
     * onPrepareDialog passes a stream URI and runs a new live lookup only on true. Example: when
     * lastErrorHtml equals the URI, the result is false and the dialog opens with empty stats
     * without a network request.
     */
    private boolean isNewErrorHtml(String html)
    {
        if ((html == null) || (html.equals(lastErrorHtml)))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument. Back or a
     * touch outside the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets a ringtone, notification or alarm sound for a track once storage write permission is
     * held. The request is stored first so the permission callbacks can finish it. Without the
     * permission it asks, either directly or after a rationale, using menu group 1 to 3 as the
     * request code. It then returns with the request still pending, and onRequestPermissionsResult
     * completes or drops it.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the stored type; it equals ringtoneType
                                // unless the request was dropped in the meantime.
                                ActivityCompat.requestPermissions(Radio262658.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:    // also do this on BUTTON_NEGATIVE
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
            return;
        }

        // ringtoneType is the context menu group: 1 ringtone, 2 notification, 3 alarm
        switch (ringtoneType)
        {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        // The request is cleared after a direct start. A type value outside 1 to 3 starts nothing
        // and is cleared as well.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Looks up the time view lazily, since it lives in the controls inflated from the stub.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when the player is playing and holds this activity's playlist;
     * otherwise the play button shows. Example: with the service playing another playlist,
     * isPlaying becomes false here, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && (isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions report true without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Explains why access to system settings is needed. OK opens the system's write-settings
     * screen for this package, and onActivityResult with request code 50 resumes the pending
     * request. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralteza.custom.charlysfunradio"));
                        // handled in onActivityResult
                        Radio262658.this.startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:    // also do this on BUTTON_NEGATIVE
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Takes RingtoneManager types, not the menu groups 1 to 3, and maps them to display strings.
     * Any other value throws IllegalArgumentException. Callers use it only to word error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int ringtoneNameId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneNameId);
    }

    /**
     * Ignores null or empty messages. The single toast object is reused, so rapid toggles replace
     * its text instead of stacking new toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio262658.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the controls. A color of -1 means take the text color from the toolbar theme; any
     * other value is used as given. If color is -1 and no toolbar theme is set, the previous
     * textColor stays. The accent color is derived from the same theme, with textColor as the
     * fallback. The play, pause and stop icons and both texts get textColor.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(Radio262658.this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(Radio262658.this, themeId));
            }
        }
        else
        {
            textColor = color;
        }

        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(Radio262658.this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(Radio262658.this, themeId), textColor);
        }

        ImageView imageView = null;

        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on storage and with
     * the player, off the main thread. Its Boolean result reports whether anything changed. It
     * reaches the activity through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio262658 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                String state = Environment.getExternalStorageState();
                // Cached files count as reachable when external storage is mounted, even
                // read-only.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean wifiConnected = NetworkUtils.isWifiConnected();

                if (activity.audioService != null)
                {
                    // The player's item matters only when the service holds this playlist;
                    // otherwise AudioItem.empty() is compared instead, and no track matches.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.getCount();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentItem;
                            if ((currentItem != null) && (track.uri != null) && (currentItem.uri != null))
                            {
                                // Both URIs are normalized and compared ignoring case, so two
                                // spellings of one address still match.
                                isCurrentItem = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else
                            {
                                isCurrentItem = false;
                            }

                            // Flag repair. An entry flagged as cached whose file is missing loses
                            // the flag. An entry marked DOWNLOADED without the flag gets the flag
                            // when the file exists, and otherwise drops back to NONE.
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads start only on Wi-Fi, and only for downloadable
                                // tracks that are not live streams.
                                if (wifiConnected && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING mark on a track the player is not on
                                    // is stale, so it becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state it is left alone.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the flag repair runs. Every tracked entry that is
                    // not skipped counts as a change, so the list redraws.
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         * doInBackground returns a boxed Boolean, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshInProgress, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the view if there is one and always clears the pending flag, so a later menu build
     * does not show the indicator again.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the title, elapsed time and buttons in line with the player, but only while the
     * service holds this playlist. The title is taken from the service only when the title view
     * reference was dropped, as playTrackAt and onStop do. While playing, it starts the one-second
     * progress updater.
     */
    private void updatePlaybackState()
    {
        if ((audioService == null) || (!isPlaylistPlaying()))
        {
            return;
        }

        if (audioService.hasCurrentTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int offsetMillisecs = audioService.getCurrentPosition();
            if (offsetMillisecs != -1)
            {
                setCurrentTimeText(TimeFormatter.format(offsetMillisecs));
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Returns true whenever the service's playlist is equivalent to this activity's, whether the
     * player is playing, paused or stopped. It returns false without a service or a playlist.
     */
    private boolean isPlaylistPlaying()
    {
        if ((audioService != null) && (playlist != null))
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still has it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist, as startPlaylistExpand does,
     * and asks it to save to the playlist file. The manager reports back with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.action.SAVE", null, this, Radio262658_PlaylistManager.class);
        intent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.FILENAME", "Radio262658_playlist.json");
        Radio262658_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (none fully visible) stored as 0,
     * plus the player state and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistPosition()
    {
        int firstVisibleItem = 0;
        if (layoutManager != null)
        {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid track, a track that is not a
     * live stream and, for ringtones only, a phone. Each failure shows a long toast and returns.
     * Read-only storage is refused here, unlike in CacheSyncTask. After the checks, the track, the
     * playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(Radio262658.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony.
        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio262658.this, SetRingtoneService.class);
        intent.putExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Starts the track at the given position. The index is set on the activity's playlist first,
     * so the playlist handed to the service carries it; the item itself is read through the
     * adapter's playlist. Without an item or a service nothing is sent, although the index has
     * still moved. The title view reference is cleared so updatePlaybackState fetches the new
     * title. If the service is not bound, the play intent is bound as well, and
     * updatePlaybackState runs on connection.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (adapter.playlist != null) ? adapter.playlist.getItem(position) : null;
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Cache use is switched off for every track started from here.
            audioService.setUseCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            // Play needs the service. It hands over the playlist and resumes at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService == null)
            {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // If the service holds this playlist, the service moves the player. Otherwise only the
            // local index steps back and the list redraws, so the next play starts there.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            // Same split as prev, using a MANUAL advance for the local step.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles the shuffle mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL, each with a toast.
            if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, message);
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (getRepeatMode())
            {
                case OFF:
                {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }

                case ONE_TRACK:
                {
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }

                case ALL_TRACKS:
                {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the position, which
     * onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; otherwise the header falls back to a
                // generic title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each sound entry also needs its enabled field, and the ringtone entry additionally
            // needs telephony.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheEnabled();
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's, a missing file triggers expansion, and expansion errors hide the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is computed before the playlist is replaced. It is true when the
                // service has no playlist or holds one equivalent to the old one, meaning the new
                // playlist should be pushed to the service.
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))
                    {
                        wasPlaying = true;
                    }
                }

                // The modes are read before the playlist is replaced, because getPlaylistMode
                // falls back to the playlist's own mode when no preference is saved. Read
                // afterwards, the loaded file's mode would win.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayMode currentShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio262658_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playMode = currentShuffleMode;
                    // syncPlaylistWithService carries the player's current track into the new
                    // playlist before handing it over. Then the list is redrawn and the loaded
                    // playlist is saved.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    savePlaylistToFile();

                    // audioService is non-null whenever wasPlaying is true.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(Radio262658.this.playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackState();

                    if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlinking();
                    }

                    isAudioCacheEnabled();
                }
            }

            else if ("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file exists, so the playlist is expanded from assets; the EXPANDED
                // broadcast follows.
                startPlaylistExpand();
            }

            else if ("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as PLAYLIST_LOADED but without the save, since the expand request already
                // asked the manager to save afterwards. The indicator is hidden even when no
                // playlist came back.
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))
                    {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayMode currentShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio262658_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playMode = currentShuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(Radio262658.this.playlist);
                        audioService.playerType = 3;
                    }

                    isAudioCacheEnabled();
                }
                hideRefreshIndicator();
            }

            else if ("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            hideRefreshIndicator();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the player's broadcasts into UI changes. Everything is ignored unless the service
     * holds this activity's playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.ralteza.custom.charlysfunradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.STATE");
                intent.getIntExtra("com.ralteza.custom.charlysfunradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a State name; otherwise valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state)
                {
                    // Preparing: show the new title and the pause button, stop blinking, and set
                    // the progress to zero before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped: reset the progress and buttons. A real title is blanked, while the
                    // no_track text is kept.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing: updatePlaybackState restarts the one-second updater and refreshes
                    // the title if needed.
                    case Playing:
                    {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: the progress updater has stopped re-posting, and the elapsed time
                    // blinks instead.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list, so the rows follow the player's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // POSITION_CHANGED carries SEEK_POSITION in milliseconds, defaulting to 0. The seek
            // bar moves only when one exists.
            if ("com.ralteza.custom.charlysfunradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ralteza.custom.charlysfunradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }

                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.ralteza.custom.charlysfunradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }

            if ("com.ralteza.custom.charlysfunradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                // An empty or missing text shows no_track. A real text that arrives while the
                // player is stopped and a real title is shown becomes blank instead. Example:
                // stopped with the title Song, the text News gives an empty title; stopped with
                // no_track shown, News is displayed.
                String text = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR enters this block, and it shows the message as the title. TRACK_CHANGED
            // changes nothing here.
            if (!"com.ralteza.custom.charlysfunradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralteza.custom.charlysfunradio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ralteza.custom.charlysfunradio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ralteza.custom.charlysfunradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Analytics labels: the activity type is the fixed string Radio, and the title comes from the
     * activity title resource.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio262658_activity_title);
    }

    /**
     * Class names of the parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared helper, passing the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen. When writing is now allowed and a request is
     * pending, setRingtoneWithPermission resumes it and may still ask for storage permission.
     * Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the write settings request started in requestWriteSettingsPermission
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A titleColor of -1 leaves the control bar background unchanged. colorControlNormal is passed
     * on to applyThemeColor, where -1 means take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int colorControlNormal)
    {
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(colorControlNormal);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262658_activity_title);

        // The stub is inflated before the button lookups below, so views from radio_controls can
        // be found. Using NO_ID as the inflated id keeps the inflated root's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View extendedControls = stub.inflate();
            if (extendedControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before any playlist work, since
        // refreshPlaylistAdapter and playTrackAt use them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = AppInfo.getDefaultStationId(this);
        }

        // restoringTrackInfo is true when the track info dialog or its lookup is being restored.
        // That forces a fresh playlist load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            // Restores what onSaveInstanceState wrote; the keys must match exactly.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a first launch that did not come from a notification, so
        // recreation or a launch from a notification never restarts playback.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // If the manager is already loading, no second request is made, and its broadcast will
        // arrive. Otherwise an expandable playlist is loaded through the manager, and any other
        // playlist is built here from the bundled assets.
        if (!Radio262658_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // The refresh action is offered only for expandable playlists.
                refreshNeeded = true;
                // reload immediately when restoring track info, otherwise accept a playlist up to one day old
                long maxAge = ((showingTrackInfo) || (restoringTrackInfo)) ? 0L : DateUtils.DAY_IN_MILLIS;

                Intent managerIntent = new Intent("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.action.LOAD", null, this, Radio262658_PlaylistManager.class);
                managerIntent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.FILENAME", "Radio262658_playlist.json");
                // Example: on a normal start maxAge is DAY_IN_MILLIS, which is 86,400,000 ms.
                managerIntent.putExtra("com.ralteza.custom.charlysfunradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(managerIntent);
            }
            else
            {
                // Non-expandable playlists are built synchronously, with their tracks loaded from
                // assets, and then shown. Auto-play waits for the service if it is not connected
                // yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio262658/radio_playlist_1023787_820259_262658";
                expander = expander.loadTracks(this);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A first launch during a running load still works out whether a refresh is needed;
            // after recreation those flags came from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Radio262658_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        ContentHelper.onContentLayoutReady();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Sets the initial colors from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown during a
     * lookup. Each is created once and prepared before every showing. removeDialog discards it, so
     * the next showDialog creates and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and forgets the item, so a recreated
                        // activity does not restart it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Prepares the dialogs each time they are shown. Dialog 2 is filled from the trackInfo fields,
     * and dialog 3 starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView = null;
        View viewCaption = null, viewSeparator = null;

        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Fields are applied only while showingTrackInfo is true and the view exists. Each
            // row's heading, separator and text are shown together when the row's text is
            // non-empty, and hidden together otherwise.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                viewCaption = trackInfoView.findViewById(R.id.artist_heading);
                viewSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewCaption = trackInfoView.findViewById(R.id.album_heading);
                viewSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewCaption = trackInfoView.findViewById(R.id.year_heading);
                viewSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewCaption = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewCaption = trackInfoView.findViewById(R.id.description_heading);
                viewSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the description has
                        // been laid out, so a restored dialog reopens at the same place.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (viewCaption != null)
                    {
                        viewCaption.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null)
                    {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks the lookup by track kind: live streams query station statistics, assets are
            // read from the app's assets, and everything else goes over HTTP. Each lookup ends in
            // showTrackInfoDialog, which closes this progress dialog. Because the lookup starts
            // here, a progress dialog restored after recreation restarts it with the item read
            // back in onCreate.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // A new live lookup runs only when isNewErrorHtml is true for the stream URI;
                    // otherwise the dialog opens at once with empty stats.
                    if (isNewErrorHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        ShoutcastTrackInfoTask.Listener listener = new ShoutcastTrackInfoTask.Listener()
                        {
                            @Override
                            public void onStatsReady(ShoutcastStats stats)
                            {
                                showTrackInfoDialog(item, stats);
                            }

                            @Override
                            public void onError(String html)
                            {
                                // The failure text is recorded, and the dialog still opens with
                                // the title only.
                                lastErrorHtml = html;
                                showTrackInfoDialog(item, ShoutcastStats.empty());
                            }
                        };

                        ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfoDialog(item, ShoutcastStats.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoReady(AudioItem result)
                    {
                        showTrackInfoDialog(result, null);
                    }
                };

                // For assets, the playlist folder, when set, is prefixed to the item URI. Example:
                // folder music and URI a.mp3 open music/a.mp3.
                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String absolutePath = item.uri;
                        String folder = playlist.folder;
                        if ((folder != null) && (!"".equals(folder)))
                        {
                            absolutePath = folder + "/" + absolutePath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(absolutePath);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened ends the lookup: the state is cleared and
                        // the progress dialog is removed, with no info dialog shown. removeDialog
                        // is posted, so it runs after the current showDialog call has finished
                        // with this dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, as after a cancelled lookup, the progress dialog is only
            // closed, again through a posted removeDialog.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds the options menu. When sharing is enabled, the share item is pinned to the action bar
     * with its icon; otherwise it is removed. The refresh item is kept only when refreshNeeded,
     * and a refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Items that return directly report the event as handled. The repeat
     * items report it as handled only when there is a playlist, and the shuffle items fall through
     * to super after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Radio262658.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the refreshed list can return
                // to it.
                savePlaylistPosition();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case R.id.share:
            {
                // Share text. With a current track in the service, it is the service's now-playing
                // text inside listening_to, skipping the no_track text, plus the URI for web
                // links. With no current track, it is the playlist's current item through
                // buildNowPlayingText. If it is still empty, the station name is used.
                String playingText = "";
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isWebLink()))
                    {
                        if (playingText.length() > 0)
                        {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        playingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (playingText.length() == 0)
                {
                    playingText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                return true;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            }
        }

        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    /**
     * Handles the per-track context menu: the item id is the track position and the group id is
     * the action. Groups 1 to 4 and 6 come from onCreateItemContextMenu, and groups 11 to 19 cover
     * downloads, cache entries and playback. NO_POSITION and unknown groups go to super, and any
     * group that breaks out of the switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null)
                    {
                        trackInfoItem.trackType.isLiveStream();
                        // Setting the pending item before showDialog(3) lets onPrepareDialog start
                        // the lookup.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Write-settings access is checked first; the storage permission follows
                    // inside setRingtoneWithPermission.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }

            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    AudioItem track = null;

                    if (playlist != null)
                    {
                        track = playlist.getItem(position);
                        if (track != null)
                        {
                            // The menu's share text describes the chosen track, not the one
                            // playing.
                            String playingText = buildNowPlayingText(track);
                            if (playingText.length() == 0)
                            {
                                playingText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    // Download and then play, only for downloadable tracks that are not live
                    // streams.
                    if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
                    {
                        // Two separate request codes are used. PendingIntent identity ignores
                        // extras, so sharing one code could reuse a play intent made for another
                        // track.
                        int requestCode = RequestCodeGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.ralteza.custom.charlysfunradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYER_TYPE", 3);
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a pending intent that loads this playlist's file.
                        playIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYLIST_MANAGER_PREFIX", Radio262658_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio262658_PlaylistManager.createLoadIntent(this, "Radio262658_playlist.json");
                        playIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null result from getService is reported with a toast, and the menu
                        // event still counts as handled.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service queues the download directly. Without it, a
                        // DOWNLOAD intent with AUTOPLAY set to true starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.ralteza.custom.charlysfunradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    // Download only, with the same eligibility as group 11; AUTOPLAY is false when
                    // the intent route is used.
                    if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ralteza.custom.charlysfunradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        String uri = track.uri;
                        if ((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(uri);
                            // Only a queued or downloading entry can be cancelled. The request
                            // goes to FileDownloader with the URI, the current time and the cache
                            // file name.
                            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
                            {
                                Intent cancelIntent = new Intent("com.ralteza.custom.charlysfunradio.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the track.
            case 14:
            case 15:
            {
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
                // Pause and stop act only when the chosen track is the player's current one on
                // this playlist.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 18:
            {
                // Removes the track's cache entry; when it is the player's current track, the
                // player is reset first. removed stays false, and nothing is redrawn, when neither
                // branch can run.
                if ((audioService != null) && (playlist != null))
                {
                    boolean removed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.reset();
                        if (audioCacheService != null)
                        {
                            audioCacheService.removeItem(playlist.getTrackUri(position), 0);
                        }
                        removed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.removeItem(playlist.getTrackUri(position), 0);
                        removed = true;
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
            {
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ralteza.custom.charlysfunradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ralteza.custom.charlysfunradio.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups, mapped here to RingtoneManager types for the track
     * saved in pendingTrackIndex. A denied or empty result does nothing. The pending request is
     * cleared afterwards in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // request codes are the context menu groups: 1 ringtone, 2 notification, 3 alarm
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode,permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists refresh their content when the activity comes back from the stopped
     * state.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ContentHelper.refresh();
        }
    }

    /**
     * Binds the player unless a bind is already done or in flight, registers the three local
     * receivers, and brings the UI in line with the player.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            // The START action with player type 3 goes along with the bind.
            Intent intent = new Intent("com.ralteza.custom.charlysfunradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralteza.custom.charlysfunradio.Radio262658.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes at once for a service that is already bound; on a first bind,
        // onServiceConnected does it.
        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, and cancels the
     * cache pass. It then unbinds the player and unregisters the receivers. Finally it drops the
     * title and seek bar references, which are looked up again when needed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio262658_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Hides the indicator and clears its pending flag.
        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll position, player state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The pending lookup item is written only when it is
     * set. The scroll offset is written only while the info dialog shows; otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup and forgets the service; the binding itself was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeats the content layout step from onCreate after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        ContentHelper.onContentLayoutReady();
    }
}
