/*
 * Login screen that acts as LoginView for a LoginPresenter, which arrives later through
 * onViewBounded from LoginPresenterHelper. onCreate restores the AppVariables bundle and finds the
 * views. onStart refills the login and password from preferences and starts the TV helper.
 * onResume passes the activity, its saved state and its current presenter to the helper. onPause
 * stores the credentials and closes dialogs before the screen goes away. A login is started by the
 * button or by Enter or DPAD center in the password field. It asks the presenter to log in and
 * saves what was typed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.LoginPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.LoginPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class LoginActivity extends Activity implements PresenterHelper.PresenterConnectedCallback, LoginView {
    /**
     * Null until onViewBounded delivers it and again after onDestroy, so every use checks it
     * first.
     */
    @Nullable
    LoginPresenter presenter;
    LoginPresenterHelper presenterHelper;
    private Dialogs dialogs;
    /**
     * Kept from onCreate so that initialize and onResume can read the state that was restored.
     */
    private Bundle savedState;

    /**
     * Driven entirely by this activity's lifecycle methods: start, resume, pause and stop.
     */
    ActivityTvHelper tvHelper = new ActivityTvHelper();

    private EditText loginField;
    private EditText passwordField;
    private TextView linkView;

    private TextView helloView;
    protected ImageView logoView;

    private void initialize() {
        // Created once per activity instance; later calls keep the existing helper.
        if (presenterHelper == null) {
            presenterHelper = new LoginPresenterHelper(this);
        }

        // Restores the AppVariables bundle that onSaveInstanceState stored, so the values survive
        // the activity being recreated.
        if (savedState != null) {
            Bundle supportBundle = savedState.getBundle(AppVariables.APP_VARIABLES_BUNDLE_KEY);
            if (supportBundle != null) {
                AppVariables.setAppVariablesBundle(supportBundle);
            }
        }
        dialogs = new Dialogs(this);
    }

    /**
     * Drops the view references in onDestroy so they are not held after the layout is gone.
     */
    private void clearViews() {
        loginField = null;
        passwordField = null;
        linkView = null;
        helloView = null;
        logoView = null;
    }

    /**
     * Runs on every onStart and overwrites the fields; the typed text is not lost because onPause
     * saves it first.
     */
    private void restoreCredentials() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        loginField.setText(AppUtils.restoreLogin(this, sharedPreferences));
        passwordField.setText(AppUtils.restorePassword(this, sharedPreferences));
    }

    private void storeCredentials() {
        AppUtils.storeLoginAndPassword(this, getLogin(), getPassword());
    }

    @Override
    public String getLogin() {
        return loginField.getText().toString();
    }

    @Override
    public void showToastRes(@StringRes int res) {
        showToast(getString(res));
    }

    @Override
    public void showConnectionError(String errorResp) {
        // The dialog's button reloads the portal settings, but only if a presenter is bound.
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) presenter.loadPortalSettings();
            }
        }, errorResp);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showHelloAndLogo(String text, String logoUrl) {
        // A non-empty greeting hides helloView and is shown as HTML in linkView. API N and newer
        // use the flags overload; older versions use the single-argument one.
        if (text != null && !TextUtils.isEmpty(text)) {
            helloView.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                linkView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                linkView.setText(Html.fromHtml(text));
            }
        }
        if (logoUrl != null && !TextUtils.isEmpty(logoUrl)) {
            loadLogo(logoUrl);
        }
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    @Override
    public void showToast(String message) {
        AppUtils.showMainLoopToast(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
    }

    @Override
    public void showWaitDialog() {
        dialogs.showWaitDialog(R.string.loginInProgress);
    }

    @Override
    public void showLongToast(String message) {
        AppUtils.showImpulseToastLong(this, message);
    }

    @Override
    public void dismissDialog() {
        // Guarded because dialogs is null after onDestroy, and onPause calls this as well.
        if (dialogs != null) dialogs.dismissDialog();
    }

    protected void loadLogo(String logoUrl) {
        // The resource flag decides whether the portal logo is used at all; while it loads or if
        // it fails, R.drawable.logo is the default image.
        if (getResources().getBoolean(R.bool.useInfoLogoFromPortal)) {
            new IconViewWorker(this, true).setDefaultImage(R.drawable.logo).setIconFromCacheOrReload(logoView, logoUrl);
        }
    }

    @Override
    public void showNotSupported() {
        dialogs.showMessageDialog(getString(R.string.alert), getString(R.string.deviceNotSupportedByOperator), null);
    }

    @Override
    public void showPortalWait() {
        dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    @Override
    public void showFirstRunAlert() {
        dialogs.displayImpulsTvFirstRunAlert();
    }

    /**
     * Credentials are stored even when no presenter is bound yet and no login is sent.
     */
    public void login() {
        if (presenter != null) presenter.performLogin();
        storeCredentials();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved before initialize, which reads it to restore AppVariables.
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        initialize();
        setContentView(R.layout.layout_login);

        loginField = findViewById(R.id.editTextLogin);

        passwordField = findViewById(R.id.editTextPassword);
        linkView = findViewById(R.id.textViewLink);

        helloView = findViewById(R.id.textViewHelloText);
        logoView = findViewById(R.id.imageViewLogo);

        Button registerButton = findViewById(R.id.buttonRegister);

        Button loginButton = findViewById(R.id.button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // The register button is only made visible when the build resource allows registration.
        if (getResources().getBoolean(R.bool.isRegistrationAvailable)) {
            registerButton.setVisibility(View.VISIBLE);
        }

        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Enter and DPAD center are consumed (true); other keys
                // return false so normal editing goes on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            login();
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
    protected void onDestroy() {
        clearViews();
        super.onDestroy();
        presenter = null;
        presenterHelper = null;
        dialogs = null;

        savedState = null;
    }

    @Override
    protected void onPause() {
        // Pause order: stop the presenter helper, leave the bus, save the typed credentials, then
        // close any dialog.
        presenterHelper.onPause();
        tvHelper.onActivityPause();
        storeCredentials();
        dismissDialog();
        super.onPause();
    }

    public void onRegisterButtonPress(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvHelper.onActivityResume();
        // The presenter passed here may still be null on first resume.
        presenterHelper.onResume(this, savedState, presenter);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        presenterHelper.onSaveInstanceState(outState);
        // Stored under the same key that initialize reads back.
        outState.putBundle(AppVariables.APP_VARIABLES_BUNDLE_KEY, AppVariables.getAppVariablesBundle());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        restoreCredentials();
        tvHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        tvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // The helper is expected to bind a LoginPresenter; any other presenter makes this cast
        // throw.
        this.presenter = (LoginPresenter) presenter;
    }
}
