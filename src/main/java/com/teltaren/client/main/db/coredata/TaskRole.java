package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Unlike ProjectTaskRole, this table has project_id and names its text column RoleName instead of
 * Role.
 */
public class TaskRole extends DBBase {

    public TaskRole() { super(); }

    public TaskRole(SQLiteDatabase db) { super(db); }

    public TaskRole(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("TaskRole");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("RoleId", DATABASE_TYPE_INT, f);
        addField("RoleName", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
