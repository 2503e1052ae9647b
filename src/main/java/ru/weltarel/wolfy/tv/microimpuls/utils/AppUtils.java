/*
 * Static helpers for device identity, stored login data, the client id and the first-run flag, all
 * kept in the default SharedPreferences under keys taken from string resources. Writes go through
 * SharedPreferences.Editor.apply, which updates the in-memory values at once and saves to disk in
 * the background. The client id is stored per API version by appending
 * ServerEndpoints.getApiVersion to its key. The class also builds the common API request
 * parameters from AppVariables, starts the portal settings request on the app executor, and shows
 * a custom-layout toast from any thread.
 */
package ru.weltarel.wolfy.tv.microimpuls.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.ServerEndpoints;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.PortalSettingsRequest;

public class AppUtils {
  /**
   * Uses the telephony device id, or Build.SERIAL when that id is null or "unknown", and then
   * appends ANDROID_ID after a space if it was read. For example, telephony id A and ANDROID_ID B
   * give "A B". If getDeviceId throws, ANDROID_ID is never read and the result is Build.SERIAL
   * alone.
   */
  private static String getFallbackDeviceId(Context context) {
    String deviceId = null;
    String secondDeviceId = null;
    // Any exception here, such as a missing permission or a null TelephonyManager, is swallowed
    // and treated as a missing id.
    try {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = tm.getDeviceId();
      secondDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception ex) {
      // Do nothing here
    }
    if (deviceId == null || "unknown".equals(deviceId)) {
      deviceId = Build.SERIAL;
    }
    if (secondDeviceId != null) {
      deviceId += " " + secondDeviceId;
    }

    return deviceId;
  }

  public static void clearPassword(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Stores an empty string instead of removing the key, so restorePassword returns "" in both
    // cases.
    editor.putString(context.getString(R.string.preferenceKeyUserLastPassword), "");
    editor.apply();
  }

  /**
   * Creates map for basic server API GET requests and packs app variables to it.
   */
  public static Map<String, String> getBasicApiGetRequestParams(Context context) {
    Map<String, String> params = new HashMap<>();
    // Keys are parameter names from string resources and values come from AppVariables. A null
    // value is stored as-is, since HashMap accepts nulls.
    params.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
    params.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
    params.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
    params.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
    return params;
  }

  public static String getClientIdPrefs(Context context, @NonNull String currentApiVersion) {
    String appKey = context.getString(R.string.preferenceKeyClientId);
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The key is the client-id key with the API version appended: key K and version V give KV.
    // When nothing is stored, the version string itself is returned as the client id.
    return sharedPrefs.getString(appKey + currentApiVersion, currentApiVersion);
  }

  /** Returns DeviceId set in settings or, if there is none, one built from the device identifiers */
  public static String getDeviceId(Context context) {
    Context appContext = context.getApplicationContext();
    String appKey = appContext.getString(R.string.preferenceKeyDeviceId);
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    String deviceId = sharedPrefs.getString(appKey, null);

    // The fallback id is computed on every call and never saved, so setDeviceId is the only way to
    // pin a value.
    if (deviceId == null)
      deviceId = getFallbackDeviceId(appContext);

    return deviceId;
  }

  public static boolean isAppFirstRun(Context context) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing flag counts as a first run, so this returns true until setAppNotFirstRun writes
    // false.
    return sharedPrefs.getBoolean(context.getString(R.string.firstRunSharedPrefs), true);
  }

  public static void loadPortalSettings(Context context) {
    ExecutorService executor = AppVariables.getAppExecutor();
    String url = AppVariables.getPortalSettingsUrl();
    // With a null context no request is started, although the executor and URL have already been
    // read.
    if (context != null) {
      Context appContext = context.getApplicationContext();
      (new PortalSettingsRequest(appContext)).executeOnExecutor(executor, url);
    }
  }

  public static void resetClientIdPrefs(Context context) {
    // Stores the API version as the client id for that version, which is also what
    // getClientIdPrefs returns when no value is stored.
    setClientIdPrefs(context, ServerEndpoints.getApiVersion());
  }

  public static String restoreLogin(Context context, SharedPreferences prefs) {
    String appKey = context.getString(R.string.preferenceKeyUserLastLogin);
    // Both restore methods return "" when nothing has been saved under the key.
    return prefs.getString(appKey, "");
  }

  public static String restorePassword(Context context, SharedPreferences prefs) {
    String appKey = context.getString(R.string.preferenceKeyUserLastPassword);
    return prefs.getString(appKey, "");
  }

  public static void setAppNotFirstRun(Context context) {
    // Writes only while the flag is still true, so repeated calls skip the write.
    if (isAppFirstRun(context)) {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putBoolean(context.getString(R.string.firstRunSharedPrefs), false);
      editor.apply();
    }
  }

  public static void setClientIdPrefs(Context context, @NonNull String clientId) {
    String appKey = context.getString(R.string.preferenceKeyClientId);
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Uses the current API version, so a value saved here is read back only by getClientIdPrefs
    // called with that same version.
    String apiVersion = ServerEndpoints.getApiVersion();

    editor.putString(appKey + apiVersion, clientId);
    editor.apply();
  }

  public static void setDeviceId(Context context, String deviceId) {
    String appKey = context.getString(R.string.preferenceKeyDeviceId);
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(appKey, deviceId);
    editor.apply();
  }

  public static void showImpulseToastCenterLong(Context context, String message) {
    showMainLoopToast(context, message, Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
  }

  public static void showImpulseToastLong(Context context, String message) {
    showMainLoopToast(context, message, Toast.LENGTH_LONG, null);
  }

  /**
   * Shows custom Toast view on main thread
   *
   * @param message Message text
   * @param duration Duration
   * @param gravity Gravity value or null
   */
  public static void showMainLoopToast(final Context context, final String message,
                           final int duration, @Nullable final Integer gravity) {
    // The application context is captured so that the posted runnable holds no reference to the
    // caller's context.
    final Context appContext = context.getApplicationContext();
    // Posting to the main looper lets callers on background threads show toasts. The toast appears
    // when the main thread runs the runnable, not during this call.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        LayoutInflater inflater = LayoutInflater.from(appContext);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(appContext);
        // With null gravity the toast keeps its default position. Otherwise it is placed at that
        // gravity with zero x and y offsets.
        if (gravity != null) {
          toast.setGravity(gravity, 0, 0);
        }
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
      }
    });
  }

  public static void storeLoginAndPassword(Context context, String login, String password) {
    Context appContext = context.getApplicationContext();
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Login and password are written through one editor and one apply, so they are committed
    // together.
    editor.putString(context.getString(R.string.preferenceKeyUserLastLogin), login);
    editor.putString(context.getString(R.string.preferenceKeyUserLastPassword), password);
    editor.apply();
  }
}
