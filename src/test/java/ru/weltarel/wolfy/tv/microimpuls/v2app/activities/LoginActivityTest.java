/*
 * Drives LoginActivity under Robolectric against a StandInMiddleware server. press fills the login
 * and password fields and clicks the button. Outcomes are read as the next started activity, the
 * last toast, the latest AlertDialog, and values in AppVariables and shared preferences. open
 * builds the activity and waits until its presenter is set. tearDown takes any opened activity
 * through pause, stop and destroy before handing the server to TestHost.finish.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone UI's login screen against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private StandInMiddleware server;
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
        TestHost.bindTvService();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        TestHost.finish(server);
    }

    private LoginActivity open() throws Exception {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        TestHost.await(() -> controller.get().presenter != null);
        return controller.get();
    }

    private void press(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void logInStartsTheMainScreen() throws Exception {
        // A right login must start MainActivity, store the login in preferences, set account id
        // 1001 and load portal settings.
        press(open(), "1001", "1234");
        assertEquals(MainActivity.class.getName(), TestHost.awaitStarted().getComponent().getClassName());
        assertEquals("1001", AppUtils.restoreLogin(app, PreferenceManager.getDefaultSharedPreferences(app)));
        assertEquals(1001, AppVariables.getAccountId());
        assertTrue(AppVariables.getPortalSettings() != null);
    }

    @Test
    public void aWrongPasswordShowsTheRejectionAndAnEmptyFieldSendsNothing() throws Exception {
        LoginActivity activity = open();
        // The wrong password's toast is the server's rejection text, while each empty field has
        // its own string resource.
        press(activity, "1001", "wrong");
        TestHost.await(() -> "Неверный логин или пароль".equals(TestHost.lastToast()));
        press(activity, "", "1234");
        TestHost.await(() -> app.getString(R.string.loginFieldAreEmpty).equals(TestHost.lastToast()));
        press(activity, "1001", "");
        TestHost.await(() -> app.getString(R.string.passwordIsEmpty).equals(TestHost.lastToast()));
        // None of the three presses may start an activity or leave an auth key.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(AppVariables.getAuthKey());
    }

    @Test
    public void aLoginThatGetsNoAnswerKeepsTheNoConnectionDialog() throws Exception {
        LoginActivity activity = open();
        // The first press reaches the running server, so the failure after stop comes from the
        // lost connection itself.
        press(activity, "1001", "wrong");
        TestHost.await(() -> "Неверный логин или пароль".equals(TestHost.lastToast()));
        server.stop();
        press(activity, "1001", "1234");
        // settle lets pending work finish before the latest dialog is read; it must show
        // noConnection and still be showing.
        TestHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noConnection), String.valueOf(shadowOf(dialog).getMessage()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noServerShowsTheNoConnectionDialogWhoseRetryLoadsAgain() throws Exception {
        server.stop();
        LoginActivity activity = open();
        press(activity, "1001", "1234");
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.noConnection).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The server is started again before the dialog's positive button is pressed, so the retry
        // logs in and opens MainActivity.
        server = TestHost.startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), TestHost.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void theNextStartLogsInWithTheStoredCredentialsAndSavesTheTimeOffset() throws Exception {
        // With credentials stored, open logs in without a press; a server clock 3 hours ahead,
        // 10800 seconds, is saved as deviceTimeOffset -10800 and read back as the same difference.
        AppUtils.storeLoginAndPassword(app, "1001", "1234");
        server.clockOffsetSeconds = 3 * 3600;
        open();
        assertEquals(MainActivity.class.getName(), TestHost.awaitStarted().getComponent().getClassName());
        assertEquals(-3 * 3600, PreferenceManager.getDefaultSharedPreferences(app).getInt("deviceTimeOffset", 0));
        assertEquals(-3 * 3600L, AppVariables.getServerToDeviceTimeDiffSeconds());
    }
}
