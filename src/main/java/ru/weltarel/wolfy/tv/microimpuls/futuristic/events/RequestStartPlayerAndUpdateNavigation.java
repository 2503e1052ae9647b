/*
 * Asks for the player to start, as the parent event does, and can carry one more event object
 * along for the receiver to act on, such as a navigation update.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

import android.support.annotation.Nullable;

import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;

/**
 * If You need to update some event - You can pass event from accompanyingEvent parameter
 */
public class RequestStartPlayerAndUpdateNavigation extends RequestStartPlayerEvent{

    /**
     * May be null when no second event goes with the request. It is handed back unchanged by the
     * getter.
     */
    private final Object accompanyingEvent;

    public RequestStartPlayerAndUpdateNavigation(
                                                int parentControl,
                                                 int channelId,
                                                 String url,
                                                 String programTitle,
                                                 @Nullable Object accompanyingEvent) {
        super(parentControl, channelId, url, programTitle);
        this.accompanyingEvent = accompanyingEvent;
    }

    @Nullable
    public Object getAccompanyingEvent() {
        return accompanyingEvent;
    }
}
