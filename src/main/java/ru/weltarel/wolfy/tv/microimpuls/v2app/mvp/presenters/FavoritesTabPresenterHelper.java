/*
 * Creates the favorites tab presenter from the service's Application and binds it to the service's
 * common module. The module is fetched with a null callback, because FavoritesTabPresenter does
 * not implement ServiceModuleCommon.Callback and reacts to bus events instead.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class FavoritesTabPresenterHelper extends PresenterHelper<ServiceModuleCommon, FavoritesFragment> {
    public FavoritesTabPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, FavoritesFragment> presenter,
                                        TvService service) {
        presenter.setModel(service.getCommonModule(null));
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, FavoritesFragment> instantiatePresenter(TvService service) {
        Application serviceApplication = service.getApplication();
        return new FavoritesTabPresenter(serviceApplication);
    }
}
