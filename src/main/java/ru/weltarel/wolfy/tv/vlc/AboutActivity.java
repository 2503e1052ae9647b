/*
 * Shows one centred TextView, built in code with no layout file. It holds the app name, then a
 * line with the version label and the version name taken from AppVariables.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        about.setTextSize(20);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.version) + " " + AppVariables.getVersionName());
        setContentView(about);
    }
}
