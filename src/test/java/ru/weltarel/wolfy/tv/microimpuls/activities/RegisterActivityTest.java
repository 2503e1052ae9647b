/*
 * Checks registration by phone number on RegisterActivity against a local server that each test
 * starts. A number is typed, OK is pressed, and the message of the answering alert dialog is read;
 * then the server's accounts are checked. setUp resets process-wide state before starting the
 * server and the activity. tearDown destroys the activity before finish lets pending requests end
 * and stops the server.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration by phone number against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private StandInMiddleware server;
    private ActivityController<RegisterActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestHost.finish(server);
    }

    private String register(String phone) throws Exception {
        // Cleared first, so the dialog awaited below is the one this press shows, not one from a
        // previous call.
        ShadowAlertDialog.reset();
        ((EditText) controller.get().findViewById(R.id.phoneTextField)).setText(phone);
        controller.get().onOkButtonPress(null);
        // The answer comes from a background request, so the main looper is run until the dialog
        // exists.
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void aNewNumberRegistersAndATakenOneIsRefused() throws Exception {
        assertTrue(register("+79001234567").startsWith("Регистрация прошла успешно!"));
        // The server keeps the account under the digits alone, without the plus sign.
        assertNotNull(server.account("79001234567"));
        assertTrue(register("+79001234567").startsWith("Указанный номер телефона уже зарегистрирован"));
    }

    @Test
    public void aLeadingZeroIsADecimalDigit() throws Exception {
        assertTrue(register("01234567890").startsWith("Регистрация прошла успешно!"));
        // The account key lacks the leading zero that was typed.
        assertNotNull(server.account("1234567890"));
    }

    @Test
    public void anInvalidNumberSendsNothingAndAFailedConnectionShowsAnError() throws Exception {
        assertTrue(register("12-34").startsWith("Телефонный номер введен в неверном формате"));
        // No account exists for the digits of the rejected number, so nothing reached the server.
        assertNull(server.account("1234"));
        // With the server gone the request fails, and the dialog shows a different message.
        server.stop();
        assertTrue(register("+79007654321").startsWith("Пожалуйста, проверьте введённый номер"));
    }
}
