/*
 * Drives the login screen: it reads the stored login and password, decides whether to fetch portal
 * settings first or log in straight away, and passes results back to the activity. The login
 * module held in model has two states, a load State and a DialogState, and the presenter reads and
 * sets both. The module reports back through the callback methods, and onDialogStatusUpdated turns
 * the current DialogState into a dialog on the activity. Portal settings live in the shared
 * AppVariables, and login is only sent once they exist; until then loadPortalSettings is started
 * instead. On unbind the entered fields are saved, and if no password is stored afterwards the
 * client id and portal settings are cleared.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnRequestChildClientsListLoad;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

/**
 * Presenter for LoginViewActivity
 */
public class LoginViewPresenter extends BasePresenter<ServiceModuleLogin, LoginViewActivity> implements ServiceModuleLogin.ServiceModuleLoginCallback {

    /**
     * Application context kept for the presenter's lifetime; preference, string and connectivity
     * calls go through it rather than through the view, which may be null.
     */
    private final Application application;

    /**
     * Constructor
     *
     * @param application Application used for preferences, strings and connectivity checks
     */
    public LoginViewPresenter(Application application) {
        this.application = application;
    }

    @Override
    protected void initView() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());

        // Stored credentials are read before anything else, since they decide below whether a
        // login is started automatically.
        final String password = AppUtils.restorePassword(application, sharedPrefs);
        final String login = AppUtils.restoreLogin(application, sharedPrefs);

        // set login info
        final LoginViewActivity loginActivity = view();
        // Fills the logo text and URL from the model, or nulls when no model is bound yet.
        setLoginInfo(loginActivity);

        // check if model is present
        if (model != null) {
            // perform logic
            if (ServiceModuleLogin.State.LOADING != model.getState()) {
                // With no stored password nothing is sent: portal settings are fetched only if
                // missing, and the user must type credentials. With a stored password, login is
                // attempted at once. The whole block is skipped while the module is LOADING, so
                // binding again during a request does not start a second one.
                if (TextUtils.isEmpty(password)) {
                    if (AppVariables.getPortalSettings() == null) {
                        loadPortalSettings();
                    }
                } else {
                    checkConnectivityAndLogin(login, password);
                }
            }
        }

        // Called even when nothing was started here, so a newly bound view shows whatever dialog
        // the module's current DialogState requires.
        onDialogStatusUpdated();
    }

    @Override
    protected void unbindView() {
        final LoginViewActivity view = view();
        // Fields are saved while the view is still reachable, before super.unbindView() runs.
        if (view != null) {
            // save entered information into preferences
            view.saveLoginAndPasswordFields(application);
        }

        // call super method
        super.unbindView();

        // check preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        // The password is read again after the fields were saved, so this check follows what is
        // stored now rather than what initView saw.
        final String password = AppUtils.restorePassword(application, sharedPrefs);

        // no stored password: forget client id and portal settings
        if (TextUtils.isEmpty(password)) {
            // With no stored password the client id and portal settings are wiped, so the next
            // initView reloads the settings.
            AppVariables.setClientId(null);
            AppVariables.removePortalSettings();
        }
    }

    /**
     * Perform login
     *
     * @param login    Entered login
     * @param password Entered password
     */
    public void performLogin(String login, String password) {
        // saving entered login and password
        saveLoginAndPassword(login, password);

        // check internet status
        checkConnectivityAndLogin(login, password);
    }

    /**
     * Check internet connection and perform login
     *
     * @param login    Entered login
     * @param password Entered password
     */
    private void checkConnectivityAndLogin(String login, String password) {
        // Offline, the module goes back to INIT with the NO_CONNECTION dialog and nothing else is
        // tried.
        boolean isConnected = Connectivity.isConnected(application);
        if (isConnected) {
            // Missing portal settings take priority: this only starts loading them, and the given
            // credentials are not used on this pass.
            if (AppVariables.getPortalSettings() == null) {
                loadPortalSettings();
            } else if (model != null) {
                // A request already in progress is not repeated; only the dialog is switched to
                // the login wait dialog.
                if (model.getState() == ServiceModuleLogin.State.LOADING) {
                    model.updateDialogState(ServiceModuleLogin.DialogState.LOGIN);
                } else {
                    final LoginViewActivity viewActivity = view();
                    // Empty login is checked before empty password, so with both empty only the
                    // login toast shows; either case sets DISCARD instead of sending a request.
                    if (TextUtils.isEmpty(login)) {
                        if (viewActivity != null) {
                            viewActivity.showShortToast(R.string.loginFieldAreEmpty);
                        }
                        model.setState(ServiceModuleLogin.State.DISCARD);
                    } else if (TextUtils.isEmpty(password)) {
                        if (viewActivity != null) {
                            viewActivity.showShortToast(R.string.passwordIsEmpty);
                        }

                        model.setState(ServiceModuleLogin.State.DISCARD);
                    } else {
                        // The only path that sends credentials: connected, settings present,
                        // module not LOADING and both fields non-empty.
                        model.loginLoad(login, password);
                    }
                }
            }
        } else if (model != null) {
            model.setState(ServiceModuleLogin.State.INIT);
            model.updateDialogState(ServiceModuleLogin.DialogState.NO_CONNECTION);
        }
    }

    /**
     * Save login and password for convenient login next time
     *
     * @param login    Entered login
     * @param password Entered password
     */
    private void saveLoginAndPassword(String login, String password) {
        // performLogin calls this before the connectivity check, so credentials are stored even
        // when that attempt fails or the device is offline.
        AppUtils.storeLoginAndPassword(application, login, password);
    }

    /**
     * Set login info by {@link LoginViewActivity#setLoginInfo(String, String)} method
     *
     * @param loginActivity login activity
     */
    private void setLoginInfo(@Nullable LoginViewActivity loginActivity) {
        // Does nothing without a bound view.
        if (loginActivity != null) {
            final String logoUrl = model != null ? model.getLogoUrl() : null;
            loginActivity.setLoginInfo(
                    model != null ? model.getLogoMessage() : null,
                    logoUrl);
        }
    }

    /**
     * Perform loading of settings
     */
    private void loadPortalSettings() {
        if (model != null) {
            // Connectivity is checked again here because initView calls this method directly, not
            // through checkConnectivityAndLogin.
            final boolean isConnected = Connectivity.isConnected(application);
            if (isConnected) {
                // The dialog state is switched before the load State is set to LOADING, and only
                // then is the load started.
                model.updateDialogState(ServiceModuleLogin.DialogState.LOAD_PORTAL_SETTINGS);
                model.setState(ServiceModuleLogin.State.LOADING);
                AppUtils.loadPortalSettings(application);
            } else {
                model.setState(ServiceModuleLogin.State.INIT);
                model.updateDialogState(ServiceModuleLogin.DialogState.NO_CONNECTION);
            }
        }
    }

    @Override
    public void onDialogStatusUpdated() {
        final LoginViewActivity loginActivity = view();
        if (model != null && loginActivity != null) {
            // Each listed DialogState maps to one activity dialog; NONE closes them, and any other
            // value leaves the screen as it is.
            switch (model.getDialogState()) {
                case DEVICE_NOT_SUPPORTED:
                    loginActivity.showDeviceNotSupportedDialog();
                    break;
                case LOAD_PORTAL_SETTINGS:
                    loginActivity.showWaitPortalSettingsDialog();
                    break;
                case LOGIN:
                    loginActivity.showWaitLoginDialog();
                    break;
                case CHILD_CLIENTS_GETTING_ERROR:
                    loginActivity.showChildClientsGettingErrorMessage(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Request for child clients list load
                                    BusProvider.postDefault(new OnRequestChildClientsListLoad());
                                }
                            }
                    );
                    break;
                case NO_CONNECTION:
                    loginActivity.showConnectionErrorDialog(application.getString(R.string.noConnection));
                    break;
                case NONE:
                    loginActivity.closeDialogs();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void infoMessage(String message) {
        final LoginViewActivity loginActivity = view();
        // Toasts are shown only while a view is bound; messages arriving otherwise are dropped.
        if (loginActivity != null) {
            loginActivity.showShortToast(message);
        }
    }

    @Override
    public void infoMessageLongShowing(String message) {
        final LoginViewActivity loginActivity = view();
        if (loginActivity != null) {
            loginActivity.showLongToast(message);
        }
    }

    @Override
    public void onLogoInfoChanged(String loginText, String loginLogoUrl) {
        final LoginViewActivity loginActivity = view();
        // Logo changes reported while no view is bound are not kept here; initView reads them from
        // the model again.
        if (loginActivity != null) {
            loginActivity.setLoginInfo(loginText, loginLogoUrl);
        }
    }
}
