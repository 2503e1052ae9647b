/*
 * Stand-in for the VLC Android application's advanced-options dialog: a list of options, each
 * a row whose id is the option's id and whose click goes to onClick(View). The options come
 * from onConnected(), called once the dialog starts with the player's PlaybackService.
 */
package org.videolan.vlc.gui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

public class AdvOptionsDialog extends DialogFragment implements View.OnClickListener {

    protected OptionsAdapter mAdapter;
    protected PlaybackService mService;
    private DialogInterface.OnDismissListener onDismissListener;

    public static class Option {
        public final int id;
        public final int icon;
        public final String text;

        public Option(int id, @AttrRes int icon, String text) {
            this.id = id;
            this.icon = icon;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public class OptionsAdapter extends ArrayAdapter<Option> {
        OptionsAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_1);
        }

        public void addOption(Option option) {
            add(option);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setId(getItem(position).id);
            view.setOnClickListener(AdvOptionsDialog.this);
            return view;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new OptionsAdapter();
        ListView list = new ListView(getActivity());
        list.setAdapter(mAdapter);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(list);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mService == null && getActivity() instanceof VideoPlayerActivity) {
            onConnected(((VideoPlayerActivity) getActivity()).getPlaybackService());
        }
    }

    public void onConnected(PlaybackService service) {
        mService = service;
    }

    /**
     * An empty body in this stub: a subclass that does not override it does nothing on a row
     * click, unlike VLC's dialog, which acts on the option picked by the clicked view's id.
     */
    @Override
    public void onClick(View v) {
    }

    protected void setDialogDimensions(int largeItems) {
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
