package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The categorized-TV categories could not be loaded.
 */
public class OnCategorizedTvCategoriesLoadingError {
}
