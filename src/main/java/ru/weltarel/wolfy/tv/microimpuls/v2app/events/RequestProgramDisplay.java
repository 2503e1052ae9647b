/*
 * Deprecated event carrying a channel id for a program display request.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

@Deprecated
public class RequestProgramDisplay {
    private int channelId;

    public RequestProgramDisplay(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
