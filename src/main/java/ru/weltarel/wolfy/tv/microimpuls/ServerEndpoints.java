package ru.weltarel.wolfy.tv.microimpuls;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The middleware this build talks to. Its address, API version and token are string resources,
 * read once when the application starts; the host may point the address elsewhere with the
 * system property of the same name as the resource, serverAddress.
 */
public final class ServerEndpoints {

    private static String serverAddress;
    private static String apiVersion;
    private static String token;

    public static void init(Context context) {
        // A system property named serverAddress overrides the resource. init must run first,
        // because until then every getter returns null.
        serverAddress = System.getProperty("serverAddress", context.getString(R.string.serverAddress));
        apiVersion = context.getString(R.string.serverApiVersion);
        token = context.getString(R.string.serverApiToken);
    }

    /**
     * The base of every API path, with no trailing slash.
     */
    public static String getApiUrl() {
        // Returns the address unchanged, as getPortalUrl does.
        return serverAddress;
    }

    /**
     * The operator's page, where tariffs are chosen.
     */
    public static String getIndexUrl() {
        // Same address with a trailing slash added.
        return serverAddress + "/";
    }

    /**
     * The prefix of icon paths that the server gives relative to its portal.
     */
    public static String getPortalUrl() {
        return serverAddress;
    }

    /**
     * The API key, passed on as it is.
     */
    public static String getEncodedToken() {
        return token;
    }

    @NonNull
    public static String getApiVersion() {
        return apiVersion;
    }

    private ServerEndpoints() {
    }
}
