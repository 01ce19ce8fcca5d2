/*
 * Static lookups for a single station: the default station id is always 0, and every station id
 * gives the app's name.
 */
package com.ralteza.custom.charlysfunradio;

import android.content.Context;

final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app is one station, with id 0.
     */
    static int getDefaultStationId(Context context) {
        return 0;
    }

    static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }
}
