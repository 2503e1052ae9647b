/*
 * Event carrying a Boolean that tells whether the categories list loaded; it may be null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategoriesListEvent {

    private Boolean categoriesListLoaded;

    public OnLoadedCategoriesListEvent(Boolean categoriesListLoaded) {
        this.categoriesListLoaded = categoriesListLoaded;
    }

    public Boolean getCategoriesListLoaded() {
        return categoriesListLoaded;
    }
}
