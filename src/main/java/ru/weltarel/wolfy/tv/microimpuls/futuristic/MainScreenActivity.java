/*
 * Hosts the main TV screen, swapping one content screen at a time and reacting to bus events that
 * request navigation, playback, logout and channel list updates. Every screen change goes through
 * selectDrawerItem, which puts a new fragment into R.id.flContent under REPLACED_FRAGMENT_TAG, so
 * onBackPressed and onKeyDown can find the current screen by that tag. Playback runs
 * checkParentControlAndPlay, then an optional parental PIN prompt that is valid for one hour, then
 * notifyAndStart, start and startPlayer, which shows the channel screen. Back navigation relies on
 * the static returnEvent, which SetBackEvent fills and onBackPressed posts and clears. Bus
 * delivery is only active between onStart and onStop, and one dialog field is shared by the PIN
 * and exit dialogs.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.CategoriesViewEnteredChannelsModeEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayExitDialogRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestRestoreCategoriesViewEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestRestoreSearchViewEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SendChannelIdEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SetBackEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.CategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ChannelFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.FullscreenFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.UserInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.MainScreenPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.MainScreenPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ChannelsListUpdateLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.LogOutRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class MainScreenActivity extends AppCompatActivity implements PresenterHelper.PresenterConnectedCallback {

    /**
     * Tag for whichever screen fragment occupies the content slot; selectDrawerItem always
     * replaces under it, and onBackPressed and onKeyDown look the current screen up by it.
     */
    public final static String REPLACED_FRAGMENT_TAG = "NavFragmentTag";

    @Nullable
    private MainScreenPresenter mainScreenPresenter;

    private MainScreenPresenterHelper presenterHelper = null;

    /**
     * Fragment Manager for the fragment
     */
    private FragmentManager fragmentManager;

    /**
     * Save instance state bundle
     */
    private Bundle savedInstanceState;

    private DrawerLayout drawerLayout;

    /**
     * Receives the start, resume, pause and stop callbacks in that lifecycle order from this
     * activity.
     */
    private ActivityTvHelper activityTvHelper = new ActivityTvHelper();

    private Toolbar toolbar;

    private NavigationView nvDrawer;

    private ActionBar supportActionBar;

    /**
     * Static, so the value outlives a recreation of the activity; onCreate reapplies it to the
     * action bar when state is restored.
     */
    private static boolean isBackButtonDisplayed = false;

    /**
     * Event to post on the next back press from a non-categories screen; it is stored by the
     * SetBackEvent handler and cleared by onBackPressed before it is posted.
     */
    private static Object returnEvent = null;

    private TextView titleTextView;

    private TextView titleBackButtonTextView;

    private FrameLayout mainScreenShadow;

    private ViewGroup menuButtonsBar;

    private Fragment categoriesFragment = new CategoriesViewFragment();

    private Fragment searchViewFragment = new SearchViewFragment();

    ChannelFragment channelFragment = new ChannelFragment();

    private String categoriesFragmentTag = "Tag1";

    private String searchFragmentTag = "Tag2";

    /**
     * Tracks whether the menu bar was last shown or hidden; it flips as soon as an animation is
     * started, not when the animation ends.
     */
    private boolean menuVisible = false;

    /**
     * Single slot shared by the parental PIN dialog and the exit dialog; each opener first calls
     * dismissAlertDialog, so at most one of them is kept here.
     */
    private AlertDialog dialog;

    @Subscribe
    public void onEvent(SetBackEvent event) {
        // Only the wrapped button event is kept; a later SetBackEvent overwrites an earlier one
        // that was not yet used.
        returnEvent = event.getButtonEvent();
    }

    @Subscribe
    public void onEvent(DisplayExitDialogRequestEvent event) {
        displayExitDialog();
    }

    @Subscribe
    public void onEvent(CategoriesViewEnteredChannelsModeEvent event) {
        // The flag is set before the update so that a recreation of the activity restores the back
        // button too.
        isBackButtonDisplayed = true;
        updateBackButtonVisibility(true);
    }

    private void updateHeaderText() {
    }


    /**
     * Compares the two views' layout bounds, which are relative to each view's own parent, so the
     * answer is only meaningful for views that share a parent.
     */
    public boolean checkCollision(View firstView, View secondView) {

        Rect firstRect = new Rect(firstView.getLeft(), firstView.getTop(), firstView.getRight(),
                firstView.getBottom());
        Rect secondRect = new Rect(secondView.getLeft(), secondView.getTop(),
                secondView.getRight(), secondView.getBottom());
        // Rect.intersect is true only for a non-empty overlap, and it also shrinks firstRect to
        // that overlap; bounds (0,0,10,10) and (10,0,20,10) only touch at an edge and give false.
        return firstRect.intersect(secondRect);
    }

    @Subscribe
    public void onEvent(RequestRestoreCategoriesViewEvent event) {
        // Reselecting categories creates a fresh categories fragment, and the menu bar is closed
        // in case it was open.
        selectDrawerItem(R.id.nav_first_fragment, null);
        hideMenuBar();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestRestoreSearchViewEvent event) {
        displaySearchTab();
    }

    /**
     * Hides the action bar while the player is fullscreen; OutFullscreenEvent, which onBackPressed
     * also posts, shows it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerFullscreenEvent(GoFullscreenEvent event) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOutFullscreenEvent(OutFullscreenEvent event) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DisplayCategoriesEvent event) {
        // Null is passed because onTvClick ignores its view; this is what resets the categories
        // screen when back is pressed on it.
        onTvClick(null);
    }

    /**
     * Called upon user logout request
     *
     * @param event the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLogoutEvent event) {
        // The logout URL is read before the optional request; the request runs in the background
        // on the app executor, while closeView runs at once without waiting for it.
        final String url = AppVariables.getLogoutUrl();
        final boolean isNeedApiLogoutRequest = event.isNeedApiLogoutRequest();
        if (isNeedApiLogoutRequest) {
            final LogOutRequest logOutRequest = new LogOutRequest(getApplication());
            logOutRequest.executeOnExecutor(AppVariables.getAppExecutor(), url);
        }
        closeView();
    }


    /**
     * Called upon request to start the player and update navigation
     *
     * @param event the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStartPlayerAndUpdateNavigation event) {
        final int parentControl = event.getParentControl();
        final int channelId = event.getChannelId();
        final String url = event.getUrl();
        final String title = event.getProgramTitle();
        final Object backEvent = event.getAccompanyingEvent();

        // The -1 values mean that no program id or time range is given, so the channel itself is
        // played; the accompanying event is posted after the start attempt.
        checkParentControlAndPlay(parentControl, channelId, url, title, -1, -1, -1, backEvent);
    }


    /**
     * Requested channels list update
     *
     * @param event the event.
     */
    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent event) {
        onRequestUpdateChannelsList();
    }


    /**
     * Convenience form with no program, no time range and no event to post afterwards.
     */
    public void checkParentControlAndPlay(int parentCode, int streamId, String streamUrl, String textToDisplay) {
        checkParentControlAndPlay(parentCode, streamId, streamUrl, textToDisplay, -1, -1, -1, null);
    }

    public void checkParentControlAndPlay(int parentCode, int streamId, String streamUrl, String channelTitle,
                                          long programId, long beginTimeUTC, long endTimeUtc, @Nullable Object backEvent) {
        // Only parent code 1 needs a PIN, and only when the last correct entry is missing or older
        // than one hour; every other code plays at once.
        if ((parentCode == 1) && isParentPasswordValidationTimeExpired()) {
            requestParentPassword(streamUrl, streamId, channelTitle, programId, beginTimeUTC, endTimeUtc, backEvent);
        } else {
            // otherwise, play immediately
            notifyAndStart(streamUrl, streamId, channelTitle, programId, beginTimeUTC, endTimeUtc, backEvent);
        }
    }


    /**
     * Returns true when no entry time is stored (the -1 default) or when more than 3,600,000 ms
     * lie between now and it, e.g. saved at 1,000,000 and now 5,000,000 gives 4,000,000 >
     * 3,600,000, so the PIN is asked again.
     */
    private boolean isParentPasswordValidationTimeExpired() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The time is read from default shared preferences under the key
        // PREFERENCE_PARENT_PASSWORD_ENTERED_TIME.
        long lastPasswordSavedTime = defaultSharedPreferences.getLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, -1);
        // Math.abs also treats a stored time far in the future, as after a clock change, as
        // expired.
        return (-1 == lastPasswordSavedTime) ||
                (Math.abs(System.currentTimeMillis() - lastPasswordSavedTime) > TimeUnit.HOURS.toMillis(1));
    }

    /**
     * Shows the PIN dialog; a correct PIN stores the entry time and plays with the given
     * arguments, and a wrong one only shows a toast, with the dialog closing in both cases.
     */
    private void requestParentPassword(String url, int streamId, String channelTitle, long programId,
                                       long beginTimeUTC, long endTimeUtc, Object setBackEvent) {
        // Closes any exit dialog or earlier PIN dialog first, because the new one takes the same
        // field.
        dismissAlertDialog();
        // inflate parent PIN dialog view
        final Context applicationContext = getApplicationContext();

        LayoutInflater layoutInflater = LayoutInflater.from(applicationContext);
        // Inflated without a parent, so the dialog's builder takes over the layout of the view.
        LinearLayout parentPinDialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_parent_pin, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(parentPinDialogLayout);
        // The dialog is created and shown before its views are looked up, because AlertDialog
        // installs the custom view while it is being shown.
        dialog = alert.create();
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // Transparent background for dialog
        final Window dialogWindow = dialog.getWindow();

        if (dialogWindow != null) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            dialogWindow.setBackgroundDrawable(colorDrawable);
        }
        // set values for custom dialog components
        Button buttonNo = (Button) dialog.findViewById(R.id.button_no);
        // These lookups go through the dialog, since the inflated view belongs to the dialog
        // window and not to the activity.
        final Button buttonYes = (Button) dialog.findViewById(R.id.button_yes);
        final EditText pinTextField = (EditText) dialog.findViewById(R.id.editTextPin);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is compared with AppVariables.getParentCode() exactly, character for
                // character, with no trimming.
                final String inputCode = pinTextField.getText().toString();
                final String parentCode = AppVariables.getParentCode();
                if (inputCode.equals(parentCode)) {
                    // Storing the current time here is what lets
                    // isParentPasswordValidationTimeExpired skip the prompt for the next hour.
                    PreferenceManager.getDefaultSharedPreferences(MainScreenActivity.this).edit()
                            .putLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, System.currentTimeMillis()).apply();
                    notifyAndStart(url, streamId, channelTitle, programId, beginTimeUTC, endTimeUtc, setBackEvent);
                } else {
                    Toast.makeText(applicationContext,
                            applicationContext.getString(R.string.codeIncorrect), Toast.LENGTH_SHORT)
                            .show();
                }
                // Runs for both outcomes, so a wrong PIN also closes the dialog and the user has
                // to start playback again.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        // Focuses the PIN field and asks for the soft keyboard so the code can be typed at once.
        pinTextField.requestFocus();
        InputMethodManager imgr = (InputMethodManager) MainScreenActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }



    /**
     * The back event is posted whether or not start succeeded, while OnPlayActionStartEvent is
     * only posted on success, carrying the stream id.
     */
    private void notifyAndStart(String streamUrl, int streamId, String channelTitle, long programId,
                                long beginTimeUTC, long endTimeUtc, @Nullable Object backEvent) {
        boolean isPlayerStarted = start(streamUrl, streamId, channelTitle, programId, beginTimeUTC, endTimeUtc);

        // The back event comes after start, so it is posted once the channel screen has been
        // selected.
        if (backEvent != null) {
            BusProvider.postDefault(backEvent);
        }
        if (isPlayerStarted) {
            BusProvider.postDefault(new OnPlayActionStartEvent(streamId));
        }
    }



    /**
     * Returns false with a toast for a null or empty URL, and returns false without a toast when
     * the stored player choice matches none of the configured values.
     */
    private boolean start(final String selectedStreamUrlPart, final int selectedChannelId,
                          final String selectedChannelTitle, final long programId, long beginTimeUTC, long endTimeUtc) {
        // A null URL is only logged at debug level and reported with a toast; no exception is
        // thrown to the caller.
        if (selectedStreamUrlPart == null) {
            final Throwable throwable = new NullPointerException();
            final String payLoad =
                    "Trying play url, defined as null " + throwable.getMessage();
            Toast.makeText(this, getString(R.string.errorNullStreamUrl), Toast.LENGTH_SHORT).show();
            SentryLogger.debugCapture(payLoad, SentryLogger.ErrorLevel.DEBUG);
            return false;
        } else {
            SentryLogger.debugCapture("PlayingURL is" + selectedStreamUrlPart, SentryLogger.ErrorLevel.DEBUG);

            boolean isPlayerStarted;
            // An empty URL skips player selection and goes to the toast in the else branch.
            if (!selectedStreamUrlPart.equals("")) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                // The player choice is stored as a string, and the default comes from a string
                // resource when nothing has been saved.
                String playerSelection = sharedPrefs.getString(getString(R.string.preferenceKeyPlayerSelection),
                        getString(R.string.playerSelectionDefaultValueInteger));

                boolean useHWAcceleration = sharedPrefs.getBoolean(
                        getString(R.string.preferenceKeyEnablePlayerHWAcceleration), false);

                SentryLogger.debugCapture("playerSelection " + playerSelection, SentryLogger.ErrorLevel.DEBUG);

                final String[] playerSelectionValues = getResources().getStringArray(
                        R.array.playerSelectionValuesIntegers);

                final String s = Arrays.toString(playerSelectionValues);
                SentryLogger.debugCapture("playerSelection " + s, SentryLogger.ErrorLevel.DEBUG);

                // The first configured value equal to the stored choice is parsed to an int and
                // decides the result; if none is equal, the loop ends and the method returns
                // false.
                for (final String selectedId : playerSelectionValues) {
                    if (playerSelection.equals(selectedId)) {
                        // The matching value is parsed from the array entry, which equals the
                        // stored choice at this point.
                        int id = Integer.parseInt(selectedId);
                        isPlayerStarted =
                                startPlayer(id, selectedStreamUrlPart, selectedChannelId, selectedChannelTitle,
                                        programId, beginTimeUTC, endTimeUtc, useHWAcceleration);
                        return isPlayerStarted;
                    }
                }
            } else
                Toast.makeText(this, getString(R.string.errorEmptyStreamUrl), Toast.LENGTH_SHORT).show();
            // Reached for an empty URL and for a choice that matches no configured value.
            return false;
        }
    }



    /**
     * Playback is shown by switching the content slot to the channel screen; this method always
     * returns true.
     */
    private boolean startPlayer(int selectedPlayerId, String url, int channelId, String selectedChannelTitle,
                                long programId, long beginTimeUTC, long endTimeUtc, boolean useHWAcceleration) {
        // Playback is shown in the channel fragment
        Bundle bundle = new Bundle();
        // The channel id reaches the new channel fragment as its arguments under the key
        // channelId.
        bundle.putInt("channelId", channelId);
        // Posted as sticky so that subscribers which register after this call, such as the newly
        // created fragment, still receive the id.
        BusProvider.postStickyDefault(new SendChannelIdEvent(channelId));

        // The menu bar is hidden after the screen change so the channel screen is not covered.
        selectDrawerItem(R.id.channelInfoLayout, bundle);
        hideMenuBar();
        return true;
    }

    /**
     * Stores the saved state for onResume, creates the presenter helper once, binds the toolbar
     * and menu views, and picks the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle is kept because onResume hands it to the presenter helper, after onCreate has
        // already returned.
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // The helper is created once per instance and later receives this activity's pause, resume
        // and save callbacks.
        if (presenterHelper == null) {
            presenterHelper = new MainScreenPresenterHelper(this, this);
        }

        // Creating the layout
        setContentView(R.layout.futuristic_mainscreen_drawer_activity);

        // Initializing the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Setting up the toolbar
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        nvDrawer = (NavigationView) findViewById(R.id.nvView);
        setupDrawerContent(nvDrawer);
        // Locked closed, so the drawer cannot be swiped open; screens are reached through the menu
        // bar, events and the selectDrawerItem methods.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setSupportActionBar(toolbar);

        // updating toolbar header
        titleBackButtonTextView = (TextView) findViewById(R.id.main_toolbar_back_text);
        titleBackButtonTextView.setEllipsize(TextUtils.TruncateAt.END);

        titleTextView = (TextView) findViewById(R.id.main_toolbar_title);
        titleTextView.setText(getString(R.string.mainActivityTitle));
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);

        // initialize menu bar
        mainScreenShadow = (FrameLayout) findViewById(R.id.mainScreenShadow);
        menuButtonsBar = (ViewGroup) findViewById(R.id.menuButtonsBar);

        supportActionBar = getSupportActionBar();

        // set initial fragment
        fragmentManager = getSupportFragmentManager();

        // A fresh start shows categories; after recreation the fragment manager restores the last
        // screen, so only the static back button state is reapplied.
        if (savedInstanceState == null) {
            selectDrawerItem(R.id.nav_first_fragment, null);
        } else {
            updateBackButtonVisibility(isBackButtonDisplayed);
        }

    }

    /**
     * Returns true for the two items handled here and leaves other items to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menuOpenCloseButton:
                onMenuButtonClick(null);
                break;
            // The home (up) arrow that updateBackButtonVisibility enables is routed through the
            // same back logic as the back key.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    /**
     * Each drawer item is forwarded to selectDrawerItem without a bundle and is always reported as
     * handled.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Registers for bus events only while the activity is started; non-sticky events posted while
     * it is stopped are not received.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.register(this);
        activityTvHelper.onActivityStart(this);
    }


    /**
     * Method Name: selectDrawerItem Description: This method will select what item has been clicked
     * and what page to go. Parameter: item = the item which has been clicked Return Type: void
     *
     * @param menuItem the item which has been clicked
     */
    public void selectDrawerItem(MenuItem menuItem) {
        selectDrawerItem(menuItem.getItemId(), null);
    }

    public void selectDrawerItem(MenuItem menuItem, @Nullable Bundle bundle) {
        selectDrawerItem(menuItem.getItemId(), bundle);
    }

    /**
     * Showing the back button clears the title, and hiding it restores the main title and clears
     * the back label text; nothing changes if there is no action bar.
     */
    private void updateBackButtonVisibility(boolean showBackButtonForItem) {

        if (supportActionBar != null) {
            if (showBackButtonForItem) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
                titleTextView.setText("");
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                titleTextView.setText(getString(R.string.mainActivityTitle));
                titleBackButtonTextView.setText("");
            }
        }
    }

    /**
     * Method Name: selectDrawerItem Description: This method will select what item has been clicked
     * and what page to go. Parameter: menuItemId = the item which has been clicked bundle = bundle
     * of params Return Type: void
     *
     * @param menuItemId the id of the item which has been clicked
     */
    public void selectDrawerItem(@IdRes int menuItemId, @Nullable Bundle bundle) {
        // Maps a menu or layout id to a screen class, updates the back button, creates a new
        // instance of that screen and replaces the content slot with it.
        Fragment fragment = null;
        Class fragmentClass;
        // Every screen other than categories shows the back button, so the flag starts as true and
        // only the categories case resets it.
        isBackButtonDisplayed = true;
        switch (menuItemId) {
            case R.id.nav_first_fragment:
                isBackButtonDisplayed = false;
                fragmentClass = CategoriesViewFragment.class;
                break;
            case R.id.nav_second_fragment:
                fragmentClass = SearchViewFragment.class;
                break;
            case R.id.nav_third_fragment:
                fragmentClass = UserInfoViewFragment.class;
                break;
            case R.id.channelInfoLayout:
                fragmentClass = ChannelFragment.class;
                break;

            // Any other id falls back to the categories screen.
            default:
                fragmentClass = CategoriesViewFragment.class;
        }

        // Updated before the fragment is created, so the action bar changes even if creating the
        // fragment fails.
        updateBackButtonVisibility(isBackButtonDisplayed);

        try {
            // Reflection needs a public no-argument constructor; any failure is printed and the
            // fragment stays null.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new instance is created on every call, so arguments only reach the screen being shown
        // now; the replace is not added to the back stack, so onBackPressed does the navigation
        // between screens.
        if (bundle != null && fragment != null) {
            fragment.setArguments(bundle);
        }

        // Insert the fragment by replacing any existing fragment
        fragmentManager.beginTransaction()
                .replace(R.id.flContent, fragment, REPLACED_FRAGMENT_TAG)
                .commit();
        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    /**
     * Mirrors onStart in reverse order: the helper stops first, then the bus registration is
     * removed.
     */
    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        BusProvider.unregister(this);
        super.onStop();
    }

    /**
     * The presenter helper is paused before the TV helper and before the superclass.
     */
    @Override
    protected void onPause() {
        presenterHelper.onPause();
        activityTvHelper.onActivityPause();
        super.onPause();
    }

    /**
     * The superclass resumes first, then the helper gets the saved state kept by onCreate and the
     * presenter stored by onViewBounded, which is null until that callback has run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();
        presenterHelper.onResume(this, savedInstanceState, mainScreenPresenter);
    }

    /**
     * The helper writes its state into the bundle before the superclass saves.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        presenterHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Posted as sticky, so a subscriber that registers later still gets the latest focus
        // state.
        BusProvider.postStickyDefault(new OnWindowFocusChanged(hasFocus));
    }


    /**
     * Closes any open dialog before the activity goes away, so no dialog window outlives it.
     */
    @Override
    protected void onDestroy() {
        dismissAlertDialog();
        super.onDestroy();
    }

    /**
     * The view is ignored, so the DisplayCategoriesEvent handler can call this with null.
     */
    public void onTvClick(@Nullable View view) {
        selectDrawerItem(R.id.nav_first_fragment, null);
        hideMenuBar();
    }


    public void onSearchClick(View view) {
        displaySearchTab();
    }

    /**
     * Opens the account screen, then records that back from it should post
     * RequestRestoreCategoriesViewEvent, which this activity handles by showing categories.
     */
    public void onAccountClick(View view) {
        selectDrawerItem(R.id.nav_third_fragment, null);
        hideMenuBar();
        // Posted after the switch so that the SetBackEvent handler stores the return event for the
        // screen that has just opened.
        BusProvider.postDefault(new SetBackEvent(new RequestRestoreCategoriesViewEvent(), getString(R.string.backButtonLabelTvTab)));
    }


    /**
     * Tapping the shadow behind the open menu bar closes it.
     */
    public void onShadowClick(View view) {
        hideMenuBar();
    }


    /**
     * Toggles the menu bar using menuVisible; the menu button in the options menu also calls this.
     */
    public void onMenuButtonClick(View view) {
        if (menuVisible) {
            hideMenuBar();
        } else {
            showMenuBar();
        }
    }

    /**
     * Loads the channel list on the app executor with a GET request; only a successful load posts
     * OnChannelsListDatabaseEntriesUpdatedEvent, and a failure posts nothing.
     */
    public void onRequestUpdateChannelsList() {
        final String updateChannelsListUrl = AppVariables.getChannelsListUrl();
        final ChannelsListUpdateLoader channelsListUpdateLoader = new ChannelsListUpdateLoader(
                getApplicationContext(), new IChannelsListLoadedListener() {
            @Override
            public void onChannelsDataLoaded(boolean isOperationSuccess) {
                if (isOperationSuccess) {
                    BusProvider.postDefault(new OnChannelsListDatabaseEntriesUpdatedEvent());
                }
            }
        });
        ExecutorService appExecutor = AppVariables.getAppExecutor();
        String method = "GET";
        channelsListUpdateLoader.executeOnExecutor(appExecutor, updateChannelsListUrl, method);
    }

    private void displaySearchTab() {
        selectDrawerItem(R.id.nav_second_fragment, null);
        hideMenuBar();
        BusProvider.postDefault(new SetBackEvent(new RequestRestoreCategoriesViewEvent(), getString(R.string.backButtonLabelTvTab)));
    }

    /**
     * Both the bar and the shadow become visible when the fade-in starts, and menuVisible is set
     * right after the animation is started.
     */
    private void showMenuBar() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.menu_fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuButtonsBar.setVisibility(View.VISIBLE);
                mainScreenShadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}
        });
        menuButtonsBar.startAnimation(fadeIn);
        menuVisible = true;
    }


    /**
     * Does nothing when the bar is already hidden, so callers may call it unconditionally after a
     * screen change.
     */
    private void hideMenuBar() {

        if (menuVisible) {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.menu_fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The shadow disappears at once, while the bar stays visible until its
                    // fade-out ends and only then becomes GONE.
                    mainScreenShadow.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuButtonsBar.setVisibility(View.GONE);
                }
            });
            menuButtonsBar.startAnimation(fadeOut);
            menuVisible = false;
        }
    }

    private void transactReplace(Fragment fragment, String tag) {
        transactReplace(fragment, tag, false);
    }

    private void transactReplace(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        fTrans.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            fTrans.addToBackStack(tag);
        }

        fTrans.commit();
    }

    /**
     * Offers three choices: log out (clear the password, then request logout), cancel, or request
     * logout and go to the home screen; each choice and a cancel clear the dialog field.
     */
    private void displayExitDialog() {
        dismissAlertDialog();
        // Any earlier dialog is closed above, because this one takes the same field.
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exitApplicationAlertTitle))
                .setPositiveButton(getString(R.string.logOut),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The stored password is cleared before the logout event is
                                // posted.
                                AppUtils.clearPassword(getApplication());
                                dialog = null;
                                BusProvider.postDefault(new RequestLogoutEvent());

                            }
                        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog = null;
                    }
                })
                .setNeutralButton(R.string.exitAppOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Posts logout, which the handler here ends with closeView, then opens the
                        // home screen with an ACTION_MAIN intent.
                        BusProvider.postDefault(new RequestLogoutEvent());
                        dialog = null;
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                }).create();
        dialog.show();
    }

    /**
     * Dismisses and forgets the current dialog; an exception from dismiss is swallowed, and the
     * field is then left as it was.
     */
    public void dismissAlertDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) { /* ignore, nothing to do here */ }
        }
    }

    /**
     * Called when the presenter helper has bound its presenter; the cast assumes it is a
     * MainScreenPresenter, and the reference is handed back to the helper on each onResume.
     */
    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        mainScreenPresenter = (MainScreenPresenter) boundedPresenter;
    }

    /**
     * Never leaves the activity by itself. On categories it resets that screen. On any other
     * screen it returns to the screen that opened it, or to categories, first leaving fullscreen
     * when a channel is playing. Only closeView performs the default back action.
     */
    @Override
    public void onBackPressed() {
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(REPLACED_FRAGMENT_TAG);

        if (myFragment != null && myFragment.isVisible()) {
            if (myFragment instanceof CategoriesViewFragment) {

                BusProvider.postDefault(new DisplayCategoriesEvent());
                isBackButtonDisplayed = false;
                updateBackButtonVisibility(isBackButtonDisplayed);

            } else {
                if (myFragment instanceof ChannelFragment) {
                    BusProvider.postDefault(new OutFullscreenEvent());
                }
                // The screen that opened this one is shown again, else the categories.
                if (returnEvent != null) {
                    // The return event is cleared before it is posted, so a second back press
                    // without a new SetBackEvent falls back to categories, and a SetBackEvent
                    // posted while this event is handled is kept rather than wiped.
                    Object event = returnEvent;
                    returnEvent = null;
                    BusProvider.postDefault(event);
                } else {
                    selectDrawerItem(R.id.nav_first_fragment, null);
                }
            }
        }
    }

    /**
     * Keys that no view took go to the screen's fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a screen that implements FullscreenFragment gets the key code; its result is
        // ignored and the key still goes on to the default handling.
        Fragment screen = getSupportFragmentManager().findFragmentByTag(REPLACED_FRAGMENT_TAG);
        if (screen instanceof FullscreenFragment) {
            ((FullscreenFragment) screen).onKeyDown(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the view by performing the default back action
     */
    public void closeView() {
        // Calls the framework's default back action directly, bypassing the overridden
        // onBackPressed above; the logout handler calls this.
        super.onBackPressed();
    }
}
