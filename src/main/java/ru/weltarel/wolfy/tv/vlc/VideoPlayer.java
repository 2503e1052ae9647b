package ru.weltarel.wolfy.tv.vlc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.videolan.vlc.util.Util;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;

public class VideoPlayer extends VideoPlayerActivity implements IOnProgramUrlRequestDoneListener {
    public static final String PLAY_EXTRA_ARCHIVE_BEGIN_TIME = "archive_begin_time";
    public static final String PLAY_EXTRA_ARCHIVE_END_TIME = "archive_end_time";
    public static final String PLAY_EXTRA_ERROR_LAUNCH_COUNT = "error_launch_count";
    private static final String PLAY_EXTRA_DEVICE_TIME_OFFSET = "extra_device_time_offset";
    private static final String PLAY_EXTRA_CHANNEL_ID = "channel_id";
    private static final String PLAY_EXTRA_PROGRAM_ID = "program_id";
    private static final String PLAY_EXTRA_AUTH_KEY = "authkey";
    // An exit sooner than this after loading counts as a failed launch.
    private static final int minWorkTimeMSec = 1000;
    private int errorLaunchCount = -1;
    private int deviceTimeOffsetSeconds;
    private long UTSBeginTime;
    private long UTSEndTime;
    private int channelId;
    private long programId;
    private String authKey;
    private boolean hasArchive;
    private long startLoadingTime = 0L;
    // The seek target in force before the last reload, taken back when that reload gets no URL.
    private long forcedTimeBeforeSeek = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle.setText("");
    }


    /**
     * The result is set once: a finishing activity has set it already.
     */
    @Override
    protected void exit(int resultCode) {
        if (!isFinishing()) {
            Intent resultIntent = new Intent(ACTION_RESULT);
            if (null != mUri && null != mService) {
                resultIntent.setData(mUri);
                resultIntent.putExtra("extra_position", getTime());
                resultIntent.putExtra("extra_duration", mService.getLength());
            }
            // An exit within 1 second of loading counts as a failed launch and is passed back
            // through the result intent. A longer run resets a positive count to 0. The default of
            // -1 becomes 0 after one quick failure.
            if (System.currentTimeMillis() - startLoadingTime < minWorkTimeMSec) {
                errorLaunchCount += 1;
            } else if (errorLaunchCount > 0) {
                errorLaunchCount = 0;
            }
            resultIntent.putExtra(PLAY_EXTRA_ERROR_LAUNCH_COUNT, errorLaunchCount);
            if (mHardwareAccelerationError) {
                resultIntent.putExtra("disable_hardware", true);
            }
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    @Override
    protected void handleHardwareAccelerationError() {
        super.handleHardwareAccelerationError();
        disableHardwareAcceleration();
        Log.wtf("hardware", "accel disable");
    }

    /**
     * Turns hardware acceleration off in the player settings
     */
    private void disableHardwareAcceleration() {
        // 0 == disabled
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("hardware_acceleration", "0");
        Util.commitPreferences(editor);
    }

    @Override
    public void switchToAudioMode(boolean showUI) {
        if (mService != null) {
            exitOK();
        }
    }

    @Override
    protected long getTime() {
        long time = mService.getTime();
        // mForcedTime holds the last seek target. mLastTime holds the position before an in-place
        // seek, and is -1 when none is pending.
        if (mForcedTime != -1L && mLastTime != -1L) {
            // After a seek the service may still report the old position;
            // the forced values are reset once a position past the seek target arrives.
            if (mLastTime > mForcedTime) {
                if (time <= mLastTime && time > mForcedTime || time > mLastTime) {
                    mLastTime = mForcedTime = -1;
                }
            } else if (time > mForcedTime) {
                mLastTime = mForcedTime = -1;
            }
        }
        // The reported time is offset by the seek target while an in-place seek is pending, and
        // for good after a reload, because a reloaded stream starts at 0.
        if (mForcedTime != -1L) {
            time += mForcedTime;
        }
        return time;
    }

    @Override
    protected void seek(long position, long length) {
        // Positions are milliseconds from the archive start, and UTSBeginTime is in seconds. A
        // target beyond now is pulled back to 5 seconds before now.
        long overlayedPosition = position + (UTSBeginTime * 1000);
        long now = System.currentTimeMillis();
        if (overlayedPosition > now) {
            // Prevent seek in future.
            int deltaInMilliseconds = 5000;
            position = now - (UTSBeginTime * 1000) - deltaInMilliseconds;
        }

        // A stream of zero length is seeked in place. An archive stream is reloaded with a new URL
        // that starts at the target.
        if (length == 0) {
            mLastTime = mService.getTime();
            mService.setTime(position);
            mForcedTime = position;
        } else {
            // Seek only if the position change is big enough.
            int minSeekSeconds = 5;
            if (Math.abs(getTime() - position) > minSeekSeconds * 1000) {
                // Request new link with seeked time and load.
                getSeekedUrlFromMiddleware(position);
                mLastTime = -1;
                forcedTimeBeforeSeek = mForcedTime;
                mForcedTime = position;
            }
        }
    }

    private void getSeekedUrlFromMiddleware(long positionInMseconds) {
        ProgramUrlLoader loader = new ProgramUrlLoader(
                this,
                channelId,
                authKey,
                programId,
                UTSBeginTime - deviceTimeOffsetSeconds + positionInMseconds / 1000,
                this);
        String programUrl = AppVariables.getProgramUrl();
        loader.execute(programUrl, "GET");
        startLoading();
        mOverlayProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgramRequestDone(String resultUrl) {
        // A null URL leaves the current media playing: the spinner started by the seek stops and
        // the shown time is that media's again.
        if (resultUrl != null) {
            //Удачный запрос.
            getIntent().setData(Uri.parse(resultUrl));
            loadMedia();
        } else {
            mIsLoading = false;
            mLoading.clearAnimation();
            mForcedTime = forcedTimeBeforeSeek;
        }
    }

    @Override
    protected void loadMedia() {
        super.loadMedia();
        if (null == mService) {
            // Но иногда все же мы здесь можем оказаться раньше завершения активити.
            SentryLogger.debugCapture("VideoPlayer destroyed before program loaded", SentryLogger.ErrorLevel.INFO);
        } else {
            final Intent intent = getIntent();
            startLoadingTime = System.currentTimeMillis();
            final String itemTitle = intent.getStringExtra("title");
            // Extras are read again on every load, so a seek that reloads media resets
            // errorLaunchCount and the start time from the intent.
            errorLaunchCount = intent.getIntExtra(PLAY_EXTRA_ERROR_LAUNCH_COUNT, -1);
            deviceTimeOffsetSeconds = intent.getIntExtra(PLAY_EXTRA_DEVICE_TIME_OFFSET, 0);

            UTSBeginTime = intent.getLongExtra(PLAY_EXTRA_ARCHIVE_BEGIN_TIME, -1L);
            UTSEndTime = intent.getLongExtra(PLAY_EXTRA_ARCHIVE_END_TIME, -1L);
            channelId = intent.getIntExtra(PLAY_EXTRA_CHANNEL_ID, -1);
            programId = intent.getLongExtra(PLAY_EXTRA_PROGRAM_ID, -1L);
            authKey = intent.getStringExtra(PLAY_EXTRA_AUTH_KEY);

            // A missing begin or end time means live playback, so the seekbar and time labels are
            // hidden.
            if (UTSBeginTime < 0 || UTSEndTime < 0) {
                hasArchive = false;
                mSeekbar.setVisibility(View.GONE);
                mPlayPause.setOnLongClickListener(null);
                mTime.setVisibility(View.INVISIBLE);
                mLength.setVisibility(View.INVISIBLE);
            } else {
                hasArchive = true;
                mService.setUTSBeginTime(UTSBeginTime);
                mService.setUTSEndTime(UTSEndTime);
                mSeekbar.setVisibility(View.VISIBLE);
            }
            mService.setHasArchive(hasArchive);
            mTitle.setText(itemTitle);
        }
    }

    @Override
    protected void startLoading() {
        mIsLoading = true;
        AnimationSet anim = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The rotation repeats until stopped, and one turn takes 10 seconds.
        rotate.setDuration(10000);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        anim.addAnimation(rotate);
        mLoading.startAnimation(anim);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are ignored.
    }

    @Override
    public void showAdvancedOptions() {
        FragmentManager fm = getSupportFragmentManager();
        ExtendedAdvOptionsDialog advOptionsDialog = new ExtendedAdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dimStatusBar(true);
            }
        });
        advOptionsDialog.show(fm, "fragment_adv_options");
        hideOverlay(false);
    }

}
