/*
 * Stand-in for the VLC Android application's AndroidDevices: what kind of device this is,
 * read from the platform's configuration.
 */
package org.videolan.vlc.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class AndroidDevices {

    public static boolean isPhone() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean hasNavBar() {
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static boolean hasCombBar() {
        return !isPhone() && hasNavBar();
    }
}
