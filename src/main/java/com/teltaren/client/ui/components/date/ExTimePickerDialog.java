/*
 * Shows a styled time picker whose OK button hands the picked time to the given OnTimeSetListener
 * and whose negative button just closes it. One constructor starts at the hour and minute of a
 * Calendar, the other at 00:00.
 */
package com.teltaren.client.ui.components.date;

import android.app.TimePickerDialog;
import android.content.Context;

import com.teltaren.client.R;

import java.util.Calendar;

public class ExTimePickerDialog extends TimePickerDialog {
    public ExTimePickerDialog(Context context, Calendar initDate, OnTimeSetListener onDateSetListener, boolean isZoneLocal){
        // The hour is taken from HOUR_OF_DAY, so 0 to 23; isZoneLocal is passed as the
        // 24-hour-view flag.
        super(context, R.style.PickerDialogCustom, onDateSetListener, initDate.get(Calendar.HOUR_OF_DAY), initDate.get(Calendar.MINUTE), isZoneLocal);

        // Passing the dialog itself keeps TimePickerDialog's own click handling, which calls the
        // listener on OK.
        this.setButton(BUTTON_POSITIVE, "OK", this);
        this.setButton(BUTTON_NEGATIVE, "Отмена", (dialog, whichButton) -> {
            dialog.dismiss();
        });
    }

    public ExTimePickerDialog(Context context, OnTimeSetListener onDateSetListener, boolean isZoneLocal){
        // Starts at 00:00; isZoneLocal again sets the 24-hour view.
        super(context, R.style.PickerDialogCustom, onDateSetListener, 0, 0, isZoneLocal);

        this.setButton(BUTTON_POSITIVE, "OK", this);
        this.setButton(BUTTON_NEGATIVE, "Отмена", (dialog, whichButton) -> {
            dialog.dismiss();
        });
    }
}
