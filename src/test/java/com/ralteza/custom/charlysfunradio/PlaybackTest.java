/*
 * Drives the radio screen as a user would, by tapping buttons and list rows and choosing menu
 * items, and checks the AudioService and the screen together. Each test starts a fresh Host with
 * its station server, launches the activity and keeps the one AudioService the Host caches, so
 * asserts read the same object the activity talks to. After each action, host.run() delivers
 * started intents and drains the main looper, so the service has reacted before anything is
 * checked. Time moves only by idling ShadowLooper, and every track lasts a minute under the Host's
 * MediaPlayer shadow.
 */
package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a station, pausing, resuming and stopping it, and the playlist order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Radio262658 activity;
    /**
     * Host.service caches by class, so this is the instance bound to the activity and given every
     * started intent.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host().withStation();
        activity = host.launch().get();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Running the host after the click lets the intents the click starts reach their services
     * before the caller asserts.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * getChildAt counts laid-out child views, so this relies on launch having laid the list out
     * with that row on screen.
     */
    private void tapRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.run();
    }

    /**
     * The menu item is handed straight to onOptionsItemSelected instead of being clicked.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    private String time() {
        return ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
    }

    /**
     * Both must hold: the pause button shown and the play button gone.
     */
    private boolean showsPause() {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    /**
     * Lets the playing track (a minute long under the host) finish.
     */
    private void finishTrack() {
        // Sixty-one seconds is one past the one-minute length the Host gives every data source, so
        // the track's completion fires.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        host.run();
    }

    /**
     * The modes are stored as enum names such as "SHUFFLE" or "ONE_TRACK"; a key that was never
     * written reads as null.
     */
    private String pref(String key) {
        return host.app.getSharedPreferences("com.ralteza.custom.charlysfunradio.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns() {
        // Row 1 holds the oldies station; two seconds of idling later the current-time label reads
        // 0:02.
        tapRow(1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals("Fun Radio Oldies", RadioScreenTest.titleLine(activity));
        assertTrue(showsPause());
        assertTrue(service.isPlaying());
        assertEquals("0:02", time());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResetsIt() {
        // A track is already playing after launch; three seconds pass before pausing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Within 600 ms of pausing, the blinking time label is hidden.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(showsPause());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Resuming keeps the position reached before the pause, so the label still reads 0:03.
        assertEquals("0:03", time());

        tap(R.id.pause);
        // Choosing another row while paused plays it from the start, so the time resets to 0:00.
        tapRow(2);
        assertTrue(service.isPlaying());
        assertEquals("Station jingle", RadioScreenTest.titleLine(activity));
        assertEquals(Host.playlist(activity).getItem(2), service.getCurrentItem());
        assertEquals("0:00", time());

        // Stop resets the time and empties the title line.
        tap(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", time());
        assertEquals("", RadioScreenTest.titleLine(activity));

        tapRow(0);
        // The menu's stop item stops playback just as the button does.
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatModesDecideWhatFollowsAFinishedTrack() {
        // In the default mode a finished track moves on to the next index, here from 0 to 1.
        finishTrack();
        assertEquals(1, Host.playlist(activity).getCurrentIndex());

        // ONE_TRACK replays the same track, so the index stays at 1 and playback goes on.
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        finishTrack();
        assertEquals(1, Host.playlist(activity).getCurrentIndex());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_off);
        // Row 3 is the last of the four stations; with repeat off its end stops playback.
        tapRow(3);
        finishTrack();
        assertTrue(service.isStopped());

        menu(R.id.repeat_mode_all);
        // With ALL_TRACKS the end of the last row wraps to index 0 and keeps playing.
        tapRow(3);
        finishTrack();
        assertEquals(0, Host.playlist(activity).getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theIndicatorsToggleShuffleAndCycleRepeatAndARefreshKeepsTheChosenModes() {
        // Bare views carrying the indicators' ids are enough, since the activity's onClick is
        // called with them directly.
        View shuffle = new View(activity);
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(activity);
        repeat.setId(R.id.indicator_repeat);
        activity.onClick(shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        activity.onClick(shuffle);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        // The third click leaves shuffle on for the refresh check below.
        activity.onClick(shuffle);
        // Four clicks bring the repeat mode back to ONE_TRACK, so it cycles through three modes.
        for (String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"}) {
            activity.onClick(repeat);
            assertEquals(mode, pref("REPEAT_MODE"));
        }

        // A refresh rebuilds the playlist but must keep the modes chosen above, in both the
        // service and the playlist.
        menu(R.id.refresh);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.playlist(activity).repeatMode);
    }

    @Test
    public void aNewLaunchLeavesThePlayingTrackPlaying() {
        tapRow(2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Offline, the new screen builds its playlist at once, before the service connects
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The second launch must neither restart nor change the station the service is already
        // playing.
        host.launch();

        assertTrue(service.isPlaying());
        assertEquals("Station jingle", service.getCurrentItem().title);
    }

    @Test
    public void shufflePlaysEveryTrackOnceARoundNeverTheSameTwiceInARowAndPreviousGoesBack() {
        // With shuffle and repeat all over four tracks, twelve indices are recorded: the start and
        // eleven moves.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.repeat_mode_all);

        List<Integer> played = new ArrayList<>();
        played.add(Host.playlist(activity).getCurrentIndex());
        for (int i = 0; i < 11; i++) {
            // The first four moves come from finished tracks, the other seven from starting the
            // service with its next action.
            if (i < 4) {
                finishTrack();
            } else {
                activity.startService(new Intent(service.getNextAction(), null, activity, AudioService.class));
                host.run();
            }
            int current = Host.playlist(activity).getCurrentIndex();
            // The message is the whole sequence, so a failure shows the order that was played.
            assertTrue(played.toString(), current != played.get(played.size() - 1));
            played.add(current);
        }
        for (int round = 0; round < 3; round++) {
            // Each block of four indices is one round, for example played[4..7], and must hold
            // four different tracks.
            assertEquals(played.toString(), 4, new HashSet<>(played.subList(round * 4, round * 4 + 4)).size());
        }

        // Previous goes back from the last index played, played[11], to the one before it,
        // played[10].
        activity.startService(new Intent(service.getPreviousAction(), null, activity, AudioService.class));
        host.run();
        assertEquals((int) played.get(10), Host.playlist(activity).getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsToPlayShowsTheErrorOnTheTitleLine() {
        // Setting the data source for track 1's URI now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.playlist(activity).getTrackUri(1)), new IOException("no route"));

        tapRow(1);

        assertTrue(service.isStopped());
        // The title line joins the station's title with the exception's message.
        assertEquals("Unable to play Fun Radio Oldies: no route", RadioScreenTest.titleLine(activity));
    }
}
