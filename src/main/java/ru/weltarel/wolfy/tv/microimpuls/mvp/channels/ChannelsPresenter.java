/*
 * Drives a categorized channel list view from the local channel database. It fills the category
 * spinner, builds a cursor-backed adapter for the selected category (or for all categories with
 * section headers), and wires item clicks to bus events that start the player or open a channel
 * context menu. Refreshes arrive as bus events, and two Handlers keep the screen current: one
 * posts a timeline-progress request every 20 s, the other requests a channel list update shortly
 * after the nearest program ends. The selected spinner position is the state shared by the
 * spinner, the adapter builders and saved instance state.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.channels;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.CategorizedChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.SectionedChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateTimelineProgressEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * View and model come through BasePresenter as view() and model and may be null, so the code here
 * checks them before use.
 */
public class ChannelsPresenter extends BasePresenter<ServiceModuleCommon, CategorizedChannelsListViewContent> {

    private Application application;
    /**
     * Each handler field stays null until its first scheduling and is replaced by a new Handler on
     * every reschedule rather than reused.
     */
    private Handler channelsUpdateHandler = null;
    private Handler timelineUpdateHandler = null;

    /**
     * This is a spinner position, not a category id; getSelectedCategoryId maps it through the
     * database, and it survives instance state under lastSelectedCategoryPosition.
     */
    private int selectedCategoryPosition = 0;

    public ChannelsPresenter(Application application) {this.application = application;}

    @Subscribe
    public void onEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        refreshAll();
    }

    /**
     * Fired when channel rows change: hides the progress indicator, redraws, and reschedules the
     * next update from the new program end times.
     */
    @Subscribe
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        CategorizedChannelsListViewContent view = view();
        if (view != null) {
            refreshContent(view);
        }
    }

    /**
     * Only shows a progress indicator for 2000 ms, and only when the user preference enables it;
     * ChannelsUpdateHandler posts this same event.
     */
    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent event) {
        boolean displayChannelAutoUpdateNotification = isAutoUpdateNotificationEnabled();

        CategorizedChannelsListViewContent view = view();
        if (displayChannelAutoUpdateNotification && view != null) {
            view.showUpdateProgress(2000L);
        }
    }

    /**
     * Runs on the main thread and re-arms the 20 s timer before redrawing, so each handled event
     * schedules the next one and the timeline keeps ticking while the handler exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestUpdateTimelineProgressEvent event) {
        if (timelineUpdateHandler != null) {
            timelineUpdateHandler.sendMessageDelayed(timelineUpdateHandler.obtainMessage(), 1000 * 20);
        }

        CategorizedChannelsListViewContent view = view();
        if (view != null) {
            view.updateContent();
        }
    }

    private void refreshContent(CategorizedChannelsListViewContent view) {
        view.hideUpdateProgress();
        view.updateContent();
        scheduleChannelsUpdate();
    }

    /**
     * Rebuilds the spinner and list only when a model is attached, but reschedules the update
     * timer either way.
     */
    private void refreshAll() {
        CategorizedChannelsListViewContent view = view();
        if (view != null) {
            view.hideUpdateProgress();
        }
        if (model != null) {
            showSelectedCategory();
        }
        scheduleChannelsUpdate();
    }

    /**
     * The listener is attached after the initial selection, so the list for index is built by the
     * direct onSpinnerPositionSelected call rather than by a selection callback.
     */
    private void showCategoriesAt(final int index) {
        final CategorizedChannelsListViewContent view = view();
        if (view != null) {
            view.setCategoriesAdapter(createCategoriesSpinnerAdapter());
            startTimelineUpdates();
            view.selectCategory(index);
            onSpinnerPositionSelected(index);

            view.setOnCategorySelectedListener(new CategorizedChannelsListViewContent.OnCategorySelectedListener() {
                @Override
                public void onCategorySelected(int position) {
                    onSpinnerPositionSelected(position);
                }
            });
        }
    }

    private void onSpinnerPositionSelected(int position) {
        SentryLogger.debugCapture("Spinner triggered position: " + position);
        selectedCategoryPosition = position;
        refreshChannelsList();
    }

    /**
     * The fragment switched between list and cards: the new content gets the adapter and
     * listeners.
     */
    public void onContentViewChanged() {
        refreshChannelsList();
    }

    /**
     * The adapter and click listeners are set only while the model reports channels and categories
     * ACTIVE; in any other state the list adapter is cleared to null. Clicks on rows with a
     * negative channel id are ignored.
     */
    public void refreshChannelsList() {
        final CategorizedChannelsListViewContent view = view();
        if (view != null && model != null) {
            if (model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
                StickyListHeadersAdapter adapter = adapterForCategory(getSelectedCategoryId(), view);
                IChannelsListViewContent.OnChannelsItemClickListener listener = new IChannelsListViewContent.OnChannelsItemClickListener() {
                    @Override
                    public void onItemClick(ChannelRow item) {
                        String itemChannelUrl = item.getUrl();
                        int channelId = item.getChannelId();
                        int parentalControl = item.getParentControl();
                        String title = item.getProgramTitle();
                        if (channelId >= 0) {
                            BusProvider.postDefault(new RequestStartPlayerEvent(parentalControl, channelId, itemChannelUrl, title));
                        }
                    }
                };
                view.setOnItemClickListener(listener);
                IChannelsListViewContent.OnChannelsItemClickListener longListener = new IChannelsListViewContent.OnChannelsItemClickListener() {
                    @Override
                    public void onItemClick(ChannelRow item) {
                        int channelId = item.getChannelId();
                        if (channelId >= 0) {
                            BusProvider.postDefault(new OnCallChannelContextMenuEvent(channelId));
                        }
                    }
                };
                view.setOnItemLongClickListener(longListener);
                view.setAdapter(adapter);
            } else {
                view.setAdapter(null);
            }
        }
    }

    /**
     * Returns null when the chosen adapter has no rows and switches the view to its empty-category
     * message; refreshChannelsList passes that null straight on to setAdapter.
     */
    private StickyListHeadersAdapter adapterForCategory(int categoryId, CategorizedChannelsListViewContent view) {
        StickyListHeadersAdapter adapter;
        // -1 means no single category is selected: show all categories with section headers
        if (categoryId == -1) {
            adapter = createAllCategoriesAdapter();
        } else {
            adapter = createCategoryAdapter(categoryId);
        }
        if (adapter.getCount() > 0) {
            return adapter;
        } else {
            view.setEmptyText(R.string.categoryIsEmpty);
            view.showCategoryEmpty();
            return null;
        }
    }

    /**
     * Row ids come from a query with the category id and the optional sort clause concatenated in,
     * and each row is then loaded by id through getChannelRowCursorById. Without a database,
     * getRowIds yields an empty cursor with a single _id column.
     */
    private StickyHeadersChannelsListAdapter createCategoryAdapter(int categoryId) {
        final String sort = buildSortClause();
        final String query = "SELECT _id FROM channels WHERE categoryId = " + categoryId + " AND is_hidden != 1 " + sort;

        final FasterBaseAdapter.FasterAdapterDataSource dataSource
                = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                DBHelper dbInstance = DBHelper.getInstance();
                return dbInstance != null ? dbInstance.getChannelRowCursorById(id) : null;
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbInstance = DBHelper.getInstance();
                return dbInstance != null
                        ? dbInstance.rawQuery(query, new String[]{})
                        : new MatrixCursor(new String[]{"_id"});
            }
        };

        return new StickyHeadersChannelsListAdapter(application, dataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    private void showSelectedCategory() {
        showCategoriesAt(selectedCategoryPosition);
    }

    private void cancelChannelsUpdateTimer() {
        if (channelsUpdateHandler != null) {
            channelsUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    private void showUpdateProgressNow() {
        CategorizedChannelsListViewContent view = view();
        if (view != null) {
            view.showUpdateProgress(0L);
        }
    }

    // Requests a channels list update shortly after the nearest program ends, but not earlier than in 20 seconds
    private void scheduleChannelsUpdate() {
        long nearCompletionTime = getNearCompletionTime();
        // A negative time (no database) leaves any already pending update untouched.
        if (nearCompletionTime >= 0) {
            // Pending messages are dropped before the field is replaced, so this path leaves at
            // most one update request queued.
            cancelChannelsUpdateTimer();
            channelsUpdateHandler = new ChannelsUpdateHandler();
            long msUntilNearCompletionTime = timeUntil(nearCompletionTime);
            // Example: a program ending in 5 s gives 5000 + 10000 = 15000 ms, below the 20000
            // floor, so the delay is 20000; one ending in 60 s gives 70000 ms.
            long delay = (msUntilNearCompletionTime + 10 * 1000) < (1000 * 20)
                    ? 20 * 1000
                    : msUntilNearCompletionTime + 10 * 1000;
            channelsUpdateHandler.sendMessageDelayed(channelsUpdateHandler.obtainMessage(), delay);
        }
    }

    /**
     * Cancels any running cycle first, so repeated calls do not stack several 20 s loops.
     */
    private void startTimelineUpdates() {
        stopTimelineUpdates();
        timelineUpdateHandler = new TimelineUpdateHandler();
        timelineUpdateHandler.sendMessageDelayed(timelineUpdateHandler.obtainMessage(), 1000 * 20);
    }

    private void stopTimelineUpdates() {
        if (timelineUpdateHandler != null) {
            timelineUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Builds one UNION ALL query from per-category sub-selects that carry the sort clause, in the
     * order the categories cursor returns them. It also builds a SparseArray keyed by the list
     * position where each category starts. Example: categories with 3 and 5 visible channels give
     * headers at 0 and 3 and 8 rows in total. A blank category name gets the others title. Without
     * a database the query stays empty and there are no sections.
     */
    private StickyListHeadersAdapter createAllCategoriesAdapter() {
        final String sort = buildSortClause();
        DBHelper instance = DBHelper.getInstance();
        final String others = application.getString(R.string.channelsGroupOthersTitle);
        String query = "";
        SparseArray<String> sections = new SparseArray<String>();
        if (instance != null) {
            Cursor groupsCursor = instance.rawQuery("SELECT * FROM categories", new String[]{});
            groupsCursor.moveToFirst();
            int len = 0;
            while (!groupsCursor.isAfterLast()) {
                String groupTitle = groupsCursor.getString(groupsCursor.getColumnIndex("name"));
                String groupCategoriesId = String.valueOf(groupsCursor.getInt(groupsCursor.getColumnIndex("categoryId")));
                String title = "".equals(groupTitle) ? others : groupTitle;
                if (!"".equals(query)) {
                    query += " UNION ALL ";
                }
                query += "select _id from ( SELECT _id, channelName FROM channels WHERE categoryId = "
                        + groupCategoriesId + " AND is_hidden != 1 " + sort + " ) ";

                // This counts the same visible rows as the sub-select above, so the running len
                // matches each category's start position in the union.
                Cursor c = instance.rawQuery("SELECT count(*) FROM channels WHERE categoryId = ? AND is_hidden != 1 ",
                        new String[]{groupCategoriesId});
                c.moveToFirst();
                if (c.getCount() > 0) {
                    sections.append(len, title);
                    len += c.getInt(0);
                }
                c.close();
                groupsCursor.moveToNext();
            }
            groupsCursor.close();
        }
        final String finalQuery = query;
        final FasterBaseAdapter.FasterAdapterDataSource dataSource
                = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                DBHelper dbInstance = DBHelper.getInstance();
                return dbInstance != null
                        ? dbInstance.getChannelRowCursorById(id)
                        : new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbInstance = DBHelper.getInstance();
                return dbInstance != null
                        ? dbInstance.rawQuery(finalQuery, new String[]{})
                        : new MatrixCursor(new String[]{"_id"});
            }
        };
        return new SectionedChannelsListAdapter(application, dataSource, sections, AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    /**
     * Spinner rows come from the category id cursor; without a database both methods return an
     * empty cursor with only an _id column.
     */
    private CategoriesSpinnerAdapter createCategoriesSpinnerAdapter() {
        final FasterBaseAdapter.FasterAdapterDataSource dataSource
                = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                DBHelper dbInstance = DBHelper.getInstance();
                return dbInstance != null
                        ? dbInstance.getCategoryRowCursorById(id)
                        : new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbInstance = DBHelper.getInstance();
                return dbInstance != null ? dbInstance.getCategoryRowIdsCursor() : new MatrixCursor(new String[]{"_id"});
            }
        };

        return new CategoriesSpinnerAdapter(application, dataSource);
    }

    /**
     * Returns -1 without a database, which adapterForCategory treats as the all-categories view.
     */
    private int getSelectedCategoryId() {
        DBHelper dbInstance = DBHelper.getInstance();
        return dbInstance != null ? dbInstance.getCategoryIdByPosition(selectedCategoryPosition) : -1;
    }

    /**
     * Treats time as whole seconds and converts it to milliseconds from now, shifted by the app
     * timezone offset; a result of zero or less means the time has passed.
     */
    private long timeUntil(long time) {
        return (time * 1000) - System.currentTimeMillis() + AppVariables.getTimezoneOffsetMilliseconds();
    }

    /**
     * Only the exact values ASC and DESC are used, because the result is concatenated into SQL;
     * any other stored value, including the empty default, adds no ORDER BY.
     */
    private String buildSortClause() {
        String channelsNameSortType = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        if (channelsNameSortType.equals("ASC") || channelsNameSortType.equals("DESC")) {
            return " ORDER BY channelName " + channelsNameSortType;
        } else {
            return "";
        }
    }

    /**
     * Defaults to false when the preference is unset or no preferences object is returned.
     */
    private boolean isAutoUpdateNotificationEnabled() {
        boolean displayChannelAutoUpdateNotification = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);
        if (sp != null) {
            displayChannelAutoUpdateNotification = sp.getBoolean(
                    application.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification),
                    false);
        }
        return displayChannelAutoUpdateNotification;
    }

    /**
     * Returns -1 without a database; scheduleChannelsUpdate treats any negative value as nothing
     * to schedule.
     */
    private long getNearCompletionTime() {
        DBHelper dbInstance = DBHelper.getInstance();
        return dbInstance != null ? dbInstance.getNearCompletionTimeOfProgramInUTS() : -1;
    }

    /**
     * A null bundle keeps the current position; a bundle without the key resets it to 0.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedCategoryPosition = savedInstanceState.getInt("lastSelectedCategoryPosition", 0);
        }
    }

    public void saveState(Bundle outState) {
        outState.putInt("lastSelectedCategoryPosition", selectedCategoryPosition);
    }

    /**
     * Drops pending messages from both handlers, so they post no further update or timeline events
     * once the presenter is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        cancelChannelsUpdateTimer();
        stopTimelineUpdates();
        super.finalize();
    }

    @Override
    protected void initView() {
        if (model != null && model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
            refreshAll();
            if (timeUntil(getNearCompletionTime()) <= 0) {
                showUpdateProgressNow();
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        } else {
            showUpdateProgressNow();
        }
    }

    /**
     * Each handler turns its delayed message into a bus event; being static nested classes, they
     * hold no implicit reference to the presenter.
     */
    private static class ChannelsUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateChannelsListEvent());
        }
    }

    private static class TimelineUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateTimelineProgressEvent());
        }
    }
}
