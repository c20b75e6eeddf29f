package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Links a project to a field through FieldId, with id as the only flagged column.
 */
public class TradePointField extends DBBase {

    public TradePointField() { super(); }

    public TradePointField(SQLiteDatabase db) { super(db); }

    public TradePointField(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("TradePointField");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("FieldId", DATABASE_TYPE_INT, f);
        return f;
    }
}
