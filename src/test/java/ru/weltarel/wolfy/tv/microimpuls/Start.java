package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ChildClientSelectorActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: the middleware stand-in runs on the address
 * the app is pointed at, the system's part of binding TvService is done, and the launcher
 * activity opens: the phone's LoginActivity in a portrait configuration of the 720x1280 px it is
 * drawn at, or with -Dscreen=tv the TV's LoginViewActivity in a landscape one of 1280x720. The
 * texts on the screen are printed and the screen is drawn to target/start-phone.png (or -tv).
 * With -Dclient the app starts as that portal client; a profile choice that opens is drawn to
 * start-profiles.png, and -Dprofile picks a profile by its name. With -Dlogin and -Dpassword the
 * login is typed and sent, and the screen that opens is drawn to start-main.png; a login that the
 * login screen answers with a toast prints its text and draws the login screen again.
 *
 *     mvn -q test -Dtest=Start [-Dscreen=tv] [-Dclient=5 -Dprofile=Дети] [-Dlogin=5001 -Dpassword=5555]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Set on each run from -Dscreen. It picks the launcher, the qualifiers and the drawn size.
     */
    private boolean tv;

    @Test
    public void start() throws Exception {
        // Any value other than "tv", or none, gives the phone UI.
        tv = "tv".equals(System.getProperty("screen"));
        StandInMiddleware server = TestHost.startServer();
        try {
            // Bound before the launcher is built, so the launcher's bindService already gets the
            // built service.
            TestHost.bindTvService();
            // Each UI runs in a configuration of the size it is drawn at: the TV's landscape, the phone's portrait.
            RuntimeEnvironment.setQualifiers(tv ? "w1280dp-h720dp-land-mdpi" : "w360dp-h640dp-port-xhdpi");
            Application app = RuntimeEnvironment.getApplication();
            // Stored before the launcher is built, so the launcher starts as that client.
            if (System.getProperty("client") != null) AppUtils.setClientIdPrefs(app, System.getProperty("client"));
            Class<? extends Activity> launcher = tv ? LoginViewActivity.class : LoginActivity.class;
            Activity activity = Robolectric.buildActivity(launcher).setup().get();
            // Requests sent while the screen is created end before it is drawn.
            TestHost.settle();
            show(activity, tv ? "tv" : "phone");
            // Each call takes the intent off the started list, so a later call gives only what
            // starts after it.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ChildClientSelectorActivity.class.getName())) {
                Activity profiles = Robolectric.buildActivity(ChildClientSelectorActivity.class, next).setup().get();
                show(profiles, "profiles");
                ListView list = profiles.findViewById(R.id.childClientsList);
                for (int i = 0; i < list.getCount(); i++) {
                    // Each row is a Map. The row whose values include the -Dprofile text is
                    // clicked, with i as both its position and its id.
                    if (((Map<?, ?>) list.getItemAtPosition(i)).containsValue(System.getProperty("profile"))) list.performItemClick(null, i, i);
                }
            }
            if (System.getProperty("login") != null) {
                ((EditText) activity.findViewById(R.id.editTextLogin)).setText(System.getProperty("login"));
                ((EditText) activity.findViewById(R.id.editTextPassword)).setText(System.getProperty("password"));
                // The count before the taps. Any rise means the login screen answered with a
                // toast.
                int toasts = ShadowToast.shownToastCount();
                // The login opens a screen, or the login screen answers with a toast and stays. A
                // first tap that only loads the portal settings gets neither, and a user taps again.
                next = null;
                // At most two taps, and it stops at the first new screen or new toast.
                for (int tap = 0; tap < 2 && next == null && ShadowToast.shownToastCount() == toasts; tap++) {
                    activity.findViewById(R.id.button).performClick();
                    TestHost.settle();
                    next = shadowOf(app).getNextStartedActivity();
                }
                if (next == null) {
                    if (ShadowToast.shownToastCount() > toasts) System.out.println(TestHost.lastToast());
                    show(activity, tv ? "tv" : "phone");
                    return;
                }
                // The started screen is loaded by its class name and built with the same intent,
                // so it gets the login's extras.
                @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity main = Robolectric.buildActivity(screen, next).setup().get();
                // The screen's lists come in over a few requests.
                for (int i = 0; i < 5; i++) {
                    // settle only waits for work already queued. The sleeps let answers start the
                    // next requests, for about 2 s over five rounds.
                    Thread.sleep(400);
                    TestHost.settle();
                }
                show(main, "main");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the screen's texts and draws it to target/start-NAME.png.
     */
    private void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The qualifiers' size in pixels: 360x640 dp at xhdpi (x2) is 720x1280 px, and 1280x720 dp
        // at mdpi (x1) is 1280x720 px.
        screen.measure(View.MeasureSpec.makeMeasureSpec(tv ? 1280 : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tv ? 720 : 1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        printTexts(screen);
        // The bitmap is the size of the laid-out decor view, so it is the full screen.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getPath());
    }

    private static void printTexts(View view) {
        // Views that are not visible, and all their children, are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets. With neither text nor hint it reads
            // "[null]", which is skipped.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!"[null]".equals(shown)) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
