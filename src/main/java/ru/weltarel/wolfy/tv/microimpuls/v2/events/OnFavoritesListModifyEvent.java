package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Event that signals the favorites list changed for one channel.
 */
public class OnFavoritesListModifyEvent {
    private int channelId;

    public OnFavoritesListModifyEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
