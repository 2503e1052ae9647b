/*
 * Holds process-wide app state in static fields: API URLs built from a base URL, a token, assorted
 * constants, and session values kept in one Bundle under private keys. The Bundle getters and
 * setters all go through that one field, so setAppVariablesBundle changes what every one of them
 * sees, and getAppVariablesBundle returns the live instance. setPortalSettings can replace the
 * base URL, after which the URL getters build on the new address. A shared executor and a few
 * instance methods for deprecated load flags live here as well.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.ServerEndpoints;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Account id and IP setters write both to the inherited Variables state and to the local bundle.
 */
public final class AppVariables extends Variables {
    //
    //==============================================================================================
    // Final constants
    //==============================================================================================
    //
    private static String baseUrl = ServerEndpoints.getApiUrl();
    @Deprecated
    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";
    /**
     * Fixed when the class loads, so a custom API URL from portal settings does not change it.
     */
    private static final String tariffSelectUrl = ServerEndpoints.getIndexUrl();

    /**
     * Read once when the class loads and returned as is by getApiKey.
     */
    private static final String apiKey = ServerEndpoints.getEncodedToken();

    /**
     * The default that getAccountId returns when no account id has been stored.
     */
    public static final int NOT_INITIALIZED = -1;
    /**
     * DATABASE_OUTDATED and DATABASE_UPDATED are the two results of getDataLoadedState.
     */
    public static final int DATABASE_OUTDATED = 0;
    public static final int DATABASE_UPDATED = 1;

    public static final String APP_VARIABLES_BUNDLE_KEY = "Microimpuls_bundle_key";

    public static final int DISPLAY_ALL_MENU_ENTRY = -1;

    public static final int ACTIVITY_REQUEST_CODE_PLAYER = 777;

    /**
     * 20000 ms is 20 seconds.
     */
    public static final int CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS = 20000;
    public static final int STATISTIC_SEND_PERIOD_MINUTES = 5;

    public static final int ACTIVITY_REQUEST_CODE_LOGOUT = 300;

    /**
     * Defaults to true. SearchPresenter reads it through isSettingsChannelsIconsCacheEnabled when
     * building channel adapters.
     */
    private static boolean channelsIconsCacheEnabled = true;

    /**
     * 60 * 1000 ms is one minute.
     */
    public static final int ACCOUNT_CHECK_PERIOD_MILLISECONDS = 60 * 1000;

    // Смещение времени устройства в секундах
    public static final String PREFERENCE_DEVICE_TIME_OFFSET_SECONDS = "deviceTimeOffset";

    //
    //==============================================================================================
    // Bundle Values keys
    //==============================================================================================
    //

    private static final class AppValuesKeys {

        /**
         * A private constructor, so this holder of bundle key names is never instantiated.
         */
        private AppValuesKeys() {
        }

        static final String CATEGORIES_LIST_LOAD = "categoriesListLoaded";
        static final String CHANNELS_LIST_LOAD = "channelsListLoaded";

        static final String LAST_ID_CHANNEL = "lastViewChannelId";
        static final String ACCOUNT_ID = "accountId";
        static final String CLIENT_ID = "clientId";
        static final String FIRST_NAME = "firstName";
        static final String LAST_NAME = "lastName";
        static final String LOGIN_UTC_TIME = "loginUtcTime";
        static final String LOGIN_AUTH_KEY = "authKey";
        static final String TEMPLATE = "template";
        static final String PARENTCODE = "parentCode";
        /**
         * The value under this key is in seconds; getServerToDeviceTimeDiffSeconds returns 0 when
         * it is unset.
         */
        static final String SERVER_TO_DEVICE_TIME_DIFF = "serverToDeviceTimeDiffSeconds";

        /**
         * This key holds a nested Bundle of portal settings, not a single value.
         */
        static final String MIDDLEWARE_PORTAL_SETTINGS_BUNDLE = "Microimpuls_portal_settings_bundle_key";
        static final String IP_ADDRESS = "ipAddress";
        static final String LAST_IP_ADDRESS = "lastIpAddress";
        static final String ACTIVATION_DAYS = "activationDayLeft";
    }

    //
    //==============================================================================================
    // Preference keys
    //==============================================================================================
    //
    public static final String PREFERENCE_PARENT_PASSWORD_ENTERED_TIME = "parentPasswordEnteredTimeMillis";

    //
    //==============================================================================================
    // Variables
    //==============================================================================================
    //
    private static boolean initialized;
    @Deprecated
    private static boolean legacyFlag = false;
    /**
     * Kept in a static field rather than the bundle, so it is not carried along when the bundle is
     * replaced.
     */
    private static int errorLaunchCount = 0;
    /**
     * Starts empty; setAppVariablesBundle swaps the whole reference, and earlier values then stop
     * being visible.
     */
    private static Bundle bundle = new Bundle();
    /**
     * Core size 0, maximum 2, 20 s keep-alive and an unbounded queue. A ThreadPoolExecutor adds
     * threads beyond core only when the queue is full, and this queue never fills, so tasks run
     * one at a time on a single worker. That worker exits after 20 s idle.
     */
    private static final ThreadPoolExecutor appExecutor = new ThreadPoolExecutor(0, 2, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void setAccountId(int accountId) {
        Variables.setAccId(accountId);
        bundle.putInt(AppValuesKeys.ACCOUNT_ID, accountId);
    }

    /**
     * getActivationDayLeft returns 0 when this was never called, since no default is passed to
     * getInt.
     */
    public static void setActivationDayLeft(int days) {
        bundle.putInt(AppValuesKeys.ACTIVATION_DAYS, days);
    }

    /**
     * Stores the given Bundle itself, not a copy, so later changes to it through either reference
     * are shared.
     */
    public static void setAppVariablesBundle(@NonNull Bundle b) {
        bundle = b;
    }

    public static void setAuthKey(String k) {
        bundle.putString(AppValuesKeys.LOGIN_AUTH_KEY, k);
    }

    public static void setChannelsIconsCacheEnabled(boolean state) {
        channelsIconsCacheEnabled = state;
    }

    public static void setClientId(String clientId) {
        bundle.putString(AppValuesKeys.CLIENT_ID, clientId);
    }

    public static int getErrorLaunchCount() {
        return errorLaunchCount;
    }

    public static int getActivationDayLeft() {
        return bundle.getInt(AppValuesKeys.ACTIVATION_DAYS);
    }

    public static int getAccountId() {
        return bundle.getInt(AppValuesKeys.ACCOUNT_ID, NOT_INITIALIZED);
    }

    /**
     * Every URL getter concatenates the current baseUrl at call time, so each one reflects a
     * custom API URL applied by setPortalSettings.
     */
    public static String getAccountRegisterUrl() {
        return baseUrl + "/tvmiddleware/api/account/register/";
    }

    public static String getAccountStatusUrl() {
        return baseUrl + "/tvmiddleware/api/account/status/";
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Every caller receives the same executor instance.
     */
    public static synchronized ExecutorService getAppExecutor() {
        return appExecutor;
    }

    @NonNull
    public static Bundle getAppVariablesBundle() {
        return bundle;
    }

    public static synchronized String getAuthKey() {
        return bundle.getString(AppValuesKeys.LOGIN_AUTH_KEY);
    }

    public static String getCategoriesListUrl() {
        return baseUrl + "/tvmiddleware/api/categories/list/";
    }

    public static String getChannelUrl() {
        return baseUrl + "/tvmiddleware/api/channel/url/";
    }

    public static String getChannelsListUrl() {
        return baseUrl + "/tvmiddleware/api/channels/list/";
    }

    /**
     * Lazily loads the client id from preferences on the first call and caches it in the bundle.
     * If that lookup yields null, it is retried on the next call.
     */
    public static String getClientId(Context context) {
        String clientId = bundle.getString(AppValuesKeys.CLIENT_ID);
        if (clientId == null) {
            clientId = AppUtils.getClientIdPrefs(context, ServerEndpoints.getApiVersion());
            bundle.putString(AppValuesKeys.CLIENT_ID, clientId);
        }

        return clientId;
    }

    public static String getDeviceName() {
        return "android";
    }

    /**
     * The number of activation days used when none is supplied; it is fixed at 14.
     */
    public static int getDefaultActivationDays() {
        return 14;
    }

    public static long getServerToDeviceTimeDiffSeconds() {
        return bundle.getLong(AppValuesKeys.SERVER_TO_DEVICE_TIME_DIFF, 0);
    }

    public static String getFirstName() {
        return bundle.getString(AppValuesKeys.FIRST_NAME);
    }

    public static String getGenresListUrl() {
        return baseUrl + "/tvmiddleware/api/genres/list/";
    }

    public static String getIpAddress() {
        return bundle.getString(AppValuesKeys.IP_ADDRESS);
    }

    @Nullable
    public static String getLastIpAddress() {
        return bundle.getString(AppValuesKeys.LAST_IP_ADDRESS);
    }

    public static String getLastName() {
        return bundle.getString(AppValuesKeys.LAST_NAME);
    }

    /**
     * Returns 0 when no login time has been stored.
     */
    public static long getLoginUtcTime() {
        return bundle.getLong(AppValuesKeys.LOGIN_UTC_TIME, 0);
    }

    /**
     * The server's time at login, in Unix seconds, as setLoginUtcTime stored it.
     */
    public static long getLoginUtsTime() {
        // Returns the same value as getLoginUtcTime.
        return getLoginUtcTime();
    }

    /**
     * When isSSL is false, the URL is returned exactly as built from baseUrl.
     */
    public static String getLoginUrl(boolean isSSL) {
        String result = baseUrl + "/tvmiddleware/api/login/";

        if (isSSL) {
            // Only a plain http scheme changes; an address already using https stays as it is.
            result = result.replaceFirst("^http:", "https:");
        }

        return result;
    }

    public static String getLogoutUrl() {
        return baseUrl + "/tvmiddleware/api/logout/";
    }

    public static String getParentCode() {
        return bundle.getString(AppValuesKeys.PARENTCODE);
    }

    public static String getPortalClientsListUrl() {
        return baseUrl + "/tvmiddleware/api/portal/client/list/";
    }

    /**
     * Returns null until setPortalSettings has stored a bundle, and again after
     * removePortalSettings.
     */
    @Nullable
    public static Bundle getPortalSettings() {
        return bundle.getBundle(AppValuesKeys.MIDDLEWARE_PORTAL_SETTINGS_BUNDLE);
    }

    public static String getPortalSettingsUrl() {
        return baseUrl + "/tvmiddleware/api/portal/settings/list/";
    }

    public static String getProgramCategoryChannelsListUrl() {
        return baseUrl + "/tvmiddleware/api/program/category/channel/list/";
    }

    public static String getProgramCategoryListUrl() {
        return baseUrl + "/tvmiddleware/api/program/category/list/";
    }

    public static String getProgramUrl() {
        return baseUrl + "/tvmiddleware/api/program/url/";
    }

    public static String getProgramsListUrl() {
        return baseUrl + "/tvmiddleware/api/programs/list/";
    }

    public static String getSettingsSaveUrl() {
        return baseUrl + "/tvmiddleware/api/settings/save/";
    }

    public static String getStatisticCollectorUrl() {
        return baseUrl + "/reports/api/stat/push/";
    }

    public static String getTariffSelectUrl() {
        return tariffSelectUrl;
    }

    public static String getTemplate() {
        return bundle.getString(AppValuesKeys.TEMPLATE);
    }

    /**
     * Always 0, so the delay computed in SearchPresenter gets no timezone correction.
     */
    public static long getTimezoneOffsetMilliseconds() {
        return 0;
    }

    /**
     * Appends versionName to a fixed prefix; getVersionName returns the same field.
     */
    public static String getUserAgent() {
        return "Acme Android Client/" + versionName;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getVideosListUrl() {
        return baseUrl + "/tvmiddleware/api/videos/list/";
    }

    public static boolean isSettingsChannelsIconsCacheEnabled() {
        return channelsIconsCacheEnabled;
    }

    /**
     * Removes only the nested settings bundle; a baseUrl already replaced by setPortalSettings is
     * not restored.
     */
    public static void removePortalSettings() {
        if (bundle != null) {
            bundle.remove(AppValuesKeys.MIDDLEWARE_PORTAL_SETTINGS_BUNDLE);
        }
    }

    public static void setFirstName(String firstName) {
        bundle.putString(AppValuesKeys.FIRST_NAME, firstName);
    }

    public static void setIpAddress(String ip) {
        Variables.setIp(ip);
        bundle.putString(AppValuesKeys.IP_ADDRESS, ip);
    }

    public static void setLoginUtcTime(long loginUtcTime) {
        bundle.putLong(AppValuesKeys.LOGIN_UTC_TIME, loginUtcTime);
    }

    public static void setParentCode(String parentCode) {
        bundle.putString(AppValuesKeys.PARENTCODE, parentCode);
    }

    /**
     * A null argument is ignored entirely. A non-empty custom_api_url replaces baseUrl for all
     * later URL getters; a missing or empty value leaves the base URL as it is.
     */
    public static void setPortalSettings(Bundle settings) {
        if (settings != null) {
            bundle.putBundle(AppValuesKeys.MIDDLEWARE_PORTAL_SETTINGS_BUNDLE, settings);
            String api = settings.getString(PORTAL_SETTINGS_CUSTOM_API_URL, "");
            if (!"".equals(api)) baseUrl = api;
        }
    }

    public static void setServerToDeviceTimeDiffSeconds(long timeDiff) {
        bundle.putLong(AppValuesKeys.SERVER_TO_DEVICE_TIME_DIFF, timeDiff);
    }

    /**
     * The int offset is widened to long and stored as the server-to-device difference in seconds.
     */
    public static void setTimeOffsetSeconds(int timeOffsetSeconds) {
        setServerToDeviceTimeDiffSeconds(timeOffsetSeconds);
    }

    public static void setLastViewChannelId(int id) {
        bundle.putInt(AppValuesKeys.LAST_ID_CHANNEL, id);
    }

    public static void setTemplate(String string) {
        bundle.putString(AppValuesKeys.TEMPLATE, string);
    }

    /**
     * Records the device's current address as reported by Connectivity, for later comparison
     * through getLastIpAddress.
     */
    public static void updateLastIpAddress() {
        bundle.putString(AppValuesKeys.LAST_IP_ADDRESS, Connectivity.getIPAddress(true));
    }

    public static void setLastName(String lastName) {
        bundle.putString(AppValuesKeys.LAST_NAME, lastName);
    }

    public static void setInitialized() {
        initialized = true;
    }

    public static void setErrorLaunchCount(int count) {
        errorLaunchCount = count;
    }

    /**
     * A successful login just sets the initialized flag; clearInitialized resets it.
     */
    public static void onLoginSuccess() {
        setInitialized();
    }

    public static void clearInitialized() {
        initialized = false;
    }
    //
    //==============================================================================================
    // Portal settings keys
    //==============================================================================================
    //

    public static final String PORTAL_SETTINGS_SHOW_BALANCE = "show_balance";
    public static final String PORTAL_SETTINGS_SHOW_TVCHANNEL = "show_tvchannels";
    public static final String PORTAL_SETTINGS_SHOW_VIDEOCATALOG = "show_videocatalog";
    public static final String PORTAL_SETTINGS_SHOW_RADIO = "show_radio";
    public static final String PORTAL_SETTINGS_SHOW_CATEGORIZED_TV = "show_categorizedtv";
    public static final String PORTAL_SETTINGS_SHOW_GAMES = "show_games";
    public static final String PORTAL_SETTINGS_SHOW_SETTINGS = "show_settings";
    public static final String PORTAL_SETTINGS_SHOW_EXIT = "show_exit";
    public static final String PORTAL_SETTINGS_SHOW_INFO = "show_info";
    public static final String PORTAL_SETTINGS_SHOW_PAYMENT = "show_payment";
    public static final String PORTAL_SETTINGS_BACKEND_VERSION = "backend_version";
    public static final String PORTAL_SETTINGS_CLIENT_LOGO_URL = "client_logo_url";
    public static final String PORTAL_SETTINGS_CLIENT_LOGO_LOGIN_URL = "client_logo_login_url";
    public static final String PORTAL_SETTINGS_LOGIN_TEXT = "login_text";
    /**
     * setPortalSettings reads this key to override the API base URL.
     */
    public static final String PORTAL_SETTINGS_CUSTOM_API_URL = "custom_api_url";
    public static final String PORTAL_SETTINGS_ERROR_VALUE = "portal_error_response";
    public static final String PORTAL_SETTINGS_TEMPLATE = "template";
    public static final String PORTAL_SETTINGS_DATA_AUTOREFRESH_ENABLED = "data_autorefresh_enabled";
    public static final String PORTAL_SETTINGS_STANDBY_TIMER = "standby_timer";
    public static final String PORTAL_SETTINGS_HAS_CHILD_CLIENTS = "has_child_clients";
    public static final String PORTAL_SETTINGS_REPORTS_ENABLED = "reports_enabled";
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_IDS = "childClientsIds";
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES = "childClientsNames";

    //
    //==============================================================================================
    // Deprecated
    //==============================================================================================
    //

    public AppVariables(String version) {
        // Passes the version string to the Variables constructor.
        super(version);
    }
    @Deprecated
    public void setLegacyFlag(boolean flag) {
        // An instance method that writes a static field, so its effect is shared by every
        // instance.
        legacyFlag = flag;
    }

    /**
     * Writes to the shared static bundle, so the flag is visible through every instance and lost
     * if the bundle is replaced.
     */
    public void setCategoriesListLoaded(boolean flag) {
        bundle.putBoolean(AppValuesKeys.CATEGORIES_LIST_LOAD, flag);
    }

    @Deprecated
    public void setChannelsListLoaded(boolean flag) {
        bundle.putBoolean(AppValuesKeys.CHANNELS_LIST_LOAD, flag);
    }

    @Deprecated
    public int getDataLoadedState() {
        // Returns UPDATED only when both flags are true, and a missing key reads as false. For
        // example, categories loaded but channels never set gives OUTDATED.
        return bundle.getBoolean(AppValuesKeys.CATEGORIES_LIST_LOAD) &&
                bundle.getBoolean(AppValuesKeys.CHANNELS_LIST_LOAD) ? DATABASE_UPDATED : DATABASE_OUTDATED;
    }

    @Deprecated
    public boolean isLegacyFlag() {
        return legacyFlag;
    }
}
