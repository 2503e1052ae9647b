/*
 * Plays one video stream from a URI on a SurfaceView through a MediaPlayer, and reports audio
 * tracks, buffering, completion and errors to listeners that the caller sets. A player is opened
 * only when both a URI (from setVideoURI or setVideoPath) and a live surface exist, so openVideo
 * is called from both places and whichever comes last does the work. Calls to start() and seekTo()
 * made before the player is prepared are stored in pendingStart and pendingSeekPosition. The
 * prepared callback or surfaceChanged applies them once the surface has the video's size.
 * applyAspectRatio sizes this view and its optional container FrameLayout from the display size
 * and a numbered aspect mode. The view also acts as the player control for ImpulsMediaController,
 * which it anchors to its parent and toggles on touch, trackball and remote keys.
 */
package ru.weltarel.wolfy.tv.appcore.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import ru.weltarel.wolfy.tv.appcore.utils.Phone;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;

public class ImpulsSurfaceView extends SurfaceView implements ISurfaceViewImpuls, ImpulsMediaController.MediaPlayerControl {

    /**
     * Video size as reported by the player, used by onMeasure and applyAspectRatio; it is 0 until
     * known and stays 0 for streams without video.
     */
    protected int videoWidth;
    protected int videoHeight;
    protected ImpulsMediaController mediaController;
    private String tag;
    private Context context;
    private Uri videoUri;
    /**
     * Cached duration in milliseconds, where -1 means unknown; openVideo sets it to -1, and so
     * does getDuration whenever the player is not ready.
     */
    private int duration;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * Last size passed to surfaceChanged; the prepared callback compares it with the video size
     * before it applies a deferred start.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private ISurfaceViewImpuls.OnVideoCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private ISurfaceViewImpuls.OnErrorMessageListener errorMessageListener;
    private ISurfaceViewImpuls.OnBufferingEventListener bufferingEventListener;
    private ISurfaceViewImpuls.OnPlayerStartListener playerStartListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateCallback;
    private MediaPlayer.OnPreparedListener internalPreparedListener;
    private MediaPlayer.OnCompletionListener internalCompletionListener;
    private MediaPlayer.OnErrorListener internalErrorListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    /**
     * Last percent from the player's buffering callback; it is reset to 0 each time a new player
     * is opened.
     */
    private int bufferPercent;
    private OnVideoSizeChangeListener sizeChangeListener;
    /**
     * Set by start() while the player is not ready; cleared by pause(), by setVideoURI and by
     * whichever callback starts playback.
     */
    private boolean pendingStart;
    /**
     * Position in milliseconds stored by seekTo() while the player is not ready; 0 means no seek
     * is pending, so a deferred seek to 0 is indistinguishable from none.
     */
    private int pendingSeekPosition;
    /**
     * Default mode 3 matches no case in applyAspectRatio, so the view keeps the display size
     * unchanged.
     */
    private int aspectMode = 3;
    /**
     * True from the prepared callback until the next openVideo, stopPlayback or error on the
     * current player; player calls also test mediaPlayer for null, because surfaceDestroyed drops
     * the player without clearing this flag.
     */
    private boolean playerReady = false;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private MediaPlayer.OnInfoListener infoListener;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Target area set by setVideoViewAspect or setVideoViewSize; applyAspectRatio does nothing
     * while either value is 0.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Optional FrameLayout that is sized and centered together with this view; it is null when the
     * view is built by the first two constructors.
     */
    private FrameLayout videoViewContainer;

    public ImpulsSurfaceView(Context context) {
        super(context);
        initialize(context);
    }

    public ImpulsSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ImpulsSurfaceView(Context context, FrameLayout videoViewContainer) {
        super(context);
        this.videoViewContainer = videoViewContainer;
        initialize(context);
    }

    /**
     * Builds every player and surface callback before setupView registers the surface callback,
     * because surfaceCreated may call openVideo, which installs these listeners on the new player.
     */
    private void initialize(Context context) {
        tag = "VideoView";
        surfaceHolder = null;
        mediaPlayer = null;

        videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Reads the size from the player instead of the arguments, then resizes the
                // surface buffer; the resize leads to surfaceChanged with the same numbers, which
                // is what lets a deferred start fire there.
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();

                if (sizeChangeListener != null) sizeChangeListener.onVideoSizeChange();

                // A 0 in either dimension, meaning no video size is known yet, leaves the surface
                // size alone.
                if (videoWidth != 0 && videoHeight != 0) {
                    getHolder().setFixedSize(videoWidth, videoHeight);
                }
            }
        };

        internalPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is set first because getDuration, which the start notice below calls,
                // reads from the player only when it is ready.
                playerReady = true;
                notifyPlayerStart(mediaPlayer);

                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }
                // With a known video size, a deferred seek and start run here only if the surface
                // already has that size; otherwise setFixedSize triggers surfaceChanged, which
                // runs them instead.
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                if (videoWidth != 0 && videoHeight != 0) {
                    getHolder().setFixedSize(videoWidth, videoHeight);
                    if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                        if (pendingSeekPosition != 0) {
                            mediaPlayer.seekTo(pendingSeekPosition);
                            pendingSeekPosition = 0;
                        }
                        if (pendingStart) {
                            mediaPlayer.start();
                            pendingStart = false;
                            if (mediaController != null) {
                                mediaController.show();
                            }
                        } else if (!isPlaying() && (pendingSeekPosition != 0 || getCurrentPosition() > 0)) {
                            if (mediaController != null) {
                                mediaController.show(0);
                            }
                        }
                    }
                } else {
                    if (pendingSeekPosition != 0) {
                        mediaPlayer.seekTo(pendingSeekPosition);
                        pendingSeekPosition = 0;
                    }
                    if (pendingStart) {
                        mediaPlayer.start();
                        pendingStart = false;
                    }
                }
            }
        };

        internalCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Detaches the finished player, resets it and then reattaches the surface, so the
                // same player object stays bound to this view's holder.
                if (mp != null) {
                    mp.setDisplay(null);
                    mp.reset();
                    mp.setDisplay(getHolder());
                }

                if (mediaController != null) {
                    mediaController.hide();
                }
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        };

        internalErrorListener = new MediaPlayer.OnErrorListener() {
            // Counts retries across every error of every player this view opens, since this
            // listener object is created only once per view.
            private int retryCount = 0;

            public boolean onError(MediaPlayer mp, int what, int extra) {

                // The player is released before the retry and forgotten, so nothing calls it again.
                if (mp != null) {
                    mp.release();
                }
                // Only the current player is forgotten; an error from an older player releases
                // that player but leaves the current one in place.
                if (mp == mediaPlayer) {
                    mediaPlayer = null;
                    playerReady = false;
                }

                logPlaybackError(what, extra);
                // server died or I/O error: retry once, the counter wraps after five errors. Any
                // other error is retried once too, while no retry was counted yet.
                if ((MediaPlayer.MEDIA_ERROR_SERVER_DIED == what && extra == 0)
                        || MediaPlayer.MEDIA_ERROR_IO == what) {
                    // Example: the first I/O error sets the count to 1 and retries without
                    // reporting; errors two to four are reported to the listener; the fifth sets
                    // the count back to 0, so the sixth retries again.
                    retryCount++;
                    if (1 == retryCount) {
                        retryPlayback();
                        return true;
                    } else if (5 <= retryCount) {
                        retryCount = 0;
                    }
                } else if (0 == retryCount++) {
                    retryPlayback();
                }

                SentryLogger.debugCapture("Error: " + what + "," + extra);

                if (mediaController != null) {
                    mediaController.hide();
                }
                if (errorMessageListener != null) {
                    // The listener always receives null instead of an error text.
                    errorMessageListener.onErrorMessage(null);
                }
                return true;
            }
        };

        bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Stored for getBufferPercentage, then passed on with the current player instead
                // of the callback's argument.
                bufferPercent = percent;
                if (bufferingUpdateCallback != null) {
                    bufferingUpdateCallback.onBufferingUpdate(mediaPlayer, percent);
                }
            }
        };

        infoListener = new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // Every info event is logged, but only buffering start and end become listener
                // calls; returning true marks each event as handled.
                SentryLogger.debugCapture("MediaPlayer event: what " + what + " extra " + extra);

                if (bufferingEventListener != null) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        bufferingEventListener.onBufferingStart();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        bufferingEventListener.onBufferingStop();
                    }
                }
                return true;
            }
        };

        surfaceCallback = new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                // Stored for the size check in the prepared callback.
                surfaceWidth = w;
                surfaceHeight = h;
                // Starts a prepared player once its size matches the new surface size, if start()
                // was asked for.
                if (mediaPlayer != null && playerReady && pendingStart && videoWidth == w && videoHeight == h) {
                    if (pendingSeekPosition != 0) {
                        mediaPlayer.seekTo(pendingSeekPosition);
                        pendingSeekPosition = 0;
                    }
                    mediaPlayer.start();
                    pendingStart = false;
                    if (mediaController != null) {
                        mediaController.show();
                    }
                }
            }

            public void surfaceCreated(SurfaceHolder holder) {
                // Opening needs both a surface and a URI; if setVideoURI came first, the player is
                // created here.
                surfaceHolder = holder;
                openVideo();
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player is released, not paused, so a new surface opens the stream again from
                // videoUri; pendingStart and pendingSeekPosition are kept through this.
                surfaceHolder = null;
                if (mediaController != null) mediaController.hide();
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        };

        this.context = context;
        setupView();
    }

    /**
     * Logs the names of known MediaPlayer error and info codes.
     */
    private void logPlaybackError(int what, int extra) {

        // what and extra are matched independently, and a value without a case logs nothing.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.d("Streaming Media", "MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                break;
        }
    }

    /**
     * Reopens the last URI and asks to start; setVideoURI leaves an unprepared player, so start()
     * only sets pendingStart and playback begins in the prepared callback. setVideoURI also clears
     * any pending seek, so no earlier position is restored.
     */
    private void retryPlayback() {
        try {
            setVideoURI(videoUri);
            start();
        } catch (Exception e) {
            SentryLogger.captureException(e);
        }
    }

    /**
     * Collects the audio tracks and passes them, with the selected audio track and the duration,
     * to the start listener; it is called from each player's prepared callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void notifyPlayerStart(MediaPlayer player) {

        MediaPlayer.TrackInfo[] track = null;
        // Stays -2 when the selected track can't be read, either below Lollipop or when the player
        // throws.
        int currentAudioTrackIndex = -2;

        if (Phone.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                track = player.getTrackInfo();
                if (Phone.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                    currentAudioTrackIndex = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                }
            } catch (RuntimeException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING, "Exception on getTrackInfo() call");
            }
        }

        String[] audioTracksName = null;
        int[] audioTrackIndex = null;
        if (track != null) {
            // Each audio track keeps its index in the full track list, which is the index
            // selectTrackId expects. Example: tracks video, audio 'en', text, audio 'ru' give
            // names [en, ru] and indexes [1, 3].
            int i, j, length = track.length;
            String[] audioTrackNameTemp = new String[length];
            int[] audioTrackIndexTemp = new int[length];

            for (i = 0, j = 0; i < length; i++) {
                if (track[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioTrackIndexTemp[j] = i;
                    audioTrackNameTemp[j] = track[i].getLanguage();
                    j++;
                }
            }
            // Trims the working arrays to the j audio tracks found; without track info both arrays
            // stay null, and with no audio tracks they are empty.
            audioTracksName = new String[j];
            System.arraycopy(audioTrackNameTemp, 0, audioTracksName, 0, j);
            audioTrackIndex = new int[j];
            System.arraycopy(audioTrackIndexTemp, 0, audioTrackIndex, 0, j);
        }

        int videoDuration = getDuration();
        if (playerStartListener != null) {
            playerStartListener.onPlayerStart(audioTracksName, audioTrackIndex, currentAudioTrackIndex, videoDuration);
        }
    }

    /**
     * Passes the index straight to the player, so it must come from the index list given to
     * onPlayerStart; the method returns true even when no player exists.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean selectTrackId(int track) {

        if (mediaPlayer != null) {
            mediaPlayer.selectTrack(track);
        }

        return true;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setVideoPath(String path) {
        // The path is taken as it is: its escapes belong to the stream's address.
        setVideoURI(Uri.parse(path));
    }

    /**
     * Needs the view to have layout params already, since it reads and changes them in place.
     */
    public void setVideoScale(int width, int height) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.height = height;
        lp.width = width;
        this.setLayoutParams(lp);
    }

    public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener l) {
        sizeChangeListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only when the parent leaves the dimension
        // unspecified; under AT_MOST or EXACTLY the view takes the full spec size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Example: desired 1280 gives 1280 under AT_MOST 1920 and 1920 under EXACTLY 1920; a mode with
     * no case returns desiredSize.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;

            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;

            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    public void setVideoViewAspect(int surfaceAspectId, int displayWidth, int displayHeight) {
        // A negative id keeps the current mode but still takes the new display size.
        if (surfaceAspectId >= 0) {
            aspectMode = surfaceAspectId;
        }
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        applyAspectRatio();
        invalidate();
    }

    @Override
    public void setVideoViewAspect(int surfaceAspectId) {
        if (surfaceAspectId >= 0) {
            aspectMode = surfaceAspectId;
        }
        applyAspectRatio();
    }

    @Override
    public void setVideoViewSize(int displayWidth, int displayHeight) {
        // Only stores the size; the layout changes on the next applyAspectRatio, for example
        // through resetVideoViewAspect.
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    @Override
    public void resetVideoViewAspect() {
        applyAspectRatio();
        invalidate();
    }

    public int getVideoViewAspect() {
        return aspectMode;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void applyAspectRatio() {
        double newDisplayWidth = displayWidth;
        double newDisplayHeight = displayHeight;

        // Returns with no layout change while either the display or the video size has a 0, which
        // also keeps the divisions below from dividing by zero.
        if (newDisplayWidth * newDisplayHeight == 0 || videoWidth * videoHeight == 0) {
            Log.e(tag, "Invalid surface size");
            return;
        }
        double videoAspectRatio = (double) videoWidth / videoHeight;
        SentryLogger.debugCapture("Size: " + videoWidth + "x" + videoHeight);
        double displayAspectRatio = newDisplayWidth / newDisplayHeight;

        // Each mode changes only the sizes it sets; any number without a case, such as the default
        // 3, leaves the display size as it is.
        switch (aspectMode) {
            case 0: // fit inside the display
                // Example: display 1920x1080 (ratio 1.78) and video 640x480 (ratio 1.33): the
                // display is wider, so the width becomes 1080 * 1.33 = 1440 and the result is
                // 1440x1080.
                if (displayAspectRatio < videoAspectRatio) {
                    newDisplayHeight = newDisplayWidth / videoAspectRatio;
                } else {
                    newDisplayWidth = newDisplayHeight * videoAspectRatio;
                }
                break;

            case 1: // fit to width
                // The width stays the display width, so the computed height may be larger than the
                // display.
                newDisplayHeight = displayWidth / videoAspectRatio;
                break;

            case 2: // fit to height
                newDisplayWidth = displayHeight * videoAspectRatio;
                break;

            case 4: // forced 16:9
                videoAspectRatio = 16d / 9d;
                if (displayAspectRatio < videoAspectRatio) {
                    newDisplayHeight = newDisplayWidth / videoAspectRatio;
                } else {
                    newDisplayWidth = newDisplayHeight * videoAspectRatio;
                }
                break;

            case 5: // forced 4:3
                videoAspectRatio = 4d / 3d;
                if (displayAspectRatio < videoAspectRatio) {
                    newDisplayHeight = newDisplayWidth / videoAspectRatio;
                } else {
                    newDisplayWidth = newDisplayHeight * videoAspectRatio;
                }
                break;

            case 6: // native video size
                newDisplayHeight = videoHeight;
                newDisplayWidth = videoWidth;
                break;

            case 8:
                // Only the height changes. Example: display 1920x1080 and video ratio 1.33: the
                // display is wider, so the height becomes 1080 * 1.33 = 1440 while the width stays
                // 1920.
                if (displayAspectRatio > videoAspectRatio) {
                    newDisplayHeight = displayHeight * videoAspectRatio;
                } else {
                    newDisplayHeight = displayWidth / videoAspectRatio;
                }
                break;

            case 9: // fit, then doubled
                if (displayAspectRatio < videoAspectRatio) {
                    newDisplayHeight = newDisplayWidth / videoAspectRatio;
                } else {
                    newDisplayWidth = newDisplayHeight * videoAspectRatio;
                }
                newDisplayHeight *= 2.0;
                newDisplayWidth *= 2.0;
                break;

            case 10: // fit, enlarged by 12%
                // Example: display 1920x1080 and a 4:3 video take the else branch: width = 1080 *
                // 1.33 * 1.12 = 1612.8 and height = 1080 * 1.12 = 1209.6.
                if (displayAspectRatio < videoAspectRatio) {
                    newDisplayHeight = newDisplayWidth / videoAspectRatio * 1.12;
                    newDisplayWidth = displayWidth * 1.12;
                } else {
                    newDisplayWidth = newDisplayHeight * videoAspectRatio * 1.12;
                    newDisplayHeight = displayHeight * 1.12;
                }
                break;

            case 11:
                // Uses the same height rule as mode 8, scaled by 1.12; the width is always the
                // display width times 1.12.
                if (displayAspectRatio > videoAspectRatio) {
                    newDisplayHeight = displayHeight * videoAspectRatio * 1.12;
                } else {
                    newDisplayHeight = displayWidth / videoAspectRatio * 1.12;
                }
                newDisplayWidth = displayWidth * 1.12;
                break;

            case 12:
                // Computes the same height as mode 1.
                newDisplayHeight = displayWidth / videoAspectRatio;
                break;
        }
        FrameLayout surfaceFrame = videoViewContainer;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // The view rounds up and the container rounds down, so 1612.8x1209.6 gives the view
        // 1613x1210 and the container 1612x1209.
        lp.width = (int) Math.ceil(newDisplayWidth);
        lp.height = (int) Math.ceil(newDisplayHeight);
        // The argument's static type is ViewGroup.LayoutParams, so this binds to the View
        // overload, not the FrameLayout one below; the container is sized separately just after.
        setLayoutParams(lp);
        if (surfaceFrame != null) {
            // The cast needs the container's own layout params to be FrameLayout.LayoutParams.
            FrameLayout.LayoutParams lpl = ((FrameLayout.LayoutParams) surfaceFrame.getLayoutParams());
            lpl.gravity = Gravity.CENTER;
            lpl.width = (int) Math.floor(newDisplayWidth);
            lpl.height = (int) Math.floor(newDisplayHeight);
            surfaceFrame.setLayoutParams(lpl);
        }
    }

    private void setupView() {
        videoWidth = 0;
        videoHeight = 0;
        // Registers the surface callback that opens and releases the player; focus is requested so
        // remote keys reach onKeyDown.
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        // Clears any deferred start or seek, so start() and seekTo() belong after this call, not
        // before it; a player opens now only if a surface already exists.
        pendingStart = false;
        pendingSeekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // Clears the flag before releasing, so later calls store pending state instead of
            // using the player.
            playerReady = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void openVideo() {
        // Does nothing until both the URI and the surface are present.
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // ask the music player to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);

        // Any previous player is reset and released first; exceptions there are ignored, since the
        // old player is dropped either way.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            // Listeners are attached before prepareAsync, so the prepared and error callbacks of
            // this player reach this view.
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            playerReady = false;
            SentryLogger.debugCapture(tag, "reset duration to -1 in openVideo", SentryLogger.DEBUG);
            // The duration is unknown until getDuration reads it from the prepared player.
            duration = -1;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            mediaPlayer.setOnInfoListener(infoListener);
            bufferPercent = 0;
            mediaPlayer.setDataSource(videoUri.toString());
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();

            // Anchors the controller to the new player; it stays disabled until the prepared
            // callback enables it.
            attachMediaController();
        }
        catch (IOException | IllegalArgumentException | SecurityException e) {
            SentryLogger.debugCapture(tag + " Unable to open content: " + videoUri + e.getMessage(), SentryLogger.ErrorLevel.WARNING);
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        catch(Exception e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR, "On mMediaPlayer init (openVideo)");
        }
    }

    public void setOnCompletionListener(ISurfaceViewImpuls.OnVideoCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    @Override
    public void setOnErrorListener(ISurfaceViewImpuls.OnErrorMessageListener listener) {
        errorMessageListener = listener;
    }

    @Override
    public void setOnPlayingStartListener(ISurfaceViewImpuls.OnPlayerStartListener listener) {
        playerStartListener = listener;
    }

    @Override
    public void setOnBufferingEventListener(ISurfaceViewImpuls.OnBufferingEventListener listener) {
        bufferingEventListener = listener;
    }

    public void setMediaController(ImpulsMediaController controller) {
        // The old controller is hidden before the swap; the new one is anchored only if a player
        // exists.
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    protected void attachMediaController() {
        // Does nothing until both a player and a controller exist; openVideo and
        // setMediaController each call it, so the two can be set in either order.
        if (mediaPlayer != null && mediaController != null) {

            mediaController.setMediaPlayer(this);

            ViewGroup anchorView;

            // Anchors to the parent, or to the grandparent when the parent is not a ViewGroup;
            // with neither, it logs and leaves the controller unanchored.
            if (getParent() instanceof ViewGroup) {
                anchorView = (ViewGroup) this.getParent();
            } else if (getParent() != null && getParent().getParent() instanceof ViewGroup) {
                anchorView = (ViewGroup) this.getParent().getParent();
            } else {
                SentryLogger.captureException(new Exception("parent of ImpulsSurfaceView is not instanceof ViewGroup"));
                return;
            }

            mediaController.setAnchorView(anchorView);
            // The controller is enabled only once the player is prepared.
            mediaController.setEnabled(playerReady);
        }
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        // Called from the internal buffering listener, which also updates bufferPercent.
        bufferingUpdateCallback = l;
    }

    /**
     * Called from the internal prepared callback after the start listener and before any deferred
     * seek or start.
     */
    @Deprecated
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Toggles the controller only for a prepared player, and returns false so the touch is not
        // consumed.
        if (playerReady && mediaPlayer != null && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (playerReady && mediaPlayer != null && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    /**
     * Handles remote control keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // -- keys that are not handled here
        if (!playerReady
                || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_CALL
                || keyCode == KeyEvent.KEYCODE_ENDCALL) {

            return super.onKeyDown(keyCode, event);
        }

        // Without a player or a controller, every key is just passed on.
        if (mediaPlayer != null && mediaController != null) {

            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // -- play/pause
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    // Entry already required playerReady, so start() plays at once instead of
                    // deferring.
                    start();
                    mediaController.hide();
                }
                // Only play/pause consumes the key; stop and other keys still reach super, and a
                // stop key while paused toggles the controller instead.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
                // -- stop only pauses
                pause();
                mediaController.show();
            } else {
                // -- any other key toggles the media controller
                toggleMediaController();
            }

        } // -- event is still passed on

        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaController() {
        // Callers make sure mediaController is not null before calling this.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    public void start() {
        // Before the player is prepared this only records the request; the prepared callback or
        // surfaceChanged starts playback later.
        if (mediaPlayer != null && playerReady) {
            mediaPlayer.start();
            pendingStart = false;
        } else {
            pendingStart = true;
        }
    }

    public void pause() {
        try {
            // isPlaying is asked only of a prepared player; an IllegalStateException from the
            // player is swallowed.
            if (mediaPlayer != null && playerReady && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
        }

        // Cleared even when nothing was paused, which cancels a start that was waiting for
        // preparation.
        pendingStart = false;
    }

    public int getDuration() {
        if (mediaPlayer != null && playerReady) {
            // Example: the first call on a prepared player stores its duration, say 120000 ms, and
            // later calls return that cache; a stored value of 0 or less is fetched again on each
            // call, and when the player is not ready the value goes back to -1.
            if (duration <= 0) {
                duration = mediaPlayer.getDuration();
            }
        } else {
            duration = -1;
        }
        return duration;
    }

    public int getCurrentPosition() {
        // Returns 0 while no prepared player exists; the prepared callback reads 0 as not yet
        // played.
        if (mediaPlayer != null && playerReady) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int msec) {
        // Before preparation the position is kept and applied later by the prepared callback or
        // surfaceChanged; a second early call overwrites the first.
        if (mediaPlayer != null && playerReady) {
            mediaPlayer.seekTo(msec);
        } else {
            pendingSeekPosition = msec;
        }
    }

    public void stop() {
        stopPlayback();
    }

    @Override
    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // Gives the container the same layout params object as this view; this overload is chosen
        // only when the argument's static type is FrameLayout.LayoutParams.
        if (videoViewContainer != null) {
            videoViewContainer.setLayoutParams(layoutParams);
        }
        super.setLayoutParams(layoutParams);
    }

    // -- MediaPlayerControl --
    public boolean isPlaying() {
        boolean ret = false;

        // Exceptions from the player are logged and reported as not playing.
        if (mediaPlayer != null && playerReady) {
            try {
                ret = mediaPlayer.isPlaying();
            } catch (Exception e) {
                SentryLogger.captureException(e);
            }
        }
        return ret;
    }

    public int getBufferPercentage() {
        // Reports the last buffering percent while a player exists, even before it is prepared.
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }

    public boolean canPause() {
        return true;
    }

    /**
     * The controller is told that seeking is unavailable in both directions, while seekTo still
     * passes positions to the player.
     */
    public boolean canSeekBackward() {
        return false;
    }

    public boolean canSeekForward() {
        return false;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public boolean isFullScreen() {
        return false;
    }

    public void toggleFullScreen() {
        // Ignore
    }

    /**
     * Calls are ignored, so this method never changes the view's drawing cache setting.
     */
    @Override
    public void setWillNotCacheDrawing(boolean willNotCacheDrawing) {
    }

    /**
     * Called on each video size change from the player, before the surface is resized; it gets no
     * size, so implementations read getVideoWidth and getVideoHeight.
     */
    public interface OnVideoSizeChangeListener {
        void onVideoSizeChange();
    }


}
