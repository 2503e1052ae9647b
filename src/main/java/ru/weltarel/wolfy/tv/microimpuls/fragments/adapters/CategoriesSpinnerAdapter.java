/*
 * Binds category rows from a cursor, using the name and color columns, into spinner views and
 * tints each row's icon with the category's colour. newView inflates the row layout for the closed
 * spinner. getDropDownView inflates the drop-down layout only when it has no recycled view, then
 * passes the view to getView as the view to use.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;

/**
 * Spinner adapter that shows each category name with an icon tinted in the
 * category color.
 */
public class CategoriesSpinnerAdapter extends FasterBaseAdapter {

    private final Context context;
    private final int rowLayoutResId;
    /**
     * rowLayoutResId is fixed, while this one can be changed through setDropDownViewResource.
     */
    private int dropDownLayoutResId;

    public CategoriesSpinnerAdapter(Context context, FasterAdapterDataSource dataSource) {
        super(context, dataSource);
        this.context =context;
        this.rowLayoutResId = R.layout.categories_spinner_row_transparent_bg;
        this.dropDownLayoutResId = R.layout.categories_spinner_row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
           String categoryText = cursor.getString(cursor.getColumnIndex("name"));

            TextView name=((TextView) view.findViewById(R.id.categoryRowName));

            name.setText(categoryText);
            // The selected state lets a TextView run a marquee if its layout asks for one.
            name.setSelected(true);

            String colorText=cursor.getString(cursor.getColumnIndex("color"));

            int color;
            try {
            // The colour text is stored without the leading '#', so FF0000 becomes #FF0000. Any
            // text parseColor rejects throws IllegalArgumentException, including null, which
            // becomes #null.
            color= Color.parseColor("#" + colorText);
            } catch (IllegalArgumentException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING, "Color category incorrect "+colorText);
                // Falls back to yellow and logs the bad text as a warning.
                color = Color.YELLOW;
            }

            ImageView categoryIcon = (ImageView) view.findViewById(R.id.categoryRowIcon);
            // The tint is applied as a colour filter, so one icon drawable serves every category.
            categoryIcon.setColorFilter(color);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        // Only a fresh view gets the drop-down layout; a recycled one is passed on as it is.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(dropDownLayoutResId, parent, false);
        } else {
            view = convertView;
        }

       return getView(position, view, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view=inflater.inflate(rowLayoutResId, parent, false);

        return view;
    }


    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param dropDownLayoutResId layout resource defining the drop down views
     */
    public void setDropDownViewResource(int dropDownLayoutResId) {
        this.dropDownLayoutResId = dropDownLayoutResId;
    }


}
