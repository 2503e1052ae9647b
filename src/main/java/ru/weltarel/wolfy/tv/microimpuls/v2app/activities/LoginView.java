/*
 * Operations the login presenter calls on its screen. They read the credentials, show toasts,
 * wait, error and first-run dialogs, and show the greeting and logo.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.support.annotation.StringRes;

public interface LoginView {
    String getLogin();

    String getPassword();

    void showToastRes(@StringRes int messageResId);

    void showToast(String message);

    void showWaitDialog();

    void showLongToast(String message);

    void dismissDialog();

    void showConnectionError(String errorText);

    /**
     * Either argument may be empty; each part is only shown when given.
     */
    void showHelloAndLogo(String helloText, String logoUrl);

    void showNotSupported();

    void showPortalWait();

    void showFirstRunAlert();
}
