/*
 * Immutable event pairing a category id with a flag telling whether that category's channels
 * loaded; the constructor takes the flag first and the id second.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategorizedTvChannelsEvent {
    private final int categoryId;
    private final boolean channelsListLoaded;

    public OnLoadedCategorizedTvChannelsEvent(boolean channelsListLoaded, int categoryId) {
        this.channelsListLoaded = channelsListLoaded;
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isChannelsListLoaded() {
        return channelsListLoaded;
    }
}
