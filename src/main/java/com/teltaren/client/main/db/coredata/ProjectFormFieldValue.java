package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormFieldValue extends DBBase {

    public ProjectFormFieldValue() { super(); }

    public ProjectFormFieldValue(SQLiteDatabase db) { super(db); }

    public ProjectFormFieldValue(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormFieldValue");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        // This table's key column is _id, not id as in the sibling tables, so lookups and queries
        // on it must use that name.
        addField("_id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("ColumnName", DATABASE_TYPE_TEXT, f);
        addField("ColumnValue", DATABASE_TYPE_TEXT, f);
        addField("DisplayValue", DATABASE_TYPE_TEXT, f);
        addField("FullColumnName", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
