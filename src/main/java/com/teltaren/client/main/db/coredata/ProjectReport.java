package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Reports of a project. report_id is its own column and is not the flagged row id.
 */
public class ProjectReport extends DBBase {

    public ProjectReport() { super(); }

    public ProjectReport(SQLiteDatabase db) { super(db); }

    public ProjectReport(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectReport");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("report_id", DATABASE_TYPE_INT, f);
        addField("Name", DATABASE_TYPE_TEXT, f);
        addField("Link", DATABASE_TYPE_TEXT, f);
        addField("RepType", DATABASE_TYPE_INT, f);
        addField("iframe", DATABASE_TYPE_TEXT, f);
        // widget_sync_date is the only column here declared DATE; the rest are INT or TEXT.
        addField("widget_sync_date", DATABASE_TYPE_DATE, f);
        return f;
    }
}
