package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Carries a connection callback to subscribe; no tag is set, so getTag returns null.
 */
public class SubscribeToActivityHelperRequestEvent {
    public static final String TAG_MAIN = "main";
    public static final String TAG_LOGIN = "login";

    private TvService.ServiceClient.ConnectionCallback callback;
    private String tag;

    public SubscribeToActivityHelperRequestEvent(TvService.ServiceClient.ConnectionCallback callback) {
        this.callback = callback;
    }

    public TvService.ServiceClient.ConnectionCallback getCallback() {
        return callback;
    }

    public String getTag() {
        return tag;
    }
}
