/*
 * Hosts the channel catalogue: a category spinner, a swipe-to-refresh layout and a child fragment
 * that shows the channels as a sticky list or as a grid. The presenter, connected through a helper
 * and onViewBounded, drives the view interface. Category methods go to the spinner, while adapter,
 * listener and content calls are forwarded to contentView, the current child. Each onResume
 * rebuilds the child for the static listMode, registers the presenter on the event bus and resumes
 * the helper; onPause undoes the registration and pauses the helper. A swipe posts a channel list
 * update request on the bus instead of calling the presenter.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.List;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.mvp.channels.ChannelsPresenter;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.CategorizedChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsGridViewContent;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.StickyChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ChannelsPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChannelsFragment extends Fragment implements CategorizedChannelsListViewContent, PresenterHelper.PresenterConnectedCallback {

    /**
     * Static, so the chosen mode is shared by all instances and survives recreation; onCreateView
     * sets it from the isChannelsCardViewEnabled resource unless a saved state is restored.
     */
    private static boolean listMode = true;
    /**
     * The child currently shown. createContentFragment replaces it on every switch, and it is null
     * until the first onResume, so the forwarding methods below drop calls made earlier.
     */
    IChannelsListViewContent contentView;
    @Nullable
    private ChannelsPresenter presenter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last scheduled show of the refresh spinner, kept so hideUpdateProgress can cancel it.
     */
    private Runnable delayedUpdateProgress;
    private Spinner categorySpinner;
    private Bundle savedState;
    private ImageButton viewSwitchButton;
    private ChannelsPresenterHelper presenterHelper;

    /**
     * Puts newFragment into the childFragment container: it is added when the manager returns no
     * fragment list and replaces the old child otherwise. executePendingTransactions runs the
     * commit now instead of later, so the new child is in place before switchView notifies the
     * presenter. A failure there is logged with SentryLogger at ERROR level and not rethrown.
     */
    private void swapChildFragment(Fragment newFragment) {
        FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList == null) {
            ft.add(R.id.childFragment, newFragment);
        } else {
            ft.replace(R.id.childFragment, newFragment);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit();
        try {
            fm.executePendingTransactions();
        } catch (final Exception e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR, "channels list on swap channels list view type");
        }
    }

    /**
     * Builds the child for the requested mode, where true means list, swaps it in and then calls
     * presenter.onContentViewChanged so the presenter can bind the new child. The scroll listener
     * lands on the new contentView, because createContentFragment has already reassigned it.
     */
    private void switchView(final boolean anotherMode) {
        final Fragment fragment = createContentFragment(anotherMode);
        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is only allowed while the list is scrolled to its very top
                int top = (view != null && view.getChildCount() != 0) ? view.getChildAt(0).getTop() : 0;
                // Example: a first row 10 pixels above the top gives top -10 and disables refresh,
                // while a first row at 0 keeps it on.
                boolean enable = 0 == firstVisibleItem && top >= 0;
                if (null != refreshLayout) {
                    refreshLayout.setEnabled(enable);
                }
            }
        });
        swapChildFragment(fragment);
        if (presenter != null) {
            presenter.onContentViewChanged();
        }
    }

    /**
     * The parameter shadows the static field. The button shows the other mode's icon, grid in list
     * mode and list in grid mode. Refresh is enabled only in list mode, where the scroll listener
     * then narrows it to the top of the list.
     */
    private Fragment createContentFragment(boolean listMode) {
        Fragment result;
        if (listMode) {
            viewSwitchButton.setImageResource(R.drawable.grid_view_black);
            refreshLayout.setEnabled(true);
            StickyChannelsListViewContent content = new StickyChannelsListViewContent();
            result = content;
            contentView = content;
        } else {
            viewSwitchButton.setImageResource(R.drawable.list_view_black);
            refreshLayout.setEnabled(false);
            ChannelsGridViewContent content = new ChannelsGridViewContent();
            result = content;
            contentView = content;
        }
        return result;
    }

    @Override
    public void hideUpdateProgress() {
        // Cancels a pending delayed show first: after showUpdateProgress(500), a hide at 200 ms
        // means the spinner never appears. The hide itself is posted, so it runs after anything
        // already queued on the layout.
        refreshLayout.removeCallbacks(delayedUpdateProgress);
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (null != refreshLayout) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void selectCategory(int position) {
        // The tag is set to the same position, so a selection event for this position matches the
        // tag and is not reported to the listener as a user choice.
        categorySpinner.setSelection(position);
        categorySpinner.setTag(position);
        categorySpinner.setSelected(true);
    }

    /**
     * The argument is the delay in milliseconds before the refresh spinner shows, unless
     * hideUpdateProgress comes first.
     */
    @Override
    public void showUpdateProgress(long delayMs) {
        if (refreshLayout != null) {
            // When the layout is not yet created, nothing is scheduled.
            refreshLayout.postDelayed(delayedUpdateProgress = new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            }, delayMs);
        }
    }

    @Override
    public void setCategoriesAdapter(CategoriesSpinnerAdapter adapter) {
        categorySpinner.setAdapter(adapter);
    }

    @Override
    public void setOnCategorySelectedListener(final OnCategorySelectedListener listener) {
        // Reports only changes away from the last known position held in the tag. With tag 1,
        // choosing 1 again does nothing; choosing 3 stores 3 and passes 3 to the listener. While
        // the tag is still null, before any selectCategory call, selections are not reported.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getTag() != null && (((Integer) parent.getTag()) != position)) {
                    parent.setTag(position);
                    if (listener != null) {
                        listener.onCategorySelected(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void showCategoryEmpty() {
        // Skipped while the fragment is detached. Both the dialog button and cancelling move the
        // spinner to position 0, which reaches the listener as a new category whenever the tag
        // held another position.
        if (getActivity() != null) {
            final FragmentActivity mainActivity = getActivity();
            Dialogs.showCategoryEmptyDialog(mainActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    categorySpinner.setSelection(0);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    categorySpinner.setSelection(0);
                }
            });
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so presenterHelper survives and onCreateView
        // reuses it instead of building a new one.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        savedState = savedInstanceState;
        if (presenterHelper == null) {
            presenterHelper = new ChannelsPresenterHelper(this);
        }
        final View mainView = inflater.inflate(R.layout.layout_channels_list, container, false);

        categorySpinner = (Spinner) mainView.findViewById(R.id.spinnerDropDownCategories);
        refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.refresh_layout);
        viewSwitchButton = (ImageButton) mainView.findViewById(R.id.viewSwitchButton);
        Resources res = getResources();
        // When the flag is off, the button is hidden and list mode is forced on, whatever the user
        // chose before.
        if (res.getBoolean(R.bool.isChannelsCardViewEnabled)) {
            viewSwitchButton.setVisibility(View.VISIBLE);
            // Card view enabled starts in grid mode, and a recreated view keeps the user's mode;
            // otherwise list mode, with the switch button hidden.
            if (savedInstanceState == null) listMode = false;
        } else {
            viewSwitchButton.setVisibility(View.GONE);
            listMode = true;
        }
        viewSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared mode first, then rebuilds the child for it.
                listMode = !listMode;
                switchView(listMode);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The update is requested as an event on the default bus; no direct call is made
                // from here.
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        });
        // Shows the logo image whenever the category adapter is empty.
        final ImageView emptyView = new ImageView(getActivity());
        emptyView.setImageDrawable(res.getDrawable(R.drawable.logo));
        categorySpinner.setEmptyView(emptyView);
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only on final destroy. With the instance retained, a configuration change keeps
        // the fragment, and onCreateView sets the field again.
        categorySpinner = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener so the spinner no longer reports selections once the view is gone.
        // onDestroy runs later, so the field is still set here.
        categorySpinner.setOnItemSelectedListener(null);
    }

    @Override
    public void onPause() {
        // The helper is paused first, then the presenter leaves the bus so it receives no events
        // while the fragment is paused.
        presenterHelper.onPause();
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a fresh child in the current mode, then registers the presenter and
        // resumes the helper with the saved bundle.
        switchView(ChannelsFragment.listMode);
        if (presenter != null) {
            BusProvider.register(presenter);
        }
        presenterHelper.onResume(this, savedState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // The helper and the presenter both write into the same bundle, which comes back through
        // onCreateView as savedState.
        presenterHelper.onSaveInstanceState(outstate);
        if (presenter != null) {
            presenter.saveState(outstate);
        }
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // Uses registerIfNotExists rather than register, since onResume may already have
        // registered this presenter. Its state is restored from the bundle of the last
        // onCreateView, which is null on first creation.
        this.presenter = (ChannelsPresenter) presenter;
        if (this.presenter != null) {
            BusProvider.registerIfNotExists(this.presenter);
            this.presenter.restoreState(savedState);
        }
    }

    @Override
    public void setAdapter(StickyListHeadersAdapter adapter) {
        // This method and the forwarding methods below do nothing while contentView is null.
        if (contentView != null) {
            contentView.setAdapter(adapter);
        }
    }

    @Override
    public void setEmptyText(@StringRes int resId) {
        if (contentView != null) {
            contentView.setEmptyText(resId);
        }
    }

    @Override
    public void setOnItemClickListener(final IChannelsListViewContent.OnChannelsItemClickListener listener) {
        if (contentView != null) {
            contentView.setOnItemClickListener(listener);
        }
    }

    @Override
    public void setOnItemLongClickListener(final IChannelsListViewContent.OnChannelsItemClickListener listener) {
        if (contentView != null) {
            contentView.setOnItemLongClickListener(listener);
        }
    }

    @Override
    public void setOnScrollListener(final AbsListView.OnScrollListener listener) {
        if (contentView != null) {
            contentView.setOnScrollListener(listener);
        }
    }

    @Override
    public void updateContent() {
        if (contentView != null) {
            // Asks the current child to redraw its content.
            contentView.updateContent();
        }
    }

}
