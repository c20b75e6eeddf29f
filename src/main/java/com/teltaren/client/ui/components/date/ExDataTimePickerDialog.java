/*
 * Shows a styled date picker with three buttons. OK reports the picked date with hour and minute
 * 0. The neutral button opens an ExTimePickerDialog starting at 00:00 and reports the same date
 * with the chosen time once that dialog's time is set. The negative button uses the dialog's own
 * click handling.
 */
package com.teltaren.client.ui.components.date;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.teltaren.client.R;

public class ExDataTimePickerDialog extends DatePickerDialog {

    public interface OnDateSetListener {
        /**
         * Months are 0-based as in DatePicker; hour and minute are 0 unless a time was chosen.
         */
        void onDateSet(DatePicker datePicker, int year, int month, int day, int hour, int minute);
    }

    public ExDataTimePickerDialog(Context context, ExDataTimePickerDialog.OnDateSetListener onDateSetListener, int year, int month, int day){
        super(context, R.style.PickerDialogCustom, null, year, month, day);

        this.setButton(BUTTON_POSITIVE, "OK", (dialog, whichButton) -> onDateSetListener.onDateSet(getDatePicker(), getDatePicker().getYear(), getDatePicker().getMonth(), getDatePicker().getDayOfMonth(), 0, 0));
        this.setButton(BUTTON_NEUTRAL, "Задать время", (dialog, whichButton) -> {
            TimePickerDialog.OnTimeSetListener onTime = (view, hour, min) -> onDateSetListener.onDateSet(getDatePicker(), getDatePicker().getYear(), getDatePicker().getMonth(), getDatePicker().getDayOfMonth(), hour, min);

            // false goes in as the time dialog's 24-hour-view flag. The date is read from the
            // picker when the time is set, not when this button is pressed.
            TimePickerDialog timePickerDialog = new ExTimePickerDialog(context, onTime, false);
            timePickerDialog.show();
        });
        this.setButton(BUTTON_NEGATIVE, "Отмена", this);
    }
}
