/*
 * Shows a styled date picker starting at the given Calendar date; OK sends the picked year, month
 * and day to the given listener and closes the dialog, and the negative button uses the dialog's
 * own click handling.
 */
package com.teltaren.client.ui.components.date;

import android.app.DatePickerDialog;
import android.content.Context;

import com.teltaren.client.R;

import java.util.Calendar;

public class ExDataPickerDialog extends DatePickerDialog {
    public ExDataPickerDialog(Context context, DatePickerDialog.OnDateSetListener onDateSetListener, Calendar initDate){
        // No listener goes to the superclass, so only the custom OK button reports the date;
        // months follow the Calendar 0-based numbering.
        super(context, R.style.PickerDialogCustom, null, initDate.get(Calendar.YEAR), initDate.get(Calendar.MONTH), initDate.get(Calendar.DAY_OF_MONTH));

        this.setButton(BUTTON_POSITIVE, "OK", (dialog, whichButton) -> {
            onDateSetListener.onDateSet(getDatePicker(), getDatePicker().getYear(), getDatePicker().getMonth(), getDatePicker().getDayOfMonth());
            dialog.dismiss();
        });

        this.setButton(BUTTON_NEGATIVE, "Отмена", this);
    }
}
