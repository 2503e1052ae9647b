package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Builds a SearchPresenter for the service's application and wires it to the common module.
 */
public class SearchPresenterHelper extends PresenterHelper<ServiceModuleCommon, SearchViewFragment> {

    /**
     * The context goes only to the superclass. The presenter itself is built on the service's
     * application.
     */
    public SearchPresenterHelper(Context context, PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, SearchViewFragment> presenter, TvService service) {
        // SearchPresenter is no module callback, so the module gets none.
        presenter.setModel(service.getCommonModule(null));
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, SearchViewFragment> instantiatePresenter(TvService service) {
        // The service's application is used here, not the context given to the constructor.
        return new SearchPresenter(service.getApplication());
    }
}
