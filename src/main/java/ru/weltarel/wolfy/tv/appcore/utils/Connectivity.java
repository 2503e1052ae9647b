package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network state: whether it is connected, over what, and its own address.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service this returns null, which the callers treat as not
        // connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The active network's type and subtype, such as "WIFI" or "MOBILE LTE"; "NONE" when there is
     * no connection.
     */
    public static String getConnectionTypeString(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) return "NONE";
        String subtype = info.getSubtypeName();
        // For example, WIFI with an empty subtype gives "WIFI", and MOBILE with LTE gives "MOBILE
        // LTE".
        return subtype == null || subtype.isEmpty() ? info.getTypeName() : info.getTypeName() + " " + subtype;
    }

    /**
     * The first non-loopback address of the device's interfaces, IPv4 or IPv6 as asked; "" when
     * there is none, never null.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces are walked in the order the platform gives, so which address comes first
            // depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) continue;
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (isIPv4 == useIPv4) {
                        String host = address.getHostAddress();
                        // An IPv6 address may carry a zone after '%', as in fe80::1%wlan0. The
                        // zone is cut off so only the address is kept.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            SentryLogger.debugCapture("IP address: " + e);
        }
        return "";
    }

    private Connectivity() {
    }
}
