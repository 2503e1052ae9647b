/*
 * Drives the categorized TV fragment from the categorized service module and the local database:
 * it shows categories, fills the channel list for the selected category and asks for loads by
 * posting events on the default bus. Results come back through the module callbacks
 * onCategoriesListLoaded and onChannelsListLoaded, which redraw the view. While channels are
 * shown, a Handler schedules a reload shortly after the earliest program end time in the table.
 * Unbinding, an empty category or a new load request cancels that reload. Every view access first
 * checks view() for null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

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

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategorizedFragmentPresenter extends BasePresenter<ServiceModuleCategorizedTv, CategorizedTvFragment>
        implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback {
    /**
     * Application is the context for DBHelper, preferences and the adapter, and it outlives any
     * fragment.
     */
    private Application application;
    /**
     * Stays null until the first scheduled reload; each scheduleReload replaces it after clearing
     * the old one's queue.
     */
    private Handler delayedHandler = null;

    public CategorizedFragmentPresenter(@NonNull Application application) {
        this.application = application;
    }

    /**
     * Returns -1 when the position is negative, at or past the row count, or the cursor has no
     * categoryId column. For example, with 3 rows, position 3 gives -1. The cursor is moved as a
     * side effect.
     */
    private int getCategoryIdAtPosition(Cursor categoriesListCursor, int categoryPosition) {
        int categoryId = -1;
        if (categoryPosition >= 0 && categoriesListCursor.getCount() > categoryPosition) {
            categoriesListCursor.moveToPosition(categoryPosition);
            int categoryIdColumnIndex = categoriesListCursor.getColumnIndex("categoryId");
            if (categoryIdColumnIndex >= 0) {
                categoryId = categoriesListCursor.getInt(categoryIdColumnIndex);
            }
        }
        return categoryId;
    }

    private void loadCategorizedView() {
        // With no model, the first category, at position 0, is used.
        int currentCategoryPosition = 0;
        if (model != null) {
            currentCategoryPosition = model.getCurrentCategoryPosition();
        }

        final CategorizedTvFragment view = view();
        if (view == null) return;

        // set categories list
        Cursor categoriesCursor =
                DBHelper.getInstance(application)
                        .getCategorizedTvCategoriesListCursor();
        view.setCategories(categoriesCursor, currentCategoryPosition);

        // set channels list
        if (DBHelper.getInstance(application)
                .getCategorizedTvChannelsCount() <= 0) {
            requestChannelsLoad(categoriesCursor, currentCategoryPosition, true);
        } else {
            view.setCategoryName(getCategoryNameAtPosition(categoriesCursor, currentCategoryPosition));
            showChannelsForCategory(getCategoryIdAtPosition(categoriesCursor, currentCategoryPosition));
        }
    }

    /**
     * categoryId only feeds the scheduled reload; the adapter itself lists every non-hidden row of
     * programCategoryChannelList.
     */
    private void showChannelsForCategory(int categoryId) {
        final CategorizedTvFragment view = view();
        if (view == null) return;
        StickyHeadersChannelsListAdapter adapter = createChannelsAdapter();
        // A non-empty list starts auto refresh and the reload timer; an empty one shows the empty
        // text and cancels any pending reload, so no timer fires for a category with no channels.
        if (adapter.getCount() > 0) {
            view.setAdapter(adapter);
            startRefreshes(view, categoryId);
        } else {
            view.setAdapter(null);
            view.setEmptyText(R.string.categoryHasNotChannels);
            clearPendingReload(view);
        }
    }

    private void requestChannelsLoad(Cursor categoriesListCursor, int categoryPosition, boolean showLoadingAnimation) {
        // A null cursor or negative position posts nothing and only stops the refreshing
        // indicator.
        if (categoriesListCursor != null && categoryPosition >= 0) {
            final CategorizedTvFragment view = view();
            if (view != null) {
                // set category name
                view.setCategoryName(getCategoryNameAtPosition(categoriesListCursor, categoryPosition));
            }
            // Runs even when the view is gone, because clearPendingReload still cancels the
            // handler, so a timer for the previous category cannot fire after the new request.
            clearPendingReload(view);
            // request channels load
            int categoryId = getCategoryIdAtPosition(categoriesListCursor, categoryPosition);
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showLoadingAnimation));
        } else {
            final CategorizedTvFragment view = view();
            if (view != null) {
                view.stopRefreshing();
            }
        }
    }

    private void clearPendingReload(@Nullable CategorizedTvFragment view) {
        if (view != null) {
            view.stopAutoRefresh();
        }
        cancelScheduledReload();
    }

    private void startRefreshes(@NonNull CategorizedTvFragment view, int categoryId) {
        view.startAutoRefresh();
        scheduleReload(categoryId);
    }

    /**
     * Returns "" when the position is out of range or the cursor has no name column; it moves the
     * cursor, like getCategoryIdAtPosition.
     */
    private String getCategoryNameAtPosition(Cursor categoriesListCursor, int categoryPosition) {
        String categoryName = "";
        if (categoryPosition >= 0 && categoriesListCursor.getCount() > categoryPosition) {
            categoriesListCursor.moveToPosition(categoryPosition);
            int categoryNameColumnIndex = categoriesListCursor.getColumnIndex("name");
            if (categoryNameColumnIndex >= 0) {
                categoryName = categoriesListCursor.getString(categoryNameColumnIndex);
            }
        }
        return categoryName;
    }

    /**
     * Only the exact values "ASC" and "DESC" add an ORDER BY on channelName; any other preference
     * value, including the default "", keeps table order. For example, "DESC" yields "... WHERE
     * is_hidden != 1  ORDER BY channelName DESC".
     */
    private StickyHeadersChannelsListAdapter createChannelsAdapter() {
        String channelsSortType = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");

        String channelsQuerySelection = "SELECT _id FROM programCategoryChannelList WHERE is_hidden != 1 "
                + (channelsSortType.equals("ASC") || channelsSortType.equals("DESC") ? " ORDER BY channelName " + channelsSortType : "");

        // The adapter first fetches the row ids, then each row by id with a bound parameter; if
        // application were null, it would see an empty _id cursor and null rows.
        FasterBaseAdapter.FasterAdapterDataSource dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                return application != null ? DBHelper.getInstance(application)
                        .rawQuery("SELECT * FROM programCategoryChannelList WHERE _id = ?", new String[]{Long.toString(id)}) : null;
            }

            @Override
            public Cursor getRowIds() {
                return application != null ? DBHelper.getInstance(application)
                        .rawQuery(channelsQuerySelection, new String[0]) : new MatrixCursor(new String[]{"_id"});
            }
        };

        return new StickyHeadersChannelsListAdapter(
                application,
                dataSource,
                AppVariables.isSettingsChannelsIconsCacheEnabled()
        );
    }

    private void scheduleReload(int categoryId) {
        // Cancelling first keeps at most one reload pending on the handler being replaced.
        cancelScheduledReload();

        // get program end time
        long nextProgramTime = getNextProgramEndTime();
        // -1 means no row has an end time above 100, so no reload is scheduled.
        if (nextProgramTime != -1) {
            delayedHandler = new ReloadHandler(application, categoryId);
            // The end time is treated as seconds and converted to milliseconds, then 10 s are
            // added after it. For example, an end 5 s from now gives 15000 ms, and one 60 s away
            // gives 70000 ms.
            long diff = (long) (1000 * nextProgramTime - System.currentTimeMillis() + 1e4);

            long defaultTriggerTime = 20000;
            // The delay never drops below 20 s, so an end time that is near or already past, which
            // gives a small or negative diff, still waits 20000 ms.
            long triggerTime = diff >= defaultTriggerTime ? diff : defaultTriggerTime;
            SentryLogger.debugCapture("categorized sender reg", SentryLogger.INFO);
            delayedHandler.sendMessageDelayed(delayedHandler.obtainMessage(), triggerTime);
        }
    }

    /**
     * Finds the earliest programEndTime above 100 across the whole table, not per category, and
     * returns -1 when there is no match or no cursor. The cursor is closed here.
     */
    private long getNextProgramEndTime() {
        long programEndTime = -1;
        Cursor nextProgramCategoriesChannelListCursor =
                DBHelper.getInstance(application)
                        .rawQuery("SELECT programEndTime FROM programCategoryChannelList WHERE programEndTime > 100 ORDER BY programEndTime ASC  LIMIT 1 ", new String[0]);
        if (nextProgramCategoriesChannelListCursor != null) {
            nextProgramCategoriesChannelListCursor.moveToFirst();
            if (!nextProgramCategoriesChannelListCursor.isAfterLast()) {
                programEndTime = nextProgramCategoriesChannelListCursor.getLong(nextProgramCategoriesChannelListCursor
                        .getColumnIndex("programEndTime"));
            }
            nextProgramCategoriesChannelListCursor.close();
        }
        return programEndTime;
    }

    private void cancelScheduledReload() {
        if (delayedHandler != null) {
            // A null token removes every queued message and callback on this handler.
            delayedHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void initView() {
        // ACTIVE and CATEGORIES_LIST_LOADED have data in the database to draw from; any other
        // state posts a categories load request and shows the refreshing indicator until
        // onCategoriesListLoaded redraws.
        if (model != null) {
            if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE ||
                    model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
                loadCategorizedView();
            } else {
                BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
                final CategorizedTvFragment view = view();
                if (view != null) {
                    view.startRefreshing();
                }
            }

            // In ACTIVE with no stored channels, loadCategorizedView has already posted a channel
            // load, and the empty text shows meanwhile.
            if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE &&
                    DBHelper.getInstance(application)
                            .getCategorizedTvChannelsCount() <= 0) {
                CategorizedTvFragment view = view();
                if (view != null) {
                    view.setEmptyText(R.string.categoryHasNotChannels);
                }
            }
        }
    }

    @Override
    public void onCategoriesListLoaded() {
        loadCategorizedView();
    }

    public void onCategorySelected(Cursor categoriesListCursor, int position) {
        if (model != null) {
            model.setCurrentCategoryPosition(position);
        }

        // Clearing the adapter stops the old category's channels from showing while the new ones
        // load.
        final CategorizedTvFragment view = view();
        if (view != null) {
            view.setAdapter(null);
        }

        requestChannelsLoad(categoriesListCursor, position, true);
    }

    @Override
    public void onChannelsListLoaded(int categoryId) {
        if (model != null) {
            if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE) {
                Cursor categoriesListCursor = DBHelper.getInstance(application).getCategorizedTvCategoriesListCursor();
                int currentCategoryId = getCategoryIdAtPosition(categoriesListCursor, model.getCurrentCategoryPosition());
                // Closed right after reading the id, since showChannelsForCategory needs only that
                // id.
                categoriesListCursor.close();
                if (categoryId == currentCategoryId) {
                    showChannelsForCategory(currentCategoryId);
                }
            }
        }
        final CategorizedTvFragment view = view();
        if (view != null) {
            view.closeDrawer();
            view.stopRefreshing();
        }
    }

    @Override
    public void onChannelsListLoadingStart(boolean isInitialStart) {
        // Only the initial load shows the refreshing indicator; later loads, such as timer
        // reloads, stay silent here.
        if (isInitialStart) {
            final CategorizedTvFragment view = view();
            if (view != null) {
                view.startRefreshing();
            }
        }
    }

    public void refreshChannelsList() {
        if (model != null) {
            Cursor categoriesListCursor = DBHelper.getInstance(application).getCategorizedTvCategoriesListCursor();
            // This is a user refresh, so no loading animation is requested; the cursor can be
            // closed afterwards because the posted event holds only the id.
            requestChannelsLoad(categoriesListCursor, model.getCurrentCategoryPosition(), false);
            categoriesListCursor.close();
        }
    }

    @Override
    public void unbindView() {
        // Must run before super.unbindView, because clearPendingReload needs view() to stop the
        // fragment's auto refresh.
        clearPendingReload(view());
        super.unbindView();
    }

    /**
     * Static, so it holds no hidden reference to the presenter; the context is held weakly, so a
     * queued message does not keep it alive.
     */
    static final class ReloadHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final int categoryId;

        ReloadHandler(Context context, int categoryId) {
            this.categoryId = categoryId;
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message message) {
            Context context = contextRef.get();
            // If the context is gone, or the preference is unset, the reload is posted with the
            // flag false. That flag fills the event's loading animation field.
            boolean showNotification = false;
            SentryLogger.debugCapture("categorized sender fire done", SentryLogger.INFO);
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences != null) {
                    // check if show to user in app notification about reload
                    showNotification = preferences
                            .getBoolean(context.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification),
                                    false);
                }
            }
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showNotification));
        }
    }
}
