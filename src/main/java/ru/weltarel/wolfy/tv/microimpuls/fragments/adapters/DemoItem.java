/*
 * Holds one grid card's span, position, and channel and program display data for the asymmetric
 * grid. Only the column span, row span and position are written to and read from a Parcel, in that
 * order. An item rebuilt from a Parcel therefore has null names and URL and zero times.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

public class DemoItem implements AsymmetricItem {

    private int columnSpan;
    
    private String channelName;
    private String iconURL;
    private int rowSpan;
    /**
     * AsymmetricViewAdapter passes the channel id here.
     */
    private int position;
    private String programName;
    /**
     * Seconds since the epoch, as read from the cursor.
     */
    private long programBeginTime;
    private long programEndTime;


    /**
     * @param columnSpan Number of columns this view spans
     * @param rowSpan Number of rows this view spans
     * @param position Position within the adapter backing data
     */
    public DemoItem(int columnSpan, int rowSpan, int position,String iconURL,
                    String channelName,String program,long programBeginTime,long programEndTime) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.position = position;
        this.iconURL=iconURL;
        this.channelName=channelName;
        this.programName=program;
        this.programBeginTime=programBeginTime;
        this.programEndTime=programEndTime;
    }

    public DemoItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The read order must match the write order in writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getChannelName() {
        return channelName;
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    public String getIconURL() {
        return iconURL;
    }

    public int getPosition() {
        return position;
    }

    public long getProgramBeginTime() {
        return programBeginTime;
    }

    public long getProgramEndTime() {
        return programEndTime;
    }

    public String getProgramName() {
        return programName;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }



    @Override
    public String toString() {
        // The row span comes before the column span: position 7 spanning 1 row and 2 columns gives
        // "7: 1x2".
        return String.format("%s: %sx%s", position, rowSpan, columnSpan);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
    }

    /**
     * The creator that Parcelable requires; it rebuilds items through the Parcel constructor.
     */
    public static final Parcelable.Creator<DemoItem> CREATOR =
            new Parcelable.Creator<DemoItem>() {
                @Override
                public DemoItem createFromParcel(@NonNull Parcel in) {
                    return new DemoItem(in);
                }

                @Override
                @NonNull
                public DemoItem[] newArray(int size) {
                    return new DemoItem[size];
                }
            };
}
