/*
 * Shows the favorite channels tab. While the service's channel and category data is not yet
 * active, it shows the fragment's refreshing indicator. Once the data is active, it builds a fresh
 * list adapter over the favorites cursor and hands it to the fragment. Three bus events, delivered
 * on the main thread, each rebuild the adapter from the database, so the list follows data loads,
 * channel updates and favorites edits. The fragment may be absent at any point, so each view call
 * is guarded.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Presenter for favorite channels screen
 */
public class FavoritesTabPresenter extends BasePresenter<ServiceModuleCommon,FavoritesFragment> {
    /**
     * Used only as the context for each new list adapter.
     */
    private Application application;

    FavoritesTabPresenter(Application application) {
        this.application = application;
    }

    private void showFavoritesLoading() {
        FavoritesFragment favoritesFragment = view();
        if (favoritesFragment != null) {
            // A zero delay shows the indicator at once; refreshFavorites hides it again.
            favoritesFragment.showRefreshingDelayed(0L);
        }
    }

    private void refreshFavorites() {
        FavoritesFragment favoritesFragment = view();
        if (favoritesFragment != null) {
            favoritesFragment.hideRefreshing();
        }
        updateFavoritesView();
    }

    private void updateFavoritesView() {
        FavoritesFragment favoritesFragment = view();
        if (favoritesFragment != null) {
            StickyHeadersChannelsListAdapter adapter = createFavoritesAdapter();
            // An empty favorites list still passes its adapter to showEmptyFavorites, so the
            // fragment holds the current data in both branches.
            if (adapter.getCount() > 0) {
                favoritesFragment.showChannels(adapter);
            } else {
                favoritesFragment.showEmptyFavorites(adapter);
            }
        }
    }

    /**
     * A new adapter is made on each refresh, so the icon cache setting is read again every time
     * and a change to it shows on the next rebuild. getRowIds supplies the cursor from
     * getChannelsFavoritesJoin, and getRowById reads the full channels row for a single _id.
     */
    private StickyHeadersChannelsListAdapter createFavoritesAdapter() {
        FasterBaseAdapter.FasterAdapterDataSource dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long rowId) {
                DBHelper instance = DBHelper.getInstance();
                // When DBHelper has no instance, an empty cursor is returned so the adapter
                // sees no rows rather than null.
                return instance != null
                        ? instance.rawQuery("SELECT * FROM channels WHERE _id = " + Long.toString(rowId), null)
                        : new MatrixCursor(new String[]{"_id"});
            }
            @Override
            public Cursor getRowIds() {
                DBHelper instance = DBHelper.getInstance();
                return instance != null ? instance.getChannelsFavoritesJoin() : new MatrixCursor(new String[]{"_id"});
            }
        };
        return new StickyHeadersChannelsListAdapter(application, dataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    @Override
    protected void initView() {
        // With no model yet, or data not ACTIVE, the indicator stays up until an
        // OnChannelsAndCategoriesListStateSetsActiveEvent triggers a refresh.
        if (model != null && model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE){
            refreshFavorites();
        } else {
            showFavoritesLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsDatabaseLoadedEvent(OnChannelsAndCategoriesListStateSetsActiveEvent ignored) {
        refreshFavorites();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent ignored) {
        refreshFavorites();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnFavoritesListModifyEvent ignored) {
        refreshFavorites();
    }
}
