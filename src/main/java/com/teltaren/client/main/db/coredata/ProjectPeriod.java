package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Periods of a project. The period_id column is separate from the flagged id, so the two values
 * must not be mixed up in lookups.
 */
public class ProjectPeriod extends DBBase {

    public ProjectPeriod() { super(); }

    public ProjectPeriod(SQLiteDatabase db) { super(db); }

    public ProjectPeriod(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectPeriod");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("name", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
