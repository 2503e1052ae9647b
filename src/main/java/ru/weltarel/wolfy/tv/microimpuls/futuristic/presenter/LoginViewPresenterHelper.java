/*
 * Plugs the login screen into the generic PresenterHelper once the TV service is available: it
 * builds a LoginViewPresenter from the service's Application, then hands it the login module. The
 * module is fetched with that presenter as its callback, so the module's reports reach
 * LoginViewPresenter, and MainScreenActivity.class is passed along with it. A module that is not
 * null is registered on the event bus before the presenter receives it.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

/**
 * Helper class for connection of presenter {@link LoginViewPresenter}
 */
public class LoginViewPresenterHelper extends PresenterHelper<ServiceModuleLogin, LoginViewActivity> {

    /**
     * Constructor
     *
     * @param context          Context object
     * @param presenterCallback Callback to inform when presenter is connected
     */
    public LoginViewPresenterHelper(Context context, PresenterHelper.PresenterConnectedCallback presenterCallback) {
        super(context, presenterCallback);
    }

    @Override
    protected BasePresenter<ServiceModuleLogin, LoginViewActivity> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        // Only the Application is passed, so the presenter holds no reference to the service
        // itself.
        return new LoginViewPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleLogin, LoginViewActivity> presenter, TvService service) {
        // The cast holds because instantiatePresenter always returns a LoginViewPresenter, which
        // implements the login callback.
        ServiceModuleLogin module = service.getLoginModule((ServiceModuleLogin.ServiceModuleLoginCallback) presenter, MainScreenActivity.class);
        if (module != null) {
            // Registration is skipped when the module is already registered, so binding again does
            // not register it twice.
            BusProvider.registerIfNotExists(module);
        }
        // setModel runs even with a null module; the presenter checks model for null before every
        // use.
        presenter.setModel(module);
    }
}
