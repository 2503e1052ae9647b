/*
 * Drives the data flow of the legacy main screen. Loaders for categories, channels, program
 * categories, account status and logout run on the shared app executor, and their results come
 * back as event-bus events or through the channels-loaded callback. A reload first requests
 * categories and then posts a sticky channels request. Once AppVariables reports a data state of
 * 1, the DBHelper tables are checked, and a retry dialog appears if either categories or channels
 * is empty. Channel-list clicks read a Cursor row and post player or context-menu events. A
 * Handler posts account checks roughly every one to two minutes between the start and stop calls.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestAccountDataCheck;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestLoadChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.UserLogOutListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategorizedTvCategoriesLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.LegacyChannelsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.LogOutRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;

@Deprecated
public class Core implements UserLogOutListener, IChannelsListLoadedListener {
    /**
     * Shared load flags and data state, read and written by nearly every method here.
     */
    private final AppVariables appVariables;
    private final Context appContext;
    /**
     * Static, so it is shared by all Core instances. It holds the in-flight channel loader so
     * reloadChannels can cancel it, and onChannelsDataLoaded resets it to null.
     */
    private static LegacyChannelsListLoader channelsLoader;
    private Dialogs dialogs;
    /**
     * Optional; when null, callLogOut only sends the request and closes dialogs.
     */
    private UserLogOutListener logOutListener;
    /**
     * Assigned only in startAccountCheckFunction.
     */
    private Handler accountCheckHandler;

    /**
     * Only the application context is kept; the activity itself goes only to Dialogs.
     */
    public Core(Activity activity, AppVariables appVariables) {
        this.appContext = activity.getApplicationContext();
        this.appVariables = appVariables;

        initDialogs(activity);
    }

    /**
     * Fire-and-forget: the loader runs on the shared executor and this method does not read its
     * result.
     */
    private void loadProgramCategories() {
        String url = AppVariables.getProgramCategoryListUrl();
        final CategorizedTvCategoriesLoader programLoader =
                new CategorizedTvCategoriesLoader(appContext);
        programLoader.executeOnExecutor(AppVariables.getAppExecutor(), url);
    }

    private void initDialogs(Activity activity) {
        dialogs = new Dialogs(activity);

        // Clears the legacy flag both in memory and in preferences, so the next start sees it as
        // false.
        if (appVariables.isLegacyFlag()) {
            markFirstRunDone();
        }
    }

    /**
     * When the data state is not 1, it restarts loading from scratch by cancelling, recording the
     * IP, loading categories and requesting channels. Otherwise it refreshes the stored IP if it
     * changed and runs the data-ready checks.
     */
    private void reloadChannels() {
        if (appVariables.getDataLoadedState() != 1) {
            // Cancels any running load first so that only the newly requested channel load is left
            // running.
            cancelChannelsLoading();

            AppVariables.updateLastIpAddress();

            loadCategories();
            // Sticky, so the request still reaches the subscriber if it registers after the post;
            // the handler removes it so it is not replayed.
            BusProvider.postStickyDefault(new RequestLoadChannelsListEvent());
        } else {
            if (isIpAddressChanged()) {
                AppVariables.updateLastIpAddress();
            }

            if (appVariables.getDataLoadedState() == 1) {
                onDataReady();
            }
        }
    }

    private void cancelChannelsLoading() {
        if (channelsLoader != null) channelsLoader.cancel(true);
    }

    /**
     * Must run before updateLastIpAddress, because that call overwrites the stored address this
     * comparison reads.
     */
    private boolean isIpAddressChanged() {
        String currentIpAddress = Connectivity.getIPAddress(true);

        //getLastIpAddress() should be called before updateLastIpAddress()
        return !currentIpAddress.equals(AppVariables.getLastIpAddress());
    }

    private void markFirstRunDone() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor spe = sp.edit();

        appVariables.setLegacyFlag(false);
        spe.putBoolean(appContext.getString(R.string.firstRunSharedPrefs), false);

        // apply() writes asynchronously, while the in-memory flag above is already updated.
        spe.apply();
    }

    private void loadCategories() {
        String url = AppVariables.getCategoriesListUrl();
        final CategoriesListLoader categoriesLoader =
                new CategoriesListLoader(appContext);

        // The second argument is the HTTP method passed alongside the URL.
        categoriesLoader.executeOnExecutor(AppVariables.getAppExecutor(), url, "GET");
    }

    /**
     * Runs the empty-table checks before the categories-ready step.
     */
    private void onDataReady() {
        checkCategoriesAndChannels();

        onCategoriesReady();
    }

    private void onCategoriesReady() {

    }

    /**
     * Categories are checked before channels, so at most one retry dialog is shown per call. A
     * count of zero or less counts as empty.
     */
    private void checkCategoriesAndChannels() {
        final DBHelper dbHelper = DBHelper.getInstance(appContext);

        if (dbHelper.getCategoriesCount() <= 0) {
            appVariables.setCategoriesListLoaded(false);
            dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Retrying categories calls the loader directly rather than going through the
                    // bus.
                    loadCategories();
                }
            });
        } else if (dbHelper.getChannelsCount() <= 0) {
            appVariables.setChannelsListLoaded(false);
            dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // A non-sticky post, handled by onEvent(RequestLoadChannelsListEvent), which
                    // starts a fresh loader.
                    BusProvider.postDefault(new RequestLoadChannelsListEvent());
                }
            });
        }
    }

    private void showPopUpMessage() {
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        // Element 0 holds the required content and element 1 an optional extra. A null array,
        // empty content or an already visible dialog means nothing is shown.
        String[] message = dbHelper.getLastPopUpMessage();

        if (message == null || TextUtils.isEmpty(message[0]) || dialogs.isShowing()) return;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The message is deleted only when the dialog button is clicked, so an
                        // unacknowledged message is offered again on the next check.
                        dbHelper.deleteLastPopUpMessage();
                    }
                };

        // A non-empty second element selects the three-argument dialog variant; otherwise only the
        // content is passed.
        if (!TextUtils.isEmpty(message[1])) {
            dialogs.showWebViewDialog(message[0], message[1], listener);
        } else {
            dialogs.showWebViewDialog(message[0], listener);
        }
    }

    @Deprecated
    public static void loadPortalSettings(Context context) {
        AppUtils.loadPortalSettings(context);
    }

    /**
     * Items that are not a Cursor are ignored. The cursor is rewound to its first row and the four
     * columns are read by name before the player event is posted.
     */
    public static void onChannelsListViewItemClick(AdapterView<?> parent, int position) {
        if (parent.getItemAtPosition(position) instanceof Cursor) {
            Cursor selected = (Cursor) parent.getItemAtPosition(position);
            if (selected != null) {
                selected.moveToFirst();
                String url = selected.getString(selected.getColumnIndex("url"));
                int channelNumber = selected.getInt(selected.getColumnIndex("channelId"));
                int parentControl = selected.getInt(selected.getColumnIndex("parentControl"));
                String programName = selected.getString(selected.getColumnIndex("programName"));
                // Closed here before posting, so the caller must not reuse the cursor returned by
                // the adapter.
                selected.close();

                BusProvider.postDefault(new RequestStartPlayerEvent(parentControl, channelNumber, url, programName));
            }
        }
    }

    /**
     * Reads only channelId, closes the cursor, then asks for the context menu via the bus.
     */
    public static void onChannelsListViewItemLongClick(AdapterView<?> parent, int position) {
        if (parent.getItemAtPosition(position) instanceof Cursor) {
            Cursor selected = (Cursor) parent.getItemAtPosition(position);
            if (selected != null) {
                selected.moveToFirst();
                int channelNumber = selected.getInt(selected.getColumnIndex("channelId"));
                selected.close();

                BusProvider.postDefault(new OnCallChannelContextMenuEvent(channelNumber));
            }
        }
    }

    /**
     * The logout request is not awaited: dialogs close and the listener is notified right after it
     * is queued.
     */
    public void callLogOut() {
        String url = AppVariables.getLogoutUrl();
        final LogOutRequest logOutRequest = new LogOutRequest(appContext);

        logOutRequest.executeOnExecutor(AppVariables.getAppExecutor(), url, "GET");

        dialogs.closeAllDialogs();

        if (logOutListener != null) logOutListener.onUserSetsLogOut();
    }

    public void checkPopMessages() {
        if (!dialogs.isShowing()) showPopUpMessage();
    }

    public void displayChannelContextMenu(int channelNumber) {
        dialogs.showChannelContextMenu(channelNumber);
    }

    @Deprecated
    public static CategoriesSpinnerAdapter getCategoriesSpinnerAdapter(Activity activity) {
        final Context appContext = activity.getApplicationContext();

        // When the context is null, both queries fall back to an empty cursor with only an _id
        // column, so the adapter sees zero rows.
        FasterBaseAdapter.FasterAdapterDataSource dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {

            @Override
            public Cursor getRowById(long id) {
                return appContext != null
                        ? DBHelper.getInstance(appContext).getCategoryRowCursorById(id)
                        : new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowIds() {
                return appContext != null
                        ? DBHelper.getInstance(appContext).getCategoryRowIdsCursor()
                        : new MatrixCursor(new String[]{"_id"});
            }
        };

        return new CategoriesSpinnerAdapter(activity, dataSource);
    }

    public AppVariables getAppVariables() {
        return appVariables;
    }

    public Dialogs getDialogs() {
        return dialogs;
    }

    public Context getImpulsAppContext() {
        return appContext;
    }

    /**
     * Records the load result. On success, the data-ready checks run only if the overall data
     * state is already 1; on failure, a retry dialog reloads categories.
     */
    @Subscribe
    public void onEvent(OnLoadedCategoriesListEvent event) {
        final boolean categoriesLoaded = event.getCategoriesListLoaded();
        appVariables.setCategoriesListLoaded(categoriesLoaded);

        if (categoriesLoaded) {
            if (appVariables.getDataLoadedState() == 1)
                onDataReady();
        } else dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                loadCategories();
            }
        });
    }

    @Subscribe
    public void onEvent(RequestAccountDataCheck event) {
        final Context context = event.getContext();

        if (context != null) {
            String url = AppVariables.getAccountStatusUrl();
            final ExecutorService appExecutor = AppVariables.getAppExecutor();
            final AccountStatusLoader accountLoader =
                    new AccountStatusLoader(context, false);

            accountLoader.executeOnExecutor(appExecutor, url, "GET");
        }
    }

    /**
     * Delivered on the main thread, so reloadChannels can show dialogs directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectivityStatusChangeEvent event) {
        reloadChannels();
    }

    @Subscribe
    public void onEvent(RequestLoadCategorizedTvCategoriesEvent event) {
        loadProgramCategories();
    }

    /**
     * Sticky delivery lets a request posted before registration still start a load.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadChannelsListEvent event) {
        // Removed at once so the same request is not redelivered to later subscribers.
        EventBus.getDefault().removeStickyEvent(RequestLoadChannelsListEvent.class);

        final String postUrl = AppVariables.getChannelsListUrl();
        // Replaces the static loader, with this Core as the callback target for
        // onChannelsDataLoaded.
        channelsLoader = new LegacyChannelsListLoader(appContext, this);

        channelsLoader.executeOnExecutor(AppVariables.getAppExecutor(), postUrl, "GET");
    }

    @Override
    public void onChannelsDataLoaded(boolean result) {
        channelsLoader = null;
        appVariables.setChannelsListLoaded(result);

        if (result) reloadChannels();
        else dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                BusProvider.postDefault(new RequestLoadChannelsListEvent());
            }
        });
    }

    public void onDestroyActivity() {
        dialogs.dismissDialog();
    }

    @Override
    public void onUserSetsLogOut() {
        callLogOut();
    }

    public void setOnLogOutListener(UserLogOutListener listener) {
        logOutListener = listener;
    }

    public void startAccountCheckFunction() {
        // The first check fires after 60000 ms; after that the handler reschedules itself.
        accountCheckHandler = new AccountCheckHandler(this);
        accountCheckHandler.sendMessageDelayed(accountCheckHandler
                .obtainMessage(), 60000L);
    }

    public void stopAccountCheckFunction() {
        // Requires startAccountCheckFunction to have run, since accountCheckHandler is only
        // assigned there. Clearing with null removes every pending message, which ends the loop.
        accountCheckHandler.removeCallbacksAndMessages(null);
    }

    // Periodically requests an account status check, rescheduling itself with a randomized delay.
    static class AccountCheckHandler extends Handler {
        /**
         * A weak reference, so a pending delayed message does not keep Core alive.
         */
        private final WeakReference<Core> coreRef;

        AccountCheckHandler(Core core) {
            coreRef = new WeakReference<>(core);
        }

        @Override
        public void handleMessage(Message m) {
            Core core = coreRef.get();
            // Returning without rescheduling ends the periodic loop once Core is gone.
            if (core == null || core.getImpulsAppContext() == null)
                return;

            BusProvider.postDefault(new RequestAccountDataCheck(core
                    .getImpulsAppContext()));

            // Math.random() is in [0, 1), so the delay falls in [60000, 120000) ms. For example,
            // 0.25 gives 60000 × 1.25 = 75000 ms.
            long delay = (long) (60000.0 * (Math.random() + 1.0));
            sendMessageDelayed(obtainMessage(), delay);
        }
    }
}
