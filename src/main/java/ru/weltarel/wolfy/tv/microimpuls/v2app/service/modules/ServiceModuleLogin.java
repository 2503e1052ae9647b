/*
 * Runs the login flow of the TV service. Portal settings arrive first: they are stored and applied
 * to the login screen's logo and message. The flow then either fetches a child-client list or
 * sends the stored login and password. Answers come back as EventBus events handled on the main
 * thread. These handlers move two pieces of state: a coarse State, and a DialogState that the
 * callback is told about through onDialogStatusUpdated. A successful login stores the client id,
 * works out the device clock offset, leaves the bus and starts the next activity. A rejection or a
 * missing answer is reported through the callback.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.TimeDiffPreference;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.ChildClientsListRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.LoginRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnRequestChildClientsListLoad;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class ServiceModuleLogin extends ServiceModule<ServiceModuleLogin.ServiceModuleLoginCallback> {

    /**
     * Default preferences of the service; they hold the login logo, the login message and the
     * stored device time offset.
     */
    @NonNull
    private final SharedPreferences preferences;
    /**
     * INIT after construction, LOADING while a request runs, then ACTIVE or DISCARD depending on
     * the login error code.
     */
    private State state;
    /**
     * Activity that is started once login succeeds.
     */
    private Class<?> nextActivityClass;
    @NonNull
    private DialogState dialogState = DialogState.NONE;

    public ServiceModuleLogin(@NonNull TvService tvService, Class<?> nextActivityClass) {
        super(tvService);
        state = State.INIT;
        preferences = PreferenceManager.getDefaultSharedPreferences(tvService);
        this.nextActivityClass = nextActivityClass;
    }

    /**
     * The offset is device seconds minus the server's login time, rounded to a 600 s step; it goes
     * to AppVariables and may raise a warning through the callback.
     */
    private void updateTimeOffset(Context context) {
        // Zero means no server time is known, so the offset stays 0.
        final long loginUtsTime = AppVariables.getLoginUtsTime();
        int timeOffsetSeconds = 0;
        if (loginUtsTime != 0) {
            // Positive when the device clock is ahead of the server.
            final long diff = Math.round(System.currentTimeMillis() / 1000 - loginUtsTime);
            // Round the offset to the nearest multiple of 600 seconds.
            if (diff > 0)
                timeOffsetSeconds = (int) (diff + 600L / 2);
            else
                timeOffsetSeconds = (int) (diff - 600L / 2);

            // Integer division truncates toward zero, so the half step added above gives rounding
            // to the nearest step. For example, 1000 becomes 1300, then 1200; -1000 becomes -1300,
            // then -1200; 200 becomes 500, then 0.
            if (timeOffsetSeconds % 600L != 0) {
                timeOffsetSeconds = (int) (timeOffsetSeconds / 600L * 600L);
            }
        }

        AppVariables.setTimeOffsetSeconds(timeOffsetSeconds);

        // On first run the offset is saved as the baseline. Later, a warning appears only for
        // offsets within 12 hours that differ from the stored "deviceTimeOffset" by more than one
        // 600 s step.
        if (AppUtils.isAppFirstRun(context)) {
            TimeDiffPreference.saveTimeDiff(context, timeOffsetSeconds);
        } else if (Math.abs(TimeUnit.SECONDS.toHours(timeOffsetSeconds)) <= 12 &&
                Math.abs(preferences.getInt("deviceTimeOffset", 0) - timeOffsetSeconds) > 600
                && callback != null) {

            // toHours truncates, so 5400 s is shown as 1 hour.
            callback.infoMessageLongShowing(context.getString(R.string.recommendToSetTimeDiff,
                    TimeUnit.SECONDS.toHours(timeOffsetSeconds)));
        }
        // Beyond 12 hours the time zone is wrong rather than the clock.
        if (Math.abs(TimeUnit.SECONDS.toHours(timeOffsetSeconds)) > 12 && callback != null)
            callback.infoMessageLongShowing(context.getString(R.string.incorrectTimeZoneInDeviceSettings));
    }

    /**
     * apply() writes asynchronously; later reads through the same preferences see the new values
     * at once.
     */
    private void saveLogoInfo(String title, String url) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(service.getString(R.string.preferenceKeyLoginMessageText), title);
        editor.putString(service.getString(R.string.preferenceKeyLoginLogoUrl), url);
        editor.apply();
    }

    /**
     * A null response means no connection, an empty one means success, and any other text is a
     * rejection message shown as-is.
     */
    private void handleLoginResponse(@NonNull final TvService tvService, String responseStr, Class<?> nextActivityClass) {
        if (responseStr != null) {
            if (TextUtils.isEmpty(responseStr)) {
                // Login is successful.
                AppUtils.setClientIdPrefs(tvService, AppVariables.getClientId(tvService));

                AppVariables.onLoginSuccess();
                updateTimeOffset(tvService);

                // Leaving the bus before the next activity starts stops this module from handling
                // further events after a successful login.
                BusProvider.unregister(this);
                final Intent intent = new Intent(service, nextActivityClass);
                // Needed because the activity is started from a Service context, not from an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);

                BusProvider.postDefault(new OnHandledLoginCompleteEvent());
            } else {
                // Login is rejected.
                if (callback != null)
                    callback.infoMessage(responseStr);
            }

            // This clears the dialog state without calling updateDialogState, so the callback is
            // not notified here. The onEvent caller notifies it right after, and keeps the
            // no-connection state of a login that got no answer.
            dialogState = DialogState.NONE;
        } else {
            // Cannot connect.
            updateDialogState(DialogState.NO_CONNECTION);
        }
    }

    /**
     * The module joins the bus before the request is started, so it is registered before any
     * answer is posted.
     */
    private void startLogin(boolean useHttps, String login, String password) {
        setState(State.LOADING);
        updateDialogState(DialogState.LOGIN);
        BusProvider.registerIfNotExists(this);
        final String loginUrl = AppVariables.getLoginUrl(useHttps);
        final ExecutorService executorService = AppVariables.getAppExecutor();
        final LoginRequest request = new LoginRequest(service.getApplicationContext(), login, password);
        request.executeOnExecutor(executorService, loginUrl, "GET");
    }

    /**
     * The child-client list load reuses the LOAD_PORTAL_SETTINGS dialog.
     */
    private void loadChildClients() {
        updateDialogState(DialogState.LOAD_PORTAL_SETTINGS);
        setState(State.LOADING);
        final ExecutorService executorService = AppVariables.getAppExecutor();
        final ChildClientsListRequest request = new ChildClientsListRequest(service.getApplicationContext());
        request.executeOnExecutor(executorService, AppVariables.getPortalClientsListUrl());
    }

    /**
     * Saves and notifies only when the logo URL or the message differs from what is stored. The
     * URL defaults to "", so a missing key still counts as a change against a stored null.
     */
    private void applyPortalSettings() {
        final Bundle portalSettings = AppVariables.getPortalSettings();
        if (portalSettings != null) {
            final String loginText = portalSettings.getString("login_text"),
                    clientLogoLoginUrl = portalSettings.getString("client_logo_login_url", "");

            if (!TextUtils.equals(getLogoUrl(), clientLogoLoginUrl) || !TextUtils.equals(getLogoMessage(), loginText)) {
                saveLogoInfo(loginText, clientLogoLoginUrl);
                if (callback != null)
                    callback.onLogoInfoChanged(loginText, clientLogoLoginUrl);
            }
        }
    }

    @NonNull
    public DialogState getDialogState() {
        return dialogState;
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getLogoMessage() {
        return preferences.getString(service.getString(R.string.preferenceKeyLoginMessageText), null);
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getLogoUrl() {
        return preferences.getString(service.getString(R.string.preferenceKeyLoginLogoUrl), null);
    }

    public State getState() {
        return state;
    }

    /**
     * HTTPS comes from a resource flag. When it is off, a warning is reported if console logging
     * is on, and the login still goes ahead.
     */
    public void loginLoad(String login, String password) {
        boolean useHttps = service.getResources().getBoolean(R.bool.isHttpsLoginForced);
        if (!useHttps && SentryLogger.isConsoleLoggingEnabled())
            SentryLogger.captureException(new Exception("https login disabled"), SentryLogger.ErrorLevel.WARNING);

        startLogin(useHttps, login, password);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChildClientsListLoadedEvent event) {
        final LinkedHashMap<Integer, String> childClients = event.getChildClients();
        // A null or empty list shows CHILD_CLIENTS_GETTING_ERROR.
        if (childClients != null && childClients.size() > 0) {
            final String[] names = new String[childClients.size()];
            final int[] ids = new int[childClients.size()];
            int j = 0;
            // A LinkedHashMap keeps insertion order, so ids[i] and names[i] belong to the same
            // client.
            for (Map.Entry<Integer, String> entry : childClients.entrySet()) {
                ids[j] = entry.getKey();
                names[j] = entry.getValue();
                j += 1;
            }
            updateDialogState(DialogState.NONE);
            setState(State.INIT);
            Class<?> selectorActivityClass = null;
            try {
                // The selector activity is looked up by name. If it is missing, the failure is
                // logged and nothing is started, which leaves dialog NONE and state INIT.
                selectorActivityClass = Class.forName("ru.weltarel.wolfy.tv.microimpuls.futuristic.ChildClientSelectorActivity");
            } catch (ClassNotFoundException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL);
            }
            if (selectorActivityClass != null) {
                final Intent intent = new Intent(service, selectorActivityClass);
                intent.putExtra("childClientsIds", ids);
                intent.putExtra("childClientsNames", names);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Portal settings are dropped just before the selector starts.
                AppVariables.removePortalSettings();
                service.startActivity(intent);
            }
        } else
            updateDialogState(DialogState.CHILD_CLIENTS_GETTING_ERROR);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedLoginEvent event) {
        // State follows the error code alone, before the response text is looked at.
        if (event.getLoginErrorCode() == 0) {
            setState(State.ACTIVE);
        } else {
            setState(State.DISCARD);
        }

        if (service != null) {
            String response = event.getLoginResponse(service);
            handleLoginResponse(service, response, nextActivityClass);
        } else {
            SentryLogger.captureException(new IllegalStateException("tvService is null when login performed"));
        }

        // Keeps a NO_CONNECTION set by handleLoginResponse; any other outcome clears the dialog
        // and notifies the callback.
        if (dialogState != DialogState.NO_CONNECTION) updateDialogState(DialogState.NONE);
    }

    /**
     * The dialog and state are reset first, then the error code picks the next step. Code 0
     * applies the settings, 1 and 2 mean an unsupported device, and any other code means no
     * connection.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedPortalSettingsEvent event) {
        updateDialogState(DialogState.NONE);
        setState(State.INIT);
        switch (event.getPortalSettingsErrorCode()) {
            case 0:
                final Bundle portalSettings = event.getPortalSettingsBundle();
                final int hasChildClients = portalSettings.getInt("has_child_clients", 0);
                AppVariables.setPortalSettings(portalSettings);
                applyPortalSettings();
                // With child clients the list is fetched. Otherwise a login starts only when both
                // stored credentials are non-empty; if not, the module rests at INIT with no
                // dialog.
                if (hasChildClients > 0) {
                    loadChildClients();
                } else {
                    if (service != null) {
                        // This local shadows the field and reads through the application context.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                        String login = AppUtils.restoreLogin(service, preferences);
                        String password = AppUtils.restorePassword(service, preferences);
                        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
                            loginLoad(login, password);
                    }
                }
                break;
            case 1:
            case 2:
                updateDialogState(DialogState.DEVICE_NOT_SUPPORTED);
                break;
            default:
                setState(State.DISCARD);
                updateDialogState(DialogState.NO_CONNECTION);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnRequestChildClientsListLoad event) {
        loadChildClients();
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Every change made through here reaches the callback.
     */
    public void updateDialogState(@NonNull DialogState dialogState) {
        this.dialogState = dialogState;
        if (null != callback)
            callback.onDialogStatusUpdated();
    }

    public enum DialogState {NONE, LOGIN, NO_CONNECTION, DEVICE_NOT_SUPPORTED, LOAD_PORTAL_SETTINGS, CHILD_CLIENTS_GETTING_ERROR, IMPULS_TV_ALERT}

    public enum State {INIT, DISCARD, LOADING, ACTIVE, UPDATING, DIED}

    /**
     * Implemented by the UI that shows this module's dialogs and messages.
     */
    public interface ServiceModuleLoginCallback {
        void onDialogStatusUpdated();

        void onLogoInfoChanged(String title, String imgUrl);

        void infoMessageLongShowing(String message);

        void infoMessage(String message);
    }
}
