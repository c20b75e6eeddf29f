package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormField extends DBBase {

    public ProjectFormField() { super(); }

    public ProjectFormField(SQLiteDatabase db) { super(db); }

    public ProjectFormField(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormField");
        setFields(fields());
    }

    /**
     * Rows are keyed by project_id and period_id, as in ProjectForm. FieldOrder is stored as an
     * int, while FieldName, AlternativeName and TableName are text.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("FieldName", DATABASE_TYPE_TEXT, f);
        addField("AlternativeName", DATABASE_TYPE_TEXT, f);
        addField("TableName", DATABASE_TYPE_TEXT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        return f;
    }
}
