package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Asks to load the channel categories.
 */
public class RequestLoadingCategoriesListEvent {
}
