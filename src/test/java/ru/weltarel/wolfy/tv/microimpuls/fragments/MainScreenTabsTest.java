package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.TvProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's programme guide, info and settings tabs after a login to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTabsTest {

    /**
     * Kept in a field so a test can stop the server partway through and tearDown can still pass it
     * to TestHost.finish.
     */
    private StandInMiddleware server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // TestHost is used only through static calls, so its state is cleared before this test
        // starts its own server.
        TestHost.reset();
        server = TestHost.startServer();
        TestHost.bindTvService();
        activity = TestHost.openMain("1001", "1234").get();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finish(server);
    }

    /**
     * Clicks every child whose on-text equals the title, not only the first. Each child is cast to
     * ToggleButton, so any other kind of child in the container throws ClassCastException. The tab
     * is returned only once a resumed fragment of the type has a created view.
     */
    private <T extends Fragment> T tab(String title, Class<T> type) throws Exception {
        ViewGroup tabs = activity.findViewById(R.id.tabButtonsContainer);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((ToggleButton) tabs.getChildAt(i)).getTextOn().toString())) tabs.getChildAt(i).performClick();
        }
        TestHost.await(() -> fragment(type) != null && fragment(type).getView() != null);
        return fragment(type);
    }

    /**
     * Only resumed fragments count, so a fragment of the same type that is still attached but
     * paused is skipped. The first match in the fragment manager's order wins, and null means none
     * yet, which lets await conditions keep polling.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) return type.cast(fragment);
        }
        return null;
    }

    /**
     * Builds each row view fresh, with a null convertView, and reads programName. A row without
     * that view falls back to android.R.id.text1; a row that has neither throws
     * NullPointerException.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // With no adapter the loop never runs, and an empty list is returned.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.programName);
            rows.add(name != null ? name.getText().toString() : ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theGuideShowsADayOfTheChosenChannelAndMovesBetweenDays() throws Exception {
        TvProgramFragment guide = tab("Телепрограмма", TvProgramFragment.class);
        // Channel 101 is chosen through the event bus rather than through a view on the screen.
        BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(101));
        ListView programmes = guide.getView().findViewById(R.id.listViewPrograms);
        List<String> day = List.of("Ночные новости", "Утро", "Полдень", "Вечер");
        TestHost.await(() -> rows(programmes).equals(day));
        TextView date = guide.getView().findViewById(R.id.dateTextView);
        String today = date.getText().toString();
        guide.getView().findViewById(R.id.imageButtonNext).performClick();
        TestHost.await(() -> !date.getText().toString().equals(today) && rows(programmes).equals(day));
        // From tomorrow, two Prev clicks land on yesterday, so the date again differs from today
        // while the list stays the same.
        guide.getView().findViewById(R.id.imageButtonPrev).performClick();
        guide.getView().findViewById(R.id.imageButtonPrev).performClick();
        TestHost.await(() -> !date.getText().toString().equals(today) && rows(programmes).equals(day));
        // Clicking the date label brings the guide back to today.
        date.performClick();
        TestHost.await(() -> date.getText().toString().equals(today));

        BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(102));
        // Channel 102 has no programme, so the list holds a single row with the
        // channelHasNoProgram text.
        TestHost.await(() -> rows(programmes).equals(List.of(activity.getString(R.string.channelHasNoProgram))));

        server.stop();
        // Cleared so that the latest dialog checked below can only come from the requests made
        // after the server stopped.
        ShadowAlertDialog.reset();
        guide.getView().findViewById(R.id.imageButtonNext).performClick();
        BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(301));
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.repeatConnection),
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void infoShowsTheAccountOfTheLogin() throws Exception {
        View info = tab("Информация", InfoFragment.class).getView();
        assertEquals("1001", ((TextView) info.findViewById(R.id.textViewLogin)).getText().toString());
        assertEquals("Петров Иван", ((TextView) info.findViewById(R.id.textViewFirstName)).getText().toString());
        assertEquals("1001", ((TextView) info.findViewById(R.id.textViewAccountId)).getText().toString());
        assertEquals("30 дн.", ((TextView) info.findViewById(R.id.textViewPayFor)).getText().toString());
    }

    @Test
    public void settingsShowTheirValuesAndTheParentalPinReachesTheServer() throws Exception {
        // Written before the tab opens so the summary is built from it. 3900 seconds is 1 hour 5
        // minutes, shown as "+1:05".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("deviceTimeOffset", 3900).commit();
        SettingsFragment settings = tab("Настройки", SettingsFragment.class);
        assertEquals("+1:05", settings.findPreference(activity.getString(R.string.preferenceKeyDeviceTimeOffset)).getSummary().toString());
        Preference hardware = settings.findPreference(activity.getString(R.string.preferenceKeyEnablePlayerHWAcceleration));
        assertTrue(hardware.isEnabled());
        ListPreference player = (ListPreference) settings.findPreference(activity.getString(R.string.preferenceKeyPlayerSelection));
        // Player value "1" disables hardware acceleration and sets the summary to the system
        // player label. Value "0" enables it again.
        player.setValue("1");
        assertFalse(hardware.isEnabled());
        assertEquals("Системный плеер", player.getSummary().toString());
        player.setValue("0");
        assertTrue(hardware.isEnabled());
        // -1800 seconds is 30 minutes behind, shown as "-0:30". The summary follows this change
        // without the tab being reopened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("deviceTimeOffset", -1800).commit();
        assertEquals("-0:30", settings.findPreference(activity.getString(R.string.preferenceKeyDeviceTimeOffset)).getSummary().toString());

        Preference about = settings.findPreference(activity.getString(R.string.preferenceKeyVersion));
        // The click listener is called directly, and the activity it starts is checked by class
        // name.
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertEquals("ru.weltarel.wolfy.tv.vlc.AboutActivity",
                org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        EditTextPreference pin = (EditTextPreference) settings.findPreference(activity.getString(R.string.preferenceKeyChangeParentPassword));
        // Preference.onClick is not public, so it is called through reflection to open the pin
        // dialog the way a tap would.
        Method click = Preference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(pin);
        pin.getEditText().setText("4321");
        ((AlertDialog) pin.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> "4321".equals(AppVariables.getParentCode()));
        assertEquals("4321", server.account("1001").get("parent_code"));

        // A pin that does not reach the server is not taken.
        server.stop();
        click.invoke(pin);
        pin.getEditText().setText("5555");
        ((AlertDialog) pin.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle is used instead of await because the expected outcome is no change, so there is
        // no new value to wait for.
        TestHost.settle();
        assertEquals("4321", AppVariables.getParentCode());
    }
}
