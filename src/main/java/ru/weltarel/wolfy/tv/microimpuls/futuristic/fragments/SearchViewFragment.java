/*
 * Shows a search field, a list of recent searches and a grid of channel results, and shows either
 * the history container or the results frame at any time. Search field events go to a
 * SearchPresenter once the helper binds one through onViewBounded. Until then every presenter call
 * is skipped and only the views change. The public setters setHistoryAdapter and
 * setChannelsAdapter fill the list and the grid, and the channel setter also picks which container
 * shows. Picking a channel posts a bus request to start the player, along with a back event that
 * restores this view. The helper is created in onCreateView and must exist before onResume, which
 * registers the presenter on the bus; onPause unregisters it.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestRestoreSearchViewEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SetBackEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

/**
 * This Fragment provides search functionality.
 *
 */
public class SearchViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    /**
     * Child grid view fragment for search results.
     */
    @Nullable
    private GridViewFragment gridViewFragment;
    /**
     * History list view for all recent searches.
     */
    private ListView historyListView;
    /**
     * Label which shows which state we are at the moment.
     */
    private TextView label;
    /**
     * Null until onViewBounded supplies one; every use below checks for null first.
     */
    @Nullable
    private SearchPresenter presenter;
    /**
     * Set in onSaveInstanceState and cleared on each onCreateView; onDestroyView reads it to
     * decide whether it may still commit a transaction.
     */
    private boolean isStateSaved = false;
    /**
     * Container for history list view
     */
    private LinearLayout historyContainer;
    /**
     * Search presenter helper object
     */
    private SearchPresenterHelper helper;
    /**
     * Container for channels search result.
     */
    private FrameLayout frameChannels;
    /**
     * Last saved Bundle instance.
     */
    private Bundle savedInstanceState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onResume can pass it to the helper; it is null on first creation and
        // overwritten each time the view is rebuilt.
        this.savedInstanceState = savedInstanceState;
        isStateSaved = false;

        // The helper outlives view recreation, so it is built only once; later views reuse it,
        // along with any presenter it has already bound.
        if(helper == null) {
            helper = new SearchPresenterHelper(getActivity(), this);
        }

        View rootView = inflater.inflate(R.layout.search, container, false);
        historyListView = (ListView) rootView.findViewById(R.id.listViewHistory);
        label = (TextView) rootView.findViewById(R.id.searchLabel);
        historyContainer = (LinearLayout) rootView.findViewById(R.id.historyContainer);
        frameChannels = (FrameLayout) rootView.findViewById(R.id.channelsListContainer);


        //Search input
        final SearchView searchView = (SearchView) rootView.findViewById(R.id.searchField);

        // onDestroyView depends on the same API 21 split, because it removes the grid fragment
        // itself only when the fragment sits in the plain manager.
        FragmentManager fragmentManager;

        //<editor-fold desc="Initializing child fragments">
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fragmentManager = getFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        // Null if the chosen manager holds no fragment with this id; every later use checks for
        // that.
        gridViewFragment = (GridViewFragment) fragmentManager.findFragmentById(R.id.fragmentGridViewSearchLayout);
        //</editor-fold>

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayHistoryView();
            }
        });

        // Closing the field shows history, cancels any running search and restores the idle label;
        // returning false leaves SearchView's own close handling in place.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                displayHistoryView();

                //Notify presenter
                if(presenter != null) {
                    presenter.onSearchCancelled();
                }

                label.setText(R.string.searchViewSearchLabel);

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions do nothing. A non-empty one always hides history, but the
                // in-progress label and the query reach the presenter only when one is bound.
                if (!TextUtils.isEmpty(query)) {
                    if (presenter != null) {
                        label.setText(R.string.searchViewSearchInProgressLabel);
                        presenter.setSearchQuery(query);
                    }
                    historyContainer.setVisibility(View.INVISIBLE); // Hide
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text, for example by deleting its last character, acts like a
                // close. Non-empty edits do nothing, so a search runs only on submit.
                if (TextUtils.isEmpty(newText)) {
                    displayHistoryView();

                    // Cancel the search
                    if (presenter != null) {
                        presenter.onSearchCancelled();
                    }
                }
                return false;
            }
        });

        if (savedInstanceState != null) {
            savedInstanceState.getParcelable("grid");
        }

        // Items are Cursors with a "searchKeyText" column. If the cursor has rows, the field is
        // expanded and setQuery(query, true) submits it, which goes back through
        // onQueryTextSubmit. If it has none, the list is only refreshed.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor item = (Cursor) parent.getItemAtPosition(position);
                item.moveToFirst();

                // If there is any valid query
                if (item.getCount() > 0) {
                    String query = item.getString(item.getColumnIndex("searchKeyText"));

                    // Set search view values
                    searchView.setIconified(false);
                    searchView.setQuery(query, true);
                } else {
                    // Update view
                    updateHistoryListView();
                }
            }
        });

        // The grid hands back a Cursor whose first row holds url, channelId, parentControl and
        // programName. These become a player request whose back event targets this search view and
        // uses the search back label.
        if (gridViewFragment != null) {
            gridViewFragment.setOnItemClickListener(new CategoriesViewFragment.OnCategoriesListClick() {
                //Go To Channel

                @Override
                public void onItemClick(@Nullable Cursor cursor) {

                    if (cursor != null) {
                        cursor.moveToFirst();

                        String channelUrl = cursor.getString(cursor.getColumnIndex("url"));
                        int channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                        int parentControl = cursor.getInt(cursor.getColumnIndex("parentControl"));
                        String programName = cursor.getString(cursor.getColumnIndex("programName"));

                        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(
                                parentControl,
                                channelId,
                                channelUrl,
                                programName,
                                new SetBackEvent(new RequestRestoreSearchViewEvent(), getString(R.string.backButtonLabelSearch))
                        ));
                    }
                }
            });
        }

        adjustGridView();

        return rootView;
    }


    /**
     * This method refreshes the list of recent searches
     */
    public void updateHistoryListView() {
        // Assumes the list holds a BaseAdapter, so anything passed to setHistoryAdapter must be
        // one; notifyDataSetChanged makes the list redraw from the adapter's current data.
        final BaseAdapter adapter = (BaseAdapter) historyListView.getAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Show history list view
     */
    private void displayHistoryView() {
        // History is refreshed before being shown, so the latest searches appear; INVISIBLE keeps
        // each hidden container's layout space.
        updateHistoryListView();
        frameChannels.setVisibility(View.INVISIBLE); // hide grid view
        historyContainer.setVisibility(View.VISIBLE); // show history view
    }

    /**
     * Show grid view
     */
    private void displayChannelsView() {
        frameChannels.setVisibility(View.VISIBLE); // show grid view
        historyContainer.setVisibility(View.INVISIBLE); // hide history view
    }

    /**
     * historyListView is assigned in onCreateView, so this works only after the view has been
     * created.
     */
    public void setHistoryAdapter(ListAdapter adapter) {
        historyListView.setAdapter(adapter);
    }


    private void adjustGridView(){
    }

    /**
     * Sets new adapter for grid view fragment
     */
    public void setChannelsAdapter(ListAdapter adapter) {
        // A null or empty adapter counts as no result. For example, a count of 0 sets the
        // no-result label, returns to history and clears the grid adapter, while a count of 3
        // hands the adapter to the grid and shows the channels frame.
        if(adapter != null && adapter.getCount() > 0){
            if(gridViewFragment != null){
                gridViewFragment.setAdapter(adapter);
            }
            displayChannelsView();
            label.setText(R.string.searchViewSearchResultLabel);
        } else {
            label.setText(R.string.searchViewSearchNoResultLabel);
            displayHistoryView();

            if(gridViewFragment != null){
                gridViewFragment.setAdapter(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is redone on each resume because onPause undoes it. On the first resume the
        // presenter may still be null, and onViewBounded registers it later.
        if(presenter != null) {
            BusProvider.register(presenter);
        }

        // Gets the bundle from the latest onCreateView and the current presenter, which may be
        // null.
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        // The helper is paused and the presenter is taken off the bus before super.onPause runs.
        helper.onPause();
        if(presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = true;
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // The cast requires the helper to bind a SearchPresenter. registerIfNotExists keeps a
        // presenter already registered by onResume from being added twice.
        this.presenter = (SearchPresenter)presenter;

        if(this.presenter != null) {
            BusProvider.registerIfNotExists(this.presenter);
        }
    }

    @Override
    public void onDestroyView() {
        // Below API 21 the grid fragment is removed from this fragment's own manager, which holds
        // it, so it is not left behind once this view is gone; skipped after state save, when
        // commit would throw. From API 21 the child manager holds it and takes it along.
        if(!isStateSaved && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(gridViewFragment != null) {
                fragmentTransaction.remove(gridViewFragment);
            }

            fragmentTransaction.commit();
        }

        super.onDestroyView();
    }
}
