package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Role fields of a project, listed with their order.
 */
public class ProjectUserRole extends DBBase {

    public ProjectUserRole() { super(); }

    public ProjectUserRole(SQLiteDatabase db) { super(db); }

    public ProjectUserRole(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectUserRole");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("RoleId", DATABASE_TYPE_INT, f);
        addField("RoleName", DATABASE_TYPE_TEXT, f);
        addField("FieldName", DATABASE_TYPE_TEXT, f);
        // FieldOrder is INT, so it sorts numerically. As TEXT, 10 would sort before 9.
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        return f;
    }
}
