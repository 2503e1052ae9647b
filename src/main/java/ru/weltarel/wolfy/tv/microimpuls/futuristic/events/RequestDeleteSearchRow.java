package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Asks to delete one row of the search history.
 */
public class RequestDeleteSearchRow {
    private final long searchRowId;

    /**
     * searchRowId is the row's _id in the search history.
     */
    public RequestDeleteSearchRow(long searchRowId) {
        this.searchRowId = searchRowId;
    }

    public long getSearchRowId() {
        return searchRowId;
    }
}
