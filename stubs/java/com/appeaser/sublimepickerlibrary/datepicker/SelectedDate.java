// Stand-in for the SublimePicker library's SelectedDate (the library can't be had here).
// Only the members LeaveApplication and SublimePickerFragment use.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/** A picked date range; start and end are the same day for a single date. */
public class SelectedDate {
    private final Calendar calStart;
    private final Calendar calEnd;

    public SelectedDate(Calendar startDate, Calendar endDate) {
        calStart = startDate;
        calEnd   = endDate;
    }

    public Calendar getStartDate() {
        return calStart;
    }

    public Calendar getEndDate() {
        return calEnd;
    }
}
