/*
 * Drives the phone UI's main screen after a login to a local server with account 1001. setUp
 * resets process-wide state, starts the server, binds TvService and opens MainActivity through
 * TestHost.openMain, which waits for the first channel cards. Helpers find fragments by type, read
 * a sticky list's rows as "name | programme" texts, and drive long-press menus and alert dialogs.
 * Every check waits with TestHost.await, which runs the main looper until the loaded data appears.
 * tearDown lets pending requests end before the server stops.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone UI's main screen after a login to the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned when a test restarts the server, so tearDown stops the one that is running.
     */
    private StandInMiddleware server;
    /**
     * Reassigned, together with activity, by tests that log in a second time.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        // Must come before openMain, so the screen's bindService gets the service's binder.
        TestHost.bindTvService();
        controller = TestHost.openMain("1001", "1234");
        activity = controller.get();
    }

    private AsymmetricGridView grid() {
        ChannelsFragment channels = fragment(ChannelsFragment.class);
        // Gives null until the channels fragment has a view, so await conditions can poll it
        // before the tab is drawn.
        return channels == null || channels.getView() == null ? null : (AsymmetricGridView) channels.getView().findViewById(R.id.listView1);
    }

    /**
     * The channels tab starts with cards; the switch shows them as a list.
     */
    private void switchView() {
        // The button toggles between cards and list, so two presses return to the first mode.
        fragment(ChannelsFragment.class).getView().findViewById(R.id.viewSwitchButton).performClick();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finish(server);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Gives the first attached fragment of the type, or null when none is attached yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    private StickyListHeadersListView channelsList() {
        ChannelsFragment channels = fragment(ChannelsFragment.class);
        return channels == null || channels.getView() == null ? null : (StickyListHeadersListView) channels.getView().findViewById(R.id.listChannels);
    }

    private static List<String> channelNames(StickyListHeadersListView list) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result, which lets await conditions call this before the list
        // exists.
        ListAdapter adapter = list == null ? null : list.getWrappedList().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built afresh with no convertView; rows without a channelName view are
            // left out.
            View row = adapter.getView(i, null, list.getWrappedList());
            TextView name = row.findViewById(R.id.channelName);
            if (name != null) names.add(name.getText().toString() + " | " + ((TextView) row.findViewById(R.id.programName)).getText());
        }
        return names;
    }

    private void longPress(StickyListHeadersListView list, int position) {
        ListView rows = list.getWrappedList();
        // Calls the long-click listener directly with a null view and the adapter's id for that
        // position.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, rows.getAdapter().getItemId(position));
    }

    private void choose(int item) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Picks an item of the latest dialog, which is the menu the long press opened.
        shadowOf(menu).clickOnItem(item);
    }

    @Test
    public void theTabsOfThePortalSettingsAppearOnceEach() throws Exception {
        ViewGroup tabs = activity.findViewById(R.id.tabButtonsContainer);
        // Seven tab buttons; loading the portal settings again must leave the count at seven, not
        // add a second set.
        assertEquals(7, tabs.getChildCount());
        TestHost.Events events = TestHost.Events.listen();
        AppUtils.loadPortalSettings(activity);
        // Waits until the settings load has posted its event before counting again.
        events.await(OnLoadedPortalSettingsEvent.class);
        TestHost.await(() -> true);
        assertEquals(7, tabs.getChildCount());
    }

    @Test
    public void channelsByCategoryInAListOrCardsRefreshedByPulling() throws Exception {
        switchView();
        TestHost.await(() -> channelNames(channelsList()).size() == 4);
        List<String> all = channelNames(channelsList());
        // The two news channels may come in either order.
        assertTrue(all.toString(), all.get(0).startsWith("Деловой канал | ") || all.get(0).startsWith("Первый новостной | "));
        assertEquals("Новости", ((TextView) channelsList().getAdapter().getHeaderView(0, null, channelsList()).findViewById(R.id.list_header_title)).getText().toString());
        Spinner categories = fragment(ChannelsFragment.class).getView().findViewById(R.id.spinnerDropDownCategories);
        // Index 3 of the category spinner leaves one channel, whose programme depends on the time,
        // so three titles are accepted.
        categories.setSelection(3);
        TestHost.await(() -> channelNames(channelsList()).size() == 1);
        assertTrue(channelNames(channelsList()).get(0).matches("Кинозал \\| .*(Ночной фильм|Комедия|Вечерний фильм).*"));

        switchView();
        // Switching to cards and back keeps the chosen category: one card, then one row.
        TestHost.await(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() == 1);
        switchView();
        TestHost.await(() -> channelNames(channelsList()).size() == 1);

        SwipeRefreshLayout refresh = fragment(ChannelsFragment.class).getView().findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        // The refresh listener has no getter, so it is read by reflection and called as a pull
        // would call it. setRefreshing(true) first lets the test wait for the fragment to clear
        // the spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestHost.await(() -> !refresh.isRefreshing());

        // An automatic update that ends before its spinner's delay leaves no spinner behind.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), true).commit();
        // Listening starts before the post, so the entries-updated event cannot be missed.
        TestHost.Events events = TestHost.Events.listen();
        BusProvider.postDefault(new ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent());
        TestHost.await(() -> events.last(ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent.class) != null);
        // Runs the main looper three seconds ahead, so a spinner show delayed by less than that
        // would already have happened; the spinner must still be off.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aFavouriteIsAddedFromTheMenuAndRemoved() throws Exception {
        switchView();
        TestHost.await(() -> channelNames(channelsList()).size() == 4);
        // Menu item 3 on row 1 adds that channel to favourites, which then lists exactly one row.
        // The same item on the favourites row removes it.
        longPress(channelsList(), 1);
        choose(3);
        TestHost.await(() -> fragment(FavoritesFragment.class) != null && fragment(FavoritesFragment.class).getView() != null
                && channelNames((StickyListHeadersListView) fragment(FavoritesFragment.class).getView().findViewById(R.id.listChannels)).size() == 1);
        // channelIdAt reads the channels tab, so the id is that of row 1 there.
        assertTrue(DBHelper.getInstance().isChannelInFavorites(channelIdAt(1)));
        StickyListHeadersListView list = fragment(FavoritesFragment.class).getView().findViewById(R.id.listChannels);
        longPress(list, 0);
        choose(3);
        TestHost.await(() -> channelNames(list).isEmpty());
        assertFalse(DBHelper.getInstance().isChannelInFavorites(channelIdAt(1)));
    }

    private int channelIdAt(int position) {
        // The item is a cursor that must be moved to its row before the channelId column is read,
        // and it is closed after.
        android.database.Cursor row = (android.database.Cursor) channelsList().getWrappedList().getAdapter().getItem(position);
        row.moveToFirst();
        int id = row.getInt(row.getColumnIndex("channelId"));
        row.close();
        return id;
    }

    @Test
    public void channelInfoShowsTheProgrammeCategoryAndDescription() throws Exception {
        switchView();
        TestHost.await(() -> channelNames(channelsList()).size() == 4);
        Spinner categories = fragment(ChannelsFragment.class).getView().findViewById(R.id.spinnerDropDownCategories);
        // Index 2 of the category spinner leaves one channel, whose category is checked in the
        // info dialog.
        categories.setSelection(2);
        TestHost.await(() -> channelNames(channelsList()).size() == 1);
        longPress(channelsList(), 0);
        choose(0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String programme = ((TextView) info.findViewById(R.id.programName)).getText().toString();
        // The programme shown depends on the time, so any of three titles passes.
        assertTrue(programme, List.of("Сказки на ночь", "Мультфильмы", "Спокойной ночи").contains(programme));
        assertEquals("Мультфильмы", ((TextView) info.findViewById(R.id.categoryName)).getText().toString());
        assertFalse(((TextView) info.findViewById(R.id.programDescription)).getText().toString().isEmpty());
    }

    @Test
    public void categorizedTvShowsTheChannelsOfTheChosenCategory() throws Exception {
        // Waits for the drawer to list four categories.
        TestHost.await(() -> fragment(CategorizedTvFragment.class) != null && fragment(CategorizedTvFragment.class).getView() != null
                && ((ListView) fragment(CategorizedTvFragment.class).getView().findViewById(R.id.list_view_inside_nav)).getCount() == 4);
        View tab = fragment(CategorizedTvFragment.class).getView();
        tab.findViewById(R.id.listHeader).performClick();
        ListView drawer = tab.findViewById(R.id.list_view_inside_nav);
        // The category names are to be readable on the drawer's panel under the app's theme.
        float text = Color.luminance(((TextView) drawer.getAdapter().getView(0, null, drawer)).getCurrentTextColor());
        float panel = Color.luminance(((ColorDrawable) drawer.getBackground()).getColor());
        // The WCAG contrast ratio of the two luminances must reach 4.5; white on black gives (1 +
        // 0.05) / (0 + 0.05) = 21.
        assertTrue((Math.max(text, panel) + 0.05f) / (Math.min(text, panel) + 0.05f) >= 4.5f);
        // Position 3 is the category whose only channel is the one checked below.
        drawer.performItemClick(null, 3, drawer.getItemIdAtPosition(3));
        StickyListHeadersListView list = tab.findViewById(R.id.listChannels);
        TestHost.await(() -> channelNames(list).size() == 1);
        assertTrue(channelNames(list).get(0).startsWith("Кинозал"));
    }

    @Test
    public void reloadsEndWithTheListsDrawnAgain() throws Exception {
        TestHost.Events events = TestHost.Events.listen();
        // The count is 0 right after the post, so the database is emptied before postDefault
        // returns; the reload then fills it with 5 channels.
        BusProvider.postDefault(new RequestInvalidateDatabaseAndReloadChannelsList());
        assertEquals(0, DBHelper.getInstance().getChannelsCount());
        TestHost.await(() -> events.last(OnChannelsAndCategoriesListStateSetsActiveEvent.class) != null);
        assertEquals(5, DBHelper.getInstance().getChannelsCount());
        TestHost.await(() -> grid().getAdapter().getCount() == 4);

        // A connectivity broadcast follows the reload; the test waits for the loaded state to
        // reach 1 and for late work to run.
        activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        AppVariables variables = ((ImpulsAppContext) activity.getApplication()).getAppVariables();
        TestHost.await(() -> variables.getDataLoadedState() == 1);
        Thread.sleep(500);
        TestHost.await(() -> true);
        int loads = 0;
        // Copied first, since the bus may add events while this loop runs. One categories load
        // across both the reload and the broadcast means the broadcast started no second load.
        for (Object event : new ArrayList<>(events.all)) if (event instanceof OnLoadedCategoriesListEvent) loads++;
        assertEquals(1, loads);
    }

    /**
     * The account status the stand-in gives for an authkey.
     */
    private int serverStatusOf(String authkey) throws Exception {
        java.net.URL url = new java.net.URL(AppVariables.getAccountStatusUrl() + "?authkey=" + authkey);
        try (java.util.Scanner body = new java.util.Scanner(url.openStream(), "UTF-8")) {
            // The whole body is read at once through the \A delimiter, and the first "status"
            // number in it is taken; -1 when there is none.
            java.util.regex.Matcher status = java.util.regex.Pattern.compile("\"status\":(\\d+)").matcher(body.useDelimiter("\\A").next());
            return status.find() ? Integer.parseInt(status.group(1)) : -1;
        }
    }

    /**
     * The activity finishes, and the system destroys it.
     */
    private void finished() throws Exception {
        // Robolectric does not destroy a finishing activity by itself, so the controller runs the
        // rest of its lifecycle.
        TestHost.await(() -> activity.isFinishing());
        controller.pause().stop().destroy();
    }

    private AlertDialog exitDialog() {
        activity.onBackPressed();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void exitKeepsTheSessionAndLogOutEndsIt() throws Exception {
        String authkey = AppVariables.getAuthKey();
        // The neutral button exits: the session stays active, with status 0, and the stored
        // password is kept.
        exitDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        finished();
        // Gives any request the exit might send time to reach the server before the status is
        // read.
        Thread.sleep(300);
        assertEquals(0, serverStatusOf(authkey));
        assertEquals("1234", AppUtils.restorePassword(activity, android.preference.PreferenceManager.getDefaultSharedPreferences(activity)));

        controller = TestHost.openMain("1001", "1234");
        activity = controller.get();
        String second = AppVariables.getAuthKey();
        // The positive button logs out: the server's status for the second key becomes 1 and the
        // stored password becomes empty.
        exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished();
        TestHost.await(() -> {
            try {
                return serverStatusOf(second) == 1;
            } catch (Exception e) {
                // await's condition cannot throw a checked exception, so the failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        assertEquals("", AppUtils.restorePassword(activity, android.preference.PreferenceManager.getDefaultSharedPreferences(activity)));
    }

    private static int shownWithTitle(String title) {
        int shown = 0;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so a message shown twice gives 2.
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) shown++;
        }
        return shown;
    }

    private String accountCheckDialogTitle() throws Exception {
        ShadowAlertDialog.reset();
        // The check runs once within 60 to 120 s.
        TestHost.Events events = TestHost.Events.listen();
        while (events.last(ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestAccountDataCheck.class) == null) {
            // Moves the main looper's clock in 5 s steps until the check's event is posted; 120 s
            // take at most 24 steps.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theServersMessageShowsOnceAndGoesAfterOk() throws Exception {
        // For account 1001 the server's pending message is what the account check shows, and only
        // one copy of it is up.
        assertEquals("Оплата", accountCheckDialogTitle());
        assertEquals(1, shownWithTitle("Оплата"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK removes the stored pop-up message from the database.
        TestHost.await(() -> DBHelper.getInstance().getLastPopUpMessage() == null);
    }

    @Test
    public void anAccountUsedElsewhereOrInactiveLogsOutAndTheNextLoginWorks() throws Exception {
        // With the stored and the server's messages gone, the account check reaches the session
        // test instead of showing a message.
        DBHelper.getInstance().deleteLastPopUpMessage();
        server.account("1001").remove("messages");
        // A login for the same account with another device_uid, sent directly to the server,
        // leaves the app's session in use elsewhere.
        new java.net.URL(AppVariables.getLoginUrl(false) + "?abonement=1001&password=1234&client_id=1&api_key="
                + AppVariables.getApiKey() + "&device_uid=another").openStream().close();
        assertEquals(activity.getString(R.string.accountUseInOtherDevice), accountCheckDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished();

        // Dialogs from the first session are forgotten, so the count below sees only the new
        // session's.
        org.robolectric.shadows.ShadowDialog.reset();
        controller = TestHost.openMain("1001", "1234");
        activity = controller.get();
        assertEquals(0, shownWithTitle(activity.getString(R.string.accountUseInOtherDevice)));
        // Status 2 on the server makes the next check report the account inactive.
        server.account("1001").put("status", 2L);
        assertEquals(activity.getString(R.string.accountInactive), accountCheckDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished();
    }

    @Test
    public void aFailedChannelLoadOffersARetry() throws Exception {
        // With the server stopped the channel load fails and an error dialog appears. The server
        // restarts on the same port before the dialog's positive button retries, which fills the
        // database with 5 channels.
        server.stop();
        ShadowAlertDialog.reset();
        BusProvider.postDefault(new RequestLoadingChannelsListEvent());
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        server = TestHost.startServer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> DBHelper.getInstance().getChannelsCount() == 5);
    }
}
