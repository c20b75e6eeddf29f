/*
 * Builds a cursor over the comments of one form in one project, newest DateComment first, with id
 * aliased as _id, which Android cursor adapters require.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;

import java.util.Locale;

public class CommentsCursorGenerator {

    public static Cursor commentsCursor(int projectId, int idForm) {
        String commentsSQL = String.format(Locale.US, "select id _id, IdComment, IdParent, DateComment, TextComment, UserName, RoleName" +
                " from ProjectFormComment where project_id=%d and form_id=%d order by DateComment desc", projectId, idForm);
        return Components.sharedProject().getDatabase().getCursor(commentsSQL);
    }
}
