package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormFilter extends DBBase {

    public ProjectFormFilter() { super(); }

    public ProjectFormFilter(SQLiteDatabase db) { super(db); }

    public ProjectFormFilter(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormFilter");
        setFields(fields());
    }

    /**
     * Column names mix camelCase and snake_case (fieldValue, display_value, fullFieldName);
     * queries must use each name as listed, since these strings become the table's columns.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("fieldValue", DATABASE_TYPE_TEXT, f);
        addField("display_value", DATABASE_TYPE_TEXT, f);
        addField("fieldName", DATABASE_TYPE_TEXT, f);
        addField("fullFieldName", DATABASE_TYPE_TEXT, f);
        addField("tableName", DATABASE_TYPE_TEXT, f);
        addField("position", DATABASE_TYPE_INT, f);
        addField("AlternativeName", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
