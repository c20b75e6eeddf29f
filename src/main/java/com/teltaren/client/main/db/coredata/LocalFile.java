package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class LocalFile extends DBBase {

    public LocalFile() { super(); }

    public LocalFile(SQLiteDatabase db) { super(db); }

    public LocalFile(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("LocalFile");
        setFields(fields());
    }

    /**
     * created is a DATABASE_TYPE_DATE column, so it holds the yyyy-MM-dd HH:mm:ss layout; dirty
     * and is_thumbnail are plain int columns.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("file_id", DATABASE_TYPE_INT, f);
        addField("is_thumbnail", DATABASE_TYPE_INT, f);
        addField("path", DATABASE_TYPE_TEXT, f);
        addField("dirty", DATABASE_TYPE_INT, f);
        addField("created", DATABASE_TYPE_DATE, f);
        addField("url", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
