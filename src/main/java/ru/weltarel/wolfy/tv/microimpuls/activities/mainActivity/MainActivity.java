/*
 * Hosts the main TV screen: a ViewPager of tab fragments paired with a navigation-button selector,
 * both built from portal settings. On first show in a process it displays a GIF logo and hides it
 * after a delay. It answers bus events by switching tabs, clearing and reloading the channel
 * tables, starting the player and showing dialogs. Lifecycle callbacks register this activity, the
 * bound presenter and the core with the event buses and start or stop the account check. onCreate
 * must run first: it creates the dialogs, views and core that later callbacks use without null
 * checks.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifImageView;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.InfoFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.SettingsFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.NavButtonsFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.TvProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.ChannelSelector;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ChannelsListUpdateLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestProgramDisplay;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.MainActivityPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.MainActivityPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.vlc.VideoPlayer;

/**
 * Nav-button selections arrive through onIndexChanged, and the presenter is handed over through
 * onViewBounded once the helper binds it.
 */
public class MainActivity extends FragmentActivity
        implements ChannelSelector.OnIndexChangedListener, PresenterHelper.PresenterConnectedCallback {
    /**
     * The number of milliseconds to delay before hiding the logo.
     */
    private static int hideDelayOffset = 0;

    // Custom tabs
    private static Map<String, String> extraTabs;
    /**
     * Static, so one helper is shared by every instance of this activity; each lifecycle step is
     * forwarded to it.
     */
    private static ActivityTvHelper tvHelper = new ActivityTvHelper();
    private Dialogs dialogs;
    private ViewPager pager;
    @Nullable
    private ChannelSelector navButtons;
    /**
     * Index of the tab shown by default
     */
    private int defaultTabIndex = 0;
    /**
     * Each tab index stays -1 until setupTabs adds that tab; the values are pager positions, which
     * are also the item indexes given to the nav buttons.
     */
    private int tvChannelsTabIndex = -1;
    private int favoritesTabIndex = -1;
    private int programsTabIndex = -1;
    private int categorizedTabIndex = -1;
    private int settingsTabIndex = -1;
    private int informationTabIndex = -1;
    private int exitTabIndex = -1;
    /**
     * The logo hides after this duration plus hideDelayOffset, so 5000 + 0 = 5000 ms by default.
     */
    private static int logoDurationMs = 5000;
    /**
     * Static, so the flag outlives activity recreation and the logo is shown once per process
     * unless setLogoShown resets it.
     */
    public static boolean logoShown = false;
    @Nullable
    MainActivityPresenter presenter = null;
    MainActivityPresenterHelper presenterHelper;

    @Deprecated
    private Core core;
    FrameLayout gifFrame;
    /**
     * Kept from onCreate or onRestoreInstanceState and passed to presenterHelper.onResume.
     */
    private Bundle savedState;

    /**
     * Adds the page to the adapter and gives the nav item the same number, so a selector index
     * maps straight to a pager position; the first tab added returns 0, the next 1.
     */
    private int addTab(MainPagerAdapter pa, String tabTitle, String className) {
        int itemIndex = pa.addTab(className);

        if (navButtons != null) {
            navButtons.addItem(tabTitle, itemIndex);
        }

        return itemIndex;
    }

    /**
     * Each call makes its own Timer; the task runs on the timer's thread, so the view changes are
     * posted back with runOnUiThread.
     */
    private void scheduleLogoHide(final long delayInMillis) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // gifFrame is set in onCreate before the logo is scheduled, so this check
                        // only matters if it was never found in the layout.
                        if (gifFrame != null) {
                            gifFrame.removeAllViews();
                            gifFrame.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, delayInMillis + hideDelayOffset);
    }

    private void showProgramDisplay(int channelId) {
        // The channel id is posted before the page switch, so the programs tab can read which
        // channel to show.
        BusProvider.postStickyDefault(new RequestProgramDisplay(channelId));
        pager.setCurrentItem(programsTabIndex, true);
    }

    private void showLogo() {
        // showLogo is only called from onCreate after gifFrame has been looked up.
        assert gifFrame != null;

        String gifLogoRes = getString(R.string.drawableLogoFileNameNoExtensions);

        Resources res = getResources();
        // An empty resource name or an already shown logo hides the frame at once, and no timer is
        // scheduled.
        if ("".equals(gifLogoRes) || logoShown) {
            gifFrame.setVisibility(View.GONE);
        } else {
            // Looks the GIF up by name in the raw resources; getIdentifier returns 0 when no such
            // resource exists.
            int gifId = res.getIdentifier(gifLogoRes, "raw", getPackageName());
            // Show the logo.
            GifImageView gif = (GifImageView) findViewById(R.id.gif1);
            gif.setImageResource(gifId);

            scheduleLogoHide(logoDurationMs);
            // Set right after scheduling, so later instances in the same process skip the logo.
            logoShown = true;
        }
    }

    /**
     * Does nothing without nav buttons; with no portal settings yet it asks a bound presenter to
     * load them, otherwise it rebuilds the tabs in a fixed order: TV channels, extra tabs,
     * categorized TV, programs, favorites, settings, info, then exit.
     */
    public void setupTabs() {
        if (navButtons != null) {
            Bundle extras = AppVariables.getPortalSettings();
            if (extras == null) {
                if (presenter != null) {
                    presenter.loadPortalSettings();
                }
            } else {
                // Settings loaded again rebuild the tabs from scratch.
                navButtons.clear();
                MainPagerAdapter pa = new MainPagerAdapter(this);

                // A missing key yields -1, and only the value 1 adds a tab, so absent settings
                // leave that tab out.
                int showTvChannels = extras.getInt("show_tvchannels", -1);
                int showCategorizedTv = extras.getInt("show_categorizedtv", -1);
                int showVideoCatalog = extras.getInt("show_videocatalog", -1);
                int showInfo = extras.getInt("show_info", -1);
                int showSettings = extras.getInt("show_settings", -1);

                if (showTvChannels == 1) {
                    tvChannelsTabIndex = addTab(pa, getString(R.string.TVChannelsString), ChannelsFragment.class.getName());
                    // If the channels tab is not shown, defaultTabIndex keeps its earlier value, 0
                    // at first.
                    defaultTabIndex = tvChannelsTabIndex;
                }

                // Disable info, settings and categorized TV depending on build configuration
                if (getResources().getBoolean(R.bool.isInfoSettingsCategorizedTvDisabledHardware)) {
                    // This build flag overrides the portal for these three tabs; the TV channels
                    // tab is not affected.
                    showSettings = showInfo = showCategorizedTv = 0;
                }

                // Keys are tab titles and values are fragment class names; they are added before
                // the categorized tab, so each extra tab shifts every later index by one.
                if (extraTabs != null) {
                    for (Map.Entry<String, String> entry : extraTabs.entrySet()) {
                        addTab(pa, entry.getKey(), entry.getValue());
                    }
                }

                if (showCategorizedTv == 1) {
                    categorizedTabIndex = addTab(pa, getString(R.string.categorizedTvTabTitle), CategorizedTvFragment.class.getName());
                }

                // Programs and favorites are added whatever the portal settings say. With channels
                // on, no extra tabs, categorized off and settings and info on, the positions are
                // channels 0, programs 1, favorites 2, settings 3, info 4.
                programsTabIndex = addTab(pa, getString(R.string.programsString), TvProgramFragment.class.getName());
                favoritesTabIndex = addTab(pa, getString(R.string.favoritesTabName), FavoritesFragment.class.getName());

                if (showSettings == 1) {
                    settingsTabIndex = addTab(pa, getString(R.string.settingsString), SettingsFragment.class.getName());
                }
                if (showInfo == 1) {
                    informationTabIndex = addTab(pa, getString(R.string.informationString), InfoFragment.class.getName());
                }
                // The exit item exists only in the nav buttons and has no adapter page; it is
                // given the current item count plus one, e.g. 6 after five tabs.
                exitTabIndex = navButtons.addItem(getString(R.string.exitString), navButtons.getItemCount() + 1);

                pager.setAdapter(pa);
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Reaching the exit position runs the back logic and returns to the
                        // default tab; any other page just keeps the nav-button check in sync with
                        // the pager.
                        if (position == exitTabIndex) {
                            onBackPressed();
                            pager.setCurrentItem(defaultTabIndex, true);
                        } else {
                            navButtons.setItemChecked(position, true);
                        }
                    }
                });
                // Nav-button taps now come back through onIndexChanged.
                navButtons.setListener(this);
                navButtons.setItemChecked(defaultTabIndex, false);
            }
        }
    }

    @Override
    public void onIndexChanged(int index) {
        // The pager moves to the default tab before onBackPressed runs, so onBackPressed finds the
        // default tab current and shows the exit dialog instead of merely switching pages.
        if (index == exitTabIndex) {
            pager.setCurrentItem(defaultTabIndex, true);
            onBackPressed();
            if (navButtons != null) {
                navButtons.setItemChecked(defaultTabIndex, false);
            }
        } else {
            pager.setCurrentItem(index, true);
        }
    }

    public void setNavButtonsLogo(String logoUrl) {
        if (navButtons != null) {
            navButtons.setLogoUrl(logoUrl);
        }
    }

    public void showWebDialog(String message, @Nullable String title, DialogInterface.OnClickListener okCallback) {
        dialogs.showWebViewDialog(message, title, okCallback);
    }

    public void setLogoShown(boolean logoShown) {
        MainActivity.logoShown = logoShown;
    }

    /**
     * Runs the loader on the shared app executor with the list URL and the GET method; the update
     * event is posted only when the loader reports that rows changed.
     */
    public void reloadChannelsList() {
        String listUrl = AppVariables.getChannelsListUrl();
        // The lists are redrawn once the rows were updated.
        new ChannelsListUpdateLoader(core.getImpulsAppContext(), new IChannelsListLoadedListener() {
            @Override
            public void onChannelsDataLoaded(boolean updated) {
                if (updated) {
                    BusProvider.postDefault(new OnChannelsListDatabaseEntriesUpdatedEvent());
                }
            }
        }).executeOnExecutor(AppVariables.getAppExecutor(), listUrl, "GET");
    }

    public void showChannelContextMenu(int channelId) {
        dialogs.showChannelContextMenu(channelId);
    }

    /**
     * Tapping retry asks for the categorized TV categories again.
     */
    public void showCategorizedTvRetryDialog() {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
            }
        });
    }

    /**
     * Calls the framework back handling directly, skipping this class's onBackPressed with its
     * exit dialog and tab switching.
     */
    public void handleBackPressed() {
        super.onBackPressed();
    }

    /**
     * Retry requests both the category list and the channel list again.
     */
    public void showChannelsAndCategoriesRetryDialog() {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusProvider.postDefault(new RequestLoadingCategoriesListEvent());
                BusProvider.postDefault(new RequestLoadingChannelsListEvent());
            }
        });
    }

    public void showNoConnectionDialog() {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry reloads the portal settings, which setupTabs needs before it can build the
                // tabs.
                AppUtils.loadPortalSettings(MainActivity.this);
            }
        }, getString(R.string.noConnection));
    }

    public void showPortalSettingsWaitDialog() {
        dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    /**
     * Guarded because onDestroy calls this too, and dialogs may not have been created yet.
     */
    public void dismissDialog() {
        if (dialogs != null) {
            dialogs.dismissDialog();
        }
    }

    public void showAuthKeyOutdatedDialog() {
        dialogs.showAuthKeyOutdatedDialog();
    }

    public void showAccountInactiveDialog() {
        dialogs.showAccountInactiveDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from the logout request code is forwarded to subscribers as a logout event.
        if (requestCode == AppVariables.ACTIVITY_REQUEST_CODE_LOGOUT) {
            BusProvider.postDefault(new RequestLogoutEvent());
        } else {
            if (requestCode == AppVariables.ACTIVITY_REQUEST_CODE_PLAYER) {
                if (data != null) {
                    // The player's error count is stored globally; a missing extra counts as 0.
                    int errorsCount = data.getIntExtra(VideoPlayer.PLAY_EXTRA_ERROR_LAUNCH_COUNT, 0);
                    AppVariables.setErrorLaunchCount(errorsCount);
                    // Two errors show nothing; three or more show the playback problem dialog.
                    if (errorsCount >= 3) {
                        String message = getString(R.string.playerCantPlayStreamErrorPart1, getString(R.string.companyLink));
                        if (getResources().getBoolean(R.bool.isPlayerChoiceEnabled)) {
                            // The hint that points to the player selector in settings is added
                            // only when player choice is enabled for this build.
                            message += " <br> " + getString(R.string.playerCantPlayStreamErrorPart2,
                                    getString(R.string.settingsString), getString(R.string.preferenceCategoryApplicationTitle),
                                    getString(R.string.preferencePlayerSelectorTitle));
                        }

                        dialogs.showWebViewDialog(message, "Проблема воспроизведения видеопотока", null);
                    }
                    // When the player asks for it, hardware acceleration is switched off in the
                    // default preferences and the user is told with a toast.
                    if (data.getBooleanExtra("disable_hardware", false)) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putBoolean(getString(R.string.preferenceKeyEnablePlayerHWAcceleration), false);
                        editor.apply();
                        Toast.makeText(this, getString(R.string.someDisabled,
                                getString(R.string.preferenceEnablePlayerHW)), Toast.LENGTH_LONG).show();
                    }
                }
                // Runs for every player result, even when no result data came back; a new task is
                // made each time because an AsyncTask instance runs only once.
                StopAccountingServiceTask task = new StopAccountingServiceTask();
                task.execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the default tab asks whether to exit; on any other tab it only returns to the
        // default one.
        if (pager.getCurrentItem() == defaultTabIndex) {
            dialogs.showExitDialog();
        } else {
            pager.setCurrentItem(defaultTabIndex, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so onResume can pass it to the presenter helper even when onRestoreInstanceState is
        // not called.
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);

        ImpulsAppContext application = (ImpulsAppContext) getApplicationContext();
        AppVariables appVariables = application.getAppVariables();

        // Copy global variables stored in Bundle.
        if (savedInstanceState != null) {
            // Restores the global app variables saved in onSaveInstanceState before anything in
            // this method reads them.
            Bundle b = savedInstanceState.getBundle(AppVariables.APP_VARIABLES_BUNDLE_KEY);
            if (b != null) {
                AppVariables.setAppVariablesBundle(b);
            }
        }

        // The helper is created only once per instance.
        if (presenterHelper == null) {
            presenterHelper = new MainActivityPresenterHelper(this, this);
        }
        dialogs = new Dialogs(this);
        // The layout must be set before the views are looked up, and gifFrame must be found before
        // showLogo uses it.
        setContentView(R.layout.v2_main_activity);
        gifFrame = (FrameLayout) findViewById(R.id.gifFrame1);
        showLogo();

        pager = (ViewPager) findViewById(R.id.pager);
        // The nav buttons come from the layout's fragment; if findFragmentById finds none,
        // setupTabs does nothing.
        navButtons = (NavButtonsFragment) getSupportFragmentManager().findFragmentById(R.id.navButtonsFragment);
        // Core is created here, before onStart registers it with EventBus and onResume starts the
        // account check.
        core = new Core(this, appVariables);
        setupTabs();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnFavoritesListModifyEvent event) {
        // Only a positive favorites count switches to the favorites tab; a list emptied to zero
        // leaves the current page as is.
        if (event.getFavoritesCount() > 0) {
            pager.setCurrentItem(favoritesTabIndex, true);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(RequestInvalidateDatabaseAndReloadChannelsList event) {
        final DBHelper dbHelper = DBHelper.getInstance(this);
        dbHelper.clearListOfProgramsTable();
        dbHelper.clearChannelProgramTable();
        dbHelper.clearChannelsTable();
        dbHelper.clearCategorizedTvChannelListTable();

        if (core != null) {
            AppVariables appVariables = core.getAppVariables();
            if (appVariables != null) {
                appVariables.setChannelsListLoaded(false);
            }
        }

        // The lists are drawn again once the reload has filled the tables.
        BusProvider.postDefault(new RequestLoadingChannelsListEvent());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent event) {
        showProgramDisplay(event.getChannelId());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStartPlayerEvent event) {
        int parentControl = event.getParentControl();
        int channelId = event.getChannelId();
        String url = event.getUrl();
        String title = event.getProgramTitle();
        SentryLogger.debugCapture("URL opened: " + url);
        PlayAction playAction = new PlayAction(this);
        // The player starts only after PlayAction has checked the parent-control value for this
        // channel.
        playAction.checkParentControlAndPlayChannel(parentControl, channelId, url, title);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent event) {
        reloadChannelsList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key jumps to the settings tab and still lets the framework handle the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            pager.setCurrentItem(settingsTabIndex, true);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        presenterHelper.onPause();
        // Mirrors onResume: the initialized flag is cleared and the account check stopped while
        // the activity is paused.
        AppVariables.clearInitialized();
        core.stopAccountCheckFunction();
        tvHelper.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The not-first-run flag is recorded only in this build flavor.
        boolean isImpulsTV = getResources().getBoolean(R.bool.isImpulsTvFlavor);
        if (isImpulsTV) {
            AppUtils.setAppNotFirstRun(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvHelper.onActivityResume();
        // The presenter passed here may still be null if onViewBounded has not run yet.
        presenterHelper.onResume(this, savedState, presenter);
        AppVariables.setInitialized();
        core.startAccountCheckFunction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle b = AppVariables.getAppVariablesBundle();
        // Saved under the key that onCreate reads to restore the global variables.
        outState.putBundle(AppVariables.APP_VARIABLES_BUNDLE_KEY, b);
        presenterHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        tvHelper.onActivityStart(this);
        // A presenter bound before start is registered here; one bound later is registered in
        // onViewBounded.
        BusProvider.register(this);
        if (presenter != null) {
            BusProvider.register(presenter);
        }

        // Core subscribes to the default EventBus directly, not through BusProvider, and onStop
        // unregisters it the same way.
        EventBus.getDefault().register(core);
    }

    @Override
    public void onStop() {
        tvHelper.onActivityStop();
        // The presenter helper is detached from the shared tv helper on every stop.
        tvHelper.unregisterPresenterHelper(presenterHelper);
        EventBus.getDefault().unregister(core);
        BusProvider.unregister(this);
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // The cast throws ClassCastException if any other presenter type is passed;
        // registerIfNotExists keeps a presenter that onStart already registered from being added
        // twice.
        this.presenter = (MainActivityPresenter) presenter;
        if (presenter != null) {
            BusProvider.registerIfNotExists(presenter);
        }
    }

    /**
     * The accounting service is stopped on a background thread after playback returns.
     */
    private class StopAccountingServiceTask extends AsyncTask<Void, Void, Void> {
        // Stops the accounting service, ignoring any failure.
        @Override
        protected Void doInBackground(Void... params) {
            try {
                stopService(new Intent(MainActivity.this, AccountingService.class));
            } catch (Exception ignored) {
            }

            return null;
        }
    }
}
