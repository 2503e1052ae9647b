/*
 * Adapts a wrapped ListAdapter, whose items are Cursors each read from their first row, into card
 * views for an asymmetric grid. getItem turns one cursor into a DemoItem with a fixed 1x1 span.
 * getView renders that item: the channel name, an HTML program label with the start time in bold,
 * a progress bar of elapsed program time, and a preview image loaded with Picasso. The count, ids
 * and view types come straight from the wrapped adapter, which getWrappedAdapter also exposes.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

public class AsymmetricViewAdapter extends BaseAdapter implements
        CardAdapterWrapper {
    private final LayoutInflater inflater;

    private ListAdapter wrappedAdapter;
    private Context context;

    private @Nullable final DBHelper dbHelper;
    private final SimpleDateFormat timeFormat;
    /**
     * The card layout; the three-argument constructor replaces it.
     */
    private int itemLayoutResId = R.layout.card_channel;
    public AsymmetricViewAdapter(final Context context, ListAdapter wrappedAdapter) {
        this.context = context;
        this.wrappedAdapter = wrappedAdapter;
        this.inflater = LayoutInflater.from(context);
        // Hours and minutes on a 24-hour clock, in the device's current time zone.
        this.timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(Calendar.getInstance().getTimeZone());

        dbHelper = DBHelper.getInstance();
    }
    public AsymmetricViewAdapter(final Context context, ListAdapter wrappedAdapter, @LayoutRes int layoutId) {
        this(context,wrappedAdapter);
        this.itemLayoutResId = layoutId;
    }

    /**
     * Times are seconds since the epoch, hence the multiplication by 1000. Only the start is
     * shown, but both times must be positive. For example, a start at 18:30 with the name News
     * gives "<b>18:30</b>  News", an empty name gives "<b>18:30</b>", and a zero start or end
     * gives just "News".
     */
    private String buildProgramLabel(String programName, long begin, long end) {
        StringBuilder programTitleBuilder = new StringBuilder();
        if (begin > 0 && end >0) {
            programTitleBuilder.append("<b>");
            programTitleBuilder.append(timeFormat.format(new Date(begin * 1000)));
            programTitleBuilder.append("</b>");
            if (!programName.equals("")) {
                programTitleBuilder.append("  ");
            }
        }

        if (!"".equals(programName)) {
            programTitleBuilder.append(programName);
        }
        return programTitleBuilder.toString();
    }
    @Override
    public int getCount() {
        // A null wrapped adapter reports zero items.
        return wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
    }

    @Override
    public DemoItem getItem(int position) {
        int columnSpan= 1;
        int rowSpan  = 1;
        int channelId;
        String iconURL;
        String channelName;
        String programName;
        long programBeginTime;
        long programEndTime;
        // The wrapped item must be a Cursor, and only its first row is read.
        Cursor demoCursor = (Cursor) wrappedAdapter.getItem(position);

        demoCursor.moveToFirst();
        channelId = demoCursor.getInt(demoCursor.getColumnIndex("channelId"));
        channelName = demoCursor.getString(demoCursor.getColumnIndex("channelName"));
        programName = demoCursor.getString(demoCursor.getColumnIndex("programName"));
        programBeginTime = demoCursor.getLong(demoCursor.getColumnIndex("programBeginTime"));
        programEndTime = demoCursor.getLong(demoCursor.getColumnIndex("programEndTime"));
        iconURL = demoCursor.getString(demoCursor.getColumnIndex("program_preview_url"));
        // The cursor is closed after reading, so each getItem call needs a cursor it may close;
        // getView calls getItem on every bind.
        demoCursor.close();
        // The channel id goes into DemoItem's position argument, so getPosition returns the
        // channel id.
        return new DemoItem(columnSpan, rowSpan, channelId, iconURL, channelName, programName, programBeginTime, programEndTime);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The current time in seconds, to match the program times.
        long nowEpochInSeconds= Calendar.getInstance().getTimeInMillis()/1000;
        DemoItem item = getItem(position);
        // Reuses the recycled view when one is given, otherwise inflates the card layout.
        convertView = (convertView == null ? inflater.inflate(
                itemLayoutResId, parent, false) : convertView);


        ((TextView) convertView.findViewById(R.id.channelName)).setText(item
                .getChannelName());
        ((TextView) convertView.findViewById(R.id.programName)).setText(Html.fromHtml(buildProgramLabel(item.getProgramName(), item.getProgramBeginTime(), item.getProgramEndTime())));

        ImageView channelImage=(ImageView)convertView.findViewById(R.id.channelImage);
        ProgressBar seenProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        /*program begin and end are in seconds since the epoch*/
        long begin = item.getProgramBeginTime();
        long end = item.getProgramEndTime();
        // For example, begin 1000, end 4600 and now 2800 give a maximum of 3600 and a secondary
        // progress of 1800, a half-filled bar. The spans are cast to int.
        seenProgressBar.setMax((int) (end - begin));
        seenProgressBar.setSecondaryProgress((int) (nowEpochInSeconds - begin));

        final String iconUrl=item.getIconURL();
        // A null or empty URL shows the banner without any network load.
        if(iconUrl!=null && !"".equals(iconUrl)) {
            // The banner serves as both placeholder and error image, and a failed load is only
            // logged.
            Picasso.with(context).load(iconUrl).error(R.drawable.banner).placeholder(R.drawable.banner).into(channelImage,new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Log.v("Picasso", "Could not fetch image " + iconUrl);
                }
            });
        }
        else {
            channelImage.setImageResource(R.drawable.banner);
        }

        return convertView;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

}
