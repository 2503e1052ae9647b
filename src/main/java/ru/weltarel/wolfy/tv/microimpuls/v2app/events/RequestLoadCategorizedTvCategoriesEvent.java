package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Asks to load the categorized-TV categories.
 */
public class RequestLoadCategorizedTvCategoriesEvent {
}
