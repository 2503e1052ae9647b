package ru.weltarel.wolfy.tv.appcore.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter over a cursor of row ids: it keeps only the ids, and reads each row by its id
 * when the row is shown. getItem gives that row as a new cursor, which the caller closes.
 */
public abstract class FasterBaseAdapter extends BaseAdapter {

    /**
     * Where the rows come from: the ids of all rows in order (each in the first column), and one
     * row by its id.
     */
    public interface FasterAdapterDataSource {
        Cursor getRowById(long id);

        Cursor getRowIds();
    }

    protected final Context mContext;
    protected Cursor mRowIds;
    private final FasterAdapterDataSource dataSource;

    public FasterBaseAdapter(Context context, FasterAdapterDataSource dataSource) {
        mContext = context;
        this.dataSource = dataSource;
        mRowIds = dataSource.getRowIds();
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public int getCount() {
        // No id cursor counts as an empty list.
        return mRowIds == null ? 0 : mRowIds.getCount();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.getRowById(getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        // Gives -1 for a position outside the ids or when there is no id cursor, and getItem then
        // passes -1 to getRowById.
        if (mRowIds == null || !mRowIds.moveToPosition(position)) return -1;
        return mRowIds.getLong(0);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the rows themselves, so a row keeps its id across notifyDataSetChanged.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each shown row opens its own cursor, which is closed in finally even when binding
        // throws. A view must not keep that cursor after bindView.
        Cursor row = (Cursor) getItem(position);
        try {
            // Puts the cursor on its row before newView and bindView read it.
            row.moveToFirst();
            if (convertView == null) {
                convertView = newView(mContext, row, parent);
            }
            bindView(convertView, mContext, row);
        } finally {
            row.close();
        }
        return convertView;
    }

    /**
     * Reads the row ids again, so that added, removed and changed rows show.
     */
    @Override
    public void notifyDataSetChanged() {
        Cursor old = mRowIds;
        mRowIds = dataSource.getRowIds();
        // The old ids are closed only after the new ones replace them. They are not closed when
        // the source gives back the same cursor, since that would close the ids in use.
        if (old != null && old != mRowIds) old.close();
        super.notifyDataSetChanged();
    }
}
