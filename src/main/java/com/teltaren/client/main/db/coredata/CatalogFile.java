package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class CatalogFile extends DBBase {

    public CatalogFile() { super(); }

    public CatalogFile(SQLiteDatabase db) { super(db); }

    public CatalogFile(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("CatalogFile");
        setFields(fields());
    }

    /**
     * Static so other code can build the same column list without an instance; id is the only
     * column added with the extra true argument.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("file_id", DATABASE_TYPE_INT, f);
        addField("created", DATABASE_TYPE_DATE, f);
        addField("file_path", DATABASE_TYPE_TEXT, f);
        addField("file_preview_path", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
