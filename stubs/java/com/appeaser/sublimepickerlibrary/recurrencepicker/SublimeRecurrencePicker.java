// Stand-in for the SublimePicker library's SublimeRecurrencePicker (the library can't be had here).
// Only the recurrence option the picker callback passes; there is no recurrence picker.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    public enum RecurrenceOption { DOES_NOT_REPEAT }
}
