/*
 * Stand-in for the support-library Fragment that hosts a framework android.preference screen,
 * under the shortened name the app's SettingsFragment extends: a(int) adds the preferences of an
 * XML resource, a() gives the PreferenceManager, a(String) finds a preference by key. The
 * framework keeps the PreferenceManager calls that a host needs to itself, so they are made by
 * reflection; the screen is shown in a ListView.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class a extends Fragment {

    private static final int REQUEST_CODE = 100;
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager." + name, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        if (preferenceScreen != null) preferenceScreen.bind(listView);
        return listView;
    }

    @Override
    public void onStop() {
        super.onStop();
        call(preferenceManager, "dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        call(preferenceManager, "dispatchActivityDestroy", new Class<?>[0]);
    }

    /**
     * Adds the preferences of an XML resource to the screen.
     */
    public void a(int preferencesResId) {
        preferenceScreen = (PreferenceScreen) call(preferenceManager, "inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, preferenceScreen);
        call(preferenceManager, "setPreferences", new Class<?>[]{PreferenceScreen.class}, preferenceScreen);
        if (listView != null) preferenceScreen.bind(listView);
    }

    public PreferenceManager a() {
        return preferenceManager;
    }

    public Preference a(String key) {
        return preferenceManager.findPreference(key);
    }
}
