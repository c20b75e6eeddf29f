package com.teltaren.client.main.data;

import androidx.annotation.DrawableRes;

import java.util.Date;

/**
 * One form of the local history list; status is a FormEventType name such as FORM_SENT.
 */
public class HistoryForm {
    private final int formId;
    private final String title;
    private final String status;
    private final Date date;

    public HistoryForm(int formId, String title, String status, Date date) {
        this.formId = formId;
        this.title = title;
        this.status = status;
        this.date = date;
    }

    public int getFormId() {
        return formId;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    @DrawableRes
    public int getImageId() {
        // The icon is derived from status on every call, so status must be a name that
        // FormEventType.getValue accepts.
        return FormEventType.getValue(status).getImageId();
    }
}
