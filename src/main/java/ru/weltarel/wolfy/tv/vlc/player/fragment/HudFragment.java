/*
 * Draws the player's on-screen controls (play/pause, resize, tracks, advanced options, a seek bar
 * and time labels) and talks to the player only through two interfaces. Clicks and seeks go out
 * through MessagePlayer. The player pushes progress, play state and show requests back in through
 * the IMessageHud adapter returned by getChangesListener. Showing the overlay schedules a FADE_OUT
 * message on a main-thread handler, which hides it again, and the timeout in use is kept in
 * mOverlayTimeout between calls. Showing and hiding also switch the system bars through
 * dimStatusBar, and setMessagePlayerListener must run before the overlay is shown or the seek bar
 * moved, since those paths call the player directly.
 */
package ru.weltarel.wolfy.tv.vlc.player.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.reflect.Method;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.Strings;

import ru.weltarel.wolfy.tv.vlc.ExtendedAdvOptionsDialog;

@Deprecated
public class HudFragment extends Fragment {

    /**
     * Delay in milliseconds before a shown overlay fades while media is playing.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    /**
     * Marker timeout meaning no FADE_OUT is scheduled, so the overlay stays until something hides
     * it.
     */
    private static final int OVERLAY_INFINITE = -1;
    private static final int FADE_OUT = 1;

    protected View mOverlayProgress;
    /**
     * When true, the length label shows the time left (length minus time) instead of the total;
     * tapping either time label toggles it.
     */
    private boolean mDisplayRemainingTime = false;
    /** For managing default hud */
    protected ImageView mPlayPause;
    protected TextView mTime;
    protected TextView mLength;
    private ImageView mTracks;
    private ImageView mSize;
    private ImageView mAdvOptions;
    private View mOverlayButtons;
    protected SeekBar mSeekbar;
    /**
     * Last system UI visibility seen by the listener; starting at -1 lets the first callback pass
     * the equality check.
     */
    private int mUiVisibility = -1;
    /** Overlay */
    private boolean mDragging;
    /**
     * True while the overlay is visible; the one-time work in show and hide runs only when this
     * changes.
     */
    private boolean mShowing;
    /**
     * Timeout used for the last show; 0 means it is recomputed from play state on the next show,
     * which showOverlay(true) forces.
     */
    private int mOverlayTimeout = 0;
    /**
     * View that had focus when the overlay was hidden; the next show gives focus back to it and
     * clears the field.
     */
    private View mObjectFocused;
    MessagePlayer messagePlayer;

    private SetChangesHudListener changesHudListener = new SetChangesHudListener();

    /**
     * Hides the overlay on FADE_OUT
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the main looper, so the hide touches views on the UI thread; any other
            // message type is consumed and ignored.
            switch (msg.what) {
                case FADE_OUT:
                    hideOverlay(false);
                    break;
            }

            return true;
        }
    });

    private final View.OnClickListener mSizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messagePlayer != null) messagePlayer.onResizePlayerClick();
        }
    };

    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messagePlayer != null) messagePlayer.onPlayPauseClick();
        }
    };

    /**
     * While the thumb is dragged the overlay is pinned open, and releasing it shows the overlay
     * again with a freshly computed timeout.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            // OVERLAY_INFINITE keeps the overlay up for the whole drag; the stop handler replaces
            // it.
            showOverlayTimeout(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            // true clears mOverlayTimeout, so the fade delay becomes 4000 ms if playing or none if
            // paused.
            showOverlay(true);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls made by updateProgress arrive with fromUser false and are not sent
            // back to the player.
            if (!isFinishing() && fromUser) {
                // The player decides whether to seek. The time label follows the thumb only if it
                // reports the media as seekable: dragging to 90000 sets the label to
                // Strings.millisToString(90000).
                boolean isSeekable = messagePlayer.onProgressChanged(progress);
                if (isSeekable) {
                    mTime.setText(Strings.millisToString(progress));
                }
            }
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mDisplayRemainingTime = !mDisplayRemainingTime;
            // The label text itself changes only on the next updateProgress; this call just keeps
            // the overlay up with its stored timeout.
            showOverlay(false);
        }
    };

    public void setMessagePlayerListener(MessagePlayer listener) {
        // A null listener is ignored, so a player already set cannot be cleared through this
        // method.
        if (listener != null) messagePlayer = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player_fragmented_hud, container, false);

        mOverlayProgress = v.findViewById(R.id.progress_overlay);

        // On non-phone devices with a navigation bar the progress panel is centered at its own
        // width; otherwise it spans the full width.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverlayProgress.getLayoutParams();
        if (!AndroidDevices.isPhone() && AndroidDevices.hasNavBar()) {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mOverlayProgress.setLayoutParams(layoutParams);

        mOverlayButtons = v.findViewById(R.id.player_overlay_buttons);
        mSeekbar = (SeekBar) v.findViewById(R.id.player_overlay_seekbar);
        mPlayPause = (ImageView) v.findViewById(R.id.player_overlay_play);
        mSize = (ImageView) v.findViewById(R.id.player_overlay_size);
        mAdvOptions = (ImageView) v.findViewById(R.id.player_overlay_adv_function);
        mTracks = (ImageView) v.findViewById(R.id.player_overlay_tracks);

        // The advanced-options and tracks listeners are set once here and kept for the view's
        // life, unlike the ones that onResume and onPause attach and remove.
        mAdvOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAdvancedOptions();
            }
        });

        mTracks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (messagePlayer != null) messagePlayer.onAudioSubClick();
            }
        });

        mTime = (TextView) v.findViewById(R.id.player_overlay_time);
        mLength = (TextView) v.findViewById(R.id.player_overlay_length);

        // Shows the system bars while the HUD is first built.
        dimStatusBar(false);
        
        // Places the button row for the current orientation; onConfigurationChanged repeats this
        // on rotation.
        resetHudLayout();
        
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetHudLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Click and seek listeners are attached only while resumed; onPause removes them so no
        // callback reaches the player while paused.
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mSize.setOnClickListener(mSizeListener);
        mSeekbar.setOnSeekBarChangeListener(mSeekListener);
        mLength.setOnClickListener(mRemainingTimeListener);
        mTime.setOnClickListener(mRemainingTimeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending FADE_OUT so the handler cannot hide views after the fragment pauses.
        mHandler.removeCallbacksAndMessages(null);
        mSeekbar.setOnSeekBarChangeListener(null);
        mPlayPause.setOnClickListener(null);
        mLength.setOnClickListener(null);
        mTime.setOnClickListener(null);
        mSize.setOnClickListener(null);
    }

    /**
     * In portrait the buttons sit on their own row below the length label; in landscape they sit
     * below the seek bar, between the time and length labels. Passing 0 as an anchor removes
     * RIGHT_OF and LEFT_OF, which is needed because the same params object keeps the rules set by
     * earlier calls.
     */
    public void resetHudLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mOverlayButtons.getLayoutParams();
        int orientation = getScreenOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            lp.addRule(RelativeLayout.BELOW, R.id.player_overlay_length);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.LEFT_OF, 0);
        } else {
            lp.addRule(RelativeLayout.BELOW, R.id.player_overlay_seekbar);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.player_overlay_time);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.player_overlay_length);
        }
        mOverlayButtons.setLayoutParams(lp);
    }

    /**
     * Returns the adapter the player uses to drive this HUD, creating a new one only if the field
     * is null.
     */
    public IMessageHud getChangesListener() {
        if (changesHudListener == null) changesHudListener = new SetChangesHudListener();
        return changesHudListener;
    }

    private boolean isFinishing() {
        return getActivity().isFinishing();
    }

    /**
     * Removes the system UI listener that initialiseButtonsUI sets, under the same ICS check.
     */
    private void cleanButtonsUI() {
        if (AndroidUtil.isICSOrLater())
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    private void initialiseButtonsUI() {
        if (AndroidUtil.isICSOrLater())
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated reports of the same visibility are ignored.
                    if (visibility == mUiVisibility)
                        return;
                    // When the system bars come back while the overlay is hidden, the overlay is
                    // shown as well, using its stored timeout.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mShowing && !isFinishing())
                        showOverlay(false);
                    mUiVisibility = visibility;
                }
            });
    }

    private void updatePauseButtonIcon(boolean isPlaying) {
        mPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
    }

    /**
     * A non-pausable stream disables the button and shows the disabled icon; enabling it again
     * leaves that icon until updatePauseButtonIcon runs on the next show or play-state update.
     */
    private void updatePause(boolean pausable) {
        mPlayPause.setEnabled(pausable);
        if (!pausable) mPlayPause.setImageResource(R.drawable.ic_play_circle_disable_o);
    }

    private void updateSeekingAbility(boolean seekable) {
        mSeekbar.setEnabled(seekable);
    }

    /**
     * Opens the advanced-options dialog and hides the overlay behind it; dismissing the dialog
     * dims the system bars again.
     */
    public void showAdvancedOptions() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        final ExtendedAdvOptionsDialog advOptionsDialog = new ExtendedAdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dimStatusBar(true);
            }
        });
        advOptionsDialog.show(fm, "fragment_adv_options");
        hideOverlay(false);
    }

    /**
     * Show the overlay
     */
    private void showOverlay(boolean forceCheck) {
        // forceCheck discards the stored timeout so showOverlayTimeout recomputes it from play
        // state; otherwise the previous timeout is reused.
        if (forceCheck) mOverlayTimeout = 0;
        showOverlayTimeout(0);
    }

    /**
     * Show the overlay
     */
    private void showOverlayTimeout(int timeout) {
        // A non-zero argument replaces the stored timeout, and a stored 0 becomes 4000 ms while
        // playing or OVERLAY_INFINITE while paused. Example: showOverlayTimeout(0) while paused
        // with 0 stored yields -1, so no fade is scheduled.
        boolean isPlaying = messagePlayer.isPlaying();

        if (timeout != 0)
            mOverlayTimeout = timeout;
        if (mOverlayTimeout == 0)
            mOverlayTimeout = isPlaying ? OVERLAY_TIMEOUT : OVERLAY_INFINITE;

        messagePlayer.onProgressBarShowing(true);
        // Making the views visible and showing the bars happen only when the overlay goes from
        // hidden to shown; repeated calls just reschedule the fade.
        if (!mShowing) {
            mShowing = true;

            mPlayPause.setVisibility(View.VISIBLE);
            if (mTracks != null) mTracks.setVisibility(View.VISIBLE);
            if (mAdvOptions != null) mAdvOptions.setVisibility(View.VISIBLE);
            mSize.setVisibility(View.VISIBLE);

            dimStatusBar(false);

            mOverlayProgress.setVisibility(View.VISIBLE);
        }

        // Any earlier fade is cancelled first, so each show restarts the countdown from now.
        mHandler.removeMessages(FADE_OUT);
        if (mOverlayTimeout != OVERLAY_INFINITE) {
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(FADE_OUT), mOverlayTimeout);
        }

        updatePauseButtonIcon(isPlaying);
        // Gives focus back to the view saved by hideOverlay if it can still take focus; the saved
        // view is cleared either way.
        if (mObjectFocused != null) {
            if (mObjectFocused.isFocusable()) mObjectFocused.requestFocus();
            mObjectFocused = null;
        }
    }

    /**
     * Hide the overlay.
     */
    protected void hideOverlay(boolean fromUser) {
        // fromUser true hides at once and also hides the resize button; false first plays fade-out
        // animations on the progress panel, play button and options button. mTracks is never
        // hidden here, and on the animated path mSize keeps its visibility too.
        if (mShowing) {
            mHandler.removeMessages(FADE_OUT);
            messagePlayer.onProgressBarShowing(false);

            // Saved so that the next show can give focus back to the same view.
            mObjectFocused = getActivity().getCurrentFocus();
            if (!fromUser) {
                mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mPlayPause.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                if (mAdvOptions != null) {
                    mAdvOptions.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }
            } else {
                mSize.setVisibility(View.INVISIBLE);
            }
            mOverlayProgress.setVisibility(View.INVISIBLE);

            mPlayPause.setVisibility(View.INVISIBLE);
            if (mAdvOptions != null) mAdvOptions.setVisibility(View.INVISIBLE);

            mShowing = false;

            dimStatusBar(true);

        } else if (!fromUser) {
            // Even when already hidden, a call that does not come from the user still applies the
            // dimmed bar state.
            dimStatusBar(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void dimStatusBar(boolean dim) {
        // Builds one set of system UI flags and applies it to the decor view. Example, dim true on
        // KitKat or later with a nav bar and no combined bar: LAYOUT_STABLE, LAYOUT_FULLSCREEN,
        // IMMERSIVE and FULLSCREEN, plus LAYOUT_HIDE_NAVIGATION, LOW_PROFILE and HIDE_NAVIGATION.
        // With dim false, the window's FLAG_FULLSCREEN is also cleared.
        if (AndroidUtil.isHoneycombOrLater()) {
            int visibility = 0;
            int navbar = 0;

            // The layout-stable and layout-hide-navigation flags need Jelly Bean or later, and
            // devices with a combined bar skip them.
            if (!AndroidDevices.hasCombBar() && AndroidUtil.isJellyBeanOrLater()) {
                visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                navbar = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }

            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (dim) {
                navbar |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                if (!AndroidDevices.hasCombBar()) {
                    navbar |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if (AndroidUtil.isKitKatOrLater()) {
                        visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                    }
                    visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
            }

            if (!dim) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                visibility |= View.SYSTEM_UI_FLAG_VISIBLE;
            }
            // The navigation flags are added only when the device reports a nav bar.
            if (AndroidDevices.hasNavBar())
                visibility |= navbar;

            getActivity().getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    /**
     * The seek bar max is the length and its progress the time, both in milliseconds; a negative
     * value leaves its label unchanged. Example in remaining mode: length 60000 and time 15000
     * give "-", a non-breaking space, then Strings.millisToString(45000). A length of 0 always
     * shows the total.
     */
    private void updateProgress(int length, int time) {
        mSeekbar.setMax(length);
        mSeekbar.setProgress(time);

        if (time >= 0) mTime.setText(Strings.millisToString(time));

        if (length >= 0) {
            mLength.setText(mDisplayRemainingTime && length > 0
                    ? "-\u00a0" + Strings.millisToString(length - time)
                    : Strings.millisToString(length));
        }
    }

    /**
     * Returns ActivityInfo orientation constants, which resetHudLayout compares with both portrait
     * ones.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getScreenOrientation() {
        // The natural shape of the display is found by undoing the rotation. At 90 or 270 degrees,
        // width and height are swapped, so isDisplayWide ends up true only when the unrotated
        // screen is wider than tall. Example: a phone whose natural screen is portrait, at
        // ROTATION_90, reports width greater than height, flips to not wide and falls to the
        // default case, LANDSCAPE.
        final int rotation;
        final WindowManager wm = (WindowManager) VLCApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int orientation;
        rotation = getScreenRotation();
        boolean isDisplayWide = display.getWidth() > display.getHeight();
        boolean reversed = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        if (reversed) isDisplayWide = !isDisplayWide;
        if (isDisplayWide) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    // Before Froyo, the plain constants replace the reverse ones.
                    orientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Reads Display.getRotation through reflection on Froyo and later; if the lookup or call
     * throws, 0 (ROTATION_0) is returned. Older versions use getOrientation.
     */
    private int getScreenRotation() {
        final WindowManager wm = (WindowManager) VLCApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int rotation = 0;
            try {
                Method m = display.getClass().getDeclaredMethod("getRotation");
                rotation = (Integer) m.invoke(display);
            } catch (Exception e) {}
            return rotation;
        } else  {
            //noinspection deprecation
            return display.getOrientation();
        }
    }

    /**
     * Adapter given to the player by getChangesListener; each method forwards to a private method
     * of the fragment.
     */
    private class SetChangesHudListener implements IMessageHud {

        @Override
        public void updateOverlayProgress(int length, int time) {
            updateProgress(length, time);
        }

        @Override
        public void updateSeekableEnabled(boolean seekable) {
            updateSeekingAbility(seekable);
        }

        @Override
        public void updatePausable(boolean pausable) {
            updatePause(pausable);
        }

        @Override
        public void updateOverlayPausePlay(boolean isPlaying) {
            updatePauseButtonIcon(isPlaying);
        }

        @Override
        public void initUI() {
            initialiseButtonsUI();
        }

        @Override
        public void cleanUI() {
            cleanButtonsUI();
        }

        @Override
        public void showOverlayHud(boolean forceCheck) {
            showOverlay(forceCheck);
        }

        @Override
        public void showOverlayHudTimeout(int timeout) {
            showOverlayTimeout(timeout);
        }

        @Override
        public boolean isProgressShowAble() {
            // True only while the overlay is up and the user is not dragging the thumb, so the
            // player can check it before pushing a new position.
            return !mDragging && mShowing;
        }
    }

    /**
     * Callbacks the player implements; onProgressChanged returns whether the media is seekable,
     * and isPlaying decides the overlay timeout.
     */
    public interface MessagePlayer {

        void onProgressBarShowing(boolean show);
        void onResizePlayerClick();
        void onPlayPauseClick();
        void onAudioSubClick();
        boolean isPlaying();
        boolean onProgressChanged(int progress);
    }
}
