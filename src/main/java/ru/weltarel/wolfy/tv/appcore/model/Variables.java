package ru.weltarel.wolfy.tv.appcore.model;

/**
 * Process-wide values that the shared app core (error reports) needs: the app's version, the
 * account id and the IP address of the current session.
 */
public class Variables {

    protected static String versionName;
    /**
     * Stays -1 until setAccId is called.
     */
    private static int accountId = -1;
    private static String ipAddress;

    /**
     * Each new instance overwrites the process-wide version name.
     */
    public Variables(String version) {
        versionName = version;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setAccId(int id) {
        accountId = id;
    }

    /**
     * -1 while no account is logged in.
     */
    public static int getAccountIdVariable() {
        return accountId;
    }

    public static void setIp(String ip) {
        ipAddress = ip;
    }

    public static String getIpAddressVariable() {
        return ipAddress;
    }
}
