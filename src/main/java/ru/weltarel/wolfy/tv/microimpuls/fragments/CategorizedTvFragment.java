/*
 * Shows TV channels in a sticky-header list beside a drawer of categories, and passes category
 * picks, pull-to-refresh and channel taps outward. A presenter helper built in onCreateView gets
 * the fragment, the saved bundle and the current presenter on every resume, and is told of pause
 * and state saving. The presenter arrives through onViewBounded and then drives the view through
 * setCategories, setCategoryName, setAdapter, setEmptyText and the refresh methods. Those view
 * methods use fields set in onCreateView, so they must come after it. A timed handler, started and
 * stopped by the caller and also stopped in onDestroyView, redraws the channel rows every 20
 * seconds.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.CategorizedFragmentPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.CategorizedFragmentPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CategorizedTvFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    private DrawerLayout drawerLayout;
    private ListView categoriesList;
    private StickyListHeadersListView channelsList;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private TextView categoryNameView;
    /**
     * Kept across view recreations, because onCreateView only builds it while it is still null. It
     * is built with the context and with this fragment as its callback.
     */
    CategorizedFragmentPresenterHelper presenterHelper;
    @Nullable
    CategorizedFragmentPresenter presenter;
    /**
     * Bundle from the latest onCreateView, which is null on first creation. It is replayed to the
     * helper on each onResume.
     */
    private Bundle savedState;
    /**
     * Current auto-refresh loop. Each startAutoRefresh replaces it, and it stays null until the
     * first one.
     */
    private Handler refreshHandler;

    /**
     * Binds the category cursor's name column to checked rows and marks selectedIndex both as
     * checked and as the list's tag. The tag holds the last chosen position: with selectedIndex 2,
     * tapping row 2 again does nothing, while tapping row 4 sets the tag to 4 and passes the
     * adapter's cursor and 4 to presenter.onCategorySelected.
     */
    public void setCategories(final Cursor categoryList, final int selectedIndex) {
        final String[] from = {"name"};
        final int[] to = {android.R.id.text1};
        final SimpleCursorAdapter categoryAdapter = new SimpleCursorAdapter(categoriesList.getContext(),
                android.R.layout.simple_list_item_checked, categoryList, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        categoriesList.setAdapter(categoryAdapter);
        categoriesList.setItemChecked(selectedIndex, true);
        categoriesList.setTag(selectedIndex);
        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getTag() != null && (((Integer)parent.getTag()) != position)) {
                    parent.setTag(position);
                    if (CategorizedTvFragment.this.presenter != null) {
                        // Reads the cursor back from the adapter at tap time, so it uses whatever
                        // cursor the adapter holds then rather than the argument given to
                        // setCategories.
                        final Cursor categoryList = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
                        CategorizedTvFragment.this.presenter.onCategorySelected(categoryList, position);
                    }
                }
            }
        });
    }

    public void setCategoryName(final String categoryName) {
        categoryNameView.setText(categoryName);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        channelsList.setAdapter(adapter);
    }

    /**
     * Posting runs the change on the layout's UI thread queue. refreshLayout itself is
     * dereferenced before posting, so onCreateView must have run. The check skips a second start
     * while the spinner already shows, and the size is set to large before it appears.
     */
    public void startRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if ((refreshLayout != null) && !refreshLayout.isRefreshing()) {
                    refreshLayout.setSize(SwipeRefreshLayout.LARGE);
                    refreshLayout.setRefreshing(true);
                }
            }
        });
    }

    /**
     * Also posted, so a stop issued right after startRefreshing runs after it and the spinner ends
     * hidden.
     */
    public void stopRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        savedState = savedInstanceState;
        if (presenterHelper == null) {
            presenterHelper = new CategorizedFragmentPresenterHelper(getContext(), this);
        }
        final View mainView = inflater.inflate(R.layout.layout_categorized_tv, container, false);
        categoryNameView = (TextView) mainView.findViewById(R.id.categoryRowName);
        categoriesList = (ListView) mainView.findViewById(R.id.list_view_inside_nav);
        channelsList = (StickyListHeadersListView) mainView.findViewById(R.id.listChannels);
        emptyView = (TextView) mainView.findViewById(R.id.empty);
        refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.refresh_layout);
        final LinearLayout drawerHandler = (LinearLayout) mainView.findViewById(R.id.listHeader);
        drawerLayout = (DrawerLayout) mainView.findViewById(R.id.drawer_layout);

        drawerHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        // Locked closed blocks opening the drawer by edge swipe. The header's click handler still
        // toggles it, because openDrawer is a programmatic call.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        channelsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        channelsList.setDrawingListUnderStickyHeader(false);
        channelsList.setAreHeadersSticky(true);
        channelsList.setEmptyView(emptyView);
        channelsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Swipe-to-refresh is only allowed while the list is scrolled to its very top
                int top = (view != null && view.getChildCount() != 0) ? view.getChildAt(0).getTop() : 0;
                // Example: with row 0 showing but scrolled 10 pixels up, top is -10, so refresh
                // turns off. An empty list gives top 0 and keeps refresh on.
                boolean enable = 0 == firstVisibleItem && top >= 0;
                if (null != refreshLayout) {
                    refreshLayout.setEnabled(enable);
                }
            }
        });
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the list and the position are handed to the shared handler; this fragment
                // keeps no channel state of its own.
                ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Core.onChannelsListViewItemClick(parent, position);
            }
        });
        channelsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is checked first so it shows as selected while the long-press handler
                // runs. Returning true consumes the press, so no click follows.
                channelsList.setItemChecked(position, true);
                ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Core.onChannelsListViewItemLongClick(parent, position);
                return true;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refreshChannelsList();
                }
            }
        });
        categoriesList.setItemsCanFocus(false);
        categoriesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return mainView;
    }

    /**
     * Drops every pending redraw message, which ends the loop. It does nothing before the first
     * start.
     */
    public void stopAutoRefresh() {
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    public void startAutoRefresh() {
        // The adapter returned by the channels list must extend BaseAdapter for this cast, and the
        // handler keeps only a weak reference to it. The first redraw comes 20000 ms, that is 20
        // seconds, after this call.
        refreshHandler = new AutoRefreshHandler((BaseAdapter) channelsList.getAdapter());
        refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(), 20000);
    }

    @Override
    public void onDestroyView() {
        // Stops the loop before the view goes, so no redraw stays scheduled for a list that no
        // longer exists.
        this.stopAutoRefresh();
        super.onDestroyView();
    }

    /**
     * Unlike the header click, this only closes the drawer, and it does nothing if the drawer is
     * already closed.
     */
    public void closeDrawer(){
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onPause() {
        // The helper is paused before the base pause.
        presenterHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base resume and hands over the saved bundle and the presenter already
        // held, which is null before the first onViewBounded.
        presenterHelper.onResume(this, savedState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // The helper writes into the bundle that later comes back through onCreateView as
        // savedState.
        presenterHelper.onSaveInstanceState(outstate);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // The cast expects a CategorizedFragmentPresenter, and a null argument clears the field.
        this.presenter = (CategorizedFragmentPresenter) presenter;
    }

    public void setEmptyText(@StringRes int resId) {
        // emptyView is the list's empty view, so this text shows whenever the channels adapter has
        // no rows.
        emptyView.setText(resId);
    }

    // Periodically redraws the channels list while the adapter is still alive
    private static class AutoRefreshHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep the adapter, and with it the list, alive.
         * The static nesting keeps the fragment out as well.
         */
        private final WeakReference<BaseAdapter> adapterRef;

        AutoRefreshHandler(final BaseAdapter adapterArg) {
            adapterRef = new WeakReference<>(adapterArg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message redraws and schedules the next one 20 seconds later. Once the adapter
            // is collected nothing is rescheduled, so the chain ends.
            final BaseAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                this.sendMessageDelayed(this.obtainMessage(), 20000);
            }
        }
    }
}
