package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Users listed per project, with a role and search text.
 */
public class TaskUser extends DBBase {

    public TaskUser() { super(); }

    public TaskUser(SQLiteDatabase db) { super(db); }

    public TaskUser(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("TaskUser");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("_id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        // Id is TEXT here, while the Id column in ProjectTask, ProjectTaskUser, ProjectUser and
        // TradePoint is INT. Values read from this one come back as strings.
        addField("Id", DATABASE_TYPE_TEXT, f);
        addField("FIO", DATABASE_TYPE_TEXT, f);
        addField("Email", DATABASE_TYPE_TEXT, f);
        addField("RoleId", DATABASE_TYPE_INT, f);
        addField("search_string", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
