/*
 * Shows the settings screen from an XML preference resource and keeps it in step with stored
 * values. Between onCreate and onDestroy it listens for shared-preference changes and refreshes
 * summaries for the time offset, list choices and hardware acceleration. Some keys also trigger a
 * toast or a restart alert. The hardware-acceleration switch is enabled only while the first
 * player value is selected. When a bool resource turns player choice off, the player list is
 * removed from its category instead. The version entry shows the app version and opens an about
 * screen by class name.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import ru.weltarel.wolfy.tv.appcore.utils.Phone;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the last restart alert built after an icon-cache change, so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Looked up once in onCreate; it may be null if the screen has no such switch.
     */
    private SwitchPreference hwAccelPreference;
    /**
     * The first entry of the integer player values; the switch is enabled only while the stored
     * player equals it.
     */
    private String defaultPlayerValue;

    /**
     * Formats the stored offset in seconds as hours:minutes, for example 5400 gives "+1:30",
     * 3900 gives "+1:05" and -1800 gives "-0:30". A zero offset leaves the summary empty.
     */
    private void updateTimeOffsetSummary(SharedPreferences sharedPreference) {
        String summaryOffset="";
        int offsetTimeInSeconds=sharedPreference.getInt("deviceTimeOffset",0);
        if(offsetTimeInSeconds!=0) {
            if(offsetTimeInSeconds>0) {
                summaryOffset="+";
            }
            else {
                summaryOffset="-";
            }
            // The sign is written above, so hours and minutes are both made positive.
            int h = Math.abs(offsetTimeInSeconds / 3600);
            // Java's % keeps the sign of the dividend: -1800 % 3600 is -1800, dividing by 60 gives
            // -30, and abs makes it 30.
            int m = Math.abs(offsetTimeInSeconds % 3600 / 60);
            summaryOffset += h + ":" + (m < 10 ? "0" : "") + m;
        }
        // The offset is read under the literal key deviceTimeOffset, while the preference is found
        // through its resource key.
        Preference timeOffsetPreference = findPreference(getString(R.string.preferenceKeyDeviceTimeOffset));
        timeOffsetPreference.setSummary(summaryOffset);
    }

    /**
     * The summary text follows the checked state; onCreate only calls this on Ice Cream Sandwich
     * or later.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateHwAccelSummary(SwitchPreference hwAccelPreference) {
        if(hwAccelPreference.isChecked()){
            hwAccelPreference.setSummary(R.string.hwAccelEnabledSummary);
        }
        else {
            hwAccelPreference.setSummary(R.string.hwAccelDisabledSummary);
        }
    }

    private void updatePlayerPreferenceState(SwitchPreference hwAccel, SharedPreferences preferences) {
        // Nothing to do when the screen has no hardware-acceleration switch.
        if(hwAccel == null) {
            return;
        }
        String playerKey=getString(R.string.preferenceKeyPlayerSelection);

        // Logs the stored player value, or PREFS when none is stored.
        SentryLogger.debugCapture("PREFS", preferences.getString(playerKey,"PREFS"));
        // An unset player reads as -1, so with nothing stored the switch is enabled only if the
        // first player value is itself -1.
        String currentPlayerValue=preferences.getString(playerKey,"-1");
        if(currentPlayerValue.equals(defaultPlayerValue)) {
            hwAccel.setEnabled(true);
        }
        else {
            hwAccel.setEnabled(false);
        }
    }

    private void openAboutActivity(){
        Intent intent = new Intent();
        final FragmentActivity activity=getActivity();
        // An explicit intent built from a class name string, so the target is resolved only when
        // it is started.
        intent.setClassName(activity.getApplicationContext(),"ru.weltarel.wolfy.tv.vlc.AboutActivity");
        // If no such activity exists, startActivity throws; the exception is logged at debug level
        // and the tap does nothing visible.
        try {
            activity.startActivity(intent);
        }
        catch(Exception e){
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.DEBUG,"Exception on start AboutActivity");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference tree must be loaded before any findPreference call below, or those
        // lookups return null.
        addPreferencesFromResource(R.xml.settings_screen);
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Registered here and unregistered in onDestroy; in between, every key written to these
        // preferences reaches onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        String version = getString(R.string.version) + " " + AppVariables.getVersionName();

        Preference preferenceAboutApp = findPreference(getString(R.string.preferenceKeyVersion));
        preferenceAboutApp.setSummary(version);
        preferenceAboutApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAboutActivity();
                // Returning false reports the click as not handled.
                return false;
            }
        });

        // Sets the initial summary; later offset changes are handled by the listener.
        updateTimeOffsetSummary(prefs);
        boolean isPlayerChoiceEnabled=getResources().getBoolean(R.bool.isPlayerChoiceEnabled);
        String[] playerValues=getResources().getStringArray(R.array.playerSelectionValuesIntegers);
        // The array needs at least one entry. This field must be set before
        // updatePlayerPreferenceState runs, because that method compares against it.
        defaultPlayerValue=playerValues[0];
        hwAccelPreference= (SwitchPreference) findPreference(getString(R.string.preferenceKeyEnablePlayerHWAcceleration));


        if(isPlayerChoiceEnabled) {

            updatePlayerPreferenceState(hwAccelPreference, prefs);
            // The guard matches the Ice Cream Sandwich target that updateHwAccelSummary is
            // annotated with.
            if(Phone.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                updateHwAccelSummary(hwAccelPreference);
            }
        }
        else {
            ListPreference playerPreference = (ListPreference) findPreference(getString(R.string.preferenceKeyPlayerSelection));
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.preferenceCategoryApplication));
            // The default value is set on the list before it is removed from its category, after
            // which the player list no longer appears on screen.
            playerPreference.setDefaultValue(getResources().getString(R.string.playerSelectionDefaultValueInteger));
            preferenceCategory.removePreference(playerPreference);
        }

    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Matches the registration in onCreate, so changes made after destruction no longer reach
        // this fragment.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // A restart alert still on screen is dismissed so it does not outlive the fragment's
        // activity.
        if(dialog!=null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys are compared against resource strings; keys that match no branch are ignored.
        if(key.equals(getString(R.string.preferenceKeyChangeParentPassword))){

            Toast.makeText(getActivity(), getResources().getString(R.string.parentCodeWasChange), Toast.LENGTH_SHORT).show();
        }
        else if(key.equals(getString(R.string.preferenceKeyChannelsNameSortType)) || key.equals(getString(R.string.preferenceKeyPlayerSelection))){
            ListPreference pref = (ListPreference) findPreference(key);
            // A null list value is replaced by the first entry. That write may trigger this
            // callback again for the same key, this time with a value.
            if(pref.getValue()==null) {
                pref.setValueIndex(0);
            }
            // The summary shows the readable entry rather than the stored value.
            pref.setSummary(pref.getEntry());

            // Runs for both the sort-type and player keys; only a player change can alter the
            // switch's enabled state.
            updatePlayerPreferenceState(hwAccelPreference, sharedPreferences);
        }
        else if(key.equals(getString(R.string.preferenceKeyUseChannelIconsCache))) {

            // A new alert is built on every change of the icon-cache setting and replaces the
            // reference to any earlier one. The positive button has no listener, so it just closes
            // the alert.
            dialog=new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert)
                    .setMessage(R.string.changesWillAppliedAfterRestart)
                    .setPositiveButton(android.R.string.yes, null)
                    .create();

            // show() can throw when the activity's window is no longer valid; the failure is only
            // logged.
            try {
                dialog.show();
            }
            catch(Exception e){
                SentryLogger.debugCapture(
                        "SettingsFragment dialog exception",
                        "onShowErrorDialog",
                        SentryLogger.INFO);
            }
        }
        else if(key.equals(getString(R.string.preferenceKeyDeviceTimeOffset))) {
            updateTimeOffsetSummary(sharedPreferences);
        }
        else if(key.equals(getString(R.string.preferenceKeyEnablePlayerHWAcceleration))) {
            updateHwAccelSummary(hwAccelPreference);
        }

    }

}
