/*
 * Binds channel rows from a cursor, using the channelName and icon columns, into spinner views
 * that show the channel's name and icon. newView inflates the item layout for the closed spinner.
 * getDropDownView inflates the drop-down layout only when there is no recycled view, then passes
 * the view to getView as the view to use. The icon cache flag given at construction goes to every
 * icon load.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;

/**
 * Spinner adapter that shows each channel name together with its icon.
 */
public class ChannelsSpinnerAdapter extends FasterBaseAdapter {

    private final Context context;
    private final int itemLayoutResId;
    private final boolean iconCacheEnabled;
    /**
     * Starts as the drop-down item layout and can be replaced through setDropDownViewResource;
     * only views inflated afterwards use the new layout.
     */
    private int dropDownLayoutResId;

    public ChannelsSpinnerAdapter(Context context, FasterAdapterDataSource dataSource, boolean iconCacheEnabled) {
        super(context, dataSource);
        this.context =context;
        this.itemLayoutResId = R.layout.channels_spinner_item;
        this.dropDownLayoutResId = R.layout.channels_dropdown_spinner_item;
        this.iconCacheEnabled = iconCacheEnabled;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
           // Returns early, leaving the view as it was, when the cursor is empty or past its last
           // row. Unlike the list adapter, this reads the current row and leaves the cursor open.
           if (cursor.isAfterLast() || cursor.getCount()<=0) {
               return;
           }
        String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
        String iconURL = cursor.getString(cursor.getColumnIndex("icon"));
        TextView name=((TextView) view.findViewById(R.id.spinnerText));
        ImageView channelIcon=((ImageView) view.findViewById(R.id.categoryRowIcon));
        name.setText(channelName);
        // A new worker is made on every bind, given the application context.
        IconViewWorker iconView=new IconViewWorker(context.getApplicationContext(), iconCacheEnabled);
        iconView.setIconFromCacheOrReload(channelIcon, iconURL);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        // Only a fresh view gets the drop-down layout; a recycled one is reused unchanged.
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
        View view=inflater.inflate(itemLayoutResId, parent, false);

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
