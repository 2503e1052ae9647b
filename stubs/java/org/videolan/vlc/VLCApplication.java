/*
 * Stand-in for the VLC Android application's VLCApplication: only the application context
 * that the players ask for. The app's own Application sets it when it starts.
 */
package org.videolan.vlc;

import android.content.Context;

public class VLCApplication {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
