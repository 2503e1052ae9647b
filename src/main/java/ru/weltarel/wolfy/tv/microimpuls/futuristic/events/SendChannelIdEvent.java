package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * The channel that the channel screen is to show.
 */
public class SendChannelIdEvent {
    private final int channelId;

    public SendChannelIdEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
