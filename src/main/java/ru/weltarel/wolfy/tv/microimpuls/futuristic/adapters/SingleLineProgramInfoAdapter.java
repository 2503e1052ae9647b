package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of plain text, such as a status message, in a list with sticky headers; the rows have no
 * header of their own.
 */
public class SingleLineProgramInfoAdapter<T> extends ArrayAdapter<T> implements StickyListHeadersAdapter {

    public SingleLineProgramInfoAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // An empty view, so no header shows.
        return new View(getContext());
    }

    @Override
    public long getHeaderId(int position) {
        // All rows share one header id, so the list treats them as a single section.
        return 0;
    }
}
