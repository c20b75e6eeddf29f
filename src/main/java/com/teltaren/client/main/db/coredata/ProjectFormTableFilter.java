package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableFilter extends DBBase {

    public ProjectFormTableFilter() { super(); }

    public ProjectFormTableFilter(SQLiteDatabase db) { super(db); }

    public ProjectFormTableFilter(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableFilter");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        // field_id and child_field_id are plain INT columns. This schema declares no link between
        // them or to other tables, so callers must keep them consistent.
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("field_id", DATABASE_TYPE_INT, f);
        addField("page_number", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("FieldName", DATABASE_TYPE_TEXT, f);
        addField("FilterOrder", DATABASE_TYPE_INT, f);
        addField("FieldValue", DATABASE_TYPE_TEXT, f);
        addField("child_field_id", DATABASE_TYPE_INT, f);
        return f;
    }
}
