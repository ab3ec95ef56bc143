// Stand-in for the SublimePicker library's SublimeOptions (the library can't be had here).
// Only the members LeaveApplication and SublimePickerFragment use.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Picker options handed to SublimePickerFragment in a Bundle: the allowed date range, whether a
 * range (not a single day) may be picked, and the start/end dates to open on.
 */
public class SublimeOptions implements Parcelable {
    public enum Picker { DATE_PICKER }

    public static final int ACTIVATE_DATE_PICKER = 0x01;

    private Picker   pickerToShow      = Picker.DATE_PICKER;
    private int      iDisplayOptions   = ACTIVATE_DATE_PICKER;
    private boolean  bCanPickDateRange = false;
    // 0 means no limit
    private long     lMinDate          = 0;
    private long     lMaxDate          = 0;
    // null means not set
    private Calendar calStart          = null;
    private Calendar calEnd            = null;

    public SublimeOptions() { }

    public void setPickerToShow(Picker picker) {
        pickerToShow = picker;
    }

    public void setDisplayOptions(int displayOptions) {
        iDisplayOptions = displayOptions;
    }

    public void setCanPickDateRange(boolean canPickDateRange) {
        bCanPickDateRange = canPickDateRange;
    }

    public boolean canPickDateRange() {
        return bCanPickDateRange;
    }

    public void setDateRange(long minDate, long maxDate) {
        lMinDate = minDate;
        lMaxDate = maxDate;
    }

    public long getMinDate() {
        return lMinDate;
    }

    public long getMaxDate() {
        return lMaxDate;
    }

    public void setDateParams(Calendar startDate, Calendar endDate) {
        calStart = startDate;
        calEnd   = endDate;
    }

    public Calendar getStartDate() {
        return calStart;
    }

    public Calendar getEndDate() {
        return calEnd;
    }

    /* Parcelable: calendars travel as milliseconds, -1 standing for "not set" */
    private SublimeOptions(Parcel in) {
        pickerToShow      = Picker.values()[in.readInt()];
        iDisplayOptions   = in.readInt();
        bCanPickDateRange = in.readInt() == 1;
        lMinDate          = in.readLong();
        lMaxDate          = in.readLong();
        calStart          = readCalendar(in);
        calEnd            = readCalendar(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(pickerToShow.ordinal());
        out.writeInt(iDisplayOptions);
        out.writeInt(bCanPickDateRange ? 1 : 0);
        out.writeLong(lMinDate);
        out.writeLong(lMaxDate);
        out.writeLong(calStart == null ? -1 : calStart.getTimeInMillis());
        out.writeLong(calEnd == null ? -1 : calEnd.getTimeInMillis());
    }

    private static Calendar readCalendar(Parcel in) {
        long lMillis = in.readLong();
        if (lMillis == -1) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lMillis);
        return cal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
