/*
 * Fills the rows of a program schedule list from a cursor. newView inflates the row layout and
 * stores its child views in a ViewHolder tag. getView moves the shared cursor mRowIds to the row
 * position, reuses the recycled view if there is one, and calls bindView. bindView reads the
 * program name, begin and end times in seconds, the record flag and the play URL. From these it
 * sets the start time text, a progress bar for an airing program and the play icon state. getItem
 * returns that same cursor, so a caller must read it before the cursor is moved again.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;

public class ProgramsListAdapter extends FasterBaseAdapter {
    private final Context context;

    protected LayoutInflater mInflater;
    private final int layoutResId;

    /**
     * Set only through the four-argument constructor; when true, bindView overrides the click and
     * icon state of every row.
     */
    private boolean clickDisabled = false;

    /**
     * Holds the row's child views, found once in newView and attached as the view tag. bindView
     * casts the tag back to this type, so it needs views created by newView.
     */
    private static class ViewHolder {
        TextView startTimeView;
        TextView nameView;
        ProgressBar progressView;
        ImageView playView;
    }

    public ProgramsListAdapter(Context ctx, int layoutResourceId,
                               FasterAdapterDataSource dataSource) {
        super(ctx, dataSource);
        if (ctx != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            prefs.getInt("deviceTimeOffset", 0);
        }
        this.context = ctx;
        mInflater = LayoutInflater.from(this.context);
        layoutResId = layoutResourceId;
    }

    public ProgramsListAdapter(Context ctx, int layoutResourceId,
                               FasterAdapterDataSource dataSource, boolean clickDisabled) {
        this(ctx, layoutResourceId, dataSource);
        this.clickDisabled = clickDisabled;
    }

    /**
     * Both bounds are exclusive: with begin 1000 and end 4600, now 1000 or 4600 counts as not
     * airing and only 1001 to 4599 do.
     */
    private boolean isAiring(long now, long begin, long end) {
        return (now > begin && now < end);
    }

    @Override
    public void bindView(View v, Context ctx, Cursor c) {
        // A null or exhausted cursor returns without touching the view, so a recycled row keeps
        // its previous content.
        if (c == null) {
            return;
        }
        if (c.isAfterLast()) {
            return;
        }

        ViewHolder vh = (ViewHolder) v.getTag();
        // Columns are looked up by name on every bind. The times are stored in seconds, as the
        // later multiplication by 1000 shows.
        String name = c.getString(c.getColumnIndex("programName"));
        long beginTime = c.getLong(c.getColumnIndex("programBeginTime"));
        long endTime = c.getLong(c.getColumnIndex("programEndTime"));
        int hasRecord = c.getInt(c.getColumnIndex("hasRecord"));
        String urlForPlay = c.getString(c.getColumnIndex("url"));

        // A new formatter is built for each row and uses the device's current default time zone
        // for the HH:mm start time.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getDefault());

        // Milliseconds are divided by 1000 so the current time is in the same seconds unit as the
        // stored times.
        long currentTime = new Date().getTime() / 1000;

        vh.nameView.setText(name);
        vh.startTimeView.setText(dateFormat.format(beginTime * 1000));
        // Программа идёт сейчас
        if (isAiring(currentTime, beginTime, endTime)) {
            vh.progressView.setVisibility(View.VISIBLE);
            // Длительность
            vh.progressView.setMax((int) (endTime - beginTime));
            /*Текущее состояние*/
            vh.progressView.setProgress((int) (currentTime - beginTime));
            // An airing program gets a yellow play icon, which the recorded branch below clears
            // again for recycled rows.
            vh.playView.setColorFilter(Color.YELLOW);
            vh.playView.setVisibility(View.VISIBLE);
            v.setClickable(false);
        } else {
            // A past or future program shows an untinted play icon only when it has a record flag
            // and a non-empty URL.
            if (hasRecord != 0 && !urlForPlay.equals("")) {
                vh.playView.clearColorFilter();
                vh.playView.setVisibility(View.VISIBLE);
                v.setClickable(false);
            } else {
                // INVISIBLE keeps the icon's space in the layout, unlike the GONE used when clicks
                // are disabled.
                vh.playView.setVisibility(View.INVISIBLE);
                v.setClickable(true);
            }
            vh.progressView.setVisibility(View.GONE);
        }
        // This runs last, so it wins over the click and icon state set by either branch above.
        if (clickDisabled) {
            v.setClickable(false);
            vh.playView.setVisibility(View.GONE);
        }
    }

    @Override
    public Object getItem(int position) {
        // Each position returns the same cursor object, moved to that row; holding it and reading
        // it later gives whatever row it was moved to since.
        mRowIds.moveToPosition(position);
        return mRowIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no cursor, the recycled view, or null, is returned unbound.
        if (mRowIds != null) {
            mRowIds.moveToPosition(position);
            if (convertView == null) {
                convertView = newView(context, mRowIds, parent);
            }
            bindView(convertView, context, mRowIds);
        }
        return convertView;
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup parent) {
        View v = mInflater.inflate(layoutResId, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.startTimeView = (TextView) v.findViewById(R.id.programStartTime);
        vh.nameView = (TextView) v.findViewById(R.id.programName);
        vh.progressView = (ProgressBar) v.findViewById(R.id.progressBar);
        vh.playView = (ImageView) v.findViewById(R.id.playStream);
        v.setTag(vh);
        return v;
    }
}
