/*
 * Event carrying the channel id that a play action starts with.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnPlayActionStartEvent {
    private int channelId;

    public OnPlayActionStartEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
