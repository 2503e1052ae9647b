/*
 * Puts playback of a channel behind the parental PIN and then launches a player.
 * checkParentControlAndPlay either calls play at once or shows a PIN dialog whose confirm button
 * calls it. play checks the URL, picks the player from the preferences, starts it for a result,
 * starts the statistics service and posts an OnPlayActionStartEvent on the bus. A right PIN stores
 * the current time in the default shared preferences, and that time lets PIN-protected channels
 * play without asking for an hour.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.AccountingService;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.vlc.VideoPlayer;
import ru.weltarel.wolfy.tv.vlc.player.fragment.PlayerActivity;

/**
 * Plays a channel or a programme from an activity: asks for the parental PIN where the channel
 * needs it, starts the chosen player for the result {@link AppVariables#ACTIVITY_REQUEST_CODE_PLAYER}
 * and the viewing statistics.
 */
public class PlayAction {

    private final Activity activity;

    public PlayAction(Activity activity) {
        this.activity = activity;
    }

    /**
     * Live playback.
     */
    public void checkParentControlAndPlayChannel(int parentControl, int channelId, String url, String title) {
        checkParentControlAndPlay(parentControl, channelId, url, title, -1, -1, -1);
    }

    /**
     * A parent control of 1 needs the PIN, unless the right PIN was entered within the last hour.
     * Begin and end times of -1 mean live playback, others play the archive.
     */
    public void checkParentControlAndPlay(final int parentControl, final int channelId, final String url, final String title,
                                          final long programId, final long beginTime, final long endTime) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        long pinEnteredTime = preferences.getLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, -1);
        // Any control value other than 1 plays at once. With the PIN, abs() counts the gap both
        // ways: a PIN entered 30 minutes ago gives 1,800,000 ms, under the 3,600,000 ms limit, so
        // it plays; 61 minutes ago asks again. With no stored time (-1), it always asks.
        if (parentControl != 1 || (pinEnteredTime != -1
                && Math.abs(System.currentTimeMillis() - pinEnteredTime) <= TimeUnit.HOURS.toMillis(1))) {
            play(channelId, url, title, programId, beginTime, endTime);
            return;
        }
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_parent_pin, null);
        // The buttons come from the inflated layout rather than from the builder, so each click
        // handler dismisses the dialog itself.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).show();
        final EditText pinField = (EditText) layout.findViewById(R.id.editTextPin);
        layout.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Compared as exact text with the code in AppVariables; a wrong entry only shows a
                // toast and leaves the stored time unchanged.
                if (pinField.getText().toString().equals(AppVariables.getParentCode())) {
                    // Saved before playing, so a second protected channel within the hour skips
                    // the dialog.
                    preferences.edit().putLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, System.currentTimeMillis()).apply();
                    play(channelId, url, title, programId, beginTime, endTime);
                } else {
                    Toast.makeText(activity, R.string.codeIncorrect, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void play(int channelId, String url, String title, long programId, long beginTime, long endTime) {
        // A null URL and an empty URL get different messages; either way no player, statistics or
        // event starts.
        if (url == null) {
            Toast.makeText(activity, R.string.errorNullStreamUrl, Toast.LENGTH_SHORT).show();
            return;
        }
        if (url.isEmpty()) {
            Toast.makeText(activity, R.string.errorEmptyStreamUrl, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Falls back to the default value resource when the user has never chosen a player.
        String player = preferences.getString(activity.getString(R.string.preferenceKeyPlayerSelection),
                activity.getString(R.string.playerSelectionDefaultValueInteger));
        // The first player of the list is VLC's; the others play through the platform's player.
        Intent intent;
        if (player.equals(activity.getResources().getStringArray(R.array.playerSelectionValuesIntegers)[0])) {
            intent = new Intent(activity, VideoPlayer.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("title", title);
            intent.putExtra("channel_id", channelId);
            intent.putExtra("program_id", programId);
            intent.putExtra("authkey", AppVariables.getAuthKey());
            intent.putExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_BEGIN_TIME, beginTime);
            intent.putExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_END_TIME, endTime);
            // The device time offset in seconds, 0 when none is stored.
            intent.putExtra("extra_device_time_offset", preferences.getInt(AppVariables.PREFERENCE_DEVICE_TIME_OFFSET_SECONDS, 0));
            intent.putExtra(VideoPlayer.PLAY_EXTRA_ERROR_LAUNCH_COUNT, AppVariables.getErrorLaunchCount());
        } else {
            intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra(PlayerActivity.LOCATION, url);
        }
        // The activity receives this request code in onActivityResult when the player finishes.
        activity.startActivityForResult(intent, AppVariables.ACTIVITY_REQUEST_CODE_PLAYER);

        Intent statistics = new Intent(activity, AccountingService.class);
        statistics.putExtra("channelId", channelId);
        // The session id is the current Unix time in seconds, cast to int.
        statistics.putExtra("channelSession", (int) (System.currentTimeMillis() / 1000));
        activity.startService(statistics);

        // Posted after the player and the service have been started.
        BusProvider.postDefault(new OnPlayActionStartEvent(channelId));
    }
}
