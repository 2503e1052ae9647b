/*
 * Logout request whose flag defaults to true, so the no-argument constructor also asks for an API
 * logout.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class RequestLogoutEvent {
    private boolean needApiLogoutRequest = true;

    public RequestLogoutEvent(boolean needApiLogoutRequest) {
        this.needApiLogoutRequest = needApiLogoutRequest;
    }

    public RequestLogoutEvent() {
    }

    public boolean isNeedApiLogoutRequest() {
        return needApiLogoutRequest;
    }
}
