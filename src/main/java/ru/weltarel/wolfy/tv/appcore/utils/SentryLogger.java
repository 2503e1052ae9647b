/*
 * Static helper that writes messages to Logcat and reports throwables to a Sentry client, with all
 * state kept in static fields. The init overloads must run first: they store the application
 * context, start Sentry, resolve the app label and version, and register a listener that stamps
 * each event's release. The captureException overloads map an ErrorLevel to a SentryEventLevel and
 * pass it to captureWithLevel. That method either only logs locally or hands the throwable to
 * sendSentryEvent, which attaches device, connection, account and version data. Until Sentry.init
 * succeeds, exceptions are only logged to Logcat.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.joshdholtz.sentry.Sentry;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder;
import com.joshdholtz.sentry.Sentry.SentryEventLevel;

import java.util.Arrays;
import java.util.HashMap;

import ru.weltarel.wolfy.tv.appcore.R;
import ru.weltarel.wolfy.tv.appcore.model.Variables;

/**
 * Class to send error reports to Sentry
 */
public class SentryLogger {

    /**
     * Levels used by the non-deprecated API; captureException maps each constant to the
     * SentryEventLevel of the same name, and debugCapture maps each to the matching Log priority.
     */
    @SuppressWarnings("unused")
    public enum ErrorLevel {
        FATAL("fatal"),
        ERROR("error"),
        WARNING("warning"),
        INFO("info"),
        DEBUG("debug");

        private final String label;

        ErrorLevel(String s) {
            label = s;
        }
    }

    /**
     * Gates Logcat output; it starts true, so messages are logged until
     * setConsoleLoggingEnabled(false) is called.
     */
    private static boolean consoleLoggingEnabled = true;
    /**
     * Becomes true only when Sentry.init returns without throwing; captureWithLevel checks it
     * before building any event.
     */
    private static boolean sentryInitialized = false;
    /**
     * Set by init to the app label and version joined by a space; it is the Log tag of the
     * deprecated byte overload and, with whitespace replaced, the Sentry logger name.
     */
    private static String loggerTag = "";
    private static Context appContext;
    private static String appName = "";
    private static String appVersion = "";
    /**
     * Stays null unless the four-argument init is used; while null, no revision tag is sent.
     */
    private static String gitRevision = null;

    // deprecated fields
    @Deprecated
    public static final byte
            FATAL = 0, ERROR = 1, WARNING = 2, INFO = 3, DEBUG = 4;

    /**
     * Init sentry with the given DSN
     *
     * @param context   current context to get app name and info
     * @param sentryDsn sentry DSN
     */
    public static void init(Context context, String url, String sentryDsn) {
        // The application context is stored rather than the caller's, because the static field
        // lives for the whole process and sendSentryEvent later reads string resources from it.
        appContext = context.getApplicationContext();
        try {
            // A failure here is only logged and leaves sentryInitialized false, so later captures
            // fall back to Logcat; the rest of init still runs.
            Sentry.init(context, sentryDsn, false);
            sentryInitialized = true;
        } catch (Exception e) {
            Log.e("Sentry", "init err", e);
        }
        if (appContext != null) {
            // If the label or package lookup throws, the version comes from Variables instead, and
            // appName keeps any value already assigned.
            try {
                String packageName = appContext.getApplicationInfo().packageName;
                appName = getAppLabel(appContext, packageName);
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (Exception e) {
                appVersion = Variables.getVersionName();
            }
        }
        // Computed once and captured by the listener below, e.g. a versionName of "1.4.12" gives
        // the release "1.4".
        final String minorAppVersion = trimToMinorVersion(appVersion);
        loggerTag = appName + " " + appVersion;
        // Runs before each capture and overwrites the builder's release with the trimmed version.
        Sentry.setCaptureListener(new Sentry.SentryEventCaptureListener() {
            @Override
            public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
                builder.setRelease(minorAppVersion);
                return builder;
            }
        });
    }

    /**
     * Drops the last dot and everything after it: "2.0.5" becomes "2.0", "1.0" becomes "1", and a
     * version with no dot is returned unchanged.
     */
    private static String trimToMinorVersion(String fullVersion){

        int lastDot = fullVersion.lastIndexOf(".");
        if(lastDot >= 0){
            return fullVersion.substring(0, fullVersion.lastIndexOf("."));
        }
        else {
            return fullVersion;
        }
    }

    /**
     * Init sentry with the given DSN
     *
     * @param context     current context to get app name and info
     * @param sentryDsn   sentry DSN
     * @param gitRevision git tag or revision SHA-1
     */
    public static void init(Context context, String url, String sentryDsn, String gitRevision) {
        init(context, url, sentryDsn);
        // Assigned after the base init; it is read only later, when sendSentryEvent builds an
        // event.
        SentryLogger.gitRevision = gitRevision;
    }

    /**
     * @param consoleLoggingEnabled boolean true for logging in Logcat
     */
    public static void setConsoleLoggingEnabled(boolean consoleLoggingEnabled) {
        SentryLogger.consoleLoggingEnabled = consoleLoggingEnabled;
    }

    public static boolean isConsoleLoggingEnabled() {
        return consoleLoggingEnabled;
    }

    public static void infoCapture(String msg) {
        // INFO is the one level that debugCapture(String, ErrorLevel) still writes when console
        // logging is disabled.
        debugCapture(msg, ErrorLevel.INFO);
    }


    @Deprecated
    public static void debugCapture(String tag, String msg, byte errorLevel) {
        // A null tag is printed as "null", and the message becomes "tag : msg".
        debugCapture((tag == null ? "null" : tag) + " : " + msg, errorLevel);
    }

    @Deprecated
    public static void debugCapture(String msg, byte errorLevel) {
        // Unlike the ErrorLevel overload, this one drops every level when console logging is off.
        // It logs under loggerTag, and unknown byte values fall through to Log.d.
        if (!consoleLoggingEnabled) return;
        if (msg == null) msg = "null";
        switch (errorLevel) {
            case FATAL:
                Log.wtf(loggerTag, msg);
                break;
            case ERROR:
                Log.e(loggerTag, msg);
                break;
            case WARNING:
                Log.w(loggerTag, msg);
                break;
            case INFO:
                Log.i(loggerTag, msg);
                break;
            case DEBUG:
                Log.d(loggerTag, msg);
                break;
            default:
                Log.d(loggerTag, msg);
        }
    }

    public static void debugCapture(String msg, ErrorLevel errorLevel) {
        // INFO messages pass even with console logging off, while all other levels are dropped.
        // The tag here is appName alone, without the version, and DEBUG reaches the default
        // branch.
        if (!consoleLoggingEnabled && ErrorLevel.INFO != errorLevel) return;
        if (msg == null) msg = "null";
        switch (errorLevel) {
            case FATAL:
                Log.wtf(appName, msg);
                break;
            case ERROR:
                Log.e(appName, msg);
                break;
            case WARNING:
                Log.w(appName, msg);
                break;
            case INFO:
                Log.i(appName, msg);
                break;
            default:
                Log.d(appName, msg);
        }
    }

    public static void debugCapture(String msg) {
        debugCapture(msg, ErrorLevel.ERROR);
    }

    @Deprecated
    public static void debugCapture(String tag, String msg) {
        // ERROR here is the deprecated byte constant, so the message goes through the byte
        // overload and is tagged with loggerTag.
        debugCapture(tag, msg, ERROR);
    }

    /**
     * Capture the crash in Sentry
     *
     * @param th the real exception with trace inside
     */
    public static void captureException(Throwable th) {
        // Defaults to FATAL with the message "Critical error", so the exception is both sent and
        // printed.
        captureException(th, ErrorLevel.FATAL, "Critical error");
    }

    /**
     * Capture the crash in Sentry
     *
     * @param th                the real exception with trace inside
     * @param exceptionPlaceTag - custom text, used as message for the exception
     */
    public static void captureException(Throwable th, String exceptionPlaceTag) {
        captureException(th, ErrorLevel.FATAL, exceptionPlaceTag);
    }

    /**
     * Capture the crash in Sentry
     *
     * @param th         the real exception with trace inside
     * @param errorLevel level by ErrorLevel for the crash
     */
    public static void captureException(Throwable th, ErrorLevel errorLevel) {
        captureException(th, errorLevel, "Critical error");
    }

    /**
     * Capture the crash in Sentry
     *
     * @param th         the real exception with trace inside
     * @param errorLevel level by SentryEventLevel for the crash
     */
    @Deprecated
    public static void captureException(Throwable th, SentryEventLevel errorLevel) {
        // Passes the Sentry level straight through, skipping the ErrorLevel mapping.
        captureWithLevel(th, errorLevel, "Critical error");
    }

    /**
     * Capture the crash in Sentry
     *
     * @param th            the real exception with trace inside
     * @param errorLevel    level by ErrorLevel for the crash
     * @param customMessage - custom text, can used as captureMessage for exception
     */
    public static void captureException(Throwable th, ErrorLevel errorLevel, String customMessage) {
        // Each of the five constants has its own case, so the default branch cannot be reached
        // with a non-null level.
        switch (errorLevel) {
            case FATAL:
                captureWithLevel(th, SentryEventLevel.FATAL, customMessage);
                break;
            case ERROR:
                captureWithLevel(th, SentryEventLevel.ERROR, customMessage);
                break;
            case WARNING:
                captureWithLevel(th, SentryEventLevel.WARNING, customMessage);
                break;
            case INFO:
                captureWithLevel(th, SentryEventLevel.INFO, customMessage);
                break;
            case DEBUG:
                captureWithLevel(th, SentryEventLevel.DEBUG, customMessage);
                break;
            default:
                captureWithLevel(th, SentryEventLevel.DEBUG, customMessage);
        }
    }

    /**
     * Capture the crash in Sentry
     *
     * @param th                      the real exception with trace inside
     * @param sentryEventLevel level by SentryEventLevel for the crash
     * @param customMessage           - custom text, can used as captureMessage for exception
     */
    private static void captureWithLevel(Throwable th, SentryEventLevel sentryEventLevel, String customMessage) {
        // A null throwable is ignored without any logging.
        if (th == null) return;
        String message = th.getMessage();
        // Before a successful init, only an ERROR-level Logcat line is written, subject to the
        // console flag. For example, a message "timeout" with custom text "Load" gives "Critical
        // error:timeout ; Load".
        if (!sentryInitialized) {
            debugCapture("Critical error:" + (message == null ? "Critical error" : message) + " ; " + customMessage);
            return;
        }

        final boolean captureException;
        // ERROR, FATAL and WARNING are sent to Sentry, while INFO and DEBUG stay local. The stack
        // trace is printed for ERROR, FATAL and DEBUG, and only when console logging is on.
        switch (sentryEventLevel) {
            case ERROR:
            case FATAL:
                captureException = true;
                if (consoleLoggingEnabled) th.printStackTrace();
                break;
            case WARNING:
                captureException = true;
                // do not log warns to console
                break;
            case INFO:
                captureException = false;
                // Logged at INFO, so it appears even when console logging is off.
                debugCapture(customMessage + ":" + message, ErrorLevel.INFO);
                break;
            case DEBUG:
                captureException = false;
                debugCapture(customMessage + ":" + message);
                if (consoleLoggingEnabled) th.printStackTrace();
                break;
            default:
                captureException = false;
                debugCapture(customMessage + ":" + message);
        }

        if (captureException) {
            sendSentryEvent(th, sentryEventLevel, customMessage);
            // After sending, the same text is also logged at ERROR level, e.g. "Load:timeout".
            debugCapture(customMessage + ":" + message);
        }
    }

    private static String getAppLabel(Context context, String appPackageName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = pm.getApplicationInfo(appPackageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInformation = null;
        }
        // If the package is not found, the label falls back to a string resource from the app's
        // own resources.
        return (String) (applicationInformation != null ? pm.getApplicationLabel(applicationInformation) : context.getString(R.string.sentryExtraLoggerName));
    }

    private static void sendSentryEvent(Throwable th, SentryEventLevel eventLevel, String customMessage) {
        HashMap<String, String> sendingExtra = new HashMap<>();

        final String cpuAbis;
        // SUPPORTED_ABIS lists every ABI from Lollipop on; older devices report only the single
        // CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuAbis = Arrays.toString(Build.SUPPORTED_ABIS);
        } else {
            cpuAbis = String.valueOf(Build.CPU_ABI);
        }

        HashMap<String, String> tags = new HashMap<>();

        String userId = null;
        // Without a stored context, no extras or tags are added, and the event is still sent with
        // empty maps.
        if (appContext != null) {
            sendingExtra.put(appContext.getString(R.string.sentryExtraCpuAbi), cpuAbis);
            sendingExtra.put(appContext.getString(R.string.sentryExtraDevice), String.valueOf(Build.DEVICE));
            sendingExtra.put(appContext.getString(R.string.sentryExtraProductName), Build.MANUFACTURER + " " + Build.PRODUCT);
            sendingExtra.put(appContext.getString(R.string.sentryExtraModelName), String.valueOf(Build.MODEL));

            final String connectionTypeString = Connectivity.getConnectionTypeString(appContext);
            sendingExtra.put(appContext.getString(R.string.sentryExtraConnectionType), connectionTypeString);
            sendingExtra.put(appContext.getString(R.string.sentryExtraAppName), appName);
            // Lookups through Variables may throw. An exception skips the remaining entries in
            // this block, while the version, API level and revision entries below are still added.
            try {
                tags.put(appContext.getString(R.string.sentryExtraPackageName), appContext.getPackageName());
                int currAccountId = Variables.getAccountIdVariable();
                // An account id of -1 means no user, so the tag reads "id:null" and no user info
                // is attached.
                if (currAccountId != -1) {
                    userId = String.valueOf(currAccountId);
                    sendingExtra.put(appContext.getString(R.string.sentryExtraClientId), userId);
                }
                tags.put("sentry:user", "id:" + userId);
                sendingExtra.put(appContext.getString(R.string.sentryExtraIp), Variables.getIpAddressVariable());
            } catch (Exception ignored) {
            }
            tags.put(appContext.getString(R.string.sentryExtraAppVersion), appVersion);
            tags.put(appContext.getString(R.string.sentryExtraAndroidApiLevel), String.valueOf(Build.VERSION.SDK_INT));
            sendingExtra.put(appContext.getString(R.string.sentryExtraAndroidReleaseVersion), String.valueOf(Build.VERSION.RELEASE));
            if (gitRevision != null) {
                tags.put(appContext.getString(R.string.sentryExtraAppRevision), gitRevision);
            }
        }

        // Whitespace in the logger name becomes underscores, e.g. "My App 1.4.2" becomes
        // "My_App_1.4.2". The timestamp is the device clock in milliseconds.
        final SentryEventBuilder eventBuilder = new SentryEventBuilder(th, eventLevel)
                .setLogger(SentryLogger.loggerTag.replaceAll("\\s", "_"))
                .setMessage(customMessage)
                .setExtra(sendingExtra)
                .setTimestamp(System.currentTimeMillis())
                .setTags(tags);
        if (userId != null) {
            final HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("id", userId);
            // The account id is reused as the username, since no other user name is available
            // here.
            userInfo.put("username", userId);
            eventBuilder.setUser(userInfo);
        }
        Sentry.captureEvent(eventBuilder);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private SentryLogger() {

    }
}
