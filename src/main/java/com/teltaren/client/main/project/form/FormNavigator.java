package com.teltaren.client.main.project.form;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.coredata.Project;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Paging state of the form download: how many forms are loaded, the server total, the ids and
 * statuses of the current page, and the locally edited forms that a page must not overwrite.
 */
public class FormNavigator {
    private static final String TAG = "FormNavigator";

    /**
     * m_offset is the server offset of the next page. load() sets it from the stored rows, and
     * addForm() moves it on by one for each form stored after that.
     */
    private int m_offset = 0;
    private int m_countForms = 0;
    private final ArrayList<Integer> m_formIds = new ArrayList<>();
    private final ArrayList<Integer> m_statuses = new ArrayList<>();
    private final HashSet<Integer> m_editingForms = new HashSet<>();

    /**
     * This also empties the editing set, so saveEditingForms has to run again before a page is
     * stored.
     */
    public void clear() {
        m_offset = 0;
        m_countForms = 0;
        clearFormIDs();
        m_editingForms.clear();
    }

    /**
     * The next page starts after the forms already stored for the active project and period, so a
     * list cached before a restart is continued rather than loaded again.
     */
    public void load() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project == null) {
            return;
        }
        try {
            // Forms with StatusId 9 are being edited locally and do not count towards the offset.
            // If the query fails, the previous offset stays.
            m_offset = (int) DatabaseUtils.longForQuery(Components.sharedProject().getDatabase().findDB(),
                    "select count(*) from ProjectForm where project_id=? and period_id=? and StatusId<>9",
                    new String[]{String.valueOf(project.getIntValue("project_id")), String.valueOf(project.getIntValue("current_period_id"))});
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
        }
    }

    public int offset() {
        return m_offset;
    }

    public int limit() {
        return Constants.FETCH_FORM_LIMIT;
    }

    public void setCountForms(int count) {
        m_countForms = count;
    }

    public int countForms() {
        return m_countForms;
    }

    /**
     * Forms kept with StatusId 9 are being edited locally and are not replaced by server rows.
     */
    public void saveEditingForms(int projectId, int periodId) {
        // The set is cleared first, so a failed query leaves it empty rather than holding ids from
        // an earlier project or period.
        m_editingForms.clear();
        Cursor cursor = null;
        try {
            cursor = Components.sharedProject().getDatabase().findDB().rawQuery(
                    "select FormId from ProjectForm where project_id=? and period_id=? and StatusId=9",
                    new String[]{String.valueOf(projectId), String.valueOf(periodId)});
            while (cursor.moveToNext()) {
                m_editingForms.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isEditingForm(int formId) {
        return m_editingForms.contains(formId);
    }

    public void addForm() {
        m_offset++;
    }

    /**
     * m_formIds and m_statuses are parallel lists, so index i of each describes the same form. Add
     * to them and clear them only together.
     */
    public void addFormID(int formId, int statusId) {
        m_formIds.add(formId);
        m_statuses.add(statusId);
    }

    public void clearFormIDs() {
        m_formIds.clear();
        m_statuses.clear();
    }

    /**
     * This returns the live list, not a copy.
     */
    public ArrayList<Integer> formIds() {
        return m_formIds;
    }

    public ArrayList<Integer> statuses() {
        return m_statuses;
    }
}
