/*
 * Tests the playlist manager IntentService by calling onHandleIntent directly with LOAD, EXPAND
 * and CANCEL intents built by hand from its action prefix and extra-name prefix. A local receiver
 * records each broadcast the manager sends as its action suffix and STATUS extra, with "null" for
 * a missing status, so a whole exchange compares as one list string. Playlist files are written
 * where LOAD reads them, with a chosen lastUpdated that steers the fresh-or-stale decision against
 * a one-day maximum age. host.run() after each call lets the broadcasts arrive and any services
 * they start run.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playlist manager's LOAD, EXPAND and CANCEL, with their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Radio262658_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.";
    private Host host;
    private Radio262658_PlaylistManager manager;
    /**
     * Entries accumulate across calls; a test clears the list when it checks a second exchange on
     * its own.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host().withStation();
        manager = host.service(Radio262658_PlaylistManager.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix leaves names such as "ERROR"; concatenating a null STATUS
                // gives the text "null".
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the shared list, so it also holds entries from earlier calls in the same test.
     */
    private List<String> handle(Intent intent) {
        manager.onHandleIntent(intent);
        host.run();
        return broadcasts;
    }

    private Intent load(String filename) {
        Intent intent = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
        // The maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
        return intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    /**
     * Writes a one-station playlist under the same id with the given lastUpdated, in the file LOAD
     * is pointed at.
     */
    private void writePlaylist(long lastUpdated) throws Exception {
        Playlist old = new Playlist.PlaylistExpander("radio_playlist_1023787_820259_262658", null)
                .expand(new String[]{"http://localhost:18262/old"}, new String[]{"Old station"}, new String[]{""}, new String[]{"live_stream"})
                .build();
        old.lastUpdated = lastUpdated;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Radio262658_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(old).save(out);
        }
    }

    @Test
    public void aFreshFileLoadsAndAStaleOneIsExpandedAgainOnLaunch() throws Exception {
        // One minute old is well inside the one-day maximum age, so LOAD reads the file as it is.
        writePlaylist(System.currentTimeMillis() - 60000);
        assertEquals("[PLAYLIST_LOADED null]", handle(load("Radio262658_playlist.json")).toString());
        assertEquals("Old station", Radio262658_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // Two days old is past the maximum age, so the launch expands the playlist again from the
        // resources and gets all four stations.
        writePlaylist(System.currentTimeMillis() - 2 * 86400000L);
        Radio262658 activity = host.launch().get();
        assertEquals(4, Host.playlist(activity).getCount());
        assertEquals("Fun Radio Live", Host.playlist(activity).getItem(0).title);
    }

    @Test
    public void aMissingOrUnnamedFileIsNotLoaded() {
        // With no file written the load reports NOT_FOUND; an empty filename is an error instead.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(load("Radio262658_playlist.json")).toString());
        broadcasts.clear();
        assertEquals("[ERROR ERROR_LOADING]", handle(load("")).toString());
    }

    @Test
    public void expandingWithoutALoadedPlaylistFails() {
        // The Host clears the current playlist, so EXPAND has nothing to expand.
        assertEquals("[ERROR ERROR_EXPANDING]", handle(new Intent(PREFIX + "action.EXPAND")).toString());
    }

    @Test
    public void anExpandedPlaylistReachesTheServiceThatWaitsForIt() {
        AudioService service = host.service(AudioService.class);
        String id = "radio_playlist_1023787_820259_262658";
        // The service gets an empty playlist with the same id and a pending LOAD intent, then a
        // request to play track 1 of it.
        Radio262658_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(id, null).build());
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.ralteza.custom.charlysfunradio.extra.TRACK_INDEX", 1)
                .putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYLIST_ID", id)
                .putExtra("com.ralteza.custom.charlysfunradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Radio262658_PlaylistManager.createLoadIntent(host.app, "Radio262658_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        host.run();

        handle(new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio262658_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio262658_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio262658_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio262658_track_types));
        // No playlist file exists in this test, so a not-found load is reported before the
        // expansion.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null]", broadcasts.toString());
        // The expansion reaches the waiting service, which now has all four stations and plays the
        // requested one.
        assertEquals(4, service.getPlaylist().getCount());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCancelStopsTheLoad() throws Exception {
        writePlaylist(System.currentTimeMillis());
        // The CANCEL goes through onStartCommand, ahead of the LOAD handled next.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        // Even though a fresh file exists, the load ends as cancelled and the manager no longer
        // reports loading.
        assertEquals("[ERROR CANCELLED_LOADING]", handle(load("Radio262658_playlist.json")).toString());
        assertEquals(false, Radio262658_PlaylistManager.isLoading(host.app));
    }
}
