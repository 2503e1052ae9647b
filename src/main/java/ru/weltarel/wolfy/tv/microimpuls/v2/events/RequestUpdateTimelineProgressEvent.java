package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Asks to redraw the progress of the programmes now on.
 */
public class RequestUpdateTimelineProgressEvent {
}
