/*
 * Shows the favorite channels in a sticky-header list with swipe-to-refresh, reusing a layout
 * whose category spinner it hides. A helper created anew in each onCreateView receives the pause,
 * resume and state-saving calls. The presenter arrives through onViewBounded and then calls
 * showChannels or showEmptyFavorites, along with the refreshing methods. Item listeners are bound
 * when channels arrive and removed when the list is empty, and the presenter stays on the event
 * bus from onStart to onStop.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.FavoritesTabPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.FavoritesTabPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FavoritesFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    /**
     * Bundle from the latest onCreateView, null on first creation, passed to the helper on each
     * resume.
     */
    Bundle savedState;
    private StickyListHeadersListView channelsList;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private FavoritesTabPresenterHelper presenterHelper;
    /**
     * Null until onViewBounded; the start, stop and resume methods pass it on or check it for
     * null.
     */
    private FavoritesTabPresenter presenter;
    /**
     * Last scheduled show of the spinner, kept so hideRefreshing can cancel it.
     */
    private Runnable delayedRefreshing;

    private void bindListListeners() {
        channelsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Swipe-to-refresh is only allowed while the list is scrolled to its very top
                int top = (view != null && view.getChildCount() != 0) ? view.getChildAt(0).getTop() : 0;
                // Example: row 0 scrolled 10 pixels up gives top -10 and disables refresh.
                boolean enable = 0 == firstVisibleItem && top >= 0;
                if (null != refreshLayout) {
                    refreshLayout.setEnabled(enable);
                }
            }
        });
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the list and the position go to the shared handler. The long press below
                // does the same and returns true, so no click follows it.
                ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Core.onChannelsListViewItemClick(parent, position);
            }
        });
        channelsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Core.onChannelsListViewItemLongClick(parent, position);
                return true;
            }
        });
    }

    /**
     * Only the click handlers are cleared. The scroll listener stays, so refresh gating still
     * works on an empty list.
     */
    private void unbindListListeners() {
        channelsList.setOnItemClickListener(null);
        channelsList.setOnItemLongClickListener(null);
    }

    public void hideRefreshing() {
        if (refreshLayout != null) {
            // Cancelling the delayed show first means a load that ends before the delay never
            // flashes the spinner. With no pending show, the removal does nothing.
            refreshLayout.removeCallbacks(delayedRefreshing);
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (null != refreshLayout) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Shows the spinner after the given delay, unless hideRefreshing comes first.
     */
    public void showRefreshingDelayed(long milliseconds) {
        if (refreshLayout != null) {
            // Nothing is scheduled before the view exists.
            refreshLayout.postDelayed(delayedRefreshing = new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            }, milliseconds);
        }
    }

    public void showChannels(StickyHeadersChannelsListAdapter channelsListAdapter) {
        // Listeners are bound again on every call, since showEmptyFavorites removes them.
        this.channelsList.setAdapter(channelsListAdapter);
        this.bindListListeners();
    }

    public void showEmptyFavorites(StickyHeadersChannelsListAdapter emptyAdapter) {
        // The text is set before the adapter swap, so the empty view shows the favorites message
        // at once.
        emptyView.setText(getString(R.string.noChannelsInFavorites));
        // An adapter without rows makes the list show emptyView with the text just set; after a
        // null adapter the list's next layout would fail.
        channelsList.setAdapter(emptyAdapter);
        // An empty list has no rows for taps to act on, so the click handlers are removed.
        unbindListListeners();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        final View mainView = inflater.inflate(R.layout.layout_favorited_channels_list, container, false);
        // Rebuilt on every view creation, with this fragment as its callback.
        this.presenterHelper = new FavoritesTabPresenterHelper(this);
        this.channelsList = (StickyListHeadersListView) mainView.findViewById(R.id.listChannels);
        final Spinner emptySpinner = (Spinner) mainView.findViewById(R.id.spinnerDropDownCategories);
        this.refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        });
        this.emptyView = (TextView) mainView.findViewById(R.id.empty);
        this.channelsList.setEmptyView(this.emptyView);
        // The shared layout's category spinner is not used here.
        emptySpinner.setVisibility(View.GONE);

        return mainView;
    }

    @Override
    public void onPause() {
        presenterHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the presenter already held, which is null before the first onViewBounded.
        presenterHelper.onResume(this, savedState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        presenterHelper.onSaveInstanceState(outstate);

        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onStart() {
        // Bus registration follows the started lifetime, from start to stop, rather than resume to
        // pause.
        super.onStart();
        if (presenter != null) {
            BusProvider.register(this.presenter);
        }
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        this.presenter = (FavoritesTabPresenter) presenter;
        if (this.presenter != null) {
            // registerIfNotExists avoids a second registration when onStart has already registered
            // this presenter.
            BusProvider.registerIfNotExists(this.presenter);
        }
    }
}
