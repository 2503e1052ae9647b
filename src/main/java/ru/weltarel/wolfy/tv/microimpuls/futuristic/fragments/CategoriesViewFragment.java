/*
 * Shows a category label above a nested grid fragment and forwards adapter, click listener, empty
 * text and progress-update calls to that grid. Those calls do nothing when the grid is absent.
 * Lifecycle callbacks are relayed to a presenter helper created on the first view creation. On
 * resume, the helper gets the saved state and the presenter that arrived through onViewBounded. A
 * nested handler can refresh an adapter on a fixed interval for as long as the adapter is still
 * reachable.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.CategoriesPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class CategoriesViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    /**
     * Kept from onCreateView so onResume can hand it to the presenter helper.
     */
    @Nullable
    private Bundle savedInstanceState;
    private TextView categoriesLabel;
    /**
     * Set by onViewBounded. It is still null on resume if the presenter has not connected yet.
     */
    private BasePresenter presenter;
    @Nullable
    private GridViewFragment gridViewFragment;
    @Nullable
    private CategoriesPresenterHelper presenterHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Can be null on a first start, and that null reaches the helper's onResume as is.
        this.savedInstanceState = savedInstanceState;

        // The helper is made only once and kept when the view is recreated, so presenter state
        // survives view rebuilds.
        if(presenterHelper == null)
            presenterHelper = new CategoriesPresenterHelper(getActivity(), this);

        View inflatedView = inflater.inflate(R.layout.layout_categories_fragment, container, false);

        categoriesLabel = (TextView) inflatedView.findViewById(R.id.categoryLabel);

        // The child fragment manager, because the grid is nested inside this fragment's layout.
        FragmentManager fragmentManager = getChildFragmentManager();

        // The grid is declared in the layout. If it is missing this is null, and every forwarding
        // method below quietly does nothing.
        gridViewFragment = (GridViewFragment) fragmentManager
                .findFragmentById(R.id.fragmentGridView);

        return inflatedView;
    }

    @Override
    public void onPause() {
        // The helper is paused and stopped before the fragment's own teardown, and started and
        // resumed after the fragment's own setup.
        if(presenterHelper != null)
            presenterHelper.onPause();

        super.onPause();
    }

    @Override
    public void onStop() {
        if(presenterHelper != null)
            presenterHelper.onStop();

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(presenterHelper != null)
            presenterHelper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(presenterHelper != null)
            presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(presenterHelper != null)
            presenterHelper.onSaveInstanceState(outState);
    }

    /**
     * The cursor of the clicked item, which may be null.
     */
    public interface OnCategoriesListClick {

        void onItemClick(@Nullable Cursor cursor);

    }

    public void setOnItemClickListener(OnCategoriesListClick onChannelsItemClickListener) {

        if(gridViewFragment != null)
            gridViewFragment.setOnItemClickListener(onChannelsItemClickListener);
    }

    public void closeDrawer() {

    }

    public void stopProgramTimeProgressUpdate() {
        if(gridViewFragment != null)
            gridViewFragment.stopProgramTimeProgressUpdate();
    }

    public void startProgramTimeProgressUpdate() {
        if(gridViewFragment != null)
            gridViewFragment.startProgramTimeProgressUpdate();
    }

    public void stopRefreshing() {
    }

    public void setAdapter (ListAdapter adapter) {
        if(gridViewFragment != null)
            gridViewFragment.setAdapter(adapter);
    }

    public void showRefreshing() {
    }

    public void setEmptyText(@StringRes int stringResId) {
        if(gridViewFragment != null)
            gridViewFragment.setEmptyText(stringResId);
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        this.presenter = presenter;
    }

    public void setCategoryLabel(String categoryLabel) {
        // Must only be called after onCreateView, which sets categoriesLabel. The text is
        // upper-cased with the device's default locale.
        categoriesLabel.setText(categoryLabel.toUpperCase());
    }

    /**
     * Holds the adapter only weakly, so pending messages do not keep it alive.
     */
    static class UpdateProgressHandler extends Handler {
        private final WeakReference<BaseAdapter> adapterWeakReference;

        UpdateProgressHandler(BaseAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseAdapter adapter = adapterWeakReference.get();
            // Each message refreshes the adapter and queues the next one 20000 ms (20 s) later, so
            // one message starts a loop. The loop ends on its own once the adapter has been
            // collected.
            if(adapter != null) {
                adapter.notifyDataSetChanged();
                sendMessageDelayed(obtainMessage(), 20000);
            }

        }
    }


}
