package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Asks to go back to the search screen.
 */
public class RequestRestoreSearchViewEvent {
}
