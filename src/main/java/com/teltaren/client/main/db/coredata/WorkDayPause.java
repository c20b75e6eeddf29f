package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * A pause within a work day, linked by workDayId.
 */
public class WorkDayPause extends DBBase {

    public WorkDayPause() { super(); }

    public WorkDayPause(SQLiteDatabase db) { super(db); }

    public WorkDayPause(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("WorkDayPause");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("userId", DATABASE_TYPE_TEXT, f);
        addField("workDayId", DATABASE_TYPE_INT, f);
        addField("workDayBreakId", DATABASE_TYPE_INT, f);
        addField("start", DATABASE_TYPE_DATE, f);
        addField("end", DATABASE_TYPE_DATE, f);
        return f;
    }

    /** Drops the pauses of work days older than the given server work day id. */
    public static void cleaningOld(int workDayId) throws Exception {
        // Same rule as WorkDay: "<" keeps the given day, and null workDayId rows stay.
        Components.sharedProject().getDatabase().findDB().execSQL("delete from WorkDayPause where workDayId<?", new Object[]{workDayId});
    }
}
