/*
 * Stand-in for the Sentry-Android crash-report client (com.joshdholtz.sentry), which no
 * registry serves. It keeps the members SentryLogger calls: an event is built through the
 * capture listener and written to the log; nothing is sent anywhere.
 */
package com.joshdholtz.sentry;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Sentry {

    private static final String TAG = "Sentry";
    private static SentryEventCaptureListener captureListener;

    public enum SentryEventLevel {
        FATAL, ERROR, WARNING, INFO, DEBUG
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    /**
     * In this stub the dsn and handleUncaught arguments are ignored, unlike the Sentry-Android
     * client, whose init keeps the DSN for sending events and, when asked, installs an
     * uncaught-exception handler.
     */
    public static void init(Context context, String dsn, boolean handleUncaught) {
        Log.i(TAG, "reports are written to the log only");
    }

    public static void setCaptureListener(SentryEventCaptureListener listener) {
        captureListener = listener;
    }

    public static void captureEvent(SentryEventBuilder builder) {
        if (captureListener != null) {
            builder = captureListener.beforeCapture(builder);
        }
        Log.e(TAG, builder.toString(), builder.throwable);
    }

    public static class SentryEventBuilder {
        private final Throwable throwable;
        private final SentryEventLevel level;
        private String release, logger, message;
        private long timestamp;
        private Map<String, String> extra, tags, user;

        public SentryEventBuilder(Throwable throwable, SentryEventLevel level) {
            this.throwable = throwable;
            this.level = level;
        }

        public SentryEventBuilder setRelease(String release) {
            this.release = release;
            return this;
        }

        public SentryEventBuilder setLogger(String logger) {
            this.logger = logger;
            return this;
        }

        public SentryEventBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SentryEventBuilder setExtra(Map<String, String> extra) {
            this.extra = extra;
            return this;
        }

        public SentryEventBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public SentryEventBuilder setTags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        public SentryEventBuilder setUser(Map<String, String> user) {
            this.user = user;
            return this;
        }

        @Override
        public String toString() {
            return level + " [" + logger + " " + release + " @" + timestamp + "] " + message
                    + " extra=" + extra + " tags=" + tags + " user=" + user;
        }
    }
}
