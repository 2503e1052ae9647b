/*
 * Event carrying a Boolean that tells whether the categorized categories list loaded; subscribers
 * must allow for a null value.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategorizedTvCategoriesEvent {

    private Boolean categorizedCategoriesListLoaded;

    public OnLoadedCategorizedTvCategoriesEvent(Boolean categorizedCategoriesListLoaded) {
        this.categorizedCategoriesListLoaded = categorizedCategoriesListLoaded;
    }

    public Boolean getCategorizedCategoriesListLoaded() {
        return categorizedCategoriesListLoaded;
    }
}
