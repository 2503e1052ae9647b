package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.database.Cursor;

/**
 * Values read from the first row of a query cursor. The defaults (-1 ids, empty strings) remain
 * when the cursor is null or has no row.
 */
public class ChannelRow {
    String url = "";
    int channelId = -1;
    int parentControl = -1;
    String programName = "";

    public ChannelRow(Cursor row) {
        // Reads the first row whatever the cursor's current position is.
        if (row == null || !row.moveToFirst()) {
            return;
        }
        this.url = row.getString(row.getColumnIndex("url"));
        this.channelId = row.getInt(row.getColumnIndex("channelId"));
        this.parentControl = row.getInt(row.getColumnIndex("parentControl"));
        this.programName = row.getString(row.getColumnIndex("programName"));
    }

    public int getChannelId() {
        return channelId;
    }

    public int getParentControl() {
        return parentControl;
    }

    public String getProgramTitle() {
        return programName;
    }

    public String getUrl() {
        return url;
    }
}
