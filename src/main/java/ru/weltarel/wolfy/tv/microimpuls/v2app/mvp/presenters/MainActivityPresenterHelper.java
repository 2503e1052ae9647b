/*
 * Creates the main screen presenter with the service's Application and the AppVariables held by
 * the application context. It then binds the presenter to the common module, passing the presenter
 * as the module's ServiceModuleCommon.Callback. It uses the deprecated PresenterHelper constructor
 * that takes a Context.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class MainActivityPresenterHelper extends PresenterHelper<ServiceModuleCommon,MainActivity> {

    public MainActivityPresenterHelper(Context context, PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, MainActivity> presenter, TvService service) {
        presenter.setModel(service.getCommonModule((ServiceModuleCommon.Callback) presenter));
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, MainActivity> instantiatePresenter(TvService service) {
        Application serviceApplication = service.getApplication();
        // Requires the application context to be an ImpulsAppContext; otherwise the cast throws
        // ClassCastException.
        AppVariables appVariables = ((ImpulsAppContext) serviceApplication.getApplicationContext()).getAppVariables();
        return new MainActivityPresenter(serviceApplication, appVariables);
    }
}
