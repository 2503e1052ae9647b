/*
 * Immutable event carrying a channel id; toString gives the class's full name, a space, then the
 * id.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestProgramShowStickyEvent {
    private final int channelId;

    public RequestProgramShowStickyEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        return RequestProgramShowStickyEvent.class.getName() + " " + channelId;
    }
}
