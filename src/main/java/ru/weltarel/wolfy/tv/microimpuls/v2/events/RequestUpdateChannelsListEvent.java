package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Asks to refresh the channel rows (the programme now on) from the server.
 */
public class RequestUpdateChannelsListEvent {
}
