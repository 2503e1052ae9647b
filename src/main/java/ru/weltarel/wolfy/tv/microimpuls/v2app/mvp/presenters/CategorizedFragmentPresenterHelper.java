/*
 * Connects a CategorizedFragmentPresenter to the TvService. instantiatePresenter builds the
 * presenter from the service's Application. bindModelToPresenter asks the service for the
 * categorized module, passing the presenter as its callback, then hands that module to setModel,
 * which calls initView if a view is already bound. The presenter must implement
 * ServiceModuleCategorizedTvCallback, as CategorizedFragmentPresenter does, or the cast throws
 * ClassCastException.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategorizedFragmentPresenterHelper extends PresenterHelper<ServiceModuleCategorizedTv, CategorizedTvFragment> {

    public CategorizedFragmentPresenterHelper(Context appContext, PresenterHelper.PresenterConnectedCallback presenterConnectedCallback) {
        super(appContext, presenterConnectedCallback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCategorizedTv, CategorizedTvFragment> presenter, TvService service) {
        ServiceModuleCategorizedTv categorizedModule = (ServiceModuleCategorizedTv) service.getCategorizedModule(
                (ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback) presenter);
        presenter.setModel(categorizedModule);
    }

    @Override
    protected BasePresenter<ServiceModuleCategorizedTv, CategorizedTvFragment> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new CategorizedFragmentPresenter(application);
    }
}
