/*
 * Runs once per process, before any activity. It hands this context to the VLC library, sets up
 * the server endpoints and keeps the installed version name in an AppVariables instance. It then
 * starts error reporting against the API URL, creates the DBHelper singleton, and relays each
 * connectivity broadcast as a ConnectivityStatusChangeEvent on the default bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import org.videolan.vlc.VLCApplication;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.ServerEndpoints;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * The application: the app's process-wide singletons start here.
 */
public class ImpulsAppContext extends Application {

    private AppVariables appVariables;

    @Override
    public void onCreate() {
        super.onCreate();
        VLCApplication.setAppContext(this);
        // Comes before SentryLogger.init below, which is given ServerEndpoints.getApiUrl().
        ServerEndpoints.init(this);
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, the version name is empty.
            versionName = "";
        }
        appVariables = new AppVariables(versionName);
        SentryLogger.init(this, ServerEndpoints.getApiUrl(), getString(R.string.sentryDsn));
        // Creating the helper here lets the context-free DBHelper.getInstance() return it later
        // instead of null.
        DBHelper.getInstance(this);
        // Registered on the application, the receiver lives as long as the process; each
        // connectivity change posts one event with no payload.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BusProvider.postDefault(new ConnectivityStatusChangeEvent());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public AppVariables getAppVariables() {
        return appVariables;
    }
}
