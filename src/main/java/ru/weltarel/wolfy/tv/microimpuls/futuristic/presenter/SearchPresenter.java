/*
 * Shows channel search results and a search history list, both read from the local database
 * through DBHelper, and hands the resulting adapters to the SearchViewFragment. setSearchQuery
 * saves the text to history and then runs applyQuery. applyQuery builds a channel adapter from a
 * LIKE query, but only when the model's channels-and-categories status is ACTIVE. Event-bus
 * subscribers react to database updates, to the status turning active, and to history-row
 * deletions. The first two of these reschedule a delayed RequestUpdateChannelsListEvent timed to
 * the nearest programme end. The query field and the single scheduler Handler are the state these
 * paths share.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AsymmetricViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.SearchHistoryAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestDeleteSearchRow;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Both the model (ServiceModuleCommon) and the view (SearchViewFragment) can be null when a method
 * runs, so each use is guarded.
 */
public class SearchPresenter extends BasePresenter<ServiceModuleCommon, SearchViewFragment> {

    /**
     * Serves as the Context for the preference lookup, the string resource and every adapter this
     * presenter builds.
     */
    private Application application;
    /**
     * Holds the last search text; while it is null or empty, applyQuery shows nothing.
     */
    private String query;
    //
    //==============================================================================================
    // Constructor
    //==============================================================================================
    //
    public SearchPresenter(Application app) {
        application = app;
    }
    //
    //==============================================================================================
    // ChannelsListDownloadUpdateScheduler
    //==============================================================================================
    //
    private static class ChannelsListDownloadUpdateScheduler extends Handler {
        /**
         * Ignores the message contents. Any message delivered to this handler just posts a
         * channels-list update request on the default bus.
         */
        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateChannelsListEvent());
        }
    }
    //
    //==============================================================================================
    // Hook methods
    //==============================================================================================
    //
    @Override
    protected void initView() {
        // If the status is already ACTIVE when the view is set up, results and the update timer
        // are prepared right away, without waiting for the status event.
        if (model != null) {
            if (model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
                onChannelsDataLoadSuccess();
            }
        }

        // The history list is rebuilt on every view setup, whatever the model state.
        displayAllHistoryList();
    }
    //
    //==============================================================================================
    //
    @Subscribe
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        // A database update only reschedules the timer; the current search results are not
        // requeried here.
        onChannelsListUpdated();
    }
    //
    //==============================================================================================
    //
    @Subscribe
    public void onEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        // Status becoming active both arms the timer and reruns any stored query.
        onChannelsDataLoadSuccess();
    }
    //
    //==============================================================================================
    //
    @Subscribe
    public void onEvent(RequestDeleteSearchRow event) {
        // The row is removed first, so the rebuilt history adapter no longer includes it. The list
        // is still refreshed when DBHelper is unavailable.
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            dbHelper.deleteSearchRow(event.getSearchRowId());
        }
        displayAllHistoryList();
    }
    //
    //==============================================================================================
    //  Public methods
    //==============================================================================================
    //
    public void setSearchQuery(String q) {
        // The query must be stored before applyQuery, which reads the field. The text is added to
        // history on every call, including repeats.
        this.query = q;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            dbHelper.addSearchMessage(query);
        }
        applyQuery();

        SearchViewFragment view = view();
        if (view != null) {
            // The view refreshes its own history list here; no new history adapter is built.
            view.updateHistoryListView();
        }
    }
    //
    //==============================================================================================
    //
    public void onSearchCancelled() {
        // Only the history adapter is rebuilt; the stored query and any channel adapter already
        // set are left as they are.
        displayAllHistoryList();
    }
    //
    //==============================================================================================
    //  Handler methods
    //==============================================================================================
    //
    private Handler channelsListCallRequestUpdateHandler = null;
    //
    //==============================================================================================
    //  Remove channels list update scheduler
    //==============================================================================================
    //
    private void removeChannelsListUpdateScheduler() {
        // Passing null removes every pending message and callback on this handler, so an earlier
        // scheduled update cannot also fire.
        if (channelsListCallRequestUpdateHandler != null) {
            channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
        }
    }
    //
    //==============================================================================================
    //  Schedule next update channels list
    //==============================================================================================
    //
    private void scheduleNextChannelsListUpdate() {
        // Определяем ближайшее время окончания программы телепередач
        long endTime = getNextChannelTelecastCompleteTime();
        // A negative value means no DBHelper, or no time from it; nothing is scheduled, and any
        // earlier timer stays armed. Example: endTime is 90 s from now, so 1000*endTime minus the
        // current millis gives 90000, the zero timezone offset adds nothing, and the 10000 margin
        // makes 100000 ms.
        if (endTime >= 0) {
            // Удаляем таймер ожидания ранее установленный
            removeChannelsListUpdateScheduler();
            // Создаём обработчик с задержкой
            channelsListCallRequestUpdateHandler = new ChannelsListDownloadUpdateScheduler();
            // Получаем задержку в миллисекундах
            long delayTime = 1000L * endTime -
                    System.currentTimeMillis() + AppVariables.getTimezoneOffsetMilliseconds();
            // Прибавляем 10 секунд запаса, чтобы на сервере тоже отработало
            delayTime += 10000;
            // Если задержка меньше 20-и секунд, устанавливаем 20 секунд
            if (delayTime < 20000) {
                // Example: a programme that ended 60 s ago gives -60000 + 10000 = -50000 ms, which
                // is raised to 20000 ms. The request therefore never fires sooner than 20 s after
                // scheduling.
                delayTime = 20000;
            }
            // Создаём сообщение о необходимости перепроверки списка каналов
            Message m = channelsListCallRequestUpdateHandler.obtainMessage();
            // Устанавливаем задержку перед выполнением проверки
            channelsListCallRequestUpdateHandler.sendMessageDelayed(m, delayTime);
        }
    }
    //
    //==============================================================================================
    // On channels list updated
    //==============================================================================================
    //
    private void onChannelsListUpdated() {
        // Only the timer is renewed, because a fresh database means the nearest programme end may
        // have changed.
        scheduleNextChannelsListUpdate();
    }
    //
    //==============================================================================================
    // On channels and categories lists load completed successfully
    //==============================================================================================
    //
    private void onChannelsDataLoadSuccess() {
        // The timer is set before the results are shown, so the next refresh is armed even if no
        // query is stored.
        scheduleNextChannelsListUpdate();
        applyQuery();
    }
    //
    //==============================================================================================
    // Show channels list on screen
    //==============================================================================================
    //
    private void applyQuery() {
        // Requires non-empty text, a model, and ACTIVE status; otherwise the view keeps whatever
        // channel adapter it had.
        if (!TextUtils.isEmpty(query) && model != null) {
            if (model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {

                // A new adapter and data source are built on every call, so each shows the current
                // query and sort preference.
                StickyHeadersChannelsListAdapter adapter = getChannelsListAdapter();
                AsymmetricViewAdapter listAdapter = new AsymmetricViewAdapter(application, adapter);

                SearchViewFragment view = view();
                if (view != null) {
                    // When there are no matches, the view is given null instead of an empty
                    // wrapper adapter.
                    if (adapter.getCount() > 0) {
                        view.setChannelsAdapter(listAdapter);
                    } else {
                        view.setChannelsAdapter(null);
                    }
                }
            }
        }
    }
    //
    //==============================================================================================
    //  Get ordering type from settings
    //==============================================================================================
    //
    private String getOrderingType() {
        // Because the value is concatenated into SQL, only the exact literals ASC or DESC are
        // accepted. Anything else, including a missing preference, adds no ORDER BY, so the
        // database order stands.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);
        String result = "";
        String value = sp.getString(
                application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        if (value.equals("ASC") || value.equals("DESC")) {
            result = " ORDER BY channelName " + value;
        }
        return result;
    }
    //
    //==============================================================================================
    //  Get channels list adapter
    //==============================================================================================
    //
    private StickyHeadersChannelsListAdapter getChannelsListAdapter() {
        // The query text is wrapped in % on both sides, so "news" matches any channel name
        // containing it. Any % or _ typed by the user also act as LIKE wildcards, since they are
        // not escaped.
        String orderingType = getOrderingType();

        // Create channels row ids cursor
        final String channelsOnCategorySelectQuery = "SELECT _id FROM channels WHERE is_hidden != 1 " +
                " AND channelName LIKE ?"
                + orderingType;
        // Search text is passed as a bound argument, not concatenated into the SQL
        final String likeArgument = "%" + query + "%";

        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource =
                new FasterBaseAdapter.FasterAdapterDataSource() {

                    // Returns the _id values of visible matching channels. Without DBHelper it
                    // returns an empty one-column cursor, so the adapter sees zero rows instead of
                    // null.
                    public Cursor getRowIds() {

                        Cursor cursor;
                        DBHelper dbHelper = DBHelper.getInstance();
                        if (dbHelper != null) {
                            cursor = dbHelper.rawQuery(channelsOnCategorySelectQuery, new String[]{likeArgument});
                        } else {
                            cursor = new MatrixCursor(new String[]{"_id"});
                        }
                        return cursor;
                    }


                    // Unlike the history source, this returns null, not an empty cursor, when
                    // DBHelper is unavailable.
                    public Cursor getRowById(long id) {
                        DBHelper dbHelper = DBHelper.getInstance();
                        Cursor cursor = null;
                        if (dbHelper != null) {
                            cursor = dbHelper.getChannelRowCursorById(id);
                        }
                        return cursor;
                    }
                };

        // The icon-cache setting is read once, when the adapter is built.
        return new StickyHeadersChannelsListAdapter(
                application,
                channelsAdapterDataSource,
                AppVariables.isSettingsChannelsIconsCacheEnabled()
        );
    }
    //
    //==============================================================================================
    //  Get next channel telecast time
    //==============================================================================================
    //
    private long getNextChannelTelecastCompleteTime() {
        // -1 is the sentinel for "no known end time", which scheduleNextChannelsListUpdate treats
        // as "schedule nothing".
        long nextChannelTelecastCompleteTime = -1;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            nextChannelTelecastCompleteTime = dbHelper.getNearCompletionTimeOfProgramInUTS();
        }
        return nextChannelTelecastCompleteTime;
    }
    //
    //==============================================================================================
    //  Show search history list
    //==============================================================================================
    //
    private void displayAllHistoryList() {

        // The cursors are fetched through DBHelper.getInstance() when the adapter asks for them,
        // not at construction.
        FasterBaseAdapter.FasterAdapterDataSource searchListAdapterDataSource =
                new FasterBaseAdapter.FasterAdapterDataSource() {

                    public Cursor getRowIds() {
                        Cursor cursor;
                        DBHelper dbHelper = DBHelper.getInstance();
                        if (dbHelper != null) {
                            cursor = dbHelper.getSearchTableCursor();
                        } else {
                            cursor = new MatrixCursor(new String[]{"_id"});
                        }
                        return cursor;
                    }


                    // Falls back to an empty _id cursor, matching getRowIds, so a missing DBHelper
                    // yields no rows.
                    public Cursor getRowById(long id) {

                        Cursor cursor;
                        DBHelper dbHelper = DBHelper.getInstance();
                        if (dbHelper != null) {
                            cursor = dbHelper.getSearchRowCursorById(id);
                        } else {
                            cursor = new MatrixCursor(new String[]{"_id"});
                        }
                        return cursor;
                    }

                };

        // The adapter is created only while a view is attached; otherwise the call does nothing.
        SearchViewFragment view = view();
        if (view != null) {
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(application, searchListAdapterDataSource);
            view.setHistoryAdapter(adapter);
        }
    }
    //
    //==============================================================================================
    //  Destructor
    //==============================================================================================
    //
    @Override
    protected void finalize() throws Throwable {
        // Drops any pending update message once the presenter is finalized. The timing of this
        // depends on the garbage collector.
        removeChannelsListUpdateScheduler();
        super.finalize();
    }


}
