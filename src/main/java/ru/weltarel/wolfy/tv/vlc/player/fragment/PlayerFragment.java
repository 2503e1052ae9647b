/*
 * Builds its whole view in code: a frame holding an ImpulsSurfaceView and, when made through
 * newInstance, a second frame for a child HudFragment. The HUD calls back through the
 * MessagePlayer methods (play/pause, aspect, audio track, seek, progress visibility), and the
 * fragment drives the HUD through IMessageHud. A main-thread handler reruns the progress runnable
 * each second from onResume until onPause, and posts showHud once playback starts. Playback starts
 * in onCreateView from the intent location and stops in onDestroyView.
 */
package ru.weltarel.wolfy.tv.vlc.player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.appcore.video.ImpulsMediaController;
import ru.weltarel.wolfy.tv.appcore.video.ImpulsSurfaceView;

/**
 * Plays the stream of its activity's intent ({@link PlayerActivity#LOCATION}) through the
 * platform's MediaPlayer, and tells a HUD its progress. Made by {@link #newInstance()} it shows a
 * HUD of its own; as part of a split control the HUD is set from outside.
 */
@Deprecated
public class PlayerFragment extends Fragment implements HudFragment.MessagePlayer {

    private static final String WITH_HUD = "withHud";
    private static final String HUD_TAG = "hud";
    /**
     * Period of the progress loop, in milliseconds.
     */
    private static final int PROGRESS_PERIOD_MS = 1000;

    private ImpulsSurfaceView player;
    private IMessageHud hud;
    /**
     * Ids from the last start callback; null when the player gave none, which leaves
     * onAudioSubClick doing nothing.
     */
    private int[] audioTrackIds;
    /**
     * An index into audioTrackIds, not a track id.
     */
    private int audioTrack;
    private int aspect;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showHud = new Runnable() {
        @Override
        public void run() {
            if (hud != null) hud.showOverlayHud(true);
        }
    };
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (hud != null && player != null && hud.isProgressShowAble()) {
                hud.updateOverlayProgress(player.getDuration(), player.getCurrentPosition());
                hud.updateOverlayPausePlay(player.isPlaying());
            }
            // Reposts itself whether or not anything was updated, so the loop runs until
            // removeCallbacks in onPause or onProgressBarShowing.
            handler.postDelayed(this, PROGRESS_PERIOD_MS);
        }
    };

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(WITH_HUD, true);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        FrameLayout videoFrame = new FrameLayout(getActivity());
        root.addView(videoFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The surface view is given the frame it is sized in; both fill the root.
        player = new ImpulsSurfaceView(getActivity(), videoFrame);
        videoFrame.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setOnPlayingStartListener(new ISurfaceViewImpuls.OnPlayerStartListener() {
            @Override
            public void onPlayerStart(@Nullable String[] audioTrackNames, @Nullable int[] audioTrackIds, int selectedTrackId, int duration) {
                PlayerFragment.this.audioTrackIds = audioTrackIds;
                if (hud != null) {
                    hud.initUI();
                    // Seeking is offered only for a positive duration; a stream reporting 0 or -1
                    // has no length to seek in.
                    hud.updateSeekableEnabled(duration > 0);
                }
                // The player starts once this returns, and the HUD picks its fade by that state.
                handler.post(showHud);
            }
        });
        // A tap or the remote's keys show the HUD through the player's media controller; while
        // playing it fades by itself.
        player.setMediaController(new ImpulsMediaController(getActivity()) {
            @Override
            public void show(int timeoutMs) {
                showHud.run();
            }

            @Override
            public void hide() {
                // Hide also shows the HUD; hiding is left to the HUD's own fading.
                showHud.run();
            }
        });
        // Only newInstance sets WITH_HUD; a fragment made otherwise has no HUD of its own and gets
        // one through setHudMessageInterface.
        if (getArguments() != null && getArguments().getBoolean(WITH_HUD)) {
            FrameLayout hudFrame = new FrameLayout(getActivity());
            hudFrame.setId(R.id.hudPlaceholder);
            root.addView(hudFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            HudFragment hudFragment = new HudFragment();
            hudFragment.setMessagePlayerListener(this);
            // The HUD's listener is taken before the commit, so hud is set even before the child
            // fragment is attached.
            setHudMessageInterface(hudFragment.getChangesListener());
            // The frame keeps its id, so after a recreation this replaces the restored HUD.
            getChildFragmentManager().beginTransaction().replace(hudFrame.getId(), hudFragment, HUD_TAG).commit();
        }
        // Without a location, nothing is played.
        String location = getActivity().getIntent().getStringExtra(PlayerActivity.LOCATION);
        if (location != null) {
            player.setVideoPath(location);
            player.start();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the progress loop at once; onPause removes it again.
        handler.post(progress);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(progress);
        // Also drops a pending showHud, so a post from the start callback does not reach the HUD
        // after pause.
        handler.removeCallbacks(showHud);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops playback along with the view; a new view starts the stream again in onCreateView.
        player.stop();
        super.onDestroyView();
    }

    public void setHudMessageInterface(IMessageHud hud) {
        this.hud = hud;
    }

    /**
     * "stopPlayback" stops the stream.
     */
    public void fragmentCommand(String command) {
        if ("stopPlayback".equals(command) && player != null) player.stop();
    }

    @Override
    public void onProgressBarShowing(boolean show) {
        // Removing first keeps a repeated true from starting a second loop.
        handler.removeCallbacks(progress);
        if (show) handler.post(progress);
    }

    /**
     * The next of the picture's aspect modes 0 to 6.
     */
    @Override
    public void onResizePlayerClick() {
        // Wraps from 6 back to 0; for example 5 goes to 6, then 0.
        aspect = (aspect + 1) % 7;
        player.setVideoViewAspect(aspect);
    }

    @Override
    public void onPlayPauseClick() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        // Updated after the call, so the HUD shows the state the player reports afterwards, and
        // the HUD is shown.
        if (hud != null) {
            hud.updateOverlayPausePlay(player.isPlaying());
            hud.showOverlayHud(true);
        }
    }

    /**
     * The next audio track.
     */
    @Override
    public void onAudioSubClick() {
        if (audioTrackIds != null && audioTrackIds.length > 0) {
            // Cycles by index: with ids {3, 5} and index 0, the first press selects 5 and the next
            // selects 3.
            audioTrack = (audioTrack + 1) % audioTrackIds.length;
            player.selectTrackId(audioTrackIds[audioTrack]);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Seeks there when the stream has a length; returns whether it has.
     */
    @Override
    public boolean onProgressChanged(int progress) {
        // A duration of 0 or less means there is no known length; otherwise the progress goes to
        // seekTo unchanged.
        boolean seekable = player.getDuration() > 0;
        if (seekable) player.seekTo(progress);
        return seekable;
    }
}
