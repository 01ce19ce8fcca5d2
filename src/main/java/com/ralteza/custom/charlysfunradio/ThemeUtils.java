/*
 * Reads single values from a Context's current theme through one-entry TypedArrays, and wraps a
 * Context in a ContextThemeWrapper for a given theme.
 */
package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme that a theme attribute such as toolbar_theme names, or 0.
     */
    static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int themeId = values.getResourceId(0, 0);
        // recycle hands the TypedArray back to the shared pool, so it comes only after the value
        // is read, and the array is not used after that.
        values.recycle();
        return themeId;
    }

    static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text color.
     */
    static int getTextColor(Context context) {
        // Falls back to opaque black when the theme defines no primary text color.
        return getColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, R.attr.colorAccent, defaultColor);
    }

    static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
