/*
 * Shows details of one program: channel icon and name, a preview image, title, time and
 * description, all filled by setChannelInfo after onCreateView has found the views. The channel
 * icon and name are shown together only when both the name and the icon URL are non-empty, and
 * hidden otherwise. The preview is fetched with Picasso only while the fragment is attached and
 * its URL is non-empty.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;

public class ProgramInfoViewFragment extends Fragment{
    ImageView channelImageCh;
    ImageView previewImage;
    TextView  channelNameTextViewCh;
    TextView  programName;
    TextView  programTimeView;
    TextView  description;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.program_info_layout, container, false);

        channelImageCh = (ImageView) inflatedView.findViewById(R.id.channelImageCh);
        previewImage = (ImageView) inflatedView.findViewById(R.id.previewImage);
        channelNameTextViewCh = (TextView) inflatedView.findViewById(R.id.channelNameTextViewCh);
        programName = (TextView) inflatedView.findViewById(R.id.programName);
        programTimeView = (TextView) inflatedView.findViewById(R.id.programTime);
        description = (TextView) inflatedView.findViewById(R.id.subscription);
        return inflatedView;
    }

    public void setChannelInfo(String iconUrl, String channelName, String desc, String name, String preview, String progTime) {
        // Hiding uses GONE so the space these views took is released as well.
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(iconUrl)) {
            IconViewWorker iconViewWorker = new IconViewWorker(getActivity(), false);
            iconViewWorker.setIconFromCacheOrReload(channelImageCh, iconUrl);
            channelNameTextViewCh.setText(channelName);
            channelImageCh.setVisibility(View.VISIBLE);
            channelNameTextViewCh.setVisibility(View.VISIBLE);
        } else {
            channelImageCh.setVisibility(View.GONE);
            channelNameTextViewCh.setVisibility(View.GONE);
        }
        // With an empty preview URL no load starts, so the view keeps whatever image it showed
        // before.
        downloadWithPicasso(previewImage, preview);
        programName.setText(name);
        programTimeView.setText(progTime);
        description.setText(desc);
    }

    private void downloadWithPicasso(ImageView imageView, @Nullable String iconUrl) {
        // Skipped while detached, because Picasso is obtained from the activity context.
        if (getActivity() != null && imageView != null) {
            Callback downloadCallBack = new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // A failed load is only logged at verbose level.
                    Log.v("Picasso", "Could not fetch image");
                }
            };
            if (!TextUtils.isEmpty(iconUrl)) {
                Picasso.with(getActivity()).load(iconUrl).into(imageView, downloadCallBack);
            }
        }
    }
}
