/*
 * Stand-in for the VLC Android application's preferences screen: an empty activity.
 */
package org.videolan.vlc.gui.preferences;

import android.app.Activity;

/**
 * Shows nothing, unlike VLC's screen.
 */
public class PreferencesActivity extends Activity {
}
