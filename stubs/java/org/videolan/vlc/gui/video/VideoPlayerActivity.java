/*
 * Stand-in for the VLC Android application's full-screen player activity. It decodes no video:
 * it creates the views a subclass touches, loads the URL of its intent into the stand-in
 * PlaybackService, and calls the subclass's hooks as a player would: loadMedia() on start,
 * seek() from the seek bar, exit() on Back, showAdvancedOptions() from its options button.
 */
package org.videolan.vlc.gui.video;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.videolan.vlc.PlaybackService;

public class VideoPlayerActivity extends FragmentActivity {

    public static final String ACTION_RESULT = "org.videolan.vlc.player.result";

    protected TextView mTitle, mTime, mLength;
    protected Uri mUri;
    protected PlaybackService mService;
    protected SharedPreferences mSettings;
    protected boolean mHardwareAccelerationError;
    protected long mForcedTime = -1, mLastTime = -1;
    protected View mOverlayProgress;
    protected SeekBar mSeekbar;
    protected ImageView mPlayPause, mLoading, mAdvOptions;
    protected boolean mIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(this);
        mTime = new TextView(this);
        mLength = new TextView(this);
        mSeekbar = new SeekBar(this);
        mPlayPause = new ImageView(this);
        mLoading = new ImageView(this);
        mAdvOptions = new ImageView(this);
        mOverlayProgress = new ProgressBar(this);
        mOverlayProgress.setVisibility(View.GONE);
        for (View v : new View[]{mTitle, mTime, mLength, mSeekbar, mPlayPause, mAdvOptions, mLoading, mOverlayProgress}) {
            root.addView(v);
        }
        setContentView(root);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mService != null) seek(progress, mService.getLength());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mAdvOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedOptions();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mService == null) {
            // In this stub the service is made here as a plain object, unlike VLC's player, which
            // binds to its PlaybackService.
            mService = new PlaybackService();
            loadMedia();
            // After the subclass's loadMedia, which gives an archive its begin and end.
            mSeekbar.setMax((int) mService.getLength());
            mLength.setText(String.valueOf(mService.getLength() / 1000));
        }
    }

    @Override
    public void onBackPressed() {
        exit(RESULT_OK);
    }

    protected void exit(int resultCode) {
        setResult(resultCode);
        finish();
    }

    protected void exitOK() {
        exit(RESULT_OK);
    }

    protected void handleHardwareAccelerationError() {
        // This stub only sets the flag, unlike VLC's player, which also changes playback and tells
        // the user about the error.
        mHardwareAccelerationError = true;
    }

    public PlaybackService getPlaybackService() {
        return mService;
    }

    public void switchToAudioMode(boolean showUI) {
    }

    protected long getTime() {
        return mService.getTime();
    }

    protected void seek(long position, long length) {
        mService.setTime(position);
    }

    protected void loadMedia() {
        mUri = getIntent().getData();
        if (mService == null || mUri == null) return;
        mService.load(mUri);
        mIsLoading = false;
    }

    protected void startLoading() {
        mIsLoading = true;
    }

    /**
     * An empty body in this stub, unlike VLC's player, which opens its advanced-options dialog
     * here.
     */
    public void showAdvancedOptions() {
    }

    protected void dimStatusBar(boolean dim) {
    }

    protected void hideOverlay(boolean fromUser) {
    }
}
