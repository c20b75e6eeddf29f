package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormListItem extends DBBase {

    public ProjectFormListItem() { super(); }

    public ProjectFormListItem(SQLiteDatabase db) { super(db); }

    public ProjectFormListItem(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormListItem");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("field_id", DATABASE_TYPE_INT, f);
        addField("list_id", DATABASE_TYPE_INT, f);
        addField("value", DATABASE_TYPE_TEXT, f);
        addField("search_value", DATABASE_TYPE_TEXT, f);
        return f;
    }

    /** Columns bound by the caller through the 5-argument executeSQL overload. */
    public static String generateInsertSQLHeader() {
        // There is no trailing space after VALUES, unlike the tuple headers, so the caller's text
        // must supply the placeholders for exactly these five columns, in this order.
        return "INSERT INTO ProjectFormListItem (project_id, field_id, list_id, value, search_value) VALUES";
    }
}
