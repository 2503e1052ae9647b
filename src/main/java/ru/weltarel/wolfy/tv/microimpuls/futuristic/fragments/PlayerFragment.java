/*
 * Hosts a video surface for one TV channel, driven through a VlcSurfacePresenter, with a
 * tap-toggled overlay of lock, play/pause and size buttons, a progress view and a short-lived info
 * text. setChannelId or onCreateView calls initPlayer, which loads the channel's stream URL from
 * the local database, hands it to the presenter and wires listeners that hide the poster and
 * shadow once playback starts. The screen mode lives in a static field shared by every instance;
 * each change in mode is posted on the event bus as a go-fullscreen or out-of-fullscreen event.
 * Whether the channel was playing is saved both in the instance Bundle and in default
 * SharedPreferences, and is restored only when the saved channel id matches the current one. A
 * main-looper Handler hides the overlay and the info text after their delays.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import java.lang.reflect.Method;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.gui.dialogs.AdvOptionsDialog;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.Util;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.VlcSurfacePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * Touch, double tap, long press and the overlay buttons all act on the same player object, and the
 * lock state, screen mode and overlay visibility are kept in fields that these handlers share.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener {
    private static final String PREF_TIPS_SHOWN = "video_player_tips_shown";
    /**
     * Delay in milliseconds before a FADE_OUT message hides the overlay while the channel is
     * playing.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    /**
     * With this timeout no FADE_OUT message is queued, so the overlay stays until a tap or a lock
     * hides it.
     */
    private static final int OVERLAY_INFINITE = -1;
    /**
     * Message codes for mHandler: FADE_OUT hides the whole overlay, FADE_OUT_INFO only the info
     * text.
     */
    private static final int FADE_OUT = 1;
    private static final int FADE_OUT_INFO = 3;
    private static final int SHOW_PROGRESS = 2;
    /**
     * This field is static, so the mode outlives a fragment instance that a rotation recreates;
     * onDestroy drops it when the channel is left. Only the weak fullscreen part is worked out
     * again on view creation and in setChannelId.
     */
    private static int screenMode = 0;
    /**
     * Weak fullscreen is set automatically on normal or small screens in landscape and is reset to
     * preview whenever the view is created or a new channel is set; regular fullscreen is entered
     * only through toggleFullscreen and survives both.
     */
    private static final int SCREEN_MODE_PREVIEW = 0;
    private static final int SCREEN_MODE_WEAK_FULLSCREEN = 1;
    private static final int SCREEN_MODE_REGULAR_FULLSCREEN = 2;
    /**
     * The same two keys are used in the saved Bundle and in the default SharedPreferences.
     */
    private static final String PLAYING_STATE = "isPlaying";
    private static final String FRAGMENT_PAUSED_AT_CHANNEL_ID = "lastPlayedChannelId";

    /* Values of the "screen_orientation_value" setting */
    private static final int SCREEN_ORIENTATION_SENSOR = 99;
    /**
     * With this setting the orientation is fixed once in onCreateView, from the current rotation,
     * and lockScreen and unlockScreen leave the requested orientation alone.
     */
    private static final int SCREEN_ORIENTATION_LOCK = 100;
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 101;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 102;

    /**
     * Its keep-screen-on flag is set when playback starts and cleared by pause and cleanUI.
     */
    private View mRootView;
    /** Overlay */
    private View mOverlayInfo;
    private View mOverlayTips;
    /**
     * True while the overlay is shown; showOverlayTimeout and hideOverlay change the views only
     * when this flag says they need to.
     */
    private boolean mShowing;

    @Deprecated
    private static boolean fullscreen = false; //Использовать screenMode для буллев


    /**
     * Last timeout asked for, in milliseconds; 0 means the choice is left to the playing state in
     * showOverlayTimeout.
     */
    private int mOverlayTimeout = 0;
    /**
     * -1 means no channel; initPlayer, playback on resume and the fullscreen toggle act only for
     * other ids.
     */
    private int channelId = -1;
    /**
     * Set in onResume and cleared in onPause; initPlayer and onPlayClick start playback only while
     * it is true.
     */
    boolean fragmentResumed = false;
    /**
     * Whether the channel was playing when the fragment last paused; together with autoplayEnabled
     * it decides whether playback starts again on resume or in initPlayer.
     */
    private boolean forcePlaying = false;



    /**
     * Aspect mode from 0 to 6, cycled by resizeVideo and stored per orientation in preferences, 3
     * by default.
     */
    private int mCurrentSize;
    /**
     * Value of the screen_orientation_value setting, compared with the 99 to 102 constants above.
     */
    private int mScreenOrientation;
    /**
     * Requested orientation saved by lockScreen, put back by unlockScreen and by onResume.
     */
    private int mScreenOrientationLock;
    private ActionBar mActionBar;
    /**
     * Poster for the channel, shown until onPlayerStart hides it.
     */
    private ImageView preview;

    private FrameLayout videoViewContainer;
    /**
     * Layer over the video; a click on it starts playback through onPlayClick, and it is hidden
     * once playback starts.
     */
    private FrameLayout shadow;
    private ImageView mLock;
    protected View mOverlayProgress;
    protected ImageView mPlayPause;
    private ImageView mAdvOptions;
    private ImageView mSize;
    private TextView mInfo;
    private View playerUiContainer;
    /**
     * Given by setChannelId and set to true by onPlayClick; it lets initPlayer and onResume start
     * playback and lets initPlayer build the gesture detector.
     */
    private boolean autoplayEnabled;
    @Nullable
    private String previewUrl;

    /**
     * Owns the SurfaceView and its container; player below refers to this same object.
     */
    private VlcSurfacePresenter<SurfaceView, FrameLayout> vlcSurfacePresenter;
    private ISurfaceViewImpuls player;

    /**
     * View that had focus when the overlay was last hidden; showOverlayTimeout gives focus back to
     * it once and then clears it.
     */
    private View mObjectFocused;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View inflatedView = inflater.inflate(R.layout.player_vlc_layout, container, false);

        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isOrientationLandscape =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;


        // The size mode is read for the current orientation, so portrait and landscape each keep
        // their own choice.
        if (isOrientationLandscape) {
            mCurrentSize = settings.getInt("screen_size_pref_land", 3);
        } else {
            mCurrentSize = settings.getInt("screen_size_pref_vert", 3);
        }

        // Weak fullscreen is not carried over: it is dropped here and worked out again below,
        // while regular fullscreen stays.
        if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN) {
            setScreenModePreview();
        }

        // Normal and small size classes count as small screens; for example a normal-size screen
        // in landscape and in preview mode moves to weak fullscreen, while a large screen stays in
        // preview.
        final int screenLayoutSizeMask = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        final boolean smallScreen =
                screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_SMALL;

        if (smallScreen && screenMode == SCREEN_MODE_PREVIEW && isOrientationLandscape) {
            setScreenModeWeakFullscreen();

        }


        videoViewContainer = inflatedView.findViewById(R.id.vlcContainer);
        shadow = inflatedView.findViewById(R.id.playerShadow);
        preview = inflatedView.findViewById(R.id.preview);

        // While locked, each ACTION_DOWN only toggles the overlay, so gestures cannot leave
        // fullscreen or reset the aspect. Unlocked, events go to the gesture detector first and
        // stop there when it consumes them; an ACTION_UP it does not consume, with no touch action
        // recorded, toggles the overlay.
        videoViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsLocked) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mShowing) {
                            showOverlay();
                        } else {
                            hideOverlay(true);
                        }
                    }
                } else if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                    return true;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mTouchAction = TOUCH_NONE;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mTouchAction == TOUCH_NONE) {
                                if (!mShowing) {
                                    showOverlay();
                                } else {
                                    hideOverlay(true);
                                }
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // The surface is built in code and made unfocusable, so D-pad focus can only land on the
        // overlay buttons.
        vlcSurfacePresenter = new VlcSurfacePresenter<>(getActivity());
        SurfaceView videoView = new SurfaceView(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(lp);

        videoView.setFocusable(false);
        videoView.setFocusableInTouchMode(false);
        vlcSurfacePresenter.setViews(videoView, videoViewContainer);
        videoViewContainer.addView(videoView);
        player = vlcSurfacePresenter;
        // The presenter learns the mode worked out above before the first layout.
        if(vlcSurfacePresenter!= null)
            vlcSurfacePresenter.setFullScreenMode(isModeFullscreen());
        // With a channel already set, a saved state for that same channel restores whether it was
        // playing, and then the player is set up for it.
        if (channelId != -1) {
            if (savedInstanceState != null) {
                int lastPlayedChannelID = savedInstanceState.getInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, -1);
                setChannelIdPlayingState(lastPlayedChannelID, savedInstanceState.getBoolean(PLAYING_STATE, false));
            }
            initPlayer();
        }

        mRootView = inflatedView.findViewById(R.id.player_root);
        mInfo = inflatedView.findViewById(R.id.player_overlay_textinfo);
        mOverlayProgress = inflatedView.findViewById(R.id.progress_overlay);
        playerUiContainer = inflatedView.findViewById(R.id.player_ui_container);
                /* position progress overlay */
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverlayProgress.getLayoutParams();
        // Non-phones with a navigation bar get a centred progress overlay; every other device gets
        // it at full width.
        if (!AndroidDevices.isPhone() && AndroidDevices.hasNavBar())
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        else
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        mOverlayProgress.setLayoutParams(layoutParams);
        mOverlayInfo = inflatedView.findViewById(R.id.player_overlay_info);
        mLock = inflatedView.findViewById(R.id.lock_overlay_button);
        mPlayPause = inflatedView.findViewById(R.id.player_overlay_play);
        mAdvOptions = inflatedView.findViewById(R.id.player_overlay_adv_function);
        mSize = inflatedView.findViewById(R.id.player_overlay_size);
        // The setting is stored as a string; a value that is not a number throws
        // NumberFormatException here.
        mScreenOrientation = Integer.valueOf(
                settings.getString("screen_orientation_value", getString(R.string.default_vlc_screen_orientation_value)));
        getActivity().setRequestedOrientation(getScreenOrientation(mScreenOrientation));

        // Seek bar, position and length are hidden here, and nothing in this class shows them
        // again.
        SeekBar seekbar = inflatedView.findViewById(R.id.player_overlay_seekbar);
        TextView time = inflatedView.findViewById(R.id.player_overlay_time);
        TextView length = inflatedView.findViewById(R.id.player_overlay_length);
        seekbar.setVisibility(View.GONE);
        time.setVisibility(View.GONE);
        length.setVisibility(View.GONE);

        // The advanced options button is hidden and its reference dropped, so the null checks
        // elsewhere skip it and onResume attaches no click listener to it.
        mAdvOptions.setVisibility(View.GONE);
        mAdvOptions.setOnClickListener(null);
        mAdvOptions = null;

        return inflatedView;
    }

    /**
     * Built in onResume or initPlayer and dropped in cleanUI; while it is null, touches go
     * straight to the overlay toggle.
     */
    GestureDetector gestureDetector;
    /**
     * Switches between the preview and full screen, as a double tap on the video does.
     */
    public void toggleFullscreen() {
        // Without a channel nothing changes, and only the event for the current mode is posted
        // again below.
        if (channelId != -1) {
            if ( player instanceof VlcSurfacePresenter){
                // The presenter sizes the picture again by its aspect mode, as it does in
                // either screen mode.
                boolean fillscreen = !isModeFullscreen();
                ((VlcSurfacePresenter)player).setFullScreenMode(fillscreen);
            }
            // Leaving fullscreen forces aspect mode 3, the same value onResume uses in preview;
            // the saved size mode is kept for the next fullscreen.
            if (screenMode != SCREEN_MODE_PREVIEW) {
                if (player != null) {
                    player.setVideoViewAspect(3);
                }
                setScreenModePreview();
                videoViewContainer.invalidate();
            } else {
                // Entering fullscreen shows the overlay and applies the saved size mode to the
                // picture.
                showOverlay();
                if (player != null) {
                    player.setVideoViewAspect(mCurrentSize);
                }
                setScreenModeRegularFullscreen();
                if (player != null) {
                    player.setVideoViewAspect(mCurrentSize);
                }
                showOverlay();
            }
            // The size button's icon tells whether resizing is available in the new mode.
            updateOverlayPauseAspectRatio(isModeFullscreen());
        }

        // Posts the go-fullscreen or out-of-fullscreen event for the new mode; false means the
        // aspect set above is not applied again.
        applyScreenModeChanges(false);
    }

    /**
     * Built once; the null check keeps the same detector across repeated onResume calls until
     * cleanUI drops it.
     */
    private void initGestureDetector(Context context){
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {

                    // A long press puts the presenter's aspect back to its default.
                    player.resetVideoViewAspect();

                    super.onLongPress(e);
                }


                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap switches between preview and fullscreen.
                    toggleFullscreen();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    // Reporting the second tap's events as consumed keeps the touch listener from
                    // also toggling the overlay on the double tap's ACTION_UP.
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // The detector returns this value for ACTION_DOWN, so the touch listener
                    // reports every down event as consumed.
                    return true;
                }
            });
        }
    }

    /**
     * mTouchAction is only ever set to this value, so any ACTION_UP the detector leaves alone
     * counts as a tap.
     */
    private static final int TOUCH_NONE = 0;
    private int mTouchAction = TOUCH_NONE;

    /**
     * Asks the Display for its rotation through reflection; any exception gives 0, which equals
     * Surface.ROTATION_0.
     */
    private int getScreenRotation(){
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        try{
            Method m = display.getClass().getDeclaredMethod("getRotation");
            return (Integer) m.invoke(display);
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Get the orientation to apply to the player UI.
     *
     * @param orientation value of the screen orientation setting.
     * @return ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int getScreenOrientation(int orientation) {
        // 99 follows the sensor in all four directions on 4.3 and later; 101 and 102 follow the
        // sensor within landscape or portrait on Gingerbread and later. Any other value, 100
        // included, fixes the orientation the screen has now.
        switch (orientation) {
            case SCREEN_ORIENTATION_SENSOR:
                if (AndroidUtil.isJellyBeanMR2OrLater())
                    orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                if (AndroidUtil.isGingerbreadOrLater())
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case SCREEN_ORIENTATION_PORTRAIT:
                if (AndroidUtil.isGingerbreadOrLater())
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                final int rot = getScreenRotation();
                // the display is wide in its current rotation; a 90 or 270 degree rotation flips it
                final boolean defaultWide = display.getWidth() > display.getHeight();
                final boolean rotWide = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270;
                // The XOR is true only on a device whose natural orientation is wide. Example: a
                // tablet at rotation 0 showing 1280x800 gives true XOR false, so the first switch
                // picks landscape; a phone at rotation 90 showing 1920x1080 gives true XOR true,
                // so the second switch picks landscape in its default branch.
                if (defaultWide ^ rotWide)
                    switch (rot) {
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        default:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                else
                    switch (rot) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        default:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                break;
        }
        return orientation;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.player_overlay_play) {
            doPlayPause();
        } else if (id == R.id.lock_overlay_button) {
            // The lock button switches between the locked and unlocked state.
            if (mIsLocked)
                unlockScreen();
            else
                lockScreen();
        } else if (id == R.id.player_overlay_size) {
            // Resizing works only in a fullscreen mode; in preview a one-second notice is shown
            // instead. Either way the overlay is shown again, which restarts its hide timer.
            if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN || screenMode == SCREEN_MODE_REGULAR_FULLSCREEN) {
                resizeVideo();
            }
            else {
                showInfo("Только в полноэкранном режиме", 1000);
            }
            showOverlay();
        } else if (id == R.id.player_overlay_adv_function) {
            showAdvancedOptions();
        }
    }

    /**
     * Opens the advanced options dialog and fades the overlay out as a timed hide would.
     */
    public void showAdvancedOptions() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AdvOptionsDialog advOptionsDialog = new AdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        advOptionsDialog.show(fm, "fragment_adv_options");
        hideOverlay(false);
    }

    /**
     * While true, touches only toggle the overlay, the overlay shows no buttons and the size
     * button is disabled.
     */
    private boolean mIsLocked = false;

    private void lockScreen() {
        // Unless the setting already fixes the orientation, the current request is saved for
        // unlockScreen and the screen is frozen: with SCREEN_ORIENTATION_LOCKED on 4.3 and later,
        // otherwise with the fixed orientation of the current rotation.
        if (mScreenOrientation != SCREEN_ORIENTATION_LOCK) {
            mScreenOrientationLock = getActivity().getRequestedOrientation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            else
                getActivity().setRequestedOrientation(getScreenOrientation(SCREEN_ORIENTATION_LOCK));
        }
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.ic_locked_circle);
        mSize.setEnabled(false);
        hideOverlay(true);
        mIsLocked = true;
    }

    private void unlockScreen() {
        if (mScreenOrientation != SCREEN_ORIENTATION_LOCK)
            getActivity().setRequestedOrientation(mScreenOrientationLock);
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.ic_lock_circle);
        mSize.setEnabled(true);
        // Clearing mShowing makes showOverlay run its show block, so the buttons that stayed
        // hidden while locked appear now.
        mShowing = false;
        mIsLocked = false;
        showOverlay();
    }

    private void doPlayPause() {
        if (player != null) {
            // After a pause the overlay stays until hidden by hand; after a start it hides after 4
            // seconds.
            if (player.isPlaying()) {
                pause();
                showOverlayTimeout(OVERLAY_INFINITE);
            } else {
                play();
                showOverlayTimeout(OVERLAY_TIMEOUT);
            }
        }
        // Keeps D-pad focus on the play button after either action.
        mPlayPause.requestFocus();
    }

    private void play() {
        player.start();
    }

    /**
     * Stops the player rather than pausing it, and lets the screen turn off.
     */
    private void pause() {
        player.stop();
        if(mRootView!=null)
            mRootView.setKeepScreenOn(false);
    }

    private void resizeVideo() {
        // Cycles through 0 to 6 and wraps: 3 becomes 4, and 6 becomes 0.
        if (mCurrentSize < 6) {
            mCurrentSize++;
        } else {
            mCurrentSize = 0;
        }
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        // Stored under the key for the current orientation, the same key onCreateView reads.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            editor.putInt("screen_size_pref_land", mCurrentSize);
        } else {
            editor.putInt("screen_size_pref_vert", mCurrentSize);
        }
        Util.commitPreferences(editor);

        if (player != null) {
            player.setVideoViewAspect(mCurrentSize);
        }
        // Tells the user which mode was chosen; every value from 0 to 6 has a message.
        switch (mCurrentSize) {
            case 0:
                showInfo(R.string.surface_best_fit, 1000);
                break;
            case 1:
                showInfo(R.string.surface_fit_horizontal, 1000);
                break;
            case 2:
                showInfo(R.string.surface_fit_vertical, 1000);
                break;
            case 3:
                showInfo(R.string.surface_fill, 1000);
                break;
            case 4:
                showInfo("16:9", 1000);
                break;
            case 5:
                showInfo("4:3", 1000);
                break;
            case 6:
                showInfo(R.string.surface_original, 1000);
                break;
        }

        showOverlay();
    }

    /****************
     *Player Overlay
     ****************/
    private void showOverlay() {
        // A timeout of 0 lets showOverlayTimeout choose by playing state.
        showOverlayTimeout(0);
    }

    private void showOverlayTimeout(int timeout) {
        /* Update overlay's visibility */
        mOverlayTimeout = timeout;
        // 0 becomes 4 seconds while playing and no timeout otherwise, so a paused overlay stays on
        // screen.
        if (mOverlayTimeout == 0 && player!=null)
            mOverlayTimeout = player.isPlaying() ? OVERLAY_TIMEOUT : OVERLAY_INFINITE;

        /* Show the overlay views */
        if (!mShowing) {
            mShowing = true;
            if (playerUiContainer != null) {
                playerUiContainer.setVisibility(View.VISIBLE);
            }
            // While locked only the container and the progress view appear; the buttons stay
            // hidden.
            if (!mIsLocked) {
                mPlayPause.setVisibility(View.VISIBLE);
                if( mAdvOptions != null) {
                    mAdvOptions.setVisibility(View.VISIBLE);
                }
                mSize.setVisibility(View.VISIBLE);
            }
            mOverlayProgress.setVisibility(View.VISIBLE);
        }

        /* Launch the hide handler, in place of an earlier one */
        mHandler.removeMessages(FADE_OUT);
        // No hide message for OVERLAY_INFINITE; any earlier one was removed above.
        if (mOverlayTimeout != OVERLAY_INFINITE)
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), mOverlayTimeout);

        updateOverlayPausePlay();
        // The size icon follows the mode even when the overlay was already showing.
        updateOverlayPauseAspectRatio(screenMode == SCREEN_MODE_WEAK_FULLSCREEN || screenMode == SCREEN_MODE_REGULAR_FULLSCREEN);

        // Focus is given back only once, and only if that view can still take it.
        if (mObjectFocused != null) {
            if (mObjectFocused.isFocusable())
                mObjectFocused.requestFocus();
            mObjectFocused = null;
        }
    }

    private void updateOverlayPausePlay() {
        if (player != null) {
            mPlayPause.setImageResource(player.isPlaying() ?
                    R.drawable.ic_pause_circle
                    : R.drawable.ic_play_circle);
        }
    }

    private void updateOverlayPauseAspectRatio(boolean fillscreen) {
        if (mSize != null) {
            mSize.setImageResource(fillscreen ?
                    R.drawable.ic_crop_circle_o
                    : R.drawable.ic_crop_circle_o_locked);
        }
    }

    /**
     * Hide the  overlay.
     *
     * @param fromUser: user triggered hide event
     */
    protected void hideOverlay(boolean fromUser) {
        // A second hide while the overlay is already hidden does nothing.
        if (mShowing) {
            mHandler.removeMessages(FADE_OUT);

            if (mOverlayTips != null)
                mOverlayTips.setVisibility(View.INVISIBLE);

            Activity activity = getActivity();
            Context ctx = null;
            if (activity != null) {
                // The focused view is kept so the next showOverlay can give focus back to it.
                mObjectFocused = activity.getCurrentFocus();
                ctx = activity.getApplicationContext();
            }

            // Only timed hides fade out, and only when unlocked and attached; hides from a tap,
            // the lock or the options dialog are instant.
            if (!fromUser && !mIsLocked && ctx != null) {
                mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out));
                mPlayPause.startAnimation(AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out));
                if( mAdvOptions != null) {
                    mAdvOptions.startAnimation(AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out));
                }
                mSize.startAnimation(AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out));
            }
            mOverlayProgress.setVisibility(View.INVISIBLE);
            mPlayPause.setVisibility(View.INVISIBLE);
            if( mAdvOptions != null) {
                mAdvOptions.setVisibility(View.INVISIBLE);
            }
            mSize.setVisibility(View.INVISIBLE);
            mShowing = false;
        }
    }

    /**
     * Each call replaces the text and restarts the FADE_OUT_INFO timer, so only the last message's
     * duration counts.
     */
    private void showInfo(String text, int duration) {
        mOverlayInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }
    /**
     * Same as the String version, with the text taken from a resource id.
     */
    private void showInfo(int textId, int duration) {
        mOverlayInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textId);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }
    /**
     * Fades the text only when it is visible and the fragment still has an activity.
     */
    private void fadeOutInfo() {
        final Activity activity = getActivity();
        if (mOverlayInfo.getVisibility() == View.VISIBLE && activity != null) {
            mOverlayInfo.startAnimation(AnimationUtils.loadAnimation(
                    activity.getApplicationContext(), android.R.anim.fade_out));
            mOverlayInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bound to the main looper, so both delayed hides run on the UI thread; stopPlayback removes
     * all pending messages.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hideOverlay(false);
                    break;
                case FADE_OUT_INFO:
                    fadeOutInfo();
                    break;
            }
            return true;
        }
    });

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopPlayback() {
        // Pending fades are dropped so none of them touch views after playback stops.
        mHandler.removeCallbacksAndMessages(null);
        cleanUI();
        // A finishing activity stops the player; otherwise it is only paused so it can carry on
        // later.
        if (getActivity().isFinishing())
            player.stop();
        else
            player.pause();
    }


    private void cleanUI() {
        /* Release the screen wake lock */
        if(mRootView!=null)
            mRootView.setKeepScreenOn(false);
        // Dropping the detector sends touches straight to the overlay toggle until onResume builds
        // a new one.
        if (gestureDetector!=null) {
            gestureDetector.setOnDoubleTapListener(null);
            gestureDetector = null;
        }
    }

    private void setChannelIdPlayingState(int lastPlayedChannelID, boolean playingState) {
        // Ignored while no channel is set; otherwise the saved state counts only for the same
        // channel. Example: saved id 12 and playing, current id 12, so forcePlaying becomes true;
        // with current id 15 it is left as it was.
        if(channelId==-1)
            return;
        if(channelId == lastPlayedChannelID) {
            forcePlaying = playingState;
        }
    }

    private void initPlayer() {
        // The poster is loaded only for a non-empty URL.
        if(!TextUtils.isEmpty(previewUrl))
            downloadWithPicasso(preview, previewUrl);

        final DBHelper dbHelper = DBHelper.getInstance();
        // Without a database helper no stream is set and no listeners are wired; only the gesture
        // detector may still be built below.
        if (dbHelper != null) {
            String categoryRowQuery = "SELECT * FROM programCategoryChannelList WHERE channelId = ?";
            Cursor channelRowCursor = dbHelper.rawQuery(categoryRowQuery, new String[]{Long.toString(channelId)});

            player.setOnBufferingEventListener(new ISurfaceViewImpuls.OnBufferingEventListener() {
                @Override
                public void onBufferingStart() {

                }

                @Override
                public void onBufferingStop() {

                }
            });
            // Playback errors are sent to Sentry as a debug message.
            player.setOnErrorListener(new ISurfaceViewImpuls.OnErrorMessageListener() {
                @Override
                public boolean onErrorMessage(@Nullable String message) {
                    SentryLogger.debugCapture("player fragment: Playback error");
                    return false;
                }
            });

            // Once playback starts the screen is kept on and the shadow and poster are hidden to
            // show the video.
            player.setOnPlayingStartListener(new ISurfaceViewImpuls.OnPlayerStartListener() {
                @Override
                public void onPlayerStart(@Nullable String[] audioTrackNames, @Nullable int[] audioTrackIds, int selectedTrackId, int duration) {
                    if (mRootView != null) {
                        mRootView.setKeepScreenOn(true);
                    }
                    if(shadow.getVisibility() != View.GONE){
                        shadow.setVisibility(View.GONE);
                    }
                    if(preview.getVisibility() != View.GONE){
                        preview.setVisibility(View.GONE);
                    }
                }
            });

            // A channel missing from the category list is looked up in the channels table, and the
            // empty cursor is closed before it is replaced.
            if (channelRowCursor != null && channelRowCursor.getCount() <= 0) {
                channelRowCursor.close();
                String channelRowQuery = "SELECT * FROM channels WHERE channelId = ?";
                channelRowCursor = dbHelper.rawQuery(channelRowQuery, new String[]{Long.toString(channelId)});
            }

            if (channelRowCursor != null) {
                // A channel in neither table has no stream to open.
                String channelUrl = channelRowCursor.moveToFirst() ? channelRowCursor.getString(channelRowCursor.getColumnIndex("url")) : null;
                channelRowCursor.close();
                if (channelUrl != null) player.setVideoPath(channelUrl);
            }


            // Starts at once only if the fragment is resumed, autoplay or the saved playing state
            // asks for it, and the player is not already playing; otherwise onResume or
            // onPlayClick starts it.
            if (fragmentResumed && (autoplayEnabled || forcePlaying) && !player.isPlaying()) {
                player.start();
            }

            // The shadow acts as a play button until playback begins.
            shadow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerFragment.this.onPlayClick(v);
                }
            });
        }

        // Without autoplay no detector is built here; onResume builds one in any case.
        if(autoplayEnabled) {
            initGestureDetector(getActivity());
        }
    }

    /**
     * The passed view receives the image, while the callback shows or hides the preview field on
     * success or error.
     */
    private void downloadWithPicasso(ImageView currentImageView, String posterUrl) {
        if(getActivity() != null && currentImageView != null) {

            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    preview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    preview.setVisibility(View.GONE);
                    Log.v("Picasso", "Could not fetch image");
                }
            };
            if (!TextUtils.isEmpty(posterUrl)) {
                Picasso.with(getActivity())
                        .load(posterUrl)
                        .into(currentImageView, callback);


            }

        }
    }

    /**
     * Both weak and regular fullscreen count as fullscreen.
     */
    private boolean isModeFullscreen(){

        return screenMode == SCREEN_MODE_WEAK_FULLSCREEN || screenMode == SCREEN_MODE_REGULAR_FULLSCREEN;

    }


    private void setScreenModePreview() {
        screenMode = SCREEN_MODE_PREVIEW;
    }

    private void setScreenModeWeakFullscreen() {
        screenMode = SCREEN_MODE_WEAK_FULLSCREEN;
    }

    private void setScreenModeRegularFullscreen() {
        screenMode = SCREEN_MODE_REGULAR_FULLSCREEN;
    }

    /**
     * Posts the event for the current mode on the bus; with all set, the saved size mode is
     * applied to the picture as well.
     */
    private void applyScreenModeChanges(boolean all) {

        switch (screenMode){
            case SCREEN_MODE_PREVIEW :
                BusProvider.postDefault(new OutFullscreenEvent());
                break;
            case SCREEN_MODE_WEAK_FULLSCREEN :
            case SCREEN_MODE_REGULAR_FULLSCREEN :
                BusProvider.postDefault(new GoFullscreenEvent());
                break;
            default:
                BusProvider.postDefault(new OutFullscreenEvent());
                break;
        }

        if(player != null && all){
            player.setVideoViewAspect(mCurrentSize);
        }

    }

    /**
     * The preview URL is updated even for the same channel, but then the method returns early, so
     * autoplay, mode and player stay as they were.
     */
    public void setChannelId(int channelId, boolean autoPlay, @Nullable String previewUrl) {
        this.previewUrl = previewUrl;
        if(this.channelId == channelId)
            return;
        autoplayEnabled = autoPlay;
        this.channelId = channelId;
        if(channelId != -1) {
            // The same mode rules as in onCreateView: weak fullscreen is dropped and worked out
            // again for small screens in landscape.
            if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN) {
                setScreenModePreview();
            }
            final int screenLayoutSizeMask = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            final boolean smallScreen =
                    screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                            screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_SMALL;
            if (smallScreen) {
                boolean isOrientationLandscape = getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
                if (screenMode == SCREEN_MODE_PREVIEW && isOrientationLandscape) {
                    setScreenModeWeakFullscreen();
                }
            }


            initPlayer();
        }
    }

    /**
     * Hides the cover and starts playback if resumed; autoplayEnabled stays true so later resumes
     * start playback by themselves.
     */
    public void onPlayClick(View v) {
        shadow.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        if(fragmentResumed ) {
            if(!player.isPlaying())
            player.start();
        }
        autoplayEnabled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the detector again after cleanUI dropped it during the last pause or view
        // teardown.
        initGestureDetector(getActivity());
        fragmentResumed = true;
        mLock.setOnClickListener(this);
        mPlayPause.setOnClickListener(this);
        mSize.setOnClickListener(this);
        if (mAdvOptions != null) {
            mAdvOptions.setOnClickListener(this);
        }
        // A screen locked under the sensor setting gets its saved orientation request back.
        if (mIsLocked && mScreenOrientation == SCREEN_ORIENTATION_SENSOR)
            getActivity().setRequestedOrientation(mScreenOrientationLock);

        // The preferences copy restores the playing state when there was no Bundle, for example
        // after the process was restarted.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int lastPlayedChannelID = sharedPrefs.getInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, -1);
        boolean playingState = sharedPrefs.getBoolean(PLAYING_STATE, false);
        setChannelIdPlayingState(lastPlayedChannelID,playingState);

        // In fullscreen landscape the overlay appears for 4 seconds on each resume.
        if(isModeFullscreen() && getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            showOverlayTimeout(OVERLAY_TIMEOUT);
        }

        if (player != null) {
            if (channelId != -1 && (autoplayEnabled || forcePlaying) && !player.isPlaying()) {
                player.start();
            }
        }

        // In preview, aspect mode 3 is forced and only the mode event is posted; in fullscreen the
        // saved size mode is applied as well.
        if (player != null && screenMode == SCREEN_MODE_PREVIEW) {
            player.setVideoViewAspect(3);
            applyScreenModeChanges(false);
        } else {
            applyScreenModeChanges(true);
        }
    }

    @Override
    public void onPause() {
        // Read before stopPlayback, so it records whether the channel was playing.
        forcePlaying = player.isPlaying();
        // Playback is stopped here only when finishing or on Lollipop and later; on earlier
        // versions it is left to onDestroyView.
        if(getActivity().isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            stopPlayback();
        fragmentResumed = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written to both the Bundle and the preferences, which onCreateView and onResume read
        // back; apply writes the preferences in the background.
        outState.putBoolean(PLAYING_STATE, forcePlaying);
        outState.putInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, channelId);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PLAYING_STATE, forcePlaying);
        editor.putInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, channelId);
        editor.apply();
    }

    /**
     * The presenter's lifecycle follows the fragment's start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        vlcSurfacePresenter.onStart();
    }

    @Override
    public void onStop() {
        vlcSurfacePresenter.onStop();
        super.onStop();
    }

    /**
     * A channel that is left takes its fullscreen with it; a rotation keeps the mode.
     */
    @Override
    public void onDestroy() {
        if (!getActivity().isChangingConfigurations()) setScreenModePreview();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        stopPlayback();
        super.onDestroyView();
    }

}
