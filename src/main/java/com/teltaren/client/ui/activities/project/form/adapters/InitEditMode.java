package com.teltaren.client.ui.activities.project.form.adapters;

import android.database.Cursor;

import com.teltaren.client.main.Constants;

/**
 * Edit mode of the form that is open: the whole form may be read-only (by its status), and a row
 * of a form or row cursor is read-only when its "ReadOnly" column is 1.
 */
public class InitEditMode {

    /**
     * One shared instance: init() changes the edit mode seen by every caller of builder(), so it
     * must run before the rows of a newly opened form are bound.
     */
    private static final InitEditMode s_instance = new InitEditMode();

    private boolean m_edit = true;

    public static InitEditMode builder() {
        return s_instance;
    }

    /**
     * Same rule as FilesAdapter.getEdit: statuses 7 and 8 are never editable, status 3 only with
     * the form's editing flag.
     */
    public static void init(int statusId, int editing) {
        s_instance.m_edit = statusId != Constants.STATUS_ID_ACCEPTED && statusId != Constants.STATUS_ID_REJECTED && (statusId != Constants.STATUS_ID_CHECKED || editing == 1);
    }

    public boolean isNotEdit() {
        return !m_edit;
    }

    public boolean isEdit(Cursor cursor) {
        int index = cursor.getColumnIndex("ReadOnly");
        // A cursor without a "ReadOnly" column follows only the form-wide mode; a row whose column
        // is 1 stays read-only even in an editable form.
        return m_edit && (index < 0 || cursor.getInt(index) != 1);
    }
}
