/*
 * Lets an asymmetric grid lay out the items of another list adapter whose items are cursors, one
 * category card per position. getItem gives every position a fixed span of one column by one row.
 * Item count, ids and view types come straight from the wrapped adapter. getView reuses or
 * inflates a category card and writes the category name read from that position's cursor.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CardAdapterWrapper;

/**
 * The wrapped adapter is the only data source, and it is reachable from outside through
 * getWrappedAdapter.
 */
public class CategoriesAsymmetricViewAdapter extends BaseAdapter implements CardAdapterWrapper {

    private final LayoutInflater layoutInflater;
    private Context context;
    private ListAdapter wrappedAdapter;

    public CategoriesAsymmetricViewAdapter(Context context,  ListAdapter sourceAdapter) {
        this.context = context;
        this.wrappedAdapter = sourceAdapter;
        this.layoutInflater = LayoutInflater.from(context);
    }


    @Override
    public AsymmetricItem getItem(int position) {
        Cursor cursor = (Cursor) wrappedAdapter.getItem(position);

        // Every item takes exactly one column and one row, so the grid lays the cards out as a
        // regular grid. The parcel methods report no special contents and write nothing.
        return new AsymmetricItem() {

            @Override
            public int getColumnSpan() {
                return 1;
            }

            @Override
            public int getRowSpan() {
                return 1;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {

            }
        };
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        // Lets callers holding this wrapper reach the underlying cursor adapter, for example to
        // swap or read its data.
        return wrappedAdapter;
    }

    @Override
    public long getItemId(int position) {
        // Ids pass through unchanged, so selection and click ids match the wrapped adapter.
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = (Cursor) wrappedAdapter.getItem(position);

        // A recycled card is bound again; a card is inflated only when there is none.
        View cardView = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.card_category, parent, false);

        RowHolder rh = new RowHolder();

        rh.imageView = (ImageView) cardView.findViewById(R.id.imageView);
        rh.textView = (TextView) cardView.findViewById(R.id.imageText);

        // Text is set only when the position's cursor has at least one row. Only the first row is
        // read, so a cursor with several rows shows only the first name.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            int categoryId =
                    cursor.getInt(cursor.getColumnIndex("categoryId"));
            String name =
                    cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();

            rh.textView.setText(name);
        }
        return cardView;
    }

    private static class RowHolder {
        ImageView imageView;
        TextView textView;
    }

    @Override
    public int getCount() {
        // A null wrapped adapter makes the grid empty instead of failing here.
        return wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }
}
