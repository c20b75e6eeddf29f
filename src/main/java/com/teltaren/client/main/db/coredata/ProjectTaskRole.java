package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Unlike TaskRole, has no project_id column, and it names its text column Role instead of
 * RoleName.
 */
public class ProjectTaskRole extends DBBase {

    public ProjectTaskRole() { super(); }

    public ProjectTaskRole(SQLiteDatabase db) { super(db); }

    public ProjectTaskRole(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectTaskRole");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("RoleId", DATABASE_TYPE_INT, f);
        addField("Role", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
