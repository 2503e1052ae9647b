/*
 * Stand-in for the VLC Android application's Util: the preference commit the players call.
 */
package org.videolan.vlc.util;

import android.content.SharedPreferences;

public class Util {

    public static void commitPreferences(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
