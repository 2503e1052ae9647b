/*
 * Drives the app's phone UI under Robolectric against a StandInMiddleware server. Before each
 * test, TestHost resets, starts that server, binds the TV service and opens MainActivity with the
 * credentials 1001 and 1234. Playback requests are posted on the event bus as the channels tab
 * posts them, and the VideoPlayer intent that follows is taken from the shadow application's
 * queue. The player is then built as an activity so its views, result intent and reloads can be
 * checked. Private player fields are read by reflection through field(), and each wait on
 * background work polls through TestHost.await.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.ServerEndpoints;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.AccountingService;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.TvProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the phone UI, after a login to the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    /**
     * Started fresh in setUp and handed to TestHost.finish in tearDown; its statistics list holds
     * what AccountingService sent, read in the first test.
     */
    private StandInMiddleware server;
    /**
     * Player results are fed back into this activity by receiveResult, which drives the failure
     * counting in the second test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and the service binds, so nothing left by an earlier test
        // carries into this one.
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
        TestHost.bindTvService();
        main = TestHost.openMain("1001", "1234").get();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed ones included, so the server is always
        // finished.
        TestHost.finish(server);
    }

    /**
     * A tap on a channel of the list, as the channels tab posts it.
     */
    private Intent play(int channelId, String url, int parentControl) {
        // Returns the next activity the application started, or null when none was, as when a PIN
        // prompt stands in the way: play(301, url, 1) gives null until the PIN is accepted.
        BusProvider.postDefault(new RequestStartPlayerEvent(parentControl, channelId, url, "Кинозал"));
        // getNextStartedActivity removes the intent from the queue, so a later call sees only
        // activities started after this one.
        return shadowOf(app).getNextStartedActivity();
    }

    private void enterPin(String pin) {
        // Works on the newest alert dialog, so it must follow the call that opened the PIN prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextPin)).setText(pin);
        // The PIN is read from editTextPin when button_yes is clicked, so the text must be set
        // first.
        dialog.findViewById(R.id.button_yes).performClick();
    }

    /**
     * The player runs and is left at once, as a stream that fails to start would be.
     */
    private Intent runAndLeave(Intent start, boolean decoderError) throws Exception {
        // setup() runs create, start and resume, so the player has loaded its intent's URL before
        // it is left.
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, start).setup();
        if (decoderError) {
            // getDeclaredMethod looks only at VideoPlayer's own declarations, so this finds the
            // method only because VideoPlayer declares it; setAccessible is needed because it is
            // protected.
            Method error = VideoPlayer.class.getDeclaredMethod("handleHardwareAccelerationError");
            error.setAccessible(true);
            error.invoke(player.get());
        }
        // Back ends the player through exit(RESULT_OK), which sets the result this method returns
        // for the caller to hand to MainActivity.
        player.get().onBackPressed();
        return shadowOf(player.get()).getResultIntent();
    }

    @Test
    public void aParentControlledChannelAsksThePinOncePlaysLiveAndSendsStatistics() throws Exception {
        String url = ServerEndpoints.getApiUrl() + "/streams/301.m3u8";
        // With the flag at 1 no player starts yet; the PIN prompt comes first.
        assertNull(play(301, url, 1));
        enterPin("9999");
        // A wrong PIN gives the codeIncorrect toast and still starts no activity.
        assertEquals(app.getString(R.string.codeIncorrect), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        play(301, url, 1);
        enterPin("0000");
        // After the PIN 0000 the player starts, with the channel's URL as the intent's data.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), start.getComponent().getClassName());
        assertEquals(url, start.getDataString());
        // A third request for the same channel starts the player at once, with no PIN entered, so
        // an accepted PIN holds for later requests.
        start = play(301, url, 1);
        assertEquals(url, start.getDataString());

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, start).setup().get();
        assertEquals("Кинозал", ((android.widget.TextView) field(player, "mTitle")).getText().toString());
        // A live channel: the event's title shows and the seek bar is GONE.
        assertEquals(View.GONE, ((View) field(player, "mSeekbar")).getVisibility());

        Intent statistics;
        // Other services may have been started before it, so intents are skipped until
        // AccountingService's; if none is queued, getNextStartedService gives null and the loop
        // ends in a NullPointerException.
        do {
            statistics = shadowOf(app).getNextStartedService();
        } while (!AccountingService.class.getName().equals(statistics.getComponent().getClassName()));
        org.robolectric.android.controller.ServiceController<AccountingService> accounting =
                Robolectric.buildService(AccountingService.class, statistics).create().startCommand(0, 1);
        // Statistics reach the server off the main thread, so this polls until one is recorded;
        // its cid is the channel id 301.
        TestHost.await(() -> !server.statistics.isEmpty());
        assertEquals("301", server.statistics.get(0).get("cid"));
        // The next start, as the next channel gives, ends the last one's polling thread.
        java.lang.reflect.Field executor = AccountingService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // The executor of the first start is read before the second start replaces it.
        java.util.concurrent.ExecutorService last = (java.util.concurrent.ExecutorService) executor.get(accounting.get());
        accounting.startCommand(0, 2);
        assertTrue(last.isShutdown());
    }

    @Test
    public void threeQuickFailuresShowTheProblemWithALinkThatOpensAndADecoderErrorTurnsTheSwitchOff() throws Exception {
        String url = ServerEndpoints.getApiUrl() + "/streams/101.m3u8";
        // Three rounds of channel 101 without a PIN, each run and left at once; only the third
        // (failure == 2) also raises the decoder error.
        for (int failure = 0; failure < 3; failure++) {
            Intent start = play(101, url, 0);
            // receiveResult hands the player's result to MainActivity as onActivityResult would;
            // after the third, the problem dialog is expected.
            shadowOf(main).receiveResult(start, Activity.RESULT_OK, runAndLeave(start, failure == 2));
        }
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Проблема воспроизведения видеопотока", String.valueOf(shadowOf(problem).getTitle()));
        WebView page = (WebView) shadowOf(problem).getView();
        // The dialog's view is a WebView loaded with HTML data, and the first href in it is taken
        // as the link to follow.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(page).getLastLoadData().data);
        assertTrue(link.find());
        // Both that link and any other URL, given to the page's WebViewClient, start an activity
        // whose data is the URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        assertEquals(link.group(1), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://help.test/");
        assertEquals("https://help.test/", shadowOf(app).getNextStartedActivity().getDataString());
        // The decoder error of the third run turns hardware acceleration off; the default true
        // makes a missing key fail the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.preferenceKeyEnablePlayerHWAcceleration), true));
    }

    @Test
    public void anArchiveProgrammeShowsTheSeekBarAndASeekReloadsFromTheServerKeepingItsTime() throws Exception {
        ViewGroup tabs = main.findViewById(R.id.tabButtonsContainer);
        // The programme tab is found by the toggle's on-text, and clicked.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("Телепрограмма".equals(((ToggleButton) tabs.getChildAt(i)).getTextOn().toString())) tabs.getChildAt(i).performClick();
        }
        BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(101));
        // Waits until the guide fragment has a view and its list shows four programmes for channel
        // 101.
        TestHost.await(() -> guide() != null && ((ListView) guide().getView().findViewById(R.id.listViewPrograms)).getCount() == 4);
        ListView programmes = guide().getView().findViewById(R.id.listViewPrograms);
        // Yesterday's first programme has ended at any hour, so both seeks lie in the past.
        Object today = programmes.getAdapter();
        guide().getView().findViewById(R.id.imageButtonPrev).performClick();
        // The adapter is compared by identity, so the wait ends only once yesterday's list has
        // replaced today's and it too has four rows.
        TestHost.await(() -> programmes.getAdapter() != today && programmes.getCount() == 4);
        programmes.performItemClick(null, 0, programmes.getItemIdAtPosition(0));
        Intent start = shadowOf(app).getNextStartedActivity();
        // An archive start carries begin and end times in seconds, and the end must come after the
        // begin.
        long begin = start.getLongExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_BEGIN_TIME, -1);
        assertTrue(begin > 0 && start.getLongExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_END_TIME, -1) > begin);

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, start).setup().get();
        assertEquals(View.VISIBLE, ((View) field(player, "mSeekbar")).getVisibility());
        android.widget.SeekBar seekBar = field(player, "mSeekbar");
        // The seek bar counts milliseconds: a 3600-second programme gives a max of 3600000.
        assertEquals((start.getLongExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_END_TIME, -1) - begin) * 1000, seekBar.getMax());
        // A progress of 600000 ms reloads with time=begin+600, then 300000 with begin+300.
        seekTo(player, 600000, begin + 600);
        seekTo(player, 300000, begin + 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        // After 400 s on the main looper's clock the time reads 700 s: the last seek point, 300 s,
        // plus 400 s played.
        assertEquals(700, player.getTime() / 1000);
        // A seek whose new URL can't be had leaves the programme where it was.
        server.stop();
        // With the server stopped, this seek to 100000 ms cannot get a new URL.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100000, true);
        ((View) field(player, "mLoading")).clearAnimation();
        // Waits for loading to end; the clock has not moved, so the time below is still 700 s.
        TestHost.await(() -> {
            try {
                return !(Boolean) field(player, "mIsLoading");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(700, player.getTime() / 1000);
        player.onBackPressed();
        // The Back result carries the position in milliseconds under extra_position: 700000 reads
        // as 700.
        assertEquals(700, shadowOf(player).getResultIntent().getLongExtra("extra_position", -1) / 1000);
    }

    /**
     * A drag of the seek bar, then the stream reloaded from the server's new URL.
     */
    private static void seekTo(VideoPlayer player, int position, long streamStart) throws Exception {
        android.widget.SeekBar seekBar = field(player, "mSeekbar");
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        // The loading spinner turns for ever, and the host here runs animations to their end.
        ((View) field(player, "mLoading")).clearAnimation();
        TestHost.await(() -> {
            try {
                // mUri changes only when the reload from the server arrives, so the wait ends on
                // the expected start time in seconds, such as &time= begin+600.
                return field(player, "mUri").toString().endsWith("&time=" + streamStart);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The reloaded URI is still channel 101's stream, now with a pid query.
        assertTrue(field(player, "mUri").toString().contains("/streams/101.m3u8?pid="));
    }

    /**
     * A view or value of the player that the stand-in keeps for the app's player to use.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // The lookup is on VLC's VideoPlayerActivity, where these fields are declared, so any
        // VideoPlayer instance works; an undeclared name throws NoSuchFieldException, and a wrong
        // target type fails with ClassCastException where the caller uses the value.
        java.lang.reflect.Field field = org.videolan.vlc.gui.video.VideoPlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private TvProgramFragment guide() {
        // Gives the first TvProgramFragment that has a view, or null while the guide is not laid
        // out; the waits call it again and again.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TvProgramFragment && fragment.getView() != null) return (TvProgramFragment) fragment;
        }
        return null;
    }

    @Test
    public void advancedOptionsListTheirEntriesAndOpenThePlayersPreferences() throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play(101, ServerEndpoints.getApiUrl() + "/streams/101.m3u8", 0)).setup().get();
        player.showAdvancedOptions();
        TestHost.await(() -> player.getSupportFragmentManager().findFragmentByTag("fragment_adv_options") != null);
        ExtendedAdvOptionsDialog options = (ExtendedAdvOptionsDialog) player.getSupportFragmentManager().findFragmentByTag("fragment_adv_options");
        // The list is found by android.R.id.list or, failing that, by searching the dialog's whole
        // window.
        ListView list = (ListView) options.getDialog().findViewById(android.R.id.list) != null
                ? (ListView) options.getDialog().findViewById(android.R.id.list) : findList(options.getDialog().getWindow().getDecorView());
        // Three options are expected, and the third row's click opens VLC's PreferencesActivity.
        assertEquals(3, list.getAdapter().getCount());
        // getView sets the row's id and click listener, so performClick reaches the dialog's
        // onClick even though the row is not in the list.
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("org.videolan.vlc.gui.preferences.PreferencesActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static ListView findList(View view) {
        // Searches depth-first and returns the first ListView in child order, or null when there
        // is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
