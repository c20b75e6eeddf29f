package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class Temp_ProjectFormTableStructure extends DBBase {

    public Temp_ProjectFormTableStructure() { super(); }

    public Temp_ProjectFormTableStructure(SQLiteDatabase db) { super(db); }

    public Temp_ProjectFormTableStructure(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("Temp_ProjectFormTableStructure");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        // Reuses ProjectFormTableStructure's list, called with false. Any column change there
        // changes this table too.
        return ProjectFormTableStructure.fields(false);
    }
}
