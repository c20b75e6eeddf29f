package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Files of a material, tied back to it by project_id and MaterialId rather than by this row's own
 * id.
 */
public class ProjectMaterialFile extends DBBase {

    public ProjectMaterialFile() { super(); }

    public ProjectMaterialFile(SQLiteDatabase db) { super(db); }

    public ProjectMaterialFile(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectMaterialFile");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("MaterialId", DATABASE_TYPE_INT, f);
        addField("FileName", DATABASE_TYPE_TEXT, f);
        addField("FileUrl", DATABASE_TYPE_TEXT, f);
        // LocalFileName is a column apart from FileUrl, so a row can hold the remote address
        // whether or not a local name is set.
        addField("LocalFileName", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
