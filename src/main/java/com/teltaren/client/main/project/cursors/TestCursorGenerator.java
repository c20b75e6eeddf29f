/*
 * Lists a project's tests with each id renamed to _id; the project must be non-null because its
 * project_id is read directly.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;

import java.util.Locale;

public class TestCursorGenerator {
    public static Cursor itemsCursor(Project project) {
        int project_id = project.getIntValue("project_id");
        String query = String.format(Locale.US,"select id _id, IsOpros, TestName, Url from ProjectTest where project_id=%d", project_id);
        return Components.sharedProject().getDatabase().getCursor(query);
    }
}
