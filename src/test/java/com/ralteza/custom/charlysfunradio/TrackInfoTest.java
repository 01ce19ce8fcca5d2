/*
 * Exercises the track info dialog and sharing through the activity's own menu callbacks, with a
 * Host that serves the station and launches the screen before each test. chooseFromContextMenu
 * fills a real context menu for a row and selects the item of the wanted group. showTrackInfo
 * opens the info through group 6 and waits for the lookup and the dialog. text reads a dialog view
 * as empty when it is hidden.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the screen: track info (context menu group 6) and share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Radio262658 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host().withStation();
        activity = host.launch().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Chooses the context menu item of a row's group, as a long press and a tap would.
     */
    static void chooseFromContextMenu(Radio262658 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        // The first item with the group wins; if a group has several, menu order decides.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // When the row offered no item of that group, as for a position past the playlist, a
        // made-up item with that group and the position as its id is selected. This way the
        // activity's handling of a missing entry still runs.
        activity.onContextItemSelected(menu.add(group, position, 0, "absent"));
    }

    /**
     * Opens a row's track info and waits for its lookup; returns the info dialog.
     */
    static Dialog showTrackInfo(Radio262658 activity, int position) throws Exception {
        chooseFromContextMenu(activity, position, 6);
        // The task is null when the choice started no lookup; otherwise get waits up to 20 seconds
        // for it before the looper is idled to show the dialog.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    @Test
    public void liveStationInfoShowsTheStatisticsOfItsServer() throws Exception {
        // An open /stream connection with one byte read makes the station server count a listener
        // before the info is looked up.
        try (InputStream listener = new URL("http://localhost:" + host.stationPort() + "/stream").openStream()) {
            listener.read();
            Dialog dialog = showTrackInfo(activity, 0);

            // The expected text is the station name, a blank line, then the song title, all of
            // them the station server's defaults.
            assertEquals("Fun Radio Live\n\nFun Radio - Fun Tune", text(dialog, R.id.title_text));
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.contains("Listeners: 1 (1 unique)"));
            assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
        }
    }

    @Test
    public void unreachableServerGivesTheInfoWithoutStatistics() throws Exception {
        host.close();
        Dialog dialog = showTrackInfo(activity, 1);

        assertEquals("Fun Radio Oldies", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void fileInfoShowsTheTitleOfItsTags() throws Exception {
        String show = Host.playlist(activity).getTrackUri(3);
        ShadowMediaMetadataRetriever.addMetadata(show, MediaMetadataRetriever.METADATA_KEY_TITLE, "The show of week 50");

        assertEquals("The show of week 50", text(showTrackInfo(activity, 3), R.id.title_text));
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheContextMenuSharesItsRow() {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Fun Radio Live http://localhost:" + host.stationPort() + "/stream",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares a row; the jingle row's text carries no URL, unlike the live station
        // above.
        chooseFromContextMenu(activity, 2, 4);
        assertEquals("Listening to Station jingle", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowWithNoItemSharesNothing() {
        chooseFromContextMenu(activity, 9, 4);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
