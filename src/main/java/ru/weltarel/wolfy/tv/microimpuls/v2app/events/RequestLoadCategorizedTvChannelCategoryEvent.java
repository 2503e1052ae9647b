/*
 * Immutable request to load one category's channels, carrying the category id and whether a
 * loading animation should show; CategorizedFragmentPresenter posts it on selection, refresh and
 * timed reload.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class RequestLoadCategorizedTvChannelCategoryEvent {
    private final int categoryId;
    private final boolean showLoadingAnim;

    public RequestLoadCategorizedTvChannelCategoryEvent(int categoryId, boolean showLoadingAnim) {
        this.categoryId = categoryId;
        this.showLoadingAnim = showLoadingAnim;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isShowLoadingAnim() {
        return showLoadingAnim;
    }
}
