/*
 * Launches the radio screen against the Host's station server and checks what it lists and shows:
 * the stations from the title resources, the playlist saved to a file and read again on a later
 * launch, the bundled playlist without a refresh item when offline, the refresh item's progress
 * view, the toast when no track is current, and the title line and track-info dialog after the
 * activity is recreated. The row and title-line readers are static so the other screen tests can
 * share them.
 */
package com.ralteza.custom.charlysfunradio;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launching the radio screen, refreshing its playlist, keeping its state across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().withStation();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Only laid-out children are read, so the result depends on launch having laid the list out.
     */
    static List<String> rows(Radio262658 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static String titleLine(Radio262658 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * The expected titles come straight from the resource array that the expansion also reads.
     */
    private List<String> stationTitles() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Radio262658_track_titles));
    }

    @Test
    public void launchListsTheStationsAndALaterLaunchLoadsThemFromTheFile() throws Exception {
        Radio262658 activity = host.launch().get();

        assertEquals(stationTitles(), rows(activity));
        // The first station's URI points at the local station server's port, with the path
        // /stream.
        assertEquals("http://localhost:" + host.stationPort() + "/stream", Host.playlist(activity).getTrackUri(0));
        // The first launch also saves the playlist to this file.
        assertTrue(new File(host.app.getFilesDir(), "Radio262658_playlist.json").exists());

        // Without the station server an expansion would drop the station of listen.pls.
        host.close();
        // With the server stopped, the full list can only have come from the saved file.
        assertEquals(stationTitles(), rows(host.launch().get()));
    }

    @Test
    public void withoutNetworkTheBundledPlaylistIsShown() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        Radio262658 activity = host.launch().get();

        assertEquals(stationTitles(), rows(activity));
        // Offline, the playlist shown has the folder name "Radio262658".
        assertEquals("Radio262658", Host.playlist(activity).folder);
        // No network also means the toolbar offers no refresh item.
        assertEquals(null, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void refreshShowsTheIndicatorUntilThePlaylistIsExpanded() {
        Radio262658 activity = host.launch().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // Selecting refresh expands its action view at once; running the host lets the expansion
        // finish, which collapses it.
        assertTrue(refresh.isActionViewExpanded());

        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(stationTitles(), rows(activity));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Radio262658 activity = host.launch().get();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track));
        // Nothing is playing after launch, so the toast says there is no current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTitleLineAndTheOpenTrackInfo() throws Exception {
        ActivityController<Radio262658> controller = host.launch();
        Radio262658 activity = controller.get();
        assertEquals("Fun Radio Live", titleLine(activity));
        TrackInfoTest.showTrackInfo(activity, 0);

        // Recreating the activity stands for a rotation; running the host afterwards delivers what
        // the new activity starts.
        controller.recreate();
        host.run();
        Radio262658 rotated = controller.get();

        assertEquals("Fun Radio Live", titleLine(rotated));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The reopened dialog shows the online status text in its metadata line.
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(rotated.getString(R.string.metadata_status_online)));
    }
}
