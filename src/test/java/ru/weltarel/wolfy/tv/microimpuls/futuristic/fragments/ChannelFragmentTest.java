/*
 * Drives the TV main screen's channel screen under Robolectric, with a StandInMiddleware server
 * behind it and ShadowMediaPlayer doing the playback. setUp starts the server and registers media
 * for four stream URLs. It then opens MainScreenActivity logged in. Each test opens a channel by
 * posting RequestStartPlayerAndUpdateNavigation on the default bus, then finds the ChannelFragment
 * by REPLACED_FRAGMENT_TAG and its PlayerFragment or ProgramFragment among the child fragments.
 * Playback state is read through reflection on the player, and idle advances the main looper so
 * delayed UI work runs. tearDown hands the server to TestHost.finish.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import im.micro.dimm.R;
import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.ServerEndpoints;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ProgramInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV UI's channel screen, with Robolectric's MediaPlayer standing in for the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {

    private StandInMiddleware server;
    /**
     * The controller is kept so aChannelPlayingWhenLeftPlaysWhenBack can call recreate, after
     * which activity must be read from it again.
     */
    private ActivityController<MainScreenActivity> controller;
    private MainScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        TestHost.bindTvService();
        // Each channel the tests may play gets MediaInfo keyed by the same URL form the app builds
        // from ServerEndpoints.getApiUrl(), with a 3600000 ms duration and a 100 ms preparation
        // delay; channel 999 is left out on purpose, so it has no media.
        for (String channel : new String[]{"101", "102", "201", "301"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerEndpoints.getApiUrl() + "/streams/" + channel + ".m3u8"),
                    new ShadowMediaPlayer.MediaInfo(3600000, 100));
        }
        // The pair 1001 and 1234 is the login that MiddlewareRequestsTest shows the server
        // accepting.
        controller = TestHost.openTvMain("1001", "1234");
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finish(server);
    }

    /**
     * A channel card chosen, as the categories and search screens post it.
     */
    private ChannelFragment open(int channelId, int parentControl) throws Exception {
        // The "url", "" and null arguments are passed as they stand; only the parent-control flag
        // and channel id vary between tests.
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, "url", "", null));
        // With parentControl 0 the screen opens at once, so this waits for the fragment and its
        // view; with a nonzero value a PIN dialog comes first and the returned screen() may still
        // be null.
        if (parentControl == 0) TestHost.await(() -> screen() != null && screen().getView() != null);
        return screen();
    }

    private ChannelFragment screen() {
        // Looks the fragment up by the activity's replace tag, so whatever screen currently
        // replaces the content is found.
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(MainScreenActivity.REPLACED_FRAGMENT_TAG);
        // Gives null both when nothing holds the tag and when another fragment type does, which is
        // how the tests see that the channel screen was left.
        return screen instanceof ChannelFragment ? (ChannelFragment) screen : null;
    }

    /**
     * Returns the first child fragment of the open channel screen that is an instance of type, or
     * null; it calls screen() unchecked, so a ChannelFragment must be open.
     */
    private <T extends Fragment> T child(Class<T> type) {
        for (Fragment child : screen().getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) return type.cast(child);
        }
        return null;
    }

    private boolean playing() throws Exception {
        // Reads PlayerFragment's private player field by reflection, so renaming that field or
        // changing its type away from ISurfaceViewImpuls breaks every playing() check.
        java.lang.reflect.Field player = PlayerFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        return ((ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls) player.get(child(PlayerFragment.class))).isPlaying();
    }

    private void idle(int seconds) {
        // Moves the main looper's clock forward by the given seconds, running every posted and
        // delayed task due in that span, such as the 100 ms preparation delay set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theChannelPlaysPausesAndItsOverlayHidesOnlyWhilePlaying() throws Exception {
        ChannelFragment channel = open(201, 0);
        // Channel 201's name in the server's list is expected to be Мультимир.
        assertEquals("Мультимир", ((TextView) channel.getView().findViewById(R.id.channelNameTextViewCh)).getText().toString());
        View player = child(PlayerFragment.class).getView();
        // A click on playerShadow starts playback; idle(1) lets the preparation delay pass before
        // isPlaying is read.
        player.findViewById(R.id.playerShadow).performClick();
        idle(1);
        assertTrue(playing());
        View controls = player.findViewById(R.id.progress_overlay);
        player.findViewById(R.id.player_overlay_play).performClick();
        assertFalse(playing());
        // While paused, six seconds pass and progress_overlay must still be VISIBLE.
        idle(6);
        assertEquals(View.VISIBLE, controls.getVisibility());
        player.findViewById(R.id.player_overlay_play).performClick();
        idle(1);
        assertTrue(playing());
        // After playback resumes, the same six seconds must hide the overlay, which is the "only
        // while playing" half of the test name.
        idle(6);
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    @Test
    public void aChannelGoneFromTheListsOpensWithoutANameOrAStream() throws Exception {
        // Channel 999 has neither a row nor registered media, so the screen shows an empty name
        // and the player never starts.
        ChannelFragment channel = open(999, 0);
        assertEquals("", ((TextView) channel.getView().findViewById(R.id.channelNameTextViewCh)).getText().toString());
        assertFalse(playing());
    }

    @Test
    public void aParentControlledChannelAsksThePinOnceAnHour() throws Exception {
        // With parentControl 1 the post does not open the screen straight away, so open returns
        // null and the PIN dialog is awaited instead.
        assertNull(open(301, 1));
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pin.findViewById(R.id.editTextPin)).setText("0000");
        // The code 0000 typed before this click is the parent code that MiddlewareRequestsTest
        // sees stored at login.
        pin.findViewById(R.id.button_yes).performClick();
        TestHost.await(() -> screen() != null);
        // onTvClick leaves the channel screen; ShadowAlertDialog.reset then forgets the earlier
        // dialog, so the later null check sees only a newly shown one.
        activity.onTvClick(null);
        TestHost.await(() -> screen() == null);
        ShadowAlertDialog.reset();
        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(1, 301, "url", "", null));
        TestHost.await(() -> screen() != null);
        // Opening the same controlled channel again shows no PIN dialog, the code having been
        // accepted once already.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void pressOk() {
        // Sends DPAD_CENTER straight to the activity's onKeyDown, the path a remote's OK key
        // takes.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void theRemotesKeyTogglesFullScreenWhereTheSizeButtonResizesAndBackLeavesIt() throws Exception {
        ChannelFragment channel = open(101, 0);
        // fragment2 holds the programme list; its turning GONE is what marks full screen here.
        View programmes = channel.getView().findViewById(R.id.fragment2);
        pressOk();
        TestHost.await(() -> programmes.getVisibility() == View.GONE);
        View player = child(PlayerFragment.class).getView();
        ViewGroup video = player.findViewById(R.id.vlcContainer);
        View surface = video.getChildAt(0);
        // Waits for the video container to be laid out, so the first surface size read is the one
        // filling it.
        TestHost.await(() -> video.getWidth() > 0);
        String filled = surface.getLayoutParams().width + "x" + surface.getLayoutParams().height;
        player.findViewById(R.id.player_overlay_size).performClick();
        // The size button must change the surface's width x height string from the filled one.
        assertNotEquals(filled, surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
        // OK toggles: the second press brings the list back and the third hides it again.
        pressOk();
        TestHost.await(() -> programmes.getVisibility() == View.VISIBLE);
        pressOk();
        TestHost.await(() -> programmes.getVisibility() == View.GONE);
        // Back from full screen leaves the channel screen; channel 102 then opens with its list
        // VISIBLE, so full screen does not carry over to the next channel.
        activity.onBackPressed();
        TestHost.await(() -> screen() == null);
        View next = open(102, 0).getView().findViewById(R.id.fragment2);
        idle(1);
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    /**
     * Builds one string per adapter row: programName for programme rows, else android.R.id.text1,
     * which holds the single row shown when a channel has no programmes.
     */
    private List<String> programmes() {
        // The fragment's tag gives the list its own id.
        StickyListHeadersListView list = (StickyListHeadersListView) child(ProgramFragment.class).getView();
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getWrappedList().getAdapter();
        // A null adapter gives an empty list instead of an exception, so awaits on programmes()
        // keep polling until the data arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getWrappedList());
            TextView name = row.findViewById(R.id.programName);
            rows.add(name != null ? name.getText().toString() : ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theProgrammesOpenTheirInfoScreen() throws Exception {
        open(102, 0);
        // Channel 102 has no programmes, so its list is only the channelHasNoProgram row.
        TestHost.await(() -> programmes().equals(List.of(activity.getString(R.string.channelHasNoProgram))));
        activity.onTvClick(null);
        TestHost.await(() -> screen() == null);
        open(101, 0);
        // Channel 101's day is expected as these four programmes in this order.
        TestHost.await(() -> programmes().equals(List.of("Ночные новости", "Утро", "Полдень", "Вечер")));
        StickyListHeadersListView list = (StickyListHeadersListView) child(ProgramFragment.class).getView();
        // A header view at position 0 shows the list is grouped under sticky headers.
        assertTrue(list.getAdapter().getHeaderView(0, null, list) != null);
        // Position 1 is the second programme, Утро; the click starts ProgramInfoActivity, and its
        // intent is taken from the application shadow and built into a real activity below.
        list.getWrappedList().performItemClick(null, 1, 1);
        Intent info = shadowOf(activity.getApplication()).getNextStartedActivity();
        ProgramInfoActivity screen = Robolectric.buildActivity(ProgramInfoActivity.class, info).setup().get();
        assertEquals("Утро", ((TextView) screen.findViewById(R.id.programName)).getText().toString());
        assertEquals("Первый новостной", ((TextView) screen.findViewById(R.id.channelNameTextViewCh)).getText().toString());
        assertEquals("06:00 – 12:00", ((TextView) screen.findViewById(R.id.programTime)).getText().toString());
        assertEquals("Новости и погода", ((TextView) screen.findViewById(R.id.subscription)).getText().toString());
        // The return button must finish the info screen.
        screen.findViewById(R.id.returnButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aChannelPlayingWhenLeftPlaysWhenBack() throws Exception {
        open(201, 0);
        child(PlayerFragment.class).getView().findViewById(R.id.playerShadow).performClick();
        idle(1);
        assertTrue(playing());
        // recreate destroys and rebuilds the activity as a configuration change does, so activity
        // is read again and the channel must be playing after one more second.
        controller.recreate();
        activity = controller.get();
        TestHost.await(() -> screen() != null && child(PlayerFragment.class) != null);
        idle(1);
        assertTrue(playing());
    }
}
