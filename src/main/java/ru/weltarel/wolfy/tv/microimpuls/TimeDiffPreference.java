package ru.weltarel.wolfy.tv.microimpuls;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 * The difference in seconds between the server's clock and the device's, stored as an int under
 * the preference key "deviceTimeOffset" and added to every programme time the server sends.
 */
public class TimeDiffPreference extends Preference {

    public TimeDiffPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void saveTimeDiff(Context context, int seconds) {
        // apply() writes to disk in the background, but a read right after it in this process
        // already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("deviceTimeOffset", seconds).apply();
    }
}
