package com.zalmelix.psccforparents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Date range dialog: a "From" and a "To" date inside the range given by the SublimeOptions in the
 * "SUBLIME_OPTIONS" argument. OK hands the range (start never after end) to the callback.
 */
public class SublimePickerFragment extends DialogFragment {

    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    /* Not kept across recreation, so it may be null */
    public Callback callback;

    public SublimeOptions objOptions;
    public DatePicker dpFrom;
    public DatePicker dpTo;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.sublime_picker, container, false);

        objOptions = getArguments().getParcelable("SUBLIME_OPTIONS");

        dpFrom = vRoot.findViewById(R.id.dpFrom);
        dpTo   = vRoot.findViewById(R.id.dpTo);

        // Start at the dates picked before, else at today; both kept inside the allowed range.
        Calendar calStart = objOptions.getStartDate() != null ? objOptions.getStartDate() : Calendar.getInstance();
        Calendar calEnd   = objOptions.getEndDate() != null ? objOptions.getEndDate() : calStart;
        setupPicker(dpFrom, calStart);
        setupPicker(dpTo, calEnd);

        // A single date: only "From" is shown and it is used for both ends.
        if (!objOptions.canPickDateRange()) {
            vRoot.findViewById(R.id.tvTo).setVisibility(View.GONE);
            dpTo.setVisibility(View.GONE);
        }

        vRoot.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calFrom = getDate(dpFrom);
                Calendar calTo   = objOptions.canPickDateRange() ? getDate(dpTo) : getDate(dpFrom);
                if (calTo.before(calFrom)) {
                    Calendar calSwap = calFrom; calFrom = calTo; calTo = calSwap;
                }

                if (callback != null) {
                    callback.onDateTimeRecurrenceSet(new SelectedDate(calFrom, calTo), 0, 0, SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
                }
                dismiss();
            }
        });

        vRoot.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancelled();
                }
                dismiss();
            }
        });

        return vRoot;
    }

    /** Limits the picker to the options' range (0 = no limit) and shows the given day clamped into it. */
    public void setupPicker(DatePicker dp, Calendar calDate) {
        long lDate = calDate.getTimeInMillis();
        if (objOptions.getMaxDate() > 0) {
            dp.setMaxDate(objOptions.getMaxDate());
            lDate = Math.min(lDate, objOptions.getMaxDate());
        }
        if (objOptions.getMinDate() > 0) {
            dp.setMinDate(objOptions.getMinDate());
            lDate = Math.max(lDate, objOptions.getMinDate());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lDate);
        dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /** The picker's day at midnight, local time. */
    public Calendar getDate(DatePicker dp) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        return cal;
    }
}
