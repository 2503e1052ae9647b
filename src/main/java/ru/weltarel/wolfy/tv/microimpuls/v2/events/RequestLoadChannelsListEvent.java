package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Asks to load the channel list.
 */
public class RequestLoadChannelsListEvent {
}
