/*
 * One static method turns milliseconds into a clock string; integer division drops the part below
 * a second.
 */
package com.mivorio.dev704511.app851866;

import java.util.Locale;

/**
 * Formats a playback time for the music controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 75,000 gives "1:15"
     * and 3,725,000 gives "1:02:05". A negative time (unknown) shows as "0:00".
     */
    public static String format(int ms) {
        // Truncates: 59,999 ms is 59 seconds, so the result is "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // The modulo keeps minutes within 0 to 59 for the hour form.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
