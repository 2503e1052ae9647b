package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Asks to go back to the categories screen.
 */
public class RequestRestoreCategoriesViewEvent {
}
