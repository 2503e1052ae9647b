/*
 * Carries the TvService connection callback to be removed; it mirrors the subscribe request event,
 * which holds the same callback type.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class UnsubscribeFromActivityHelperRequestEvent {
    private TvService.ServiceClient.ConnectionCallback callback;

    public UnsubscribeFromActivityHelperRequestEvent(TvService.ServiceClient.ConnectionCallback callback) {
        this.callback = callback;
    }

    public TvService.ServiceClient.ConnectionCallback getCallback() {
        return callback;
    }
}
