/*
 * Drives the whole app in Robolectric with native graphics against a StationServer listening on
 * the port that Host reports. The activity is built through setup(). Each step that starts work is
 * followed by host.run() before any view is read. The print helper renders the toolbar title, the
 * rows on screen and the player line as plain text on standard output. The server is stopped in a
 * finally block, so its port is freed even when a step throws.
 */
package com.ralteza.custom.charlysfunradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (see README): runs the station server, launches the radio screen with Robolectric
 * as the phone, prints what the screen shows, taps the second station, prints it again and
 * writes target/radio-screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        StationServer server = new StationServer(host.stationPort());
        server.start();
        try {
            Radio262658 activity = Robolectric.buildActivity(Radio262658.class).setup().get();
            host.run();
            print(activity, "Launched");
            RecyclerView list = activity.findViewById(R.id.recycler);
            // getChildAt counts only the rows currently attached to the list, so index 1 is the
            // second row on screen, not an adapter position.
            list.getChildAt(1).performClick();
            host.run();
            // Advances the main looper's clock by three seconds, so main-thread work posted or
            // delayed within that time runs before the second print.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            print(activity, "Three seconds after tapping the second station");
            View screen = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws on a zero width or height, so the decor view must already
            // have a size; print has just called Host.layout.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/radio-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/radio-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void print(Radio262658 activity, String when) {
        Host.layout(activity);
        StringBuilder text = new StringBuilder("== " + when + " ==\n");
        text.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append("  ").append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
        }
        text.append("Title line: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("   ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "   [Pause]" : "   [Play]");
        System.out.println(text);
    }
}
