/*
 * Checks that each of three scrim-inset layouts paints its inset foreground over the inset bands
 * once system-window insets reach it. Each layout is built from an attribute set with an opaque
 * red foreground and sized to exactly 100 by 100 pixels. It is drawn into a fresh bitmap before
 * and after the insets and probed at single pixels.
 */
package com.ralteza.custom.charlysfunradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void eachLayoutPaintsItsInsetBandsOnceInsetsAreFitted() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // fitSystemWindows(Rect) is protected in View, so the test calls it through reflection.
        Method fitSystemWindows = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fitSystemWindows.setAccessible(true);

        for (Class<? extends ViewGroup> type : new Class[] { ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class }) {
            ViewGroup layout = type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(RuntimeEnvironment.getApplication(), attrs);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);

            // Nothing is painted before the insets are known.
            assertEquals(type.getName(), Color.TRANSPARENT, drawn(layout).getPixel(50, 5));

            // Left 5, top 10, right 15 and bottom 20 on a 100 by 100 view give bands at x 0-4, y
            // 0-9, x 85-99 and y 80-99. The probes at (2,50), (50,5), (90,50) and (50,85) fall
            // inside them, while (50,50) and (50,75) lie in the uncovered middle.
            fitSystemWindows.invoke(layout, new Rect(5, 10, 15, 20));
            // A ViewGroup left with willNotDraw set has its onDraw skipped when its parent draws
            // it.
            assertFalse(layout.willNotDraw());
            Bitmap bitmap = drawn(layout);
            int[][] expected = { { 50, 5, Color.RED }, { 50, 85, Color.RED }, { 2, 50, Color.RED },
                    { 90, 50, Color.RED }, { 50, 50, Color.TRANSPARENT }, { 50, 75, Color.TRANSPARENT } };
            for (int[] pixel : expected) {
                assertEquals(type.getName() + " at " + pixel[0] + "," + pixel[1], pixel[2],
                        bitmap.getPixel(pixel[0], pixel[1]));
            }
        }
    }

    private static Bitmap drawn(View view) {
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the layout leaves alone
        // reads as Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
