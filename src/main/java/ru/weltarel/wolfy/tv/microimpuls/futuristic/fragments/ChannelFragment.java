/*
 * Shows one channel: its name, icon, a nested player and a nested programme guide. The channel id
 * comes from the arguments or from a sticky SendChannelIdEvent, and is kept in a static field
 * shared by all instances. It drives a database lookup for the name, icon and preview URL, then
 * goes to both child fragments. Between onStart and onStop the fragment is registered on the event
 * bus. Entering fullscreen hides the programme pane and channel info, drops the padding and turns
 * the background black, and leaving fullscreen restores them.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.OnWindowFocusChanged;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SendChannelIdEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ChannelFragment extends FullscreenFragment {
    /**
     * -1 means no channel. Being static, the last id set survives new instances and is used when
     * neither the arguments nor a sticky event supply one.
     */
    private static int channelId = -1;

    private View channelInfoLayout;
    private PlayerFragment playerFragment;
    @Nullable
    private View programFragmentView;
    @Nullable
    private ProgramFragment programFragment;
    private View wrapper;
    @Nullable
    private Drawable drawableCache = null;
    /**
     * The last inflated layout, held weakly so it can be collected.
     */
    @Nullable
    private static WeakReference<View> inflated;

    //////////////////////////////////////////////////////////////////////////
    ///Handling FullscreenEvent

    @Subscribe
    public void onPlayerFullscreenEvent(GoFullscreenEvent event) {
        // The programme pane may be absent from the layout, so it is null-checked.
        if(programFragmentView != null) {
            programFragmentView.setVisibility(View.GONE);
        }

        channelInfoLayout.setVisibility(View.GONE);

        if(wrapper != null) {
            wrapper.setPadding(0, 0,0,0);
            // The saved background is only checked for null on exit. Restoring uses a fixed
            // drawable resource.
            drawableCache = wrapper.getBackground();
            wrapper.setBackgroundColor(Color.BLACK);
        }
    }

    @Subscribe
    public void onOutFullscreenEvent(OutFullscreenEvent event) {
        if(programFragmentView != null) {
            programFragmentView.setVisibility(View.VISIBLE);
        }

        if(wrapper != null) {
            // getDimension returns pixels as a float, and the cast drops the fraction.
            int padding = (int) getResources().getDimension(R.dimen.channelViewFramePadding);
            wrapper.setPadding(padding, padding, padding, padding);
            // The image is put back only if a background was saved on entering fullscreen and the
            // API level is at least JELLY_BEAN.
            if(drawableCache != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                wrapper.setBackgroundResource(R.drawable.futuristic_background_image);
        }

        channelInfoLayout.setVisibility(View.VISIBLE);

    }

    /**
     * A sticky focus event is delivered on registration, then removed, so it is handled only once.
     */
    @Subscribe(sticky = true)
    public void onStickyEvent(OnWindowFocusChanged event) {

        handleStickyEvent (event);

    }

    @Subscribe
    public void onEvent(OnWindowFocusChanged event) {

    }

    private void handleStickyEvent (OnWindowFocusChanged event) {
        BusProvider.removeStickyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here. The -1 default leaves the shared static id
        // unchanged.
        int channelIdArgument = getArguments().getInt("channelId", -1);
        if(channelIdArgument != -1)
            ChannelFragment.channelId = channelIdArgument;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = null;

        boolean hasInflatedView = inflated != null && inflated.get() != null;

        // A layout that is still alive is detached from its old parent. A fresh layout is inflated
        // below anyway. The detached one is used only if that inflation throws.
        if(hasInflatedView) {
            layout = inflated.get();
            ViewGroup parent = (ViewGroup) layout.getParent();
            if(parent != null) {
                parent.removeView(layout);
            }
        }

        try {
            layout = inflater.inflate(R.layout.channel_layout, container, false);
            inflated = new WeakReference<>(layout);
        } catch (InflateException e) {}

        // Only reached when inflation failed and no earlier layout was alive. The failure is
        // reported and the fragment shows no view.
        if(layout == null) {
            Exception ex = new IllegalStateException("ChannelFragment inflate exception");
            SentryLogger.captureException(ex);
            return null;
        }

        ImageView channelImageView = (ImageView) layout.findViewById(R.id.channelImageCh);
        TextView channelNameTextView = (TextView) layout.findViewById(R.id.channelNameTextViewCh);

        wrapper = layout.findViewById(R.id.fragmentWrapLayout);

        programFragmentView = layout.findViewById(R.id.fragment2);

        channelInfoLayout = layout.findViewById(R.id.channelInfoLayout);

        String channelImageUrl = null;
        String channelName = null;
        String programPreviewUrl = null;

        // A sticky channel event overrides the id from the arguments. It is removed so it applies
        // only once.
        SendChannelIdEvent sendChannelIdEvent = BusProvider.getStickyEvent(SendChannelIdEvent.class);
        if(sendChannelIdEvent != null) {
            ChannelFragment.channelId = sendChannelIdEvent.getChannelId();
            BusProvider.removeStickyEvent(sendChannelIdEvent);
        }

        // With no channel id, the lookup is skipped and the name and icon stay as in the layout.
        if(ChannelFragment.channelId != -1) {
            final DBHelper dbHelper = DBHelper.getInstance();
            if(dbHelper != null) {

                String query = "SELECT * FROM programCategoryChannelList WHERE channelId = ?";
                // The int id is passed as its decimal text to bind the ? placeholder.
                Cursor c = dbHelper.rawQuery(query,
                        new String[]{Long.toString(channelId)});

                // Fall back to the plain channels table when the channel has no category row
                if(c != null && c.getCount() <= 0) {
                    c.close();
                    String query2 = "SELECT * FROM channels WHERE channelId = ?";
                    c = dbHelper.rawQuery(query2,
                            new String[]{Long.toString(channelId)});
                }

                // A channel in neither table keeps no name and no icon.
                if (c != null && c.moveToFirst()) {
                    // The icon, channelName and program_preview_url columns are read from
                    // whichever table matched.
                    channelImageUrl = c.getString(c.getColumnIndex("icon"));

                    channelName = c.getString(c
                            .getColumnIndex("channelName"));

                    programPreviewUrl = c.getString(c
                            .getColumnIndex("program_preview_url"));

                    // The icon is taken from the cache when present, otherwise reloaded, with a
                    // banner image as the default.
                    new IconViewWorker(getActivity(), false).setDefaultImage(R.drawable.banner).setIconFromCacheOrReload(
                            channelImageView, channelImageUrl);

                    channelNameTextView.setText(channelName);
                } else if (c == null) {
                    Exception ex = new NullPointerException("ChannelFragment rawQuery NPE");
                    SentryLogger.captureException(ex);
                }
                if (c != null) c.close();
            }
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        playerFragment = (PlayerFragment) fragmentManager
                .findFragmentById(R.id.fragmentPlayer1);

        programFragment = (ProgramFragment) fragmentManager
                .findFragmentById(R.id.fragment2);

        boolean playAutomatically = false;

        // Playback starts automatically only in landscape. In portrait the player just gets the
        // channel.
        if(getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            playAutomatically = true;
        }

        // The preview URL stays null when the lookup was skipped or found nothing.
        if(playerFragment != null)
            playerFragment.setChannelId(ChannelFragment.channelId, playAutomatically, programPreviewUrl);

        if(programFragment != null)
            programFragment.setChannelId(ChannelFragment.channelId);

        return layout;
    }//OnCreateView end

    @Override
    public void onStart() {
        super.onStart();

        // Registering first means the sticky focus event is delivered to onStickyEvent. The
        // explicit check after it handles one that is still pending.
        BusProvider.register(this);

        OnWindowFocusChanged onWindowFocusChanged = BusProvider.getStickyEvent(OnWindowFocusChanged.class);
        if(onWindowFocusChanged != null)
            handleStickyEvent(onWindowFocusChanged);
    }

    @Override
    public void onStop() {
        // Unregistered in onStop, so bus events reach this fragment only while it is started.
        BusProvider.unregister(this);
        super.onStop();
    }

    /**
     * The player and programme fragments are children, so they go with this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
