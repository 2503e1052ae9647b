package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.micro.dimm.R;
import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV UI's login against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginViewActivityTest {

    private Application app;
    private StandInMiddleware server;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
        TestHost.bindTvService();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finish(server);
    }

    @Test
    public void logInOnTheTvScreenWithARightAWrongAndAnEmptyPassword() throws Exception {
        // Only the login is filled in at first, so the first click has an empty password and
        // produces the passwordIsEmpty toast.
        LoginViewActivity activity = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        EditText login = activity.findViewById(R.id.editTextLogin);
        EditText password = activity.findViewById(R.id.editTextPassword);
        login.setText("1001");
        activity.findViewById(R.id.button).performClick();
        TestHost.await(() -> app.getString(R.string.passwordIsEmpty).equals(TestHost.lastToast()));
        password.setText("wrong");
        activity.findViewById(R.id.button).performClick();
        TestHost.await(() -> "Неверный логин или пароль".equals(TestHost.lastToast()));
        // Neither failed attempt may start another activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        password.setText("1234");
        activity.findViewById(R.id.button).performClick();
        // The right password, 1234, leads to MainScreenActivity.
        assertEquals(MainScreenActivity.class.getName(), TestHost.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void theNextStartLogsInByItself() throws Exception {
        // The whole test is a single TestHost.logIn call. The intent it returns must target
        // MainScreenActivity.
        assertEquals(MainScreenActivity.class.getName(), TestHost.logIn(LoginViewActivity.class, "1001", "1234").getComponent().getClassName());
    }

    @Test
    public void anAccountWithProfilesLogsInAsTheChosenProfile() throws Exception {
        // Client id "5" is stored before logging in as 5001, and the login then leads to
        // ChildClientSelectorActivity instead of the main screen.
        AppUtils.setClientIdPrefs(app, "5");
        Intent selector = TestHost.logIn(LoginViewActivity.class, "5001", "5555");
        assertEquals(ChildClientSelectorActivity.class.getName(), selector.getComponent().getClassName());
        ChildClientSelectorActivity profiles = Robolectric.buildActivity(ChildClientSelectorActivity.class, selector).setup().get();
        ListView list = profiles.findViewById(R.id.childClientsList);
        assertEquals(2, list.getCount());
        // Picking the first of the two profiles stores client id "51".
        list.performItemClick(null, 0, 0);
        assertEquals("51", AppVariables.getClientId(app));
        // A fresh login screen with nothing typed then opens the main screen for account 5001.
        Robolectric.buildActivity(LoginViewActivity.class).setup();
        assertEquals(MainScreenActivity.class.getName(), TestHost.awaitStarted().getComponent().getClassName());
        assertEquals(5001, AppVariables.getAccountId());
    }
}
