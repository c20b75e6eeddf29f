/*
 * Builds a cursor of list items for one field of a project, optionally narrowed by a search text
 * and optionally joined with a placeholder row.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;

import java.util.Locale;

public class ListItemsCursorGenerator {

    public static Cursor listsCursor(Project activeProject, int listId, String filterValue, Boolean emptyValue) {
        // Without an active project the query uses project_id 0.
        int projectId = 0;
        if (activeProject != null) {
            projectId = activeProject.getIntValue("project_id");
        }

        String listsSQL;
        // Any non-empty filter matches search_value containing its lowercased text, with single
        // quotes doubled, so "O'K" becomes like '%o''k%'.
        if (filterValue != null && !filterValue.equalsIgnoreCase("")) {
            listsSQL = String.format(Locale.US, "select id _id, value, list_id" +
                            " from ProjectFormListItem where project_id=%d and field_id=%d and search_value like '%%%s%%'",
                    projectId, listId, filterValue.toLowerCase().replace("'", "''"));
        } else {
            listsSQL = String.format(Locale.US, "select id _id, value, list_id" +
                            " from ProjectFormListItem where project_id=%d and field_id=%d",
                    projectId, listId);
        }
        // The placeholder row has _id 0 and a null list_id and is combined with the items by
        // UNION, which also drops duplicate rows.
        if (emptyValue) {
            String nullValue = "select 0 _id, '< значение не задано >' value, null list_id";
            String sql = nullValue;
            sql += " UNION ";
            sql += listsSQL;
            return Components.sharedProject().getDatabase().getCursor(sql);
        } else
            return Components.sharedProject().getDatabase().getCursor(listsSQL);
    }
}
