/*
 * Enum of form operations, each mapping to a display string, a colour and a status icon resource;
 * getValue turns text into a constant, falling back to UNKNOWN.
 */
package com.teltaren.client.main.data;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.teltaren.client.R;

public enum FormEventType {

    UNKNOWN("UNKNOWN"),
    FORM_SAVE("FORM_SAVE"),
    FORM_CLOSE("FORM_CLOSE"),
    FORM_SENT("FORM_SEND");

    private final String name;

    FormEventType(String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    /**
     * Matches the declared constant identifiers exactly and is case-sensitive. An unmatched string
     * makes valueOf throw IllegalArgumentException, and null makes it throw NullPointerException;
     * both are caught and logged, so the result is UNKNOWN rather than null.
     */
    @NonNull
    static FormEventType getValue(String value) {
        FormEventType eventType = null;
        try {
            eventType = FormEventType.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventType == null ? UNKNOWN : eventType;
    }

    @StringRes
    public int getStringId() {
        switch (this) {
            case FORM_SAVE:
                return R.string.form_save;
            case FORM_CLOSE:
                return R.string.form_close;
            case UNKNOWN:
            // FORM_SENT has no case of its own and also lands here.
            default:
                return R.string.form_unknown_operation;
        }
    }

    @ColorRes
    public int getColorId() {
        switch (this) {
            case FORM_CLOSE:
                return R.color.colorRed;
            default:
                return R.color.colorGray;
        }
    }

    @DrawableRes
    public int getImageId() {
        switch (this) {
            case FORM_SAVE:
                return R.drawable.ic_no_sent_status;
            case FORM_CLOSE:
                return R.drawable.ic_no_save_status;
            case FORM_SENT:
                return R.drawable.ic_sent_status;
            // UNKNOWN gets 0, which is not a valid resource id.
            default:
                return 0;
        }
    }
}
