package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableLinkField extends DBBase {

    public ProjectFormTableLinkField() { super(); }

    public ProjectFormTableLinkField(SQLiteDatabase db) { super(db); }

    public ProjectFormTableLinkField(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableLinkField");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("field_id", DATABASE_TYPE_INT, f);
        addField("BaseItem_Id", DATABASE_TYPE_INT, f);
        addField("RowId", DATABASE_TYPE_INT, f);
        addField("value", DATABASE_TYPE_TEXT, f);
        addField("field_values", DATABASE_TYPE_TEXT, f);
        addField("page_number", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("open", DATABASE_TYPE_INT, f);
        addField("field_names", DATABASE_TYPE_TEXT, f);
        // Unlike ProjectFormTableFieldActivity, this table keeps lower-case copies
        // (name_value_lower, valueLower) rather than name_value itself.
        addField("name_value_lower", DATABASE_TYPE_TEXT, f);
        addField("valueLower", DATABASE_TYPE_TEXT, f);
        addField("photo_id", DATABASE_TYPE_INT, f);
        addField("ScannerValue", DATABASE_TYPE_TEXT, f);
        addField("skuId", DATABASE_TYPE_INT, f);
        return f;
    }

    /** Columns bound by the caller through the 13-argument executeSQL overload, in its order. */
    public static String generateInsertSQLHeader() {
        // RowId, ScannerValue and skuId are left out. name_value_lower and valueLower are bound by
        // the caller, so it must supply the lower-cased copies itself.
        return "INSERT INTO ProjectFormTableLinkField (project_id, period_id, field_id, BaseItem_Id, value, field_values, "
                + "page_number, FieldOrder, open, field_names, name_value_lower, valueLower, photo_id) VALUES";
    }
}
