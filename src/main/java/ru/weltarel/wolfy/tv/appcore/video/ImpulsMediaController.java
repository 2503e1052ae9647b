/*
 * Builds a bar with a play/pause button and a seek bar, pinned to the bottom of a full-size
 * overlay, and drives the MediaPlayerControl given to setMediaPlayer. show() refreshes the icon
 * and seek bar from the player, makes the overlay visible and arms one delayed hider, which hide()
 * cancels. Taps and user drags go straight to the player, and a tap also re-arms the timeout.
 * Until a player is set, touching the controls does nothing.
 */
package ru.weltarel.wolfy.tv.appcore.video;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.weltarel.wolfy.tv.appcore.R;

/**
 * Playback controls laid over the bottom of a player: play/pause and a seek bar. Shown for a few
 * seconds at a time, or until hidden.
 */
public class ImpulsMediaController extends FrameLayout {

    private static final int DEFAULT_TIMEOUT_MS = 3000;

    /**
     * The player that the controls drive.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int msec);

        boolean isPlaying();

        boolean canPause();

        boolean canSeekForward();
    }

    private MediaPlayerControl player;
    private final ImageView playPause;
    private final SeekBar seekBar;
    /**
     * Posted by show() and removed by show() and hide(), so at most one hide is pending at a time.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ImpulsMediaController(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0x99000000);
        playPause = new ImageView(context);
        seekBar = new SeekBar(context);
        bar.addView(playPause, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the seek bar take all the width the button leaves.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                if (player.isPlaying()) {
                    if (player.canPause()) player.pause();
                } else {
                    player.start();
                }
                // Refreshes the icon for the new state and restarts the hide timeout.
                show();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress in show() reports fromUser false, so
                // refreshing the bar never moves playback.
                if (fromUser && player != null && player.canSeekForward()) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Hidden until the first show().
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Lays the controls over this view group.
     */
    public void setAnchorView(ViewGroup anchor) {
        // A view can have only one parent, so it leaves the old anchor before joining the new one.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playPause.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    public void show() {
        show(DEFAULT_TIMEOUT_MS);
    }

    /**
     * @param timeoutMs how long the controls stay; 0 keeps them until hide()
     */
    public void show(int timeoutMs) {
        if (player != null) {
            playPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
            // A negative duration is clamped, so the bar's maximum is never below 0.
            seekBar.setMax(Math.max(player.getDuration(), 0));
            seekBar.setProgress(player.getCurrentPosition());
        }
        setVisibility(VISIBLE);
        // Cancels any earlier hide, so calling show() at 0 s and again at 2 s with the default
        // timeout hides at 5 s, not at 3 s.
        removeCallbacks(hider);
        if (timeoutMs > 0) postDelayed(hider, timeoutMs);
    }

    public void hide() {
        removeCallbacks(hider);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
