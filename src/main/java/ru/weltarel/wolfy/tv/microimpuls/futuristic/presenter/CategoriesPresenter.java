/*
 * Drives a categorized TV screen with two modes, a category grid and the channel list of one
 * chosen category, using currentCategory as the switch. It talks to the fragment through view(),
 * to the service module through model and its callback methods, and to the rest of the app through
 * bus events such as load requests and back-button setup. initView picks what to show from the
 * module state; the load callbacks call back into it or redraw the list. While channels are shown,
 * a delayed Handler message asks for a reload shortly after the earliest program in the table
 * ends.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ListAdapter;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AsymmetricViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.CategoriesAsymmetricViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.CategoriesCardAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.CategoriesViewEnteredChannelsModeEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayExitDialogRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestRestoreCategoriesViewEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SetBackEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.CategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategoriesPresenter extends BasePresenter<ServiceModuleCategorizedTv, CategoriesViewFragment> implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback {
    /**
     * Sentinel for category mode, where the grid of categories is shown; any other value is the id
     * of the category whose channels are shown.
     */
    private static final int NO_CATEGORY = Integer.MIN_VALUE;
    private int currentCategory = NO_CATEGORY;
    /**
     * Holds the last scheduled reload handler; it is reused for cancelling and is replaced on each
     * new schedule.
     */
    private Handler channelsListCallRequestUpdateHandler = null;

    private Application application;

    public CategoriesPresenter(Application application) {
        this.application = application;
    }

    /**
     * Acts as the back action: in category mode it asks for the exit dialog, while in channel mode
     * it clears the category, cancels pending reloads and goes back to the grid.
     */
    @Subscribe
    public void onEvent(final DisplayCategoriesEvent e) {
        if (currentCategory == NO_CATEGORY) {
            BusProvider.postDefault(new DisplayExitDialogRequestEvent());
        } else {
            currentCategory = NO_CATEGORY;
            removeUpdateHandlers(view());
            initView();
        }
    }

    @Override
    protected void initView() {
        // Registration is repeated here because initView runs again on every reload and back
        // action; registerIfNotExists keeps a second call from subscribing twice.
        BusProvider.registerIfNotExists(this);
        SentryLogger.debugCapture("initView");
        if (model != null) {
            if (currentCategory == NO_CATEGORY) {
                // If the list is not ready yet, a load is requested and onCategoriesListLoaded
                // re-enters initView once the module reports it.
                if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE ||
                        model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
                    setUpCategoriesListView();
                } else {
                    BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
                    CategoriesViewFragment categorizedTab = view();
                    if (categorizedTab != null) {
                        categorizedTab.showRefreshing();
                    }
                }
            } else {
                // In channel mode nothing is drawn unless the module is ACTIVE; an empty channel
                // table shows the empty text instead of a list.
                if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE) {
                    DBHelper dbHelper = DBHelper.getInstance();
                    if (dbHelper != null && dbHelper.getCategorizedTvChannelsCount() <= 0) {
                        CategoriesViewFragment categorizedTvTab = view();
                        if (categorizedTvTab != null) {
                            categorizedTvTab.setEmptyText(R.string.categoryHasNotChannels);
                        }
                    } else {
                        CategoriesViewFragment categorizedTab = view();
                        setupLabel(categorizedTab, currentCategory);
                        BusProvider.postDefault(
                                new SetBackEvent(new DisplayCategoriesEvent(),
                                        application.getString(R.string.backButtonLabelCategories)));
                        displayChannelsList(currentCategory);
                    }
                }
            }
        }
    }

    @Override
    public void onCategoriesListLoaded() {
        SentryLogger.debugCapture("onCategoriesListLoaded");
        // setupDone guards against a callback that arrives before presenter setup has finished.
        if(setupDone()) {
            initView();
        }
    }

    @Override
    public void onChannelsListLoaded(final int loadedCategoryId) {
        // Stale results are dropped: a load finished for a category other than currentCategory,
        // for example after the user went back, does not redraw. The drawer and the spinner are
        // closed in either case.
        if (model != null && model.getState() == ServiceModuleCategorizedTv.State.ACTIVE && loadedCategoryId == currentCategory) {
            displayChannelsList(currentCategory);
        }
        CategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            categorizedTab.closeDrawer();
            categorizedTab.stopRefreshing();
        }
    }

    @Override
    public void onChannelsListLoadingStart(final boolean showLoadingAnim) {
        if (showLoadingAnim) {
            CategoriesViewFragment categorizedTab = view();
            if (categorizedTab != null) {
                categorizedTab.showRefreshing();
            }
        }
    }

    @Override
    public void unbindView() {
        BusProvider.unregister(this);
        CategoriesViewFragment categorizedTab = view();
        removeUpdateHandlers(categorizedTab);
        super.unbindView();
    }

    private void setUpCategoriesListView() {
        CategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            // The categories cursor is opened and closed at once; no data from it is kept.
            DBHelper.getInstance(application).getCategorizedTvCategoriesListCursor().close();
            categorizedTab.setOnItemClickListener(new CategoriesViewFragment.OnCategoriesListClick() {
                @Override
                public void onItemClick(final Cursor selectedRow) {
                    // The click gives a cursor for the tapped row; its first row carries the
                    // categoryId column that switches the screen into channel mode.
                    selectedRow.moveToFirst();
                    int categoryId = selectedRow.getInt(selectedRow.getColumnIndex("categoryId"));
                    onCategorySelected(categoryId);
                }
            });
            CategoriesAsymmetricViewAdapter categoriesAsymmetricViewAdapter = new CategoriesAsymmetricViewAdapter
                    (application, makeCategoriesListAdapter());
            categorizedTab.setAdapter(categoriesAsymmetricViewAdapter);
            categorizedTab.setCategoryLabel(application.getString(R.string.categoriesLabel));
        }
    }

    private ListAdapter makeCategoriesListAdapter() {
        // The adapter asks getRowIds for the ids to list and then getRowById for each one, so both
        // queries must agree on the programCategoryList table and its categoryId key.
        FasterBaseAdapter.FasterAdapterDataSource categoriesAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds() {
                DBHelper instance = DBHelper.getInstance();
                if (instance != null) {
                    return instance.rawQuery("SELECT categoryId,name FROM programCategoryList", new String[0]);
                } else {
                    // When there is no database, a cursor with no rows stands in for an
                    // empty result instead of returning null.
                    return new MatrixCursor(new String[]{"_id"});
                }
            }

            @Override
            public Cursor getRowById(long rowId) {
                DBHelper instance = DBHelper.getInstance();
                if (instance != null) {
                    return instance.rawQuery("SELECT * FROM programCategoryList WHERE categoryId = ?", new String[]{Long.toString(rowId)});
                } else {
                    return null;
                }
            }
        };
        return new CategoriesCardAdapter(application, categoriesAdapterDataSource);
    }

    /**
     * Reloads the currently shown category without a loading animation; with currentCategory still
     * NO_CATEGORY, loadSelectedCategory only stops the spinner.
     */
    public void refreshChannelsList() {
        DBHelper dbHelper = DBHelper.getInstance();
        if (model != null && dbHelper != null) {
            Cursor categoriesCursor = dbHelper.getCategorizedTvCategoriesListCursor();
            loadSelectedCategory(currentCategory, false);
            categoriesCursor.close();
        }
    }

    /**
     * currentCategory is set before the load request so that onChannelsListLoaded accepts the
     * result for this id, and the adapter is cleared so the grid does not stay on screen during
     * loading.
     */
    private void onCategorySelected(final int categoryId) {
        BusProvider.postDefault(
                new SetBackEvent(new DisplayCategoriesEvent(), "Категории"));
        BusProvider.postDefault(new CategoriesViewEnteredChannelsModeEvent());
        currentCategory = categoryId;
        CategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            categorizedTab.setAdapter(null);
        }
        loadSelectedCategory(categoryId, true);
    }

    private void loadSelectedCategory(int categoryId, final boolean showLoadingAnim) {
        // Only negative ids other than -1 are rejected, so NO_CATEGORY (Integer.MIN_VALUE) stops
        // the spinner while -1 still goes through as a real request.
        if (categoryId < 0 && categoryId != -1) {
            CategoriesViewFragment categorizedTab = view();
            if (categorizedTab != null) {
                categorizedTab.stopRefreshing();
            }
        } else {
            CategoriesViewFragment categorizedTab = view();
            setupLabel(categorizedTab, categoryId);
            // Any pending reload for the previous category is cancelled before the new request is
            // posted.
            removeUpdateHandlers(categorizedTab);
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showLoadingAnim));
        }
    }

    /**
     * Reads the name column of the matching programCategoryList row and shows it as the screen
     * title; without a database or view it does nothing.
     */
    private void setupLabel(@Nullable CategoriesViewFragment categorizedTab, int categoryId) {
        DBHelper instance = DBHelper.getInstance();
        if (instance != null && categorizedTab != null) {
            Cursor cursor = instance.rawQuery("SELECT * FROM programCategoryList WHERE categoryId = ?", new String[]{Long.toString(categoryId)});
            cursor.moveToFirst();
            String categoryName = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            categorizedTab.setCategoryLabel(categoryName);
        }
    }

    private void displayChannelsList(final int selectedCategoryId) {
        CategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            StickyHeadersChannelsListAdapter channelsListAdapter = makeChannelsListAdapter();
            AsymmetricViewAdapter asymmetricViewAdapter = new AsymmetricViewAdapter(application, channelsListAdapter);
            // An empty result does not show an empty grid: the adapter is removed, the empty text
            // is shown and timers are stopped, so no reload stays scheduled for a category without
            // channels.
            if (channelsListAdapter.getCount() > 0) {
                categorizedTab.setAdapter(asymmetricViewAdapter);
                // Registering here means each successful redraw schedules the next reload, so
                // updates keep going while the list stays on screen.
                regUpdateHandlers(categorizedTab, selectedCategoryId);
                categorizedTab.setOnItemClickListener(new CategoriesViewFragment.OnCategoriesListClick() {

                    @Override
                    public void onItemClick(Cursor channelRowCursor) {
                        if (channelRowCursor != null) {
                            channelRowCursor.moveToFirst();
                            String url = channelRowCursor.getString(channelRowCursor.getColumnIndex("url"));
                            int channelId = channelRowCursor.getInt(channelRowCursor.getColumnIndex("channelId"));
                            int parentControl = channelRowCursor.getInt(channelRowCursor.getColumnIndex("parentControl"));
                            String programTitle = channelRowCursor.getString(channelRowCursor.getColumnIndex("programName"));
                            // Starting a channel passes the channel's parental control flag, id,
                            // stream url and current program title, together with a back event
                            // that returns to this category view.
                            BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, url, programTitle,
                                    new SetBackEvent(new RequestRestoreCategoriesViewEvent(),
                                            application.getString(R.string.backButtonLabelChannels))));
                        }
                    }
                });

            } else {
                categorizedTab.setAdapter(null);
                categorizedTab.setEmptyText(R.string.categoryHasNotChannels);
                removeUpdateHandlers(categorizedTab);
            }
        }
    }

    private StickyHeadersChannelsListAdapter makeChannelsListAdapter() {
        // The sort preference is pasted into SQL, so only the exact values ASC and DESC are used;
        // anything else, including the empty default, leaves the rows unsorted.
        String ordering = "";
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        String sortType = defaultSharedPreferences.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        if (sortType.equals("ASC") || sortType.equals("DESC")) {
            ordering = " ORDER BY channelName " + sortType;
        }
        final String channelsOnCategorySelectQuery
                = "SELECT _id FROM programCategoryChannelList"
                + " WHERE is_hidden != 1 " + ordering;
        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds() {
                DBHelper instance = DBHelper.getInstance();
                if (instance != null) {
                    return instance.rawQuery(channelsOnCategorySelectQuery, new String[0]);
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }

            @Override
            public Cursor getRowById(long rowId) {
                DBHelper instance = DBHelper.getInstance();
                if (instance != null) {
                    return instance.rawQuery("SELECT * FROM programCategoryChannelList WHERE _id = ?", new String[]{Long.toString(rowId)});
                } else {
                    return null;
                }
            }
        };
        return new StickyHeadersChannelsListAdapter(application, channelsAdapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    /**
     * Update Adapter content helpers
     */
    private void regUpdateHandlers(@NonNull CategoriesViewFragment categorizedTvTab, final int selectedCategoryId) {
        // Starts the fragment's program progress ticking alongside the reload timer, so both stop
        // together in removeUpdateHandlers.
        categorizedTvTab.startProgramTimeProgressUpdate();
        startUpdateChannelsListHandler(selectedCategoryId);
    }

    /**
     * Accepts a null view so the reload timer is still cancelled after the fragment has gone.
     */
    private void removeUpdateHandlers(@Nullable CategoriesViewFragment categorizedTvTab) {
        if (categorizedTvTab != null) {
            categorizedTvTab.stopProgramTimeProgressUpdate();
        }
        removeUpdateChannelsListHandler();
    }

    private void startUpdateChannelsListHandler(final int selectedCategoryId) {
        // Cancelling first keeps at most one reload pending; with no ending program found (-1),
        // nothing is scheduled.
        removeUpdateChannelsListHandler();
        long endTime = getNearestProgramEndTimestamp();
        if (endTime != -1) {
            channelsListCallRequestUpdateHandler = new UpdateCategorizedChannelsListHandler(application, selectedCategoryId);
            // programEndTime is in seconds and is scaled to milliseconds. The reload fires 10 s
            // after that end, but never sooner than 20 s: an end 5 s away gives 5000 + 10000 =
            // 15000, raised to 20000, while one 60 s away gives 70000.
            long delayTime = (endTime * 1000 - System.currentTimeMillis());
            delayTime += 10000;
            if (delayTime < 20000) {
                delayTime = 20000;
            }
            SentryLogger.debugCapture("categorized sender reg", SentryLogger.ErrorLevel.DEBUG);
            channelsListCallRequestUpdateHandler.sendMessageDelayed(channelsListCallRequestUpdateHandler.obtainMessage(), delayTime);
        }
    }

    private long getNearestProgramEndTimestamp() {
        long endTime = -1;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            // Takes the smallest end time above 100, so zero or tiny values are ignored; with no
            // such row the cursor is after last and -1 is returned.
            Cursor programEndTimeCursor = dbHelper.rawQuery("SELECT programEndTime" +
                    " FROM programCategoryChannelList WHERE programEndTime > 100" +
                    " ORDER BY programEndTime ASC " +
                    " LIMIT 1 ", new String[0]);
            if (programEndTimeCursor != null) {
                programEndTimeCursor.moveToFirst();
                if (!programEndTimeCursor.isAfterLast()) {
                    endTime = programEndTimeCursor.getLong(programEndTimeCursor.getColumnIndex("programEndTime"));
                }
                programEndTimeCursor.close();
            }
        }
        return endTime;
    }

    private void removeUpdateChannelsListHandler() {
        if (channelsListCallRequestUpdateHandler != null) {
            // A null token removes every pending message of this handler; the field itself stays
            // set and is replaced on the next schedule.
            channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static and holding only a weak reference to the context, so a pending message does not keep
     * the presenter or the context alive.
     */
    private static final class UpdateCategorizedChannelsListHandler extends Handler {
        private final int categoryId;
        private final WeakReference<Context> contextWeakReference;

        UpdateCategorizedChannelsListHandler(Context context, final int categoryId) {
            this.categoryId = categoryId;
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            SentryLogger.debugCapture("categorized sender fire done", SentryLogger.ErrorLevel.DEBUG);
            // The loading spinner for an automatic reload is shown only if the auto-update
            // notification preference is on; with the context gone, the reload is still requested,
            // without the spinner.
            boolean displayProgress = false;
            if (context != null) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (defaultSharedPreferences != null) {
                    displayProgress = defaultSharedPreferences.getBoolean(context.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), false);
                }
            }
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, displayProgress));
        }
    }
}
