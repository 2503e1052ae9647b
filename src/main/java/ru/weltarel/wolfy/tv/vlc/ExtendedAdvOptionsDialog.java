/*
 * Narrows VLC's advanced options dialog to sleep, audio delay and a settings entry; choosing the
 * settings entry opens the VLC preferences screen and closes the dialog.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.content.Intent;
import android.view.View;

import im.micro.dimm.R;

import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.gui.dialogs.AdvOptionsDialog;
import org.videolan.vlc.gui.preferences.PreferencesActivity;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;

public class ExtendedAdvOptionsDialog extends AdvOptionsDialog {
    /**
     * Option id, matched against the clicked view's id in onClick.
     */
    private static final int ID_SETTINGS = 12;

    @Override
    public void onClick(View v) {
        // The base class handles the other options first.
        super.onClick(v);
        if (v.getId() == ID_SETTINGS) {
            try {
                getActivity().startActivity(new Intent(getActivity(), PreferencesActivity.class));
                dismiss();
            } catch (Exception e) {
                // If the screen cannot start, the error is reported and the dialog stays open.
                SentryLogger.captureException(e, "Unable to start settings");
            }
        }
    }

    @Override
    public void onConnected(PlaybackService service) {
        // Clearing drops the base class's options, so only the three below are shown.
        mAdapter.clear();
        mService = service;

        int largeItems = 0;
        mAdapter.addOption(new Option(1, R.attr.ic_sleep_normal_style, getString(R.string.sleep_title)));
        mAdapter.addOption(new Option(3, R.attr.ic_audiodelay, getString(R.string.audio_delay)));
        mAdapter.addOption(new Option(ID_SETTINGS, R.attr.ic_settings_normal_style, getString(R.string.preferences)));

        // largeItems stays 0 because no large option is added.
        setDialogDimensions(largeItems);
    }

}
