package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Plain list of id and name, with id as the flagged column.
 */
public class Role extends DBBase {

    public Role() { super(); }

    public Role(SQLiteDatabase db) { super(db); }

    public Role(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("Role");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("name", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
