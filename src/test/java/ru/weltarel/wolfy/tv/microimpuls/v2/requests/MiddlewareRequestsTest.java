/*
 * Runs each middleware request class the way the app does, on AppVariables' executor with URLs
 * from AppVariables, against a StandInMiddleware server that setUp starts. Results come back
 * either as bus events that TestHost.Events records or through callbacks that store into
 * AtomicReferences, which the test then polls. Tests that need an auth key call login first.
 * events.all is cleared before a request whose event type was already awaited.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.TestHost;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.RegisterLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.ChannelsListRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.ChildClientsListRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.LoginRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.PortalSettingsRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each request as the app runs it, against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareRequestsTest {

    private Application app;
    private StandInMiddleware server;
    private TestHost.Events events;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
        events = TestHost.Events.listen();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finish(server);
    }

    /**
     * Runs LoginRequest with GET, returns its event, then clears the recorded events so the next
     * await in the test starts from an empty record.
     */
    private OnLoadedLoginEvent login(String login, String password) throws Exception {
        new LoginRequest(app, login, password).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getLoginUrl(false), "GET");
        OnLoadedLoginEvent event = events.await(OnLoadedLoginEvent.class);
        events.all.clear();
        return event;
    }

    @Test
    public void loginWithARightAndAWrongPassword() throws Exception {
        new PortalSettingsRequest(app).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getPortalSettingsUrl());
        // Portal settings must load with error code 0 before login.
        assertEquals(0, events.await(OnLoadedPortalSettingsEvent.class).getPortalSettingsErrorCode());
        // A wrong password gives the server's rejection text and stores no auth key; the right one
        // gives an empty string.
        assertEquals("Неверный логин или пароль", login("1001", "wrong").getLoginResponse(app));
        assertNull(AppVariables.getAuthKey());
        assertEquals("", login("1001", "1234").getLoginResponse(app));
        // A successful login stores the auth key, account id 1001, parent code 0000 and the login
        // time.
        assertNotNull(AppVariables.getAuthKey());
        assertEquals(1001, AppVariables.getAccountId());
        assertEquals("0000", AppVariables.getParentCode());
        // The login time is in Unix seconds and must be within a minute of the device clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - AppVariables.getLoginUtsTime()) < 60);
    }

    @Test
    public void channelsAndAProgrammeDayAndItsUrl() throws Exception {
        login("1001", "1234");
        // The channel list is written to the database, where channel 101 is then found by its
        // channel id.
        new ChannelsListRequest(app).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getChannelsListUrl());
        assertTrue(events.await(OnChannelsListLoadedEvent.class).getChannelsListLoaded());
        Cursor channel = DBHelper.getInstance().getChannelRowCursorByChannelId(101);
        assertTrue(channel.moveToFirst());
        assertEquals("Первый новостной", channel.getString(channel.getColumnIndex("channelName")));
        assertTrue(channel.getString(channel.getColumnIndex("url")).endsWith("/streams/101.m3u8"));
        channel.close();

        // Programme days are keyed by dd.MM.yyyy text in Locale.US, the same form that
        // getProgramList takes.
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        AtomicReference<Integer> count = new AtomicReference<>();
        // ProgramListLoader hands its stored count to the callback; the AtomicReference makes the
        // value set on another thread visible to the polling test thread.
        new ProgramListLoader(app, count::set).executeOnExecutor(AppVariables.getAppExecutor(),
                AppVariables.getProgramsListUrl(), "GET", "101", today);
        TestHost.await(() -> count.get() != null);
        // Channel 101 has four programmes today, the first being Ночные новости.
        assertEquals(4, (int) count.get());
        Cursor day = DBHelper.getInstance().getProgramList(101, today);
        assertTrue(day.moveToFirst());
        assertEquals("Ночные новости", day.getString(day.getColumnIndex("programName")));
        // The telecastId read from the stored day is the programme id the URL request takes.
        long programId = day.getLong(day.getColumnIndex("telecastId"));
        day.close();

        AtomicReference<String> url = new AtomicReference<>();
        // The programme id and the time value must come back as pid and time parameters on channel
        // 101's stream URL.
        new ProgramUrlLoader(app, 101, AppVariables.getAuthKey(), programId, 1765584000L, url::set)
                .execute(AppVariables.getProgramUrl(), "GET");
        TestHost.await(() -> url.get() != null);
        assertTrue(url.get(), url.get().endsWith("/streams/101.m3u8?pid=" + programId + "&time=1765584000"));
    }

    @Test
    public void accountStatusAndChildClients() throws Exception {
        login("1001", "1234");
        new AccountStatusLoader(app, false).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getAccountStatusUrl());
        // The first status answer gives 0 and stores a pop-up message whose title is Оплата.
        assertEquals(0, events.await(AccountStatusReceivedEvent.class).getStatus());
        assertEquals("Оплата", DBHelper.getInstance().getLastPopUpMessage()[1]);
        // Setting the server's account record to status 2 must change the next answer to 2.
        server.account("1001").put("status", 2L);
        events.all.clear();
        new AccountStatusLoader(app, false).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getAccountStatusUrl());
        assertEquals(2, events.await(AccountStatusReceivedEvent.class).getStatus());

        // With client id 5 set, the child clients map holds Дети under key 51.
        AppVariables.setClientId("5");
        new ChildClientsListRequest(app).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getPortalClientsListUrl());
        assertEquals("Дети", events.await(OnChildClientsListLoadedEvent.class).getChildClients().get(51));
    }

    @Test
    public void registrationOfANewAndOfATakenNumber() throws Exception {
        // The same phone number registered twice gives 0 the first time and 1 once it is taken.
        new RegisterLoader(app, "Registration from android_mobile", 79001234567L, (byte) 1)
                .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getAccountRegisterUrl());
        assertEquals(0, events.await(OnRegisterResponseEvent.class).getResponseCode());
        events.all.clear();
        new RegisterLoader(app, "Registration from android_mobile", 79001234567L, (byte) 1)
                .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getAccountRegisterUrl());
        assertEquals(1, events.await(OnRegisterResponseEvent.class).getResponseCode());
    }

    @Test
    public void aFailedConnectionIsReportedAsSuch() throws Exception {
        // With the server stopped, each request reports failure its own way: a null login
        // response, register code -1 and a null child clients map.
        server.stop();
        assertNull(login("1001", "1234").getLoginResponse(app));
        new RegisterLoader(app, "Registration from android_mobile", 79001234567L, (byte) 1)
                .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getAccountRegisterUrl());
        assertEquals(-1, events.await(OnRegisterResponseEvent.class).getResponseCode());
        new ChildClientsListRequest(app).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getPortalClientsListUrl());
        assertNull(events.await(OnChildClientsListLoadedEvent.class).getChildClients());
    }
}
