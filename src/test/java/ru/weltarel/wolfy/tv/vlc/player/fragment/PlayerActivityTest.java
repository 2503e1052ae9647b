/*
 * Runs PlayerActivity under Robolectric, with ShadowMediaPlayer given each test URL's media info:
 * a duration of 600000 ms and a preparation delay of 100 ms. Each test builds the activity with
 * the URL in the LOCATION extra. play() then waits for the PlayerFragment and its child HUD
 * fragment, calls surfaceCreated on the fake surface holder and checks that playback has begun.
 * Time moves only when idle() advances the main looper's clock, so each time and visibility check
 * follows a known number of milliseconds.
 */
package ru.weltarel.wolfy.tv.vlc.player.fragment;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.appcore.video.ImpulsSurfaceView;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The split-control player, with Robolectric's MediaPlayer standing in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void theHudFollowsThePlayersTimeAndPlayPauseFadesWhilePlayingAndComesBack() throws Exception {
        String url = "http://stream.test/live%2B1.m3u8";
        // 600000 ms shows as 10:00 in the HUD's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 100));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra(PlayerActivity.LOCATION, url);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, start).setup();
        PlayerFragment player = play(controller.get());
        View hud = player.getChildFragmentManager().getFragments().get(0).getView();
        idle(3000);
        assertEquals("10:00", ((TextView) hud.findViewById(R.id.player_overlay_length)).getText().toString());
        // With 200 ms in play() and 3000 here, the time reads 00:03.
        assertEquals("00:03", ((TextView) hud.findViewById(R.id.player_overlay_time)).getText().toString());
        View controls = hud.findViewById(R.id.progress_overlay);
        idle(2000);
        // After two more seconds of playing, the controls have faded to INVISIBLE.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        ImpulsSurfaceView surface = find(player.getView());
        // A touch on the surface brings them back.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(5000);
        // After 5000 ms more, a D-pad centre press leaves them VISIBLE.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, controls.getVisibility());

        hud.findViewById(R.id.player_overlay_play).performClick();
        // The play button pauses the stream.
        assertFalse(player.isPlaying());
        idle(5000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // While paused, the controls stay VISIBLE and the time stops at 00:10: 0.2 + 3 + 2 + 5 s
        // played before the pause.
        assertEquals("00:10", ((TextView) hud.findViewById(R.id.player_overlay_time)).getText().toString());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // A surface change while paused does not start playback again.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 0, 0);
        assertFalse(player.isPlaying());

        controller.recreate();
        player = play(controller.get());
        // After recreate, the new PlayerFragment has one child fragment, so the HUD is not added
        // twice.
        assertEquals(1, player.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void aStreamThatFailsForGoodIsOpenedAgainOnceOnly() throws Exception {
        String url = "http://stream.test/broken.m3u8";
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(600000, 100);
        // The error comes 1000 ms into playback, with MEDIA_ERROR_UNKNOWN as what and
        // MEDIA_ERROR_UNSUPPORTED as extra.
        broken.scheduleErrorAtOffset(1000, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), broken);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra(PlayerActivity.LOCATION, url);
        play(Robolectric.buildActivity(PlayerActivity.class, start).setup().get());
        idle(30000);
        // Openings are counted by the music-service command broadcasts, one for each opening; 2
        // means the first try plus a single retry in 30 s.
        long opens = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.android.music.musicservicecommand".equals(intent.getAction())).count();
        assertEquals(2, opens);
    }

    /**
     * The surface comes up, as the device's decoder would bring it, and the stream plays.
     */
    private static PlayerFragment play(PlayerActivity activity) throws Exception {
        TestHost.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.video_container) != null);
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_container);
        // The HUD child fragment and the view must both exist before the surface can be found.
        TestHost.await(() -> player.getChildFragmentManager().getFragments().size() > 0 && player.getView() != null);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(find(player.getView())).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated; the 200 ms idle then covers the 100 ms
        // preparation delay.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        idle(200);
        assertTrue(player.isPlaying());
        return player;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running each task that falls due in that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ImpulsSurfaceView find(android.view.View view) {
        // Searches depth-first and returns the first ImpulsSurfaceView, or null when there is
        // none.
        if (view instanceof ImpulsSurfaceView) return (ImpulsSurfaceView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImpulsSurfaceView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
