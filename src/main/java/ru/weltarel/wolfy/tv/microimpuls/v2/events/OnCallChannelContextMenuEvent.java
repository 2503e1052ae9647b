/*
 * Immutable event naming, by channel id, the channel whose context menu is requested.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class OnCallChannelContextMenuEvent {
    private final int channelId;

    public OnCallChannelContextMenuEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
