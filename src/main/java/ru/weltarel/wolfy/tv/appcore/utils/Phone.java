/*
 * Gives the API level of the Android release the device runs.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.os.Build;

/**
 * Facts about the device.
 */
public class Phone {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    private Phone() {
    }
}
