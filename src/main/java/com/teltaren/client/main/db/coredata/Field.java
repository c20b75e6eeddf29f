package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class Field extends DBBase {

    public Field() { super(); }

    public Field(SQLiteDatabase db) { super(db); }

    public Field(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("Field");
        setFields(fields());
    }

    /**
     * This table has just the id column, added with the same extra true argument that marks id in
     * the other tables.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        return f;
    }
}
