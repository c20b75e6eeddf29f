package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Local rows of a project's materials. Only id is added with the extra true flag; every other
 * column is added without it.
 */
public class ProjectMaterial extends DBBase {

    public ProjectMaterial() { super(); }

    public ProjectMaterial(SQLiteDatabase db) { super(db); }

    public ProjectMaterial(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectMaterial");
        setFields(fields());
    }

    /**
     * Public and static, so the column list can be read without an instance. createSchema passes
     * this same list to setFields.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("MaterialId", DATABASE_TYPE_INT, f);
        addField("MaterialName", DATABASE_TYPE_TEXT, f);
        addField("MaterialText", DATABASE_TYPE_TEXT, f);
        // search_key is not built here from MaterialName or MaterialText, so whatever writes the
        // row has to set it.
        addField("search_key", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
