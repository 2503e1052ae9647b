/*
 * Mutable event holding a response code, which is zero until setResponseCode is called.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class OnRegisterResponseEvent {
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
