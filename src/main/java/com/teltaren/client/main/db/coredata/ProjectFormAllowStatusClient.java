package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormAllowStatusClient extends DBBase {

    public ProjectFormAllowStatusClient() { super(); }

    public ProjectFormAllowStatusClient(SQLiteDatabase db) { super(db); }

    public ProjectFormAllowStatusClient(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormAllowStatusClient");
        setFields(fields());
    }

    /**
     * Each row links a project and UserRole to one StatusId with its StatusName and ShortName.
     * Access is stored as a plain int.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("UserRole", DATABASE_TYPE_INT, f);
        addField("StatusId", DATABASE_TYPE_INT, f);
        addField("StatusName", DATABASE_TYPE_TEXT, f);
        addField("ShortName", DATABASE_TYPE_TEXT, f);
        addField("Access", DATABASE_TYPE_INT, f);
        return f;
    }
}
