package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableInfo extends DBBase {

    public ProjectFormTableInfo() { super(); }

    public ProjectFormTableInfo(SQLiteDatabase db) { super(db); }

    public ProjectFormTableInfo(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableInfo");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        // FilterValues, FieldFilters and FieldVisibility are TEXT. Each row carries them in
        // whatever serialised form the writer chose, and readers must parse them the same way.
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("form_id", DATABASE_TYPE_INT, f);
        addField("field_id", DATABASE_TYPE_INT, f);
        addField("FilterValues", DATABASE_TYPE_TEXT, f);
        addField("FieldFilters", DATABASE_TYPE_TEXT, f);
        addField("FieldVisibility", DATABASE_TYPE_TEXT, f);
        addField("ScannerValue", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
