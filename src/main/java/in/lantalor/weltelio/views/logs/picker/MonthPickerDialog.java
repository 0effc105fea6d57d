package in.lantalor.weltelio.views.logs.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import in.weltelio.R;

/**
 * Picks a month and a year between a lowest and a highest date and hands them (month zero-based,
 * as in Calendar.MONTH) to its OnMonthYearSetListener.
 */
public class MonthPickerDialog extends DialogFragment {

    public interface OnMonthYearSetListener {
        void onMonthYearChanged(int year, int month);
    }

    private OnMonthYearSetListener listener;
    private NumberPicker monthPicker, yearPicker;

    public static MonthPickerDialog newInstance(int year, int month, long minDate, long maxDate) {
        MonthPickerDialog dialog = new MonthPickerDialog();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putLong("min_date", minDate);
        args.putLong("max_date", maxDate);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnMonthYearSetListener(OnMonthYearSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar min = Calendar.getInstance(), max = Calendar.getInstance();
        min.setTimeInMillis(getArguments().getLong("min_date"));
        max.setTimeInMillis(getArguments().getLong("max_date"));
        monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        monthPicker.setValue(getArguments().getInt("month"));
        yearPicker = new NumberPicker(getActivity());
        yearPicker.setMinValue(min.get(Calendar.YEAR));
        yearPicker.setMaxValue(max.get(Calendar.YEAR));
        yearPicker.setValue(getArguments().getInt("year"));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(monthPicker);
        layout.addView(yearPicker);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_by_month)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = yearPicker.getValue(), month = monthPicker.getValue();
                        // A month outside the bounds is moved to the nearest bound.
                        if (year * 12 + month < min.get(Calendar.YEAR) * 12 + min.get(Calendar.MONTH)) month = min.get(Calendar.MONTH);
                        if (year * 12 + month > max.get(Calendar.YEAR) * 12 + max.get(Calendar.MONTH)) month = max.get(Calendar.MONTH);
                        if (listener != null) listener.onMonthYearChanged(year, month);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
