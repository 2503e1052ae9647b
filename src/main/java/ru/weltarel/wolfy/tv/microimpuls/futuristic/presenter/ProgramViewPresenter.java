/*
 * Loads today's programme list for one channel and hands it to a ProgramFragment. Once both a
 * channel and a model exist, initView checks the local database first; only an empty result starts
 * a ProgramListLoader, whose callback shows either the list or an error row with a retry dialog.
 * The list's data source queries the database each time ids are asked for, and the bus event about
 * updated entries asks the view to refresh. Taps open ProgramInfoActivity from the application
 * context.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.SparseArray;
import android.widget.AdapterView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ProgramInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.WithStickyHeadersProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Today's programmes of the channel on the TV channel screen, under a date header; a tapped
 * programme opens its info screen.
 */
public class ProgramViewPresenter extends BasePresenter<ServiceModuleTvProgram, ProgramFragment> implements ServiceModuleTvProgram.Callback {

    private final Application application;
    /**
     * Stays -1 until setChannelId is called; initView does nothing while it is -1.
     */
    private int channelId = -1;
    /**
     * The one load in flight; starting a new load cancels it.
     */
    private ProgramListLoader loader;

    public ProgramViewPresenter(Application application) {
        this.application = application;
    }

    /**
     * Kept until the view is bound; then the programmes load.
     */
    public void setChannelId(int channelId) {
        this.channelId = channelId;
        if (setupDone()) initView();
    }

    @Override
    protected void initView() {
        if (channelId == -1 || model == null) return;
        model.setCurrentChannelId(channelId);
        // Locale.US keeps the digits ASCII, because this string is the key for both the database
        // query and the loader request.
        String date = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        Cursor programs = DBHelper.getInstance().getProgramList(channelId, date);
        // Only the count is needed, so the cursor is closed at once; a cached list is shown
        // without a network request.
        int count = programs.getCount();
        programs.close();
        if (count > 0) {
            showPrograms(channelId, date);
        } else {
            loadPrograms(channelId, date);
        }
    }

    private void loadPrograms(final int channelId, final String date) {
        // Cancels the previous loader so that an older request does not finish after a newer one.
        if (loader != null) loader.cancelLoading();
        loader = new ProgramListLoader(application, new IProgramsListLoader() {
            @Override
            public void onProgramsListLoaded(Integer programsAddedCount) {
                ProgramFragment view = view();
                // Drops the result when the view is gone or the user has switched to another
                // channel in the meantime.
                if (view == null || channelId != ProgramViewPresenter.this.channelId) return;
                // A null or negative count marks a failed load; the dialog's button retries the
                // same channel and date.
                if (programsAddedCount == null || programsAddedCount < 0) {
                    view.setOneRowWithTextListView(application.getString(R.string.unableToLoadChannelProgram));
                    view.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadPrograms(channelId, date);
                        }
                    });
                } else {
                    showPrograms(channelId, date);
                }
            }
        });
        // The arguments are the URL, the method, the channel id as text and the date in dd.MM.yyyy
        // form.
        loader.executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getProgramsListUrl(), "GET", String.valueOf(channelId), date);
        ProgramFragment view = view();
        // The loading row is shown after the request starts, and the callback replaces it.
        if (view != null) view.setOneRowWithTextListView(application.getString(R.string.listLoadingMessage));
    }

    private void showPrograms(final int channelId, final String date) {
        ProgramFragment view = view();
        if (view == null) return;
        FasterBaseAdapter.FasterAdapterDataSource dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                // The rows are read from the list itself.
                return new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowIds() {
                // Queried anew on each call, so rows added to the database later appear when the
                // ids are read again.
                return DBHelper.getInstance().getProgramList(channelId, date);
            }
        };
        SparseArray<String> headers = new SparseArray<>();
        // One header, at position 0, with today's date in the device's language.
        headers.put(0, new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(new Date()));
        WithStickyHeadersProgramsListAdapter adapter = new WithStickyHeadersProgramsListAdapter(application, dataSource, headers, true);
        if (adapter.getCount() > 0) {
            view.setProgramListData(adapter);
        } else {
            view.setOneRowWithTextListView(application.getString(R.string.channelHasNoProgram));
        }
    }

    /**
     * Opens the info screen of the programme in that row.
     */
    public void onProgramListItemClick(AdapterView<?> parent, int position) {
        Cursor programme = (Cursor) parent.getItemAtPosition(position);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        long begin = programme.getLong(programme.getColumnIndex("programBeginTime"));
        long end = programme.getLong(programme.getColumnIndex("programEndTime"));
        Intent intent = new Intent(application, ProgramInfoActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("channelId", channelId);
        intent.putExtra("name", programme.getString(programme.getColumnIndex("programName")));
        intent.putExtra("desc", programme.getString(programme.getColumnIndex("programDescription")));
        intent.putExtra("previewUrl", programme.getString(programme.getColumnIndex("programPreview")));
        // The times are stored in seconds; multiplying by 1000 gives milliseconds, so 90 becomes
        // 90,000 ms before HH:mm formatting.
        intent.putExtra("programTime", time.format(begin * 1000) + " – " + time.format(end * 1000));
        application.startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        ProgramFragment view = view();
        if (view != null) view.updateContent();
    }
}
