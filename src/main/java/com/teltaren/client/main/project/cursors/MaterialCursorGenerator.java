/*
 * Builds SQL that lists a project's materials, or the files attached to one material, and runs it
 * on the shared project database. The cursor it returns has each row's id renamed to _id.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;

import java.util.Locale;

public class MaterialCursorGenerator {
    public static Cursor materialCursor(Project project, String search) {

        // A null project falls back to project_id 0, so the query still runs and matches only rows
        // stored under 0.
        int project_id = project != null ? project.getIntValue("project_id") : 0;

        String query = null;
        if (search != null) {
            // Single quotes are doubled so the search stays inside the SQL literal, and %% prints
            // a literal percent; search "a'b" becomes like '%a''b%'.
            query = String.format(Locale.US,"select id _id, MaterialId, MaterialName, MaterialText from ProjectMaterial where project_id=%d and search_key like '%%%s%%'", project_id, search.replace("'", "''"));
        } else {
            query = String.format(Locale.US,"select id _id, MaterialId, MaterialName, MaterialText from ProjectMaterial where project_id=%d", project_id);
        }

        return Components.sharedProject().getDatabase().getCursor(query);
    }

    public static Cursor filesForMaterial(int project_id, int materialId) {
        String query = String.format(Locale.US, "select id _id, FileName, FileUrl, LocalFileName from ProjectMaterialFile where MaterialId=%d and project_id=%d", materialId, project_id);
        return Components.sharedProject().getDatabase().getCursor(query);
    }
}
