package com.syvato.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.syvato.R;

/**
 * Date dialog that forwards the picked date to the listener given through setArguments, at most
 * once per fragment instance.
 */
public class BirthDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int mMonth;
    private int mDay;
    private int mYear;
    private DatePickerDialog.OnDateSetListener mOnDateSetListener;
    /**
     * Cleared after the first forwarded date and never set back, so later picks on the same
     * instance are dropped.
     */
    private boolean mFirstCall = true;

    public BirthDatePickerFragment() {
    }

    public void setArguments(int year, int month, int day, DatePickerDialog.OnDateSetListener onDateSetListener) {

        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;

        this.mOnDateSetListener = onDateSetListener;
    }

    /**
     * Expects year, month and day joined by '-', e.g. "1990-4-15" gives year 1990, month 3 (April,
     * as DatePickerDialog counts months from 0), day 15.
     * Fewer than three parts throws ArrayIndexOutOfBoundsException; a non-numeric part throws
     * NumberFormatException.
     */
    public void setArguments(String date, DatePickerDialog.OnDateSetListener onDateSetListener) {

        String[] arrayOfDate = date.split("-");

        this.mYear = Integer.valueOf(arrayOfDate[0]);
        this.mMonth = Integer.valueOf(arrayOfDate[1]) - 1;
        this.mDay = Integer.valueOf(arrayOfDate[2]);

        this.mOnDateSetListener = onDateSetListener;
    }

    /**
     * Rebuilt by the system, after a rotation, the fragment has lost its date and listener, so it
     * closes; the birthday button opens a new one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mOnDateSetListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        datePickerDialog.setTitle(getResources().getString(R.string.epSetDate));

        //Set the styling
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BlueHoloTheme);

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Forward the chosen date only once, even if the dialog reports it several times
        if (mFirstCall) {
            // Do something with the date chosen by the user
            mFirstCall = false;
            // Throws NullPointerException if setArguments was never called, because the listener
            // is then null.
            mOnDateSetListener.onDateSet(view, year, month, day);
        }
    }
}
