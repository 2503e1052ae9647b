/*
 * Binds channel rows into list items that show the channel icon and name, a program label with
 * start and end times, a progress bar of elapsed program time, and an archive icon. newView
 * inflates the given layout and stores a ViewHolder in the view's tag. bindView reads that holder
 * back, so every view it binds must come from newView. Each bind reads the cursor's first row,
 * closes the cursor, and rewires the archive icon to post a sticky request event for that channel.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ChannelsListAdapter extends FasterBaseAdapter {
    /**
     * Caches the child views found once in newView, so bindView avoids repeated lookups.
     */
    private static class ViewHolder {
        ImageView channelIcon;
        TextView channelNameView, programNameView;
        ProgressBar progressBar;
        ImageView archiveIcon;
    }
    private  final boolean iconCacheEnabled;
    private final int layoutResId;
	/**
	 * An offset in seconds read once at construction; later changes to the preference are not seen
	 * by this adapter.
	 */
	final int timeOffset;
	protected final LayoutInflater inflater;
    private final SimpleDateFormat timeFormat;

	public ChannelsListAdapter(Context ctx, int layoutResId, FasterAdapterDataSource dataSource, boolean iconCacheEnabled) {
		super(ctx, dataSource);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		timeOffset=pref.getInt("deviceTimeOffset",0);

		inflater=LayoutInflater.from(ctx);
        this.layoutResId=layoutResId;
        this.iconCacheEnabled = iconCacheEnabled;
        // Hours and minutes on a 24-hour clock, in the device's current time zone.
        this.timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(Calendar.getInstance().getTimeZone());
	}

    /**
     * Times are seconds, hence the multiplication by 1000. For example, 18:00 to 19:00 with the
     * name News gives "18:00 - 19:00 - News", an empty name gives "18:00 - 19:00", and a zero
     * begin or end gives just the name.
     */
    private String buildProgramLabel(String programName, long begin, long end) {
        StringBuilder programTitleBuilder = new StringBuilder();
        if (begin > 0 && end > 0) {
            programTitleBuilder.append(timeFormat.format(new Date(begin * 1000)));
            programTitleBuilder.append(" - ");
            programTitleBuilder.append(timeFormat.format(new Date(end * 1000)));
            if (!programName.equals("")) {
                programTitleBuilder.append(" - ");
            }
        }

        if (!"".equals(programName)) {
            programTitleBuilder.append(programName);
        }
        return programTitleBuilder.toString();
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        final long now = Calendar.getInstance().getTimeInMillis()/1000;
        String iconUrl;
        long begin, end;
        int channelId, hasRecord;
        String channelName, programName, programTitle;
        ViewHolder holder = (ViewHolder) view.getTag();

        // An empty cursor leaves the recycled view showing whatever it bound before.
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
            channelName = cursor.getString(cursor.getColumnIndex("channelName"));
            programName = cursor.getString(cursor.getColumnIndex("programName"));
            begin = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
            end = cursor.getLong(cursor.getColumnIndex("programEndTime"));
            hasRecord = cursor.getInt(cursor.getColumnIndex("has_record"));
            iconUrl = cursor.getString(cursor.getColumnIndex("icon"));
            // The listener is replaced on every bind, so a recycled row posts its current
            // channel's id rather than an earlier one.
            holder.archiveIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(channelId));
				}
			});
            // The cursor is closed once its values are read; nothing below touches it.
            cursor.close();

            programTitle = buildProgramLabel(programName, begin, end);

            // Uses primary progress here. For example, begin 18:00, end 19:00 and now 18:15 give a
            // maximum of 3600 and a progress of 900.
            holder.progressBar.setMax((int)(end-begin));
            holder.progressBar.setProgress((int) (now - begin));
            holder.channelNameView.setText(channelName);
            holder.programNameView.setText(programTitle);

            // No tint when a recording exists. Otherwise the icon is grey when the program has no
            // start time, or a fixed colour when it has one.
            if (hasRecord == 1) {
                holder.archiveIcon.setColorFilter(null);
            }
            else {
                if (begin <= 0) {
                    holder.archiveIcon.setColorFilter(Color.GRAY);
                } else {
                    holder.archiveIcon.setColorFilter(Color.parseColor("#F7E650"));
                }

            }

            // A null or empty URL shows the blank icon. Otherwise a new worker, built with the
            // application context and the cache flag given at construction, loads the icon.
            if(TextUtils.isEmpty(iconUrl)) {
                holder.channelIcon.setImageResource(R.drawable.channel_blank_icon);
            }
            else {
                IconViewWorker iconView = new IconViewWorker(context.getApplicationContext(), iconCacheEnabled);
                iconView.setIconFromCacheOrReload(holder.channelIcon, iconUrl);

            }
        }
    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(layoutResId, parent, false);
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.channelIcon = (ImageView) view.findViewById(R.id.channelIcon);
		viewHolder.channelNameView = (TextView) view.findViewById(R.id.channelName);
		viewHolder.programNameView = (TextView) view.findViewById(R.id.programName);
		viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		viewHolder.archiveIcon = (ImageView) view.findViewById(R.id.hasArchiveIcon);
		view.setTag(viewHolder);

		return view;
	}

}
