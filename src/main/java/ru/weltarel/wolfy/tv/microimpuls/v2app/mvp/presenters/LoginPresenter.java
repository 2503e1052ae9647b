/*
 * Drives the login screen: it shows the greeting and logo, checks connectivity, makes sure portal
 * settings are loaded, validates the entered login and password, and then asks the login module to
 * log in. The module reports back through the callback methods here, and onDialogStatusUpdated
 * maps its dialog state onto the view's dialogs. Credentials are read from the view on each
 * attempt. The module's LOADING state, set while portal settings load, blocks a new attempt.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.LoginView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

public class LoginPresenter extends BasePresenter<ServiceModuleLogin, LoginView> implements ServiceModuleLogin.ServiceModuleLoginCallback {
    private final Application application;

    public LoginPresenter(Application application) {
        this.application = application;
    }

    /**
     * Order of checks: no network sets state INIT and the NO_CONNECTION dialog; missing portal
     * settings start their load; a load in progress only switches the dialog to LOGIN; otherwise,
     * with a view, the login is attempted. Nothing happens when the network is up, settings exist
     * and no model is bound.
     */
    private void checkConnectionAndProceed(@Nullable LoginView view) {
        if (Connectivity.isConnected(application)) {
            if (AppVariables.getPortalSettings() == null) {
                loadPortalSettings();
            } else if (model != null) {
                if (model.getState() == ServiceModuleLogin.State.LOADING) {
                    model.updateDialogState(ServiceModuleLogin.DialogState.LOGIN);
                } else if (view != null) {
                    attemptLogin(view);
                }
            }
        } else if (model != null) {
            model.setState(ServiceModuleLogin.State.INIT);
            model.updateDialogState(ServiceModuleLogin.DialogState.NO_CONNECTION);
        }
    }

    private void showLogo(@Nullable LoginView view) {
        String url = model != null ? model.getLogoUrl() : null;
        String message = model != null ? model.getLogoMessage() : null;
        if (view != null) view.showHelloAndLogo(message, url);
    }

    private void attemptLogin(LoginView view) {
        // Skipped while State is LOADING, so repeated presses do not start a second load.
        if (view != null && model != null
                && model.getState() != ServiceModuleLogin.State.LOADING) {
            String login = view.getLogin();
            String password = view.getPassword();

            // Login must not be empty.
            if (TextUtils.isEmpty(login)) {
                view.showToastRes(R.string.loginFieldAreEmpty);
                model.setState(ServiceModuleLogin.State.DISCARD);
                return;
            }
            // Password must not be empty.
            if (TextUtils.isEmpty(password)) {
                view.showToastRes(R.string.passwordIsEmpty);
                model.setState(ServiceModuleLogin.State.DISCARD);
                return;
            }
            // Settings can be gone by now; in that case their load starts instead and the entered
            // credentials are not sent.
            if (AppVariables.getPortalSettings() != null) {
                model.loginLoad(login, password);
            } else loadPortalSettings();
        }
    }

    @Override
    public void infoMessage(String message) {
        LoginView view = view();
        if (view != null) view.showToast(message);
    }

    @Override
    public void infoMessageLongShowing(String message) {
        LoginView view = view();
        if (view != null) view.showLongToast(message);
    }

    @Override
    protected void initView() {
        LoginView view = view();
        showLogo(view);
        // Proceeds automatically only when the view already holds a password; an empty field waits
        // for performLogin.
        if (view != null && !TextUtils.isEmpty(view.getPassword())) {
            checkConnectionAndProceed(view);
        }
        // Runs after the connection check, so if that check just set NO_CONNECTION, the first-run
        // alert is skipped. The alert is also limited to the first run and to builds whose
        // isImpulsTvFlavor resource is true.
        if (model != null && model.getDialogState() != ServiceModuleLogin.DialogState.NO_CONNECTION) {
            if (AppUtils.isAppFirstRun(application)) {
                if (application.getResources().getBoolean(R.bool.isImpulsTvFlavor)) {
                    model.updateDialogState(ServiceModuleLogin.DialogState.IMPULS_TV_ALERT);
                }
            }
        }
        // Redraws the model's current dialog state on the view bound now, whichever branch ran
        // above.
        onDialogStatusUpdated();
    }

    /**
     * Does nothing without a model. The LOADING state it sets makes attemptLogin ignore new
     * attempts, and makes a later connection check, once settings exist, switch the dialog to
     * LOGIN.
     */
    public void loadPortalSettings() {
        if (model != null) {
            model.updateDialogState(ServiceModuleLogin.DialogState.LOAD_PORTAL_SETTINGS);
            model.setState(ServiceModuleLogin.State.LOADING);
            AppUtils.loadPortalSettings(application);
        }
    }

    @Override
    public void onDialogStatusUpdated() {
        LoginView view = view();
        if (model != null && view != null) {
            // States without a case here leave the current dialog untouched.
            switch (model.getDialogState()) {
                case NONE:
                    view.dismissDialog();
                    break;
                case LOGIN:
                    view.showWaitDialog();
                    break;
                case NO_CONNECTION:
                    view.showConnectionError(application.getString(R.string.noConnection));
                    break;
                case DEVICE_NOT_SUPPORTED:
                    view.showNotSupported();
                    break;
                case LOAD_PORTAL_SETTINGS:
                    view.showPortalWait();
                    break;
                case IMPULS_TV_ALERT:
                    view.showFirstRunAlert();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLogoInfoChanged(String message, String logoUrl) {
        LoginView view = view();
        if (view != null) view.showHelloAndLogo(message, logoUrl);
    }

    /**
     * Entry point for the login action; takes the same path as the automatic attempt in initView,
     * using the currently bound view or null.
     */
    public void performLogin() {
        checkConnectionAndProceed(view());
    }
}
