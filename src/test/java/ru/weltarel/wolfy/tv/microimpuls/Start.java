package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import middleware.StandInMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.LoginActivity;

/**
 * The app's start under Robolectric, its host here: the middleware stand-in runs on the address
 * the app is pointed at, the system's part of binding TvService is done, and the launcher
 * activity opens: the phone's LoginActivity, or with -Dscreen=tv the TV's LoginViewActivity. The
 * texts on the screen are printed and the screen is drawn to target/start-phone.png (or -tv).
 *
 *     mvn -q test -Dtest=Start [-Dscreen=tv]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        boolean tv = "tv".equals(System.getProperty("screen"));
        StandInMiddleware server = TestHost.startServer();
        try {
            TestHost.bindTvService();
            Class<? extends Activity> launcher = tv ? LoginViewActivity.class : LoginActivity.class;
            Activity activity = Robolectric.buildActivity(launcher).setup().get();
            TestHost.await(() -> true);
            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(tv ? 1280 : 720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(tv ? 720 : 1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
            printTexts(screen);
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File png = new File("target/start-" + (tv ? "tv" : "phone") + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen drawn to " + png.getPath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!"[null]".equals(shown)) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
