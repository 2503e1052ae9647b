/*
 * Wraps a portal settings Bundle and reads its error code from the "portal_error_response" int
 * once, at construction. A null bundle, or a bundle without that key, leaves the code at -1, which
 * matches none of the status constants 0, 1 and 2.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.os.Bundle;

public class OnLoadedPortalSettingsEvent {
    public static final int STATUS_OK = 0;
    public static final int STATUS_DEVICE_NOT_FOUND = STATUS_OK + 1;
    public static final int STATUS_DEVICE_SETTINGS_NOT_FOUND = STATUS_OK + 2;

    private Bundle portalSettingsBundle;
    private int portalSettingsErrorCode = -1;

    public OnLoadedPortalSettingsEvent(Bundle portalSettingsBundle) {
        this.portalSettingsBundle = portalSettingsBundle;
        if (this.portalSettingsBundle != null)
            portalSettingsErrorCode = portalSettingsBundle.getInt("portal_error_response", -1);
    }

    public Bundle getPortalSettingsBundle() {
        return portalSettingsBundle;
    }

    public int getPortalSettingsErrorCode() {
        return portalSettingsErrorCode;
    }
}
