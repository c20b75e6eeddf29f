package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Tests of a project, each with a name and Url.
 */
public class ProjectTest extends DBBase {

    public ProjectTest() { super(); }

    public ProjectTest(SQLiteDatabase db) { super(db); }

    public ProjectTest(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectTest");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        // IsOpros is stored as INT, not BOOL, so it is written with the int accessor.
        addField("IsOpros", DATABASE_TYPE_INT, f);
        addField("TestName", DATABASE_TYPE_TEXT, f);
        addField("Url", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
