package net.mivorio.dev260045.app480537;

import java.util.Locale;

/**
 * Formats a playback position for the screens' time text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * millis as "m:ss", or "h:mm:ss" from one hour on: 0 is "0:00", 75000 is "1:15" and
     * 3725000 is "1:02:05".
     */
    public static String format(int millis) {
        // Partial seconds are dropped, so 1999 shows as "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 here: 3725 s gives 62 % 60 = 2.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
