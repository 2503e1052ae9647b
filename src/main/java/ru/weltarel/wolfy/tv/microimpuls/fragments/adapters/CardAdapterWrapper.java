package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.widget.ListAdapter;

/**
 * A card grid's adapter that wraps the adapter of the rows it shows.
 */
public interface CardAdapterWrapper {
    /**
     * The inner adapter, for code that needs the rows' own adapter instead of the card grid's.
     */
    ListAdapter getWrappedAdapter();
}
