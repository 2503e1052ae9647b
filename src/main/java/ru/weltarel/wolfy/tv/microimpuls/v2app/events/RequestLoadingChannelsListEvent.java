package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Asks to load the channel list.
 */
public class RequestLoadingChannelsListEvent {
}
