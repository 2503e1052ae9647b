/*
 * Creates and connects the categorized TV presenter for the generic helper: the presenter is built
 * from the service's Application, and the service's categorized module becomes its model, with the
 * presenter passed as the module's callback.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.CategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategoriesPresenterHelper extends PresenterHelper<ServiceModuleCategorizedTv, CategoriesViewFragment> {

    public CategoriesPresenterHelper(Context context, PresenterHelper.PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCategorizedTv, CategoriesViewFragment> instantiatePresenter(TvService tvService) {
        return new CategoriesPresenter(tvService.getApplication());
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCategorizedTv, CategoriesViewFragment> presenter, TvService tvService) {
        // The cast holds because instantiatePresenter returns a CategoriesPresenter, which
        // implements this callback.
        ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback callback = (ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback) presenter;
        // The module is given the presenter as its callback before it becomes the model, so load
        // events from the module reach this presenter.
        ServiceModuleCategorizedTv categorizedModule = (ServiceModuleCategorizedTv) tvService.getCategorizedModule(callback);
        presenter.setModel(categorizedModule);
    }
}
