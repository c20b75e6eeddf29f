package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormCount extends DBBase {

    public ProjectFormCount() { super(); }

    public ProjectFormCount(SQLiteDatabase db) { super(db); }

    public ProjectFormCount(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormCount");
        setFields(fields());
    }

    /**
     * Count is kept per project and StatusId. There is no form column, so each row covers a whole
     * status, not a single form.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("StatusId", DATABASE_TYPE_INT, f);
        addField("Count", DATABASE_TYPE_INT, f);
        return f;
    }
}
