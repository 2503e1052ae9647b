package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Asks to show the categories screen.
 */
public class DisplayCategoriesEvent {
}
