/*
 * Stand-in for the VLC Android application's Strings: a time in milliseconds as [H:]MM:SS.
 */
package org.videolan.vlc.util;

import java.util.Locale;

public class Strings {

    public static String millisToString(long millis) {
        String sign = millis < 0 ? "-" : "";
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%02d:%02d", sign, seconds / 60, seconds % 60);
    }
}
