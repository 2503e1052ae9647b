/*
 * Event carrying a Boolean that tells whether the channels list finished loading; the value itself
 * may be null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnChannelsListLoadedEvent {

    private Boolean channelsListLoaded;

    public OnChannelsListLoadedEvent(Boolean channelsListLoaded) {
        this.channelsListLoaded = channelsListLoaded;
    }

    public Boolean getChannelsListLoaded() {
        return channelsListLoaded;
    }
}
