package ru.weltarel.wolfy.tv.appcore.video;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * A video surface that plays one stream: the path, the aspect of the picture (modes 0 to 6: best
 * fit, fit horizontal, fit vertical, fill, 16:9, 4:3, original), playback control, and listeners
 * for what happens while it plays.
 */
public interface ISurfaceViewImpuls {

    interface OnVideoCompletionListener {
        void onCompletion();
    }

    interface OnErrorMessageListener {
        boolean onErrorMessage(@Nullable String message);
    }

    interface OnBufferingEventListener {
        void onBufferingStart();

        void onBufferingStop();
    }

    interface OnPlayerStartListener {
        /**
         * The video is playing now.
         */
        void onPlayerStart(@Nullable String[] audioTrackNames, @Nullable int[] audioTrackIds, int selectedTrackId, int duration);
    }

    /**
     * Sets what to play; playback starts with start().
     */
    void setVideoPath(String path);

    /**
     * surfaceAspectId is one of the modes 0 to 6 listed above.
     */
    void setVideoViewAspect(int surfaceAspectId);

    /**
     * Same as the one-argument form, with the display size to fit the picture into.
     */
    void setVideoViewAspect(int surfaceAspectId, int displayWidth, int displayHeight);

    void setVideoViewSize(int displayWidth, int displayHeight);

    void resetVideoViewAspect();

    boolean selectTrackId(int track);

    void setLayoutParams(FrameLayout.LayoutParams layoutParams);

    void setOnErrorListener(OnErrorMessageListener listener);

    void setOnPlayingStartListener(OnPlayerStartListener listener);

    void setOnBufferingEventListener(OnBufferingEventListener listener);

    /**
     * Plays, also again after stop().
     */
    void start();

    void pause();

    void stop();

    boolean isPlaying();
}
