/*
 * Hosts a channel grid built on an asymmetric grid view, choosing 2 to 4 columns from screen size
 * and orientation. Callers pass a plain list adapter to setAdapter, which wraps it in an
 * AsymmetricGridViewAdapter, may show an empty placeholder first, and schedules a timer check that
 * reattaches the adapter if the grid came up with one column. Click, long-click and scroll
 * listeners are kept in fields and reapplied when the view is inflated, so they may be set before
 * or after onCreateView. Program-progress updates run on a handler that onDestroy stops.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.felipecsl.asymmetricgridview.ImpulsAsymmetricGridView;

import im.micro.dimm.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AsymmetricViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CardAdapterWrapper;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public class GridViewFragment extends Fragment{

    private TextView emptyListTextView;
    private ImpulsAsymmetricGridView channelsGridView;
    /**
     * A new handler is made by each startProgramTimeProgressUpdate call, and
     * stopProgramTimeProgressUpdate clears only the one held here.
     */
    private Handler channelsListViewUpdateHandler;

    private CategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener;
    private IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemLongClickListener;
    private AbsListView.OnScrollListener onChannelsItemScrollListener;

    /**
     * Counts column-check reattachments; the check in setAdapter gives up after 3, and the count
     * goes back to 0 only when the view is recreated, not on each setAdapter call.
     */
    private int adapterResetCycles = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset here so a recreated view gets its own three reattach attempts.
        adapterResetCycles = 0;
        View inflatedView = inflater.inflate(R.layout.layout_grid_view_fragment, container, false);
        initInflatedView(inflatedView);
        return inflatedView;
    }

    protected void initInflatedView(View inflatedView) {
        channelsGridView = (ImpulsAsymmetricGridView) inflatedView.findViewById(R.id.listView1);

        emptyListTextView = (TextView) inflatedView.findViewById(android.R.id.empty);
        // Needs the fragment attached, since determineColumnsCount reads the activity's
        // configuration.
        int numColumns = determineColumnsCount();
        channelsGridView.setAllowReordering(true);
        channelsGridView.setRequestedColumnCount(numColumns);
        channelsGridView.setDebugging(false);
        channelsGridView.setEmptyView(emptyListTextView);
        channelsGridView.determineColumns();
        // Installs any listeners that were stored before the view existed; each setter skips
        // installing while its listener is null.
        setViewItemClickListener(channelsGridView);
        setViewItemLongClickListener(channelsGridView);
        channelsGridView.setOnScrollListener(onChannelsItemScrollListener);
    }

    /**
     * Works only after onCreateView, because the text view is found during inflation.
     */
    public void setEmptyText(@StringRes int textRes){
        emptyListTextView.setText(textRes);
    }

    public void setAdapter(ListAdapter listAdapter){

        String[] items = {};
        if (listAdapter == null) {
            channelsGridView.setEmptyView(emptyListTextView);
            listAdapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    items);
        }
        final AsymmetricGridViewAdapter asymmetricGridViewAdapter = wrapAdapter(listAdapter);
        // The empty view shows a loading message whenever the grid has no items, including during
        // the placeholder phase.
        emptyListTextView.setText(R.string.listLoadingMessage);

        Timer placeholderTimer = new Timer();
        ListAdapter listAdapterOld = channelsGridView.getAdapter();
        // With no adapter yet, or an ArrayAdapter, the grid first gets an empty wrapped
        // placeholder and the real adapter follows after 300 ms; otherwise the new adapter
        // replaces the old one at once.
        if (listAdapterOld == null || listAdapterOld instanceof ArrayAdapter) {
            channelsGridView.setVisibility(View.INVISIBLE);
            channelsGridView.setAdapter(wrapAdapter(new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    items)));
            channelsGridView.setVisibility(View.VISIBLE);

            // The task runs on the timer's background thread, so the adapter swap is posted to the
            // UI thread, and it is skipped if the fragment has lost its activity.
            placeholderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (channelsGridView!=null && asymmetricGridViewAdapter!=null)
                                    channelsGridView.setAdapter(asymmetricGridViewAdapter);
                            }
                        });
                    }
                }
            }, 300);
        }else{
            channelsGridView.setAdapter(asymmetricGridViewAdapter);
        }

        // One second after each setAdapter, checks that the grid laid out more than one column; if
        // it has 1 or fewer and fewer than 3 resets have happened, it recomputes columns, reports
        // to Sentry and reattaches the same wrapped adapter with the grid hidden during the swap.
        // Once the counter reaches 3, later checks do nothing until the view is recreated.
        Timer columnCheckTimer = new Timer();
        columnCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // Finishing activities are skipped as well as detached fragments, so no grid work
                // is posted to an activity that is closing.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int columns = channelsGridView.getNumColumns();
                            if (columns<=1&&adapterResetCycles<3) {
                                channelsGridView.setAllowReordering(true);
                                channelsGridView.determineColumns();
                                SentryLogger.captureException(new Exception("channelsGridView.getNumColumns == 1, again"));
                                try {
                                    adapterResetCycles++;
                                    channelsGridView.setVisibility(View.INVISIBLE);
                                    channelsGridView.setAdapter(asymmetricGridViewAdapter);
                                    channelsGridView.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    SentryLogger.captureException(e);
                                }
                            }
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Removes every pending message and callback of the current handler; does nothing if updates
     * were never started.
     */
    public void stopProgramTimeProgressUpdate() {
        if (channelsListViewUpdateHandler != null) {
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Needs the view to exist, and uses whatever adapter the grid holds at this moment, so call it
     * after setAdapter; the first update message is sent after 20000 ms.
     */
    public void startProgramTimeProgressUpdate() {
        BaseAdapter adapter = (BaseAdapter) channelsGridView.getAdapter();
        channelsListViewUpdateHandler = new CategoriesViewFragment.UpdateProgressHandler(adapter);
        channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(), 20000);
    }

    /**
     * Storing first and then installing lets the listener be set before inflation; a null listener
     * is stored but leaves any listener already on the grid in place.
     */
    public void setOnItemClickListener(CategoriesViewFragment.OnCategoriesListClick listener){
        onChannelsItemClickListener = listener;
        setViewItemClickListener(channelsGridView);
    }

    public void setOnItemLongClickListener(IChannelsListViewContent.OnChannelsItemClickListener listViewClick){
        onChannelsItemLongClickListener = listViewClick;
        setViewItemLongClickListener(channelsGridView);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener){
        onChannelsItemScrollListener = scrollListener;
        if (channelsGridView != null)
            channelsGridView.setOnScrollListener(scrollListener);
    }

    /**
     * Does nothing before the view exists or while no adapter is set; otherwise asks the adapter
     * to redraw its rows.
     */
    public void updateContent() {
        if (channelsGridView != null) {
            BaseAdapter adapter = (BaseAdapter) channelsGridView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Large and extra-large screens get one more column than the others, and landscape one more
     * than portrait: large landscape gives 4, large portrait 3, normal landscape 3, normal
     * portrait 2.
     */
    private int determineColumnsCount() {
        int numColumns;
        Configuration config = getActivity().getResources().getConfiguration();
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                numColumns = landscape ? 4 : 3;
                break;
            default:
                numColumns = landscape ? 3 : 2;
        }
        return numColumns;
    }

    /**
     * The wrapper is tied to the grid field, so this must run after initInflatedView; a null input
     * yields null.
     */
    private AsymmetricGridViewAdapter wrapAdapter(ListAdapter listAdapter) {
        return listAdapter == null ? null : new AsymmetricGridViewAdapter(
                getActivity(),
                channelsGridView,
                listAdapter);
    }


    private void setViewItemLongClickListener(ImpulsAsymmetricGridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemLongClickListener != null) {
            channelsGridView.setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                            // Unwraps two adapter layers and uses the clicked index unchanged on
                            // the innermost data adapter.
                            AsymmetricGridViewAdapter asymmetricGridViewAdapter = (AsymmetricGridViewAdapter) adapterView.getAdapter();
                            AsymmetricViewAdapter asymmetricViewAdapter = (AsymmetricViewAdapter) asymmetricGridViewAdapter.getWrappedAdapter();

                            ListAdapter dataAdapter = asymmetricViewAdapter.getWrappedAdapter();

                            // A Cursor item is copied into a ChannelRow before the cursor is
                            // closed, so the listener never sees a closed cursor; any Cursor item
                            // counts as handled even when no listener is set, while other items
                            // return false so the grid does not consume the long click.
                            if (dataAdapter.getItem(index) instanceof Cursor) {
                                Cursor rowCursor = (Cursor) dataAdapter.getItem(index);
                                if (rowCursor != null && onChannelsItemLongClickListener != null) {
                                    ChannelRow row = new ChannelRow(rowCursor);
                                    rowCursor.close();
                                    onChannelsItemLongClickListener.onItemClick(row);
                                }
                                return true;
                            }
                            return false;
                        }
                    }
            );
        }
    }

    private void setViewItemClickListener(ImpulsAsymmetricGridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemClickListener != null) {
            channelsGridView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                            AsymmetricGridViewAdapter asymmetricGridViewAdapter = (AsymmetricGridViewAdapter) adapterView.getAdapter();
                            CardAdapterWrapper cardAdapterWrapper = (CardAdapterWrapper) asymmetricGridViewAdapter.getWrappedAdapter();
                            ListAdapter dataAdapter = cardAdapterWrapper.getWrappedAdapter();
                            // Unlike the long click, the cursor itself goes to the listener and is
                            // closed right after it returns, so the listener must read what it
                            // needs before returning and must not keep the cursor.
                            if (dataAdapter.getItem(index) instanceof Cursor) {
                                Cursor rowCursor = (Cursor) dataAdapter.getItem(index);
                                if (rowCursor != null && onChannelsItemClickListener != null) {
                                    onChannelsItemClickListener.onItemClick(rowCursor);
                                    rowCursor.close();
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onDestroy() {
        // Pending progress messages are cleared before destruction so none run against a destroyed
        // fragment.
        stopProgramTimeProgressUpdate();
        super.onDestroy();
    }
}
