package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Users of a project, keyed by the flagged _id, with the Id value in its own column.
 */
public class ProjectUser extends DBBase {

    public ProjectUser() { super(); }

    public ProjectUser(SQLiteDatabase db) { super(db); }

    public ProjectUser(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectUser");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("_id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("Id", DATABASE_TYPE_INT, f);
        // Holds both a TEXT UserId and an INT UserIntId. A lookup must use the column whose type
        // matches its value.
        addField("UserId", DATABASE_TYPE_TEXT, f);
        addField("roleName", DATABASE_TYPE_TEXT, f);
        addField("roleId", DATABASE_TYPE_INT, f);
        addField("FullName", DATABASE_TYPE_TEXT, f);
        addField("UserIntId", DATABASE_TYPE_INT, f);
        return f;
    }
}
