/*
 * Immutable request carrying the channel's parentControl value, its id, the stream URL and a
 * programme title. All four fields are final and set only in the constructor, so a receiver reads
 * them exactly as the sender built them.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Asks to play a channel's stream, after the parental check that its parentControl asks for.
 */
public class RequestStartPlayerEvent {
    private final int parentControl;
    private final int channelId;
    private final String url;
    private final String programTitle;

    public RequestStartPlayerEvent(int parentControl, int channelId, String url, String programTitle) {
        this.parentControl = parentControl;
        this.channelId = channelId;
        this.url = url;
        this.programTitle = programTitle;
    }

    public int getParentControl() {
        return parentControl;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getUrl() {
        return url;
    }

    public String getProgramTitle() {
        return programTitle;
    }
}
