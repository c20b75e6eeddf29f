package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Widgets of a project, holding only an iframe text.
 */
public class ProjectWidgets extends DBBase {

    public ProjectWidgets() { super(); }

    public ProjectWidgets(SQLiteDatabase db) { super(db); }

    public ProjectWidgets(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectWidgets");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        // Same name and type as iframe in ProjectReport, but the tables are separate; a value
        // written to one does not show in the other.
        addField("iframe", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
