package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import im.micro.dimm.R;
import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.CategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ChannelFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.UserInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The TV UI's main screen after a login to the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

    private StandInMiddleware server;
    private ActivityController<MainScreenActivity> controller;
    private MainScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        TestHost.bindTvService();
        controller = TestHost.openTvMain("1001", "1234");
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finish(server);
    }

    /**
     * Looks the tag up on every call, so after navigation it returns the fragment that replaced
     * the previous one.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentByTag(MainScreenActivity.REPLACED_FRAGMENT_TAG);
    }

    private ListView grid() {
        // Returns null while there is no fragment or its view is not created yet, so cards() then
        // yields an empty list instead of throwing.
        return screen() == null || screen().getView() == null ? null : (ListView) screen().getView().findViewById(R.id.listView1);
    }

    /**
     * The texts of the cards in the grid: category names, or channel and programme names.
     */
    private List<String> cards() {
        List<String> cards = new ArrayList<>();
        ListView grid = grid();
        // The grid's own adapter is cast to WrapperListAdapter and the wrapped adapter is the one
        // read. Any other kind of adapter makes the cast throw.
        ListAdapter adapter = grid == null || grid.getAdapter() == null ? null : ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View card = adapter.getView(i, null, grid);
            TextView name = card.findViewById(R.id.imageText);
            // Category cards have imageText. Channel cards instead join channelName and
            // programName with " | ", which is why channel checks use startsWith.
            cards.add(name != null ? name.getText().toString()
                    : ((TextView) card.findViewById(R.id.channelName)).getText() + " | " + ((TextView) card.findViewById(R.id.programName)).getText());
        }
        return cards;
    }

    private void clickCard(int position) throws Exception {
        // Calls the grid's declared fireOnItemClick with a new empty View as the clicked view.
        // grid() must be a non-null AsymmetricGridView at that moment, or the invoke fails.
        java.lang.reflect.Method fire = com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView.class
                .getDeclaredMethod("fireOnItemClick", int.class, View.class);
        fire.setAccessible(true);
        fire.invoke(grid(), position, new View(activity));
    }

    @Test
    public void categoriesOpenToTheirChannelsAndBackReturns() throws Exception {
        assertEquals(List.of("Все каналы", "Новости", "Мультфильмы", "Фильмы"), cards());
        // Position 2 is the third category; its channel list holds one card.
        clickCard(2);
        TestHost.await(() -> cards().size() == 1 && cards().get(0).startsWith("Мультимир | "));
        activity.onBackPressed();
        TestHost.await(() -> cards().size() == 4);
        // After back, the same category is again at position 2.
        assertEquals("Мультфильмы", cards().get(2));
    }

    private void search(String query) throws Exception {
        SearchView field = screen().getView().findViewById(R.id.searchField);
        // Only a non-empty query is submitted. An empty one just clears the field, which brings
        // back the history list.
        field.setQuery(query, !query.isEmpty());
    }

    @Test
    public void searchFindsChannelsKeepsItsHistoryAndSaysWhenNothingMatches() throws Exception {
        activity.onSearchClick(null);
        TestHost.await(() -> screen() instanceof SearchViewFragment && screen().getView() != null);
        search("мульт");
        TestHost.await(() -> cards().size() == 1 && cards().get(0).startsWith("Мультимир"));
        // No results are checked for this query; it only adds an entry to the history.
        search("кино");
        TextView label = screen().getView().findViewById(R.id.searchLabel);
        search("нет такого");
        TestHost.await(() -> activity.getString(R.string.searchViewSearchNoResultLabel).equals(label.getText().toString()));

        search("");
        ListView history = screen().getView().findViewById(R.id.listViewHistory);
        // The three queries, newest first: "нет такого", "кино", "мульт".
        TestHost.await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 3);
        View newest = history.getAdapter().getView(0, null, history);
        assertEquals("нет такого", ((TextView) newest.findViewById(R.id.searchKeyText)).getText().toString());
        // Position 2 is the oldest entry, "мульт", so running it again brings back the Мультимир
        // card.
        history.performItemClick(null, 2, history.getAdapter().getItemId(2));
        TestHost.await(() -> cards().size() == 1 && cards().get(0).startsWith("Мультимир"));
        search("");
        // The query run again is kept again; the delete removes the row it belongs to.
        newest.findViewById(R.id.deleteSearchRow).performClick();
        search("");
        // Before the delete the history reads "мульт", "нет такого", "кино", "мульт", because the
        // rerun query is added again at the top. Removing "нет такого" leaves three rows, starting
        // with "мульт" and then "кино".
        TestHost.await(() -> history.getAdapter().getCount() == 3);
        assertEquals("мульт", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.searchKeyText)).getText().toString());
        assertEquals("кино", ((TextView) history.getAdapter().getView(1, null, history).findViewById(R.id.searchKeyText)).getText().toString());

        // Card 0 opens a ChannelFragment, and back must return to the search screen, not to the
        // categories.
        clickCard(0);
        TestHost.await(() -> screen() instanceof ChannelFragment);
        activity.onBackPressed();
        TestHost.await(() -> screen() instanceof SearchViewFragment);
    }

    @Test
    public void theAccountScreenShowsTheAccountAndLogsOut() throws Exception {
        activity.onAccountClick(null);
        TestHost.await(() -> screen() instanceof UserInfoViewFragment && screen().getView() != null);
        View account = screen().getView();
        assertTrue(((TextView) account.findViewById(R.id.textViewNumber)).getText().toString().contains("1001"));
        assertTrue(((TextView) account.findViewById(R.id.textViewLogin)).getText().toString().contains("1001"));
        account.findViewById(R.id.logoutButton).performClick();
        // The logout confirmation is read through ShadowDialog rather than ShadowAlertDialog, and
        // its yes button is found by id in the dialog's own layout.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_logout_yes).performClick();
        TestHost.await(() -> activity.isFinishing());
        // After logout the activity finishes and the stored password reads back as empty.
        assertEquals("", AppUtils.restorePassword(activity, android.preference.PreferenceManager.getDefaultSharedPreferences(activity)));
    }

    @Test
    public void backOnTheCategoriesOffersLogOutExitAndNo() throws Exception {
        // Back on the first screen opens an alert with three buttons: positive logs out, neutral
        // exits, negative declines.
        activity.onBackPressed();
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.logOut), exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.exitAppOk), exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(android.R.string.no), exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
