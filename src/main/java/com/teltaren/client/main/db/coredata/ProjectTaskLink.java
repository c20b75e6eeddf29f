package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Ties a link to a project, task, trade point and user through four INT columns.
 */
public class ProjectTaskLink extends DBBase {

    public ProjectTaskLink() { super(); }

    public ProjectTaskLink(SQLiteDatabase db) { super(db); }

    public ProjectTaskLink(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectTaskLink");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("task_id", DATABASE_TYPE_INT, f);
        addField("trade_point_id", DATABASE_TYPE_INT, f);
        addField("user_id", DATABASE_TYPE_INT, f);
        addField("Path", DATABASE_TYPE_TEXT, f);
        addField("LinkName", DATABASE_TYPE_TEXT, f);
        // is_local_file and IsAnketa are declared INT, not BOOL, so they are set and read with the
        // int accessors.
        addField("is_local_file", DATABASE_TYPE_INT, f);
        addField("IsAnketa", DATABASE_TYPE_INT, f);
        return f;
    }
}
