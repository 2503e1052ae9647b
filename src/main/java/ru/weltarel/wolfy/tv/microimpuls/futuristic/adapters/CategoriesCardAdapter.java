/*
 * Builds category cards from cursor rows through the base adapter's split between inflating and
 * binding. newView inflates the card layout once and keeps its image and text views in a holder
 * stored as the view's tag. bindView takes that holder back from the tag and writes the category
 * name into it, so it must only receive views that newView created.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

/**
 * Categories card adapter
 */
public class CategoriesCardAdapter extends FasterBaseAdapter {

    protected final LayoutInflater mInflater;

    private final int listItemResource;


    /**
     * Public constructor
     *
     * @param context Context in which we will work
     */
    public CategoriesCardAdapter(Context context, FasterAdapterDataSource fasterAdapterDataSource) {
        super(context, fasterAdapterDataSource);

        mInflater = LayoutInflater.from(context);
        listItemResource = R.layout.card_category;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // parent is passed with attachToRoot false, so the card gets the parent's layout params
        // but is added to it by the list, not here.
        final View cell = mInflater.inflate(listItemResource, parent, false);
        final RowHolder rh = new RowHolder();

        rh.imageView = (ImageView) cell.findViewById(R.id.imageView);
        // The text view id comes from a different R class than the layout and image id.
        rh.textView = (TextView) cell.findViewById(
                ru.weltarel.wolfy.tv.microimpuls.R.id.textView);

        // The holder in the tag is what bindView casts back. A view without this tag would fail
        // that cast.
        cell.setTag(rh);

        return cell;

    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final RowHolder rh = (RowHolder) view.getTag();

        // An empty cursor leaves the card's previous text, so a reused card keeps its old name.
        // Otherwise the name comes from the first row only.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            int categoryId =
                    cursor.getInt(cursor.getColumnIndex("categoryId"));
            String name =
                    cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();

            rh.textView.setText(name);
        }

    }

    /**
     * Private class to store each card's views
     */
    private static class RowHolder {
        ImageView imageView;

        TextView textView;

    }
}
