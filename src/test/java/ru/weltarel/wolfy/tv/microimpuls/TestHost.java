package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import middleware.StandInMiddleware;

import static org.robolectric.Shadows.shadowOf;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * What the host keeps between tests that the app would not: the process-wide database, event bus
 * and session values are made new for each test.
 */
public final class TestHost {

    /**
     * A new process: no database, bus, session or service binding left from another test.
     */
    public static void reset() throws Exception {
        // The static instance is closed and then cleared, so the next getInstance opens a new
        // database instead of reusing the old test's one.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DBHelper old = (DBHelper) instance.get(null);
        if (old != null) old.close();
        instance.set(null, null);
        // The new instance is built here, with this test's application.
        DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // With the default bus cleared, EventBus.getDefault makes a new one that has no
        // subscribers from earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // An empty bundle: no authkey or other session value is left over.
        AppVariables.setAppVariablesBundle(new Bundle());
        setStatic(MainActivity.class, "tvHelper", new ActivityTvHelper());
        // Both load states go back to INIT, so the next login loads channels and categories again.
        setStatic(ServiceModuleCommon.class, "channelsState", ServiceModuleCommon.State.INIT);
        setStatic(ServiceModuleCommon.class, "categoriesState", ServiceModuleCommon.State.INIT);
        setStatic(ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity.class, "returnEvent", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The system's part of starting TvService and binding to it: the service is built and its
     * binder handed to every bindService.
     */
    public static TvService bindTvService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate before onBind, as the system would do.
        TvService service = Robolectric.buildService(TvService.class).create().get();
        // From here on, every bindService to TvService in this application gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TvService.class),
                service.onBind(new Intent(app, TvService.class)));
        return service;
    }

    /**
     * Logs in on a login screen with these credentials, as the next start after they were typed
     * does, and gives the activity that the login starts.
     */
    public static Intent logIn(Class<? extends android.app.Activity> loginScreen, String login, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.storeLoginAndPassword(app, login, password);
        // setup runs create, start and resume. The login starts from the stored credentials, with
        // no typing.
        Robolectric.buildActivity(loginScreen).setup();
        return awaitStarted();
    }

    /**
     * The next activity that the app starts.
     */
    public static Intent awaitStarted() throws InterruptedException {
        final Intent[] started = new Intent[1];
        // A one-element array, because the lambda cannot assign a local variable.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The phone UI's main screen after a login, once its channel cards are drawn.
     */
    public static ActivityController<MainActivity> openMain(String login, String password) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                logIn(ru.weltarel.wolfy.tv.microimpuls.v2app.activities.LoginActivity.class, login, password)).setup();
        await(() -> {
            android.widget.ListView cards = controller.get().findViewById(R.id.listView1);
            return cards != null && cards.getAdapter() != null && cards.getAdapter().getCount() > 0;
        });
        return controller;
    }

    /**
     * The TV UI's main screen after a login, once its category cards are drawn.
     */
    public static ActivityController<ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity> openTvMain(String login, String password) throws Exception {
        ActivityController<ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity> controller = Robolectric.buildActivity(
                ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity.class,
                logIn(ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity.class, login, password)).setup();
        await(() -> {
            android.widget.ListView cards = controller.get().findViewById(R.id.listView1);
            return cards != null && cards.getAdapter() != null
                    && ((android.widget.WrapperListAdapter) cards.getAdapter()).getWrappedAdapter().getCount() == 4;
        });
        return controller;
    }

    /**
     * The text of the last toast, whose view is the app's custom_toast.
     */
    public static String lastToast() {
        // A toast with no custom view falls back to its plain text.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.text)).getText().toString();
    }

    /**
     * The middleware stand-in, on the port of the address the app is pointed at.
     */
    public static StandInMiddleware startServer() throws IOException {
        return StandInMiddleware.start(URI.create(ServerEndpoints.getApiUrl()).getPort(), new File("stubs/server/data.json"));
    }

    /**
     * The end of a test: the app's requests still on their way end, and what they hand to the
     * main thread runs in this test, before the server goes.
     */
    public static void finish(StandInMiddleware server) throws InterruptedException {
        try {
            settle();
        } finally {
            server.stop();
        }
    }

    /**
     * Waits until the app's requests have ended and the main thread has run what they handed it.
     */
    public static void settle() throws InterruptedException {
        // Both executors must be ThreadPoolExecutors; any other kind fails this cast.
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) AppVariables.getAppExecutor(), (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR};
        await(() -> {
            for (ThreadPoolExecutor pool : pools) {
                // A pool counts as busy while a task runs or waits in its queue.
                if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return false;
            }
            // The looper is checked last, so results that the finished tasks posted have run.
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /**
     * Runs the main thread's messages until the condition holds, as the app's main loop would
     * while requests run on their threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // After 15 s the wait fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the main-thread messages due now, which Robolectric would otherwise hold.
            shadowOf(Looper.getMainLooper()).idle();
            // Between checks the worker threads get time to progress.
            Thread.sleep(10);
        }
    }

    /**
     * Every event posted on the app's bus.
     */
    public static class Events {
        /**
         * Synchronized, because events can be posted from the app's worker threads.
         */
        public final List<Object> all = Collections.synchronizedList(new ArrayList<>());

        public static Events listen() {
            Events events = new Events();
            EventBus.getDefault().register(events);
            return events;
        }

        /**
         * Subscribing to Object receives every event type posted on the bus.
         */
        @Subscribe
        public void on(Object event) {
            all.add(event);
        }

        public <T> T await(Class<T> type) throws InterruptedException {
            TestHost.await(() -> last(type) != null);
            return last(type);
        }

        public <T> T last(Class<T> type) {
            // The lock covers the whole loop, as iterating a synchronized list requires.
            synchronized (all) {
                // Searches from the end, so the latest matching event is returned.
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (type.isInstance(all.get(i))) return type.cast(all.get(i));
                }
            }
            return null;
        }
    }

    public static InputStream json(String text) {
        // Single quotes become double ones, so 'a' turns into "a". A text therefore cannot hold a
        // literal apostrophe.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private TestHost() {
    }
}
