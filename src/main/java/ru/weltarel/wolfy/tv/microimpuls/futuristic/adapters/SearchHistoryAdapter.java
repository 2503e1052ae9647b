/*
 * Shows search history rows from a FasterBaseAdapter data source. Each row's delete control posts
 * a RequestDeleteSearchRow with that row's id on the bus; the adapter itself removes nothing.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestDeleteSearchRow;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * The search history: each row shows a query, which a tap runs again, and a delete control.
 */
public class SearchHistoryAdapter extends FasterBaseAdapter {

    public SearchHistoryAdapter(Context context, FasterAdapterDataSource dataSource) {
        super(context, dataSource);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching, because the list adds the view itself.
        return LayoutInflater.from(context).inflate(R.layout.search_history_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Copied out now because the base adapter closes the row cursor right after bindView; the
        // row must have _id and searchKeyText columns.
        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        ((TextView) view.findViewById(R.id.searchKeyText)).setText(cursor.getString(cursor.getColumnIndex("searchKeyText")));
        // Set again on every bind, because a recycled view still carries the previous row's
        // listener.
        view.findViewById(R.id.deleteSearchRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.postDefault(new RequestDeleteSearchRow(rowId));
            }
        });
    }
}
