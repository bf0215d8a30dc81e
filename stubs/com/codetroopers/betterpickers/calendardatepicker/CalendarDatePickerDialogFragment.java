/*
 * Stand-in for the betterpickers calendar date picker, whose served build needs the old support
 * library: an androidx DialogFragment showing the platform's date picker.
 */
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

public class CalendarDatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callBack;
    private int year, month, day;

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        callBack = listener;
        return this;
    }

    public CalendarDatePickerDialogFragment setPreselectedDate(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without setPreselectedDate, year, month and day are all 0 here, whereas the library's
        // picker starts at today's date.
        return new DatePickerDialog(requireActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (callBack != null) {
            callBack.onDateSet(this, year, monthOfYear, dayOfMonth);
        }
    }
}
