package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * The player left full screen, or is asked to.
 */
public class OutFullscreenEvent {
}
