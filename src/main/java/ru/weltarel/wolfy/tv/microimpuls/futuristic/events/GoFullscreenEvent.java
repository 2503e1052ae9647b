package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * The player went full screen.
 */
public class GoFullscreenEvent {
}
