/*
 * Turns a millisecond duration into a clock-style string, cutting it to whole seconds.
 */
package com.ralteza.custom.charlysfunradio;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Elapsed time as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05", 3725000 "1:02:05".
     */
    static String format(int millis) {
        // Negative input counts as zero and gives "0:00"; 999 also gives "0:00", because the
        // division truncates.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
