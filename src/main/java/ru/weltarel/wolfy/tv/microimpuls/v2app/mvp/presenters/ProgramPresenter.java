/*
 * Drives a TV program guide screen: it fills category and channel spinners from the local
 * database, picks the current channel, and shows that channel's programs for one day. Programs are
 * first read from the database for the channel and a "dd.MM.yyyy" date string, and only when none
 * are stored does a ProgramListLoader fetch them, whose callback shows the list or a placeholder.
 * The chosen day lives in a static Calendar shared by every instance; the day buttons move it and
 * resetDate sets it back to today. Channel setup runs only once the common module reports ACTIVE,
 * from initView or a bus event, so setCommonModel must be called before initView.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.TvProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

public class ProgramPresenter extends BasePresenter<ServiceModuleTvProgram, TvProgramFragment> implements ServiceModuleTvProgram.Callback {

    /**
     * Static, so all presenter instances see and move the same day; resetDate replaces the object
     * rather than mutating it.
     */
    @Deprecated
    private static Calendar currentDate = Calendar.getInstance(TimeZone.getDefault());

    private ServiceModuleCommon commonModule;
    /**
     * Kept so that starting a new request cancels the one still in flight, so an older result for
     * another channel or day is not shown over the newer one.
     */
    private ProgramListLoader programListLoader;
    private Application application;

    public ProgramPresenter(Application application) {
        this.application = application;
    }

    /**
     * Goes back to today and reloads the current channel; with no model only the date is reset.
     */
    private void reloadPrograms() {
        resetDate();
        if (model != null) {
            loadProgramsForChannel(model.getCurrentChannelId());
        }
    }

    /**
     * Calendar.add rolls over month and year borders, so stepping forward from the last day of a
     * year lands on the first day of the next.
     */
    private void shiftDate(int days) {
        currentDate.add(Calendar.DAY_OF_YEAR, days);
        if (model != null) {
            loadProgramsForChannel(model.getCurrentChannelId());
        }
    }

    /**
     * Zero or fewer programs gives the "no program" placeholder; otherwise the adapter's data
     * source queries the database itself for this channel and date. The date title is refreshed in
     * both cases.
     */
    private void showPrograms(int listSize, final int channelId, final String date) {
        TvProgramFragment fragment = view();
        if (fragment == null) {
            return;
        }
        if (listSize <= 0) {
            fragment.showPlaceholder(application.getString(R.string.channelHasNoProgram));
        } else {
            FasterBaseAdapter.FasterAdapterDataSource dataSource = createProgramsDataSource(channelId, date);
            ProgramsListAdapter adapter = new ProgramsListAdapter(application, R.layout.layout_programs_list_item, dataSource);
            fragment.setProgramsAdapter(adapter);
        }
        updateDateTitle(fragment);
    }

    private void loadPrograms(final int channelId, final String date) {
        // -1 means no channel was ever chosen; it is reported and nothing is requested.
        if (channelId == -1) {
            SentryLogger.debugCapture("Trying to load uninitialised channel", SentryLogger.FATAL);
            return;
        }
        final String programListUrl = AppVariables.getProgramsListUrl();
        if (programListLoader != null) {
            programListLoader.cancelLoading();
        }
        programListLoader = new ProgramListLoader(application, new IProgramsListLoader() {
            @Override
            public void onProgramsListLoaded(Integer listSize) {
                // A null size is treated as a connection failure and gets a retry dialog. Retrying
                // goes through loadProgramsForChannel, which formats currentDate again, so it uses
                // whatever day is selected at click time.
                if (listSize == null) {
                    TvProgramFragment fragment = view();
                    if (fragment != null) {
                        fragment.showPlaceholder(application.getString(R.string.unableToLoadChannelProgram));
                        fragment.showConnectionError(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadProgramsForChannel(channelId);
                            }
                        });
                    }
                } else if (listSize < 0) {
                    TvProgramFragment fragment = view();
                    if (fragment != null) {
                        fragment.showPlaceholder(application.getString(R.string.unableToLoadChannelProgram));
                    }
                } else {
                    // Zero and above go to showPrograms, where zero becomes the "no program"
                    // placeholder.
                    showPrograms(listSize, channelId, date);
                }
            }
        });
        // The arguments are passed in the order URL, method, channel id, date. The loading
        // placeholder is set after the request starts and is replaced when the callback fires.
        programListLoader.executeOnExecutor(AppVariables.getAppExecutor(),
                programListUrl, "GET", String.valueOf(channelId), date);
        TvProgramFragment fragment = view();
        if (fragment != null) {
            fragment.showPlaceholder(application.getString(R.string.listLoadingMessage));
        }
    }

    private void updateDateTitle(@NonNull TvProgramFragment fragment) {
        // The formatted text is in the default locale, and only its first character is
        // upper-cased, so a weekday name that the locale writes in lower case starts with a
        // capital.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEEEEE, dd MMMM");
        sdfDate.setTimeZone(currentDate.getTimeZone());
        String result = sdfDate.format(currentDate.getTimeInMillis());
        fragment.setDateText(result.substring(0, 1).toUpperCase() + result.substring(1));
    }

    /**
     * An empty channel list is swapped for an empty ArrayAdapter and the fragment is told the
     * category is empty; the selection is passed through unchanged.
     */
    private void applyChannelsAdapter(@NonNull TvProgramFragment fragment, SpinnerAdapter channelsAdapter, int selection) {
        SpinnerAdapter actualAdapter;
        if (channelsAdapter.getCount() <= 0) {
            actualAdapter = new ArrayAdapter<>(application,
                    android.R.layout.simple_list_item_1, new String[0]);
            fragment.showPlaceholder(application.getString(R.string.categoryIsEmpty));
            fragment.showCategoryEmpty();
        } else {
            actualAdapter = channelsAdapter;
        }
        fragment.setChannels(actualAdapter, selection);
    }

    /**
     * The inner query finds the channel's categoryId and the outer one returns that category's id
     * column, which the caller treats as a 1-based spinner position. The result is 0 when the
     * channel or the database is missing.
     */
    private int getCategoryPositionByChannel(int channelId) {
        int categoryPosition = 0;
        String query = "SELECT id FROM categories WHERE categoryId = ("
                + " SELECT categoryId FROM channels WHERE channelId = ? LIMIT 1 "
                + ")";
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            Cursor cur = dbHelper.rawQuery(query, new String[]{
                    Integer.toString(channelId)
            });
            if (cur != null) {
                // moveToFirst is called before the count check, and getInt is reached only when a
                // row exists.
                cur.moveToFirst();
                if (cur.getCount() > 0) {
                    categoryPosition = cur.getInt(cur.getColumnIndex("id"));
                }
                cur.close();
            }
        }
        return categoryPosition;
    }

    private FasterBaseAdapter.FasterAdapterDataSource createProgramsDataSource(final int channelId, final String date) {
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                // Any id gets an empty cursor with a single _id column; the rows come only from
                // getRowIds.
                return new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.getProgramList(channelId, date);
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }
        };
    }

    private void resetDate() {
        currentDate = Calendar.getInstance(TimeZone.getDefault());
    }

    /**
     * A categoryId of -1 selects every channel. The id is an int, so only digits reach the SQL.
     * For example, category 3 with the ASC setting gives "SELECT _id , channelId FROM channels
     * WHERE categoryId = 3 ORDER BY channelName ASC".
     */
    private String buildChannelsQuery(int categoryId) {
        String orderClause = buildChannelsOrderClause();
        String query;
        if (categoryId != -1) {
            query = "SELECT _id , channelId FROM channels WHERE categoryId = "
                    + categoryId;
        } else {
            query = "SELECT _id , channelId FROM channels";
        }
        query += orderClause;
        return query;
    }

    private void loadChannelsIfActive() {
        // Until the channel and category lists are ACTIVE there is nothing in the database to
        // show.
        if (commonModule.getChannelsAndCategoriesStatus() != ServiceModuleCommon.State.ACTIVE) {
            return; //No data - no entity :)
        }

        updateChannelSelection();
    }

    private CategoriesSpinnerAdapter createCategoriesAdapter() {
        // Both lookups fall back to an empty one-column cursor when there is no DBHelper.
        FasterBaseAdapter.FasterAdapterDataSource categoriesDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.getCategoryRowCursorById(id);
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.getCategoryRowIdsCursor();
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }
        };
        return new CategoriesSpinnerAdapter(application, categoriesDataSource);
    }

    private ChannelsSpinnerAdapter createChannelsAdapter(final int categoryId) {
        // The query is built once, so the sort order in force when the adapter is created stays
        // fixed for that adapter.
        final String channelsQuery = buildChannelsQuery(categoryId);
        FasterBaseAdapter.FasterAdapterDataSource channelsDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                return DBHelper.getInstance().rawQuery("SELECT * FROM channels WHERE _id = ?",
                        new String[]{Long.toString(id)});
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.rawQuery(channelsQuery, new String[0]);
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }
        };
        // The icon-cache flag is read from the settings each time an adapter is created.
        return new ChannelsSpinnerAdapter(application, channelsDataSource,
                AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    /**
     * Restores or picks the category and channel selection, then loads programs. With no stored
     * channel, the first category position and all channels are used, and the first listed channel
     * is chosen. With a stored channel, its category position and the channel's row position are
     * found, and both are applied to the spinners.
     */
    private void updateChannelSelection() {
        TvProgramFragment fragment = view();
        if (fragment == null) {
            return;
        }

        int channelId;
        int channelPosition = 0;
        int categoryPosition = 0;
        int categoryId = -1;

        if (model != null) {
            channelId = model.getCurrentChannelId();
        } else {
            channelId = -1;
        }
        DBHelper dbHelper = DBHelper.getInstance();
        if (channelId != -1) {
            categoryPosition = getCategoryPositionByChannel(channelId);
            if (dbHelper != null) {
                categoryId = dbHelper.getCategoryIdByChannelId(channelId);
            }
            // A category id of 3 becomes position 2; when getCategoryPositionByChannel finds
            // nothing (0), the position becomes -1.
            categoryPosition--; //index shift
        }

        CategoriesSpinnerAdapter catAdapter = createCategoriesAdapter();
        fragment.setCategories(catAdapter, categoryPosition);
        ChannelsSpinnerAdapter adapter = createChannelsAdapter(categoryId);

        if (channelId == -1) {
            //New setup
            if (adapter.getCount() > 0) {
                // The first adapter row gives the channel for a fresh setup; with no rows,
                // channelId stays -1 and no programs are loaded.
                Cursor cur = (Cursor) adapter.getItem(0);
                cur.moveToFirst();
                channelId = cur.getInt(cur.getColumnIndex("channelId"));
                cur.close();
            }
        } else {
            //Just restoring's going
            if (dbHelper != null) {
                // The same query text as the adapter's, so the counted position matches the
                // spinner rows. If the channel is not found, channelPosition ends equal to the row
                // count.
                Cursor cur = dbHelper.rawQuery(buildChannelsQuery(categoryId), null);
                if (cur != null) {
                    cur.moveToFirst();
                    if (cur.getCount() > 0) {
                        while (!cur.isAfterLast()
                                && cur.getInt(cur.getColumnIndex("channelId")) != channelId) {
                            cur.moveToNext();
                            channelPosition++;
                        }
                    }
                    cur.close();
                }
            }
        }
        applyChannelsAdapter(fragment, adapter, channelPosition);
        if (channelId != -1) {
            loadProgramsForChannel(channelId);
        }
    }

    /**
     * A negative id only shows a toast. The model is written only when the id changes. Stored
     * programs for the selected day are shown directly, and the network is used only when there
     * are none. With no DBHelper nothing is shown or requested.
     */
    private void loadProgramsForChannel(int channelId) {
        if (channelId < 0) {
            Toast.makeText(application,
                    R.string.cantLoadProgram_noChannelId,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (model != null && model.getCurrentChannelId() != channelId) {
            model.setCurrentChannelId(channelId);
        }
        DBHelper dbHelper = DBHelper.getInstance();
        String date = formatCurrentDate();
        if (dbHelper != null) {
            Cursor programsCursor = dbHelper.getProgramList(channelId, date);
            if (programsCursor != null && programsCursor.getCount() > 0) {
                showPrograms(programsCursor.getCount(), channelId, date);
            } else {
                loadPrograms(channelId, date);
            }
            // This cursor is only used for its count; the list adapter opens its own cursor
            // through its data source.
            if (programsCursor != null) {
                programsCursor.close();
            }
        }
    }

    private int getParentControlLevel(int channelId) {
        DBHelper dbHelper = DBHelper.getInstance();
        // Falls back to level 1 when there is no database.
        return dbHelper != null ? dbHelper.getParentControl(channelId) : 1;
    }

    private String buildChannelsOrderClause() {
        // A missing preference gives "", which matches neither value, so the channels keep the
        // database's own order.
        String orderTypeValue = PreferenceManager.getDefaultSharedPreferences(application).getString(
                application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        // Only the two literal values ASC and DESC are ever appended to the SQL; any other stored
        // value adds no ORDER BY.
        if (orderTypeValue.equals("ASC") || orderTypeValue.equals("DESC")) {
            return " ORDER BY channelName " + orderTypeValue;
        }
        return "";
    }

    private String formatCurrentDate() {
        // Zero-padded day and month, then a four-digit year; this string is the date key used both
        // for the database lookup and for the loader request.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
        sdfDate.setTimeZone(currentDate.getTimeZone());
        return sdfDate.format(currentDate.getTimeInMillis());
    }

    @Override
    protected void initView() {
        loadChannelsIfActive();
        TvProgramFragment fragment = view();
        if (fragment != null) {
            updateDateTitle(fragment);
        }
    }

    /**
     * Maps the spinner position to a categoryId and lists only that category's channels; with no
     * database, -1 lists them all. No channel is pre-selected, and programs load only when a
     * channel is picked.
     */
    public void onCategoriesListItemSelected(int position) {
        DBHelper dbHelper = DBHelper.getInstance();
        int categoryId = -1;
        if (dbHelper != null) {
            categoryId = dbHelper.getCategoryIdByPosition(position);
        }
        ChannelsSpinnerAdapter adapter = createChannelsAdapter(categoryId);
        TvProgramFragment fragment = view();
        if (fragment != null) {
            applyChannelsAdapter(fragment, adapter, AdapterView.INVALID_POSITION);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsDatabaseLoadedEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        if (view() != null) {
            loadChannelsIfActive();
        }
    }

    /**
     * Reads channelId from the first row of the given cursor.
     */
    public void onChannelsListItemSelected(Cursor cur) {
        cur.moveToFirst();
        int channelId = cur.getInt(cur.getColumnIndex("channelId"));
        loadProgramsForChannel(channelId);
    }

    public void onDateTextClick() {
        reloadPrograms();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent event) {
        int channelId = event.getChannelId();
        if (model != null) {
            model.setCurrentChannelId(channelId);
        }
        BusProvider.removeStickyEvent(event);
        resetDate();
        if (view() != null) {
            loadChannelsIfActive();
        }
    }

    public void onNextDayButtonClick() {
        shiftDate(+1);
    }

    public void onPrevDayButtonClick() {
        shiftDate(-1);
    }

    /**
     * Only Cursor items are handled. Start, end and telecast id are read only when hasRecord is
     * above 0 and stay -1 otherwise. Any failure while reading columns is logged, and the values
     * read so far are kept. An empty URL is replaced by the channel's own URL. The parental
     * control level and all values are then handed to PlayAction.
     */
    public void onProgramListItemClick(AdapterView<?> parent, int position) {
        if (!(parent.getItemAtPosition(position) instanceof Cursor)) {
            return;
        }

        Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        long hasRecord = -1;
        long telecastId = -1;
        long telecastTimeStart = -1;
        long telecastTimeEnd = -1;
        String url = "";
        String telecastTitle = "";
        try {
            url = cursor.getString(cursor.getColumnIndex("url"));
            telecastTitle = cursor.getString(cursor.getColumnIndex("programName"));
            hasRecord = cursor.getInt(cursor.getColumnIndex("hasRecord"));
            if (hasRecord > 0) {
                telecastTimeStart = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
                telecastTimeEnd = cursor.getLong(cursor.getColumnIndex("programEndTime"));
                telecastId = cursor.getInt(cursor.getColumnIndex("telecastId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            SentryLogger.debugCapture("OnClickException: " + e.getMessage(), SentryLogger.ErrorLevel.FATAL);
        }

        int channelId;
        if (model != null) {
            channelId = model.getCurrentChannelId();
        } else {
            channelId = -1;
        }
        if (url.equals("")) {
            DBHelper dbHelper = DBHelper.getInstance();
            // A -1 channel skips the lookup, leaving the URL empty.
            if (dbHelper != null && -1 != channelId) {
                Cursor channelCursor = dbHelper.getChannelRowCursorByChannelId(channelId);
                if (channelCursor != null && channelCursor.getCount() > 0) {
                    channelCursor.moveToFirst();
                    url = channelCursor.getString(channelCursor.getColumnIndex("url"));
                    channelCursor.close();
                } else if (channelCursor != null) {
                    channelCursor.close();
                }
            }
        }

        int parentalControl = getParentControlLevel(channelId);

        TvProgramFragment fragment = view();
        if (fragment == null) {
            return;
        }

        PlayAction playAction = new PlayAction(fragment.getActivity());
        playAction.checkParentControlAndPlay(parentalControl, channelId, url,
                telecastTitle, telecastId, telecastTimeStart, telecastTimeEnd);
    }

    /**
     * Saves the selected day as milliseconds and, when a model exists, the channel id.
     */
    public void saveState(Bundle state) {
        state.putLong("programDateTimeInMillis", currentDate.getTimeInMillis());
        if (model != null) {
            state.putInt("channelId", model.getCurrentChannelId());
        }
    }

    /**
     * Needed before initView or the bus events, which read commonModule without a null check.
     */
    public void setCommonModel(ServiceModuleCommon commonModel) {
        this.commonModule = commonModel;
    }

    public void setSavedStateBundle(@Nullable Bundle savedState) {
        if (savedState != null) {
            // Writes into the shared static calendar, so every instance moves to the restored day;
            // the channel id is not restored here.
            currentDate.setTimeInMillis(savedState.getLong("programDateTimeInMillis"));
        }
    }
}
