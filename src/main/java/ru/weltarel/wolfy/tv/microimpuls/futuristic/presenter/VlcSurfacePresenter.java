/*
 * Plays one stream path through the platform MediaPlayer on a SurfaceView and sizes that surface
 * inside its container. setViews hooks the surface holder, so the player draws only while a
 * surface exists. It also hooks the container's layout, so size changes reach setVideoViewSize.
 * setVideoPath releases any player and stores the path; start then builds a player, prepares it
 * asynchronously and starts it when ready. Changes to display size, video size or aspect mode each
 * call applyAspect, which replaces the surface's layout params.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;

/**
 * Plays a stream on a SurfaceView inside its container, through the platform's MediaPlayer. The
 * picture is sized from the container by the aspect mode: 0 best fit, 1 fit horizontal, 2 fit
 * vertical, 3 fill, 4 16:9, 5 4:3, 6 original size.
 */
public class VlcSurfacePresenter<V extends SurfaceView, C extends ViewGroup> implements ISurfaceViewImpuls {

    private V surface;
    private C container;
    private String path;
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next stop; start, pause, isPlaying and selectTrackId
     * check it because MediaPlayer rejects those calls before preparation ends.
     */
    private boolean prepared;
    /**
     * Starts at 3, fill, so the surface takes the whole display size.
     */
    private int aspectMode = 3;
    /**
     * Sizes in pixels; a zero width or height in either pair means that size is not known yet.
     */
    private int displayWidth, displayHeight, videoWidth, videoHeight;
    private OnErrorMessageListener errorListener;
    private OnPlayerStartListener startListener;
    private OnBufferingEventListener bufferingListener;

    /**
     * The player needs nothing of the context it is made in.
     */
    public VlcSurfacePresenter(Context context) {
    }

    public void setViews(V surface, C container) {
        this.surface = surface;
        this.container = container;
        // The player can outlive the surface: on destroy its display is detached, and on create it
        // is attached to the new holder.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of width or height resizes; a container that merely moves keeps
                // its current size.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    setVideoViewSize(right - left, bottom - top);
                }
            }
        });
    }

    /**
     * The aspect mode sizes the picture in both screen modes; the caller sets the mode for each.
     */
    public void setFullScreenMode(boolean fullScreenMode) {
        applyAspect();
    }

    public void onStart() {
    }

    public void onStop() {
        // Releasing rather than pausing means the next start opens and prepares the stream again
        // from path.
        stop();
    }

    @Override
    public void setVideoPath(String path) {
        // Releasing first makes the next start build a player for the new path; a player left open
        // would only be resumed.
        stop();
        this.path = path;
    }

    @Override
    public void start() {
        // An existing player is only resumed; while it is still preparing nothing happens here,
        // since onPrepared starts it.
        if (mediaPlayer != null) {
            if (prepared && !mediaPlayer.isPlaying()) mediaPlayer.start();
            return;
        }
        if (path == null) return;
        mediaPlayer = new MediaPlayer();
        prepared = false;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                applyAspect();
                // Playback begins as soon as preparation ends, so one call to start is enough.
                mp.start();
                // This player reports no track names or ids, so null and -1 go out; the duration
                // is getDuration's value, -1 when the platform has none.
                if (startListener != null) startListener.onPlayerStart(null, null, -1, mp.getDuration());
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                applyAspect();
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (bufferingListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) bufferingListener.onBufferingStart();
                if (bufferingListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) bufferingListener.onBufferingStop();
                return false;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The player is released at once. True marks the error as handled, so MediaPlayer
                // does not also call a completion listener; with no listener set, true is
                // returned.
                stop();
                return errorListener == null || errorListener.onErrorMessage("Playback error " + what + "/" + extra);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // The display is attached now only if the surface is valid; otherwise surfaceCreated
            // attaches it later.
            if (surface != null && surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
                mediaPlayer.setDisplay(surface.getHolder());
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING, "Unable to open " + path);
            stop();
            if (errorListener != null) errorListener.onErrorMessage(e.getMessage());
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /**
     * Releases the player; start() opens the stream again.
     */
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void setVideoViewAspect(int surfaceAspectId) {
        aspectMode = surfaceAspectId;
        applyAspect();
    }

    @Override
    public void setVideoViewAspect(int surfaceAspectId, int displayWidth, int displayHeight) {
        aspectMode = surfaceAspectId;
        setVideoViewSize(displayWidth, displayHeight);
    }

    @Override
    public void setVideoViewSize(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        applyAspect();
    }

    @Override
    public void resetVideoViewAspect() {
        if (container != null) setVideoViewSize(container.getWidth(), container.getHeight());
    }

    @Override
    public boolean selectTrackId(int track) {
        // Track selection needs a prepared player; false tells the caller nothing was selected.
        if (mediaPlayer == null || !prepared) return false;
        mediaPlayer.selectTrack(track);
        return true;
    }

    @Override
    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // These params hold only until the next applyAspect replaces them.
        if (surface != null) surface.setLayoutParams(layoutParams);
    }

    @Override
    public void setOnErrorListener(@Nullable OnErrorMessageListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnPlayingStartListener(@Nullable OnPlayerStartListener listener) {
        startListener = listener;
    }

    @Override
    public void setOnBufferingEventListener(@Nullable OnBufferingEventListener listener) {
        bufferingListener = listener;
    }

    private void applyAspect() {
        // Nothing is sized before setViews, or while the display size is unknown, since the
        // display ratio would divide by zero.
        if (surface == null || displayWidth * displayHeight == 0) return;
        double width = displayWidth, height = displayHeight;
        boolean hasVideoSize = videoWidth * videoHeight != 0;
        // Until the video size is known, the video ratio equals the display ratio, so the fit
        // modes keep the whole display.
        double videoRatio = hasVideoSize ? (double) videoWidth / videoHeight : width / height;
        double displayRatio = width / height;
        int mode = aspectMode;
        // Modes 4 and 5 force a 16:9 or 4:3 ratio and then fit like mode 0.
        if (mode == 4) videoRatio = 16d / 9d;
        if (mode == 5) videoRatio = 4d / 3d;
        switch (mode) {
            case 0:
            case 4:
            case 5:
                // Example: display 1920x1080 (ratio 1.78) with a 4:3 video (1.33) takes the else
                // branch, width = 1080 × 1.333 = 1440, so 1440x1080; a 2.35 video instead gives
                // height 1920 / 2.35 ≈ 817.
                if (displayRatio < videoRatio) height = width / videoRatio;
                else width = height * videoRatio;
                break;
            case 1:
                // Keeps the display width; the height can end up larger than the display.
                height = width / videoRatio;
                break;
            case 2:
                width = height * videoRatio;
                break;
            case 6:
                // Uses the video's own pixel size; before that is known, the display size stays.
                if (hasVideoSize) {
                    width = videoWidth;
                    height = videoHeight;
                }
                break;
            // Mode 3 and any unknown mode fill the display and stretch the picture to it.
            default:
                break;
        }
        // Fractions are rounded up, and the surface is centred by gravity in the container.
        surface.setLayoutParams(new FrameLayout.LayoutParams((int) Math.ceil(width), (int) Math.ceil(height), Gravity.CENTER));
    }
}
