/*
 * Creates the login presenter from the service's Application and binds it to the login module the
 * service returns for it. The presenter is passed to getLoginModule as its
 * ServiceModuleLoginCallback, so any presenter reaching bindModelToPresenter must implement that
 * interface, as LoginPresenter does.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.LoginView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

public class LoginPresenterHelper extends PresenterHelper<ServiceModuleLogin, LoginView> {

    public LoginPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleLogin, LoginView> presenter,
                                        TvService service) {
        ServiceModuleLogin loginModule =
                service.getLoginModule((ServiceModuleLogin.ServiceModuleLoginCallback) presenter,
                        MainActivity.class);
        // A null module is not registered on the bus but is still set as the model, and the
        // presenter's null checks on model handle that case.
        if (loginModule != null) BusProvider.registerIfNotExists(loginModule);
        presenter.setModel(loginModule);
    }

    @Override
    protected BasePresenter<ServiceModuleLogin, LoginView> instantiatePresenter(TvService service) {
        Application serviceApplication = service.getApplication();
        return new LoginPresenter(serviceApplication);
    }
}
