package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Event that signals the favorites list changed; it carries the number of favorites now.
 */
public class OnFavoritesListModifyEvent {
    private int favoritesCount;

    public OnFavoritesListModifyEvent(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }
}
