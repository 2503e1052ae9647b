package ru.weltarel.wolfy.tv.vlc.player.fragment;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    public void theHudFollowsThePlayersTimeAndPlayPause() throws Exception {
        String url = "http://stream.test/live%2B1.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 100));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra(PlayerActivity.LOCATION, url);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, start).setup().get();
        TestHost.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.video_container) != null);
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_container);
        TestHost.await(() -> player.getChildFragmentManager().getFragments().size() == 1);
        ImpulsSurfaceView surface = find(player.getView());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isPlaying());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View hud = player.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("10:00", ((TextView) hud.findViewById(R.id.player_overlay_length)).getText().toString());
        assertEquals("00:03", ((TextView) hud.findViewById(R.id.player_overlay_time)).getText().toString());
        hud.findViewById(R.id.player_overlay_play).performClick();
        assertFalse(player.isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", ((TextView) hud.findViewById(R.id.player_overlay_time)).getText().toString());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 0, 0);
        assertFalse(player.isPlaying());
    }

    private static ImpulsSurfaceView find(android.view.View view) {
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
