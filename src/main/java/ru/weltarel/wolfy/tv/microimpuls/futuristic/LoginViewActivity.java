/*
 * Login screen with login and password fields, a button and an optional logo. A
 * LoginViewPresenterHelper binds the presenter and hands it back through onViewBounded; until then
 * doLogin does nothing. onResume gives the helper the saved state and current presenter, then
 * refills both fields from stored preferences. The presenter drives the screen through the public
 * methods for dialogs, toasts, the logo and saving credentials. activityTvHelper follows the
 * activity's start, resume, pause and stop calls.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.LoginViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.LoginViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class LoginViewActivity extends Activity implements PresenterHelper.PresenterConnectedCallback {

    /**
     * Null until onViewBounded delivers it and again after onDestroy; every use checks for null.
     */
    @Nullable
    private LoginViewPresenter presenter;
    private EditText loginField;
    private EditText passwordField;
    private Button loginButton;
    private Dialogs dialogs;
    @Deprecated
    private TextView companyLink;

    private ActivityTvHelper activityTvHelper = new ActivityTvHelper();

    /**
     * Kept from onCreate so onResume can pass it to the presenter helper.
     */
    private Bundle savedInstanceState;

    private LoginViewPresenterHelper presenterHelper;
    @Nullable
    private ImageView imageViewLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // The helper is created once per activity instance and receives this activity both as the
        // view and as the binding callback.
        if (presenterHelper == null) {
            presenterHelper = new LoginViewPresenterHelper(this, this);
        }

        setContentView(R.layout.layout_login_futuristic);

        loginField = (EditText) findViewById(R.id.editTextLogin);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        loginButton = (Button) findViewById(R.id.button);

        imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        dialogs = new Dialogs(this);

        // Enter or DPAD center on key down moves focus to the password field and consumes the
        // press. Key-up events and other keys return false and go on to the default handling.
        loginField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if(passwordField != null){
                                passwordField.requestFocus();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // On the password field the same keys submit the form instead of moving focus.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            doLogin();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();

        // On the first resume the presenter can still be null; the helper is expected to bind one
        // and call onViewBounded.
        presenterHelper.onResume(this, savedInstanceState, presenter);

        // Runs on every resume, so text typed but not saved is replaced by the stored values.
        restoreTextFieldsValues();
    }

    @Override
    protected void onPause() {
        // The helper is paused first, then the TV helper is paused and unregistered from the event
        // bus before the framework pause.
        presenterHelper.onPause();
        activityTvHelper.onActivityPause();
        BusProvider.unregister(activityTvHelper);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityTvHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The cast requires the helper to bind a LoginViewPresenter; any other type throws
        // ClassCastException.
        presenter = (LoginViewPresenter) boundedPresenter;
    }

    public void setLoginInfo(@Nullable String loginText, String loginLogoUrl) {
        SentryLogger.debugCapture("LogoURL: " + loginLogoUrl);
        // A missing or empty URL hides the logo view entirely rather than showing a default image.
        if (loginLogoUrl == null || TextUtils.isEmpty(loginLogoUrl)) {
            hideLoginLogoImage();
        } else {
            setLoginLogoImage(loginLogoUrl);
        }
    }

    private void hideLoginLogoImage() {
        if (imageViewLogo != null) {
            imageViewLogo.setVisibility(View.GONE);
        }
    }

    protected void setLoginLogoImage(String loginLogoUrl) {
        if (imageViewLogo != null) {
            imageViewLogo.setVisibility(View.VISIBLE);
            // When this resource flag is false the logo is made visible but no image is loaded, so
            // it shows whatever the layout set. When true, the cache is tried first and
            // R.drawable.logo is the fallback.
            boolean updateLogoFromPortal = getResources().getBoolean(R.bool.useInfoLogoFromPortal);
            if (updateLogoFromPortal)
                new IconViewWorker(this, true).setDefaultImage(R.drawable.logo)
                        .setIconFromCacheOrReload(imageViewLogo, loginLogoUrl);
        }
    }

    public void showShortToast(@StringRes int messageId) {
        showShortToast(getString(messageId));
    }

    public void showShortToast(String message) {
        AppUtils.showMainLoopToast(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
    }

    public void showLongToast(String message) {
        AppUtils.showImpulseToastLong(this, message);
    }

    public void closeDialogs() {
        if (dialogs != null) {
            dialogs.dismissDialog();
        }
    }

    /**
     * The dialog's button retries with whatever the fields hold at that moment.
     */
    public void showConnectionErrorDialog(String errorMessage) {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLogin();
            }
        }, errorMessage);
    }

    public void showDeviceNotSupportedDialog() {
        dialogs.showMessageDialog(
                getString(R.string.alert),
                getString(R.string.deviceNotSupportedByOperator),
                null
        );
    }

    public void showWaitLoginDialog() {
        dialogs.showWaitDialog(R.string.loginInProgress);
    }

    public void showWaitPortalSettingsDialog() {
        dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    public void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener onClickListener) {
        dialogs.showConnectionErrorDialog(onClickListener,
                getString(R.string.dialogMessageChildClientsGettingError));
    }

    /**
     * Stores the current field text; restoreTextFieldsValues reads it back on the next resume.
     */
    public void saveLoginAndPasswordFields(Context context) {
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();
        AppUtils.storeLoginAndPassword(context, login, password);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before the reference is cleared, because closeDialogs skips the
        // dismissal once dialogs is null.
        closeDialogs();

        loginField = null;
        passwordField = null;
        loginButton = null;
        dialogs = null;

        presenter = null;

        savedInstanceState = null;
        super.onDestroy();
    }

    /**
     * Without a bound presenter a login request is dropped with no message.
     */
    private void doLogin() {
        if (presenter != null) {
            String login = loginField.getText().toString();
            String password = passwordField.getText().toString();
            presenter.performLogin(login, password);
        }
    }

    private void restoreTextFieldsValues() {
        // Uses the application context's default preferences, the store AppUtils reads the login
        // and password from.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        loginField.setText(AppUtils.restoreLogin(this, sharedPrefs));
        passwordField.setText(AppUtils.restorePassword(this, sharedPrefs));
    }
}
