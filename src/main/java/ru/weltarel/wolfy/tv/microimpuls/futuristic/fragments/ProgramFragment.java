/*
 * Shows a channel's program list in a sticky-header list and forwards taps to a
 * ProgramViewPresenter that arrives through a ProgramViewPresenterHelper callback. The channel id
 * and the presenter can arrive in either order; whichever comes second passes the id on and
 * registers the presenter on the event bus, and -1 means no channel yet. onPause takes the
 * presenter off the bus, and the list can instead show a single text row with taps disabled.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.SingleLineProgramInfoAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.WithStickyHeadersProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.ProgramViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.ProgramViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback{

    private static final String PROGRAM_LIST_STATE = "programListState";
    private ProgramViewPresenterHelper helper;
    @Nullable
    private ProgramViewPresenter presenter;
    @Nullable
    private Bundle savedInstanceState;
    private Dialogs dialogs;

    private StickyListHeadersListView listViewPrograms;
    private int channelId = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onResume, which hands it to the helper together with the current presenter.
        this.savedInstanceState = savedInstanceState;
        // The helper is made once per fragment instance and kept across view recreation.
        if (helper == null){
            helper = new ProgramViewPresenterHelper(this);
        }

        View inflatedView = inflater.inflate(R.layout.program_layout, container, false);
        listViewPrograms = (StickyListHeadersListView) inflatedView.findViewById(R.id.listViewPrograms);
        listViewPrograms.setDrawingListUnderStickyHeader(false);
        return inflatedView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list's scroll state under PROGRAM_LIST_STATE next to the helper's own state;
        // needs the list view from onCreateView.
        outState.putParcelable(PROGRAM_LIST_STATE, listViewPrograms.onSaveInstanceState());
        helper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the list with one plain row, such as a status message, and removes the click
     * listener so tapping that row does nothing.
     */
    public void setOneRowWithTextListView(String rowText){
        String[] items = {rowText};

        SingleLineProgramInfoAdapter<String> arrayAdapter = new SingleLineProgramInfoAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                items
        );
        listViewPrograms.setAdapter(arrayAdapter);
        listViewPrograms.setOnItemClickListener(null);
    }

    public void setProgramListData(WithStickyHeadersProgramsListAdapter programsListAdapter){
        listViewPrograms.setAdapter(programsListAdapter);
        listViewPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps that come before a presenter is bound are dropped.
                if (presenter != null) {
                    presenter.onProgramListItemClick(adapterView, i);
                }
            }
        });
    }

    public void showConnectionErrorDialog(@Nullable DialogInterface.OnClickListener onConnectClicked) {
        Activity activity = getActivity();
        if (activity != null) {
            // Created on first use and reused for later errors; nothing is shown while the
            // fragment is detached.
            if (dialogs == null) {
                dialogs = new Dialogs(activity);
            }
            dialogs.showConnectionErrorDialog(
                    onConnectClicked,
                    activity.getString(R.string.noConnection)
            );
        }
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // Same forwarding as setChannelId, so the id is applied whichever of the two runs last.
        this.presenter = (ProgramViewPresenter) presenter;
        if (this.presenter != null && -1 != channelId) {
            this.presenter.setChannelId(channelId);
            BusProvider.registerIfNotExists(this.presenter);
        }
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
        if (this.presenter != null && -1 != channelId) {
            this.presenter.setChannelId(channelId);
            BusProvider.registerIfNotExists(this.presenter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        // The presenter is off the bus while paused; in this class it is registered again only
        // through setChannelId or onViewBounded.
        helper.onPause();
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onPause();
    }

    /**
     * Does nothing before the view exists or with no adapter; otherwise asks the adapter to redraw
     * its rows.
     */
    public void updateContent() {
        if (listViewPrograms != null) {
            BaseAdapter adapter = (BaseAdapter) listViewPrograms.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
