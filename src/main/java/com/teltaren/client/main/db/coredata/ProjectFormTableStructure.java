package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableStructure extends DBBase {

    public ProjectFormTableStructure() { super(); }

    public ProjectFormTableStructure(SQLiteDatabase db) { super(db); }

    public ProjectFormTableStructure(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableStructure");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        // The table's own columns with id as the key. Temp_ProjectFormTableStructure uses
        // fields(false), so the ids copied there are stored as given.
        return fields(true);
    }

    /** The columns, shared with Temp_ProjectFormTableStructure, whose id is a copied value, not a key. */
    static ArrayList<Bundle> fields(boolean keyed) {
        ArrayList<Bundle> f = new ArrayList<>();
        // keyed only toggles the key flag on id. Every other column is identical, so both tables
        // stay column-for-column alike and rows can move between them. Package-private, so only
        // this package picks the unkeyed variant.
        addField("id", DATABASE_TYPE_INT, keyed, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("parent_id", DATABASE_TYPE_INT, f);
        addField("display_id", DATABASE_TYPE_INT, f);
        addField("ReadOnly", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("ValueTo", DATABASE_TYPE_INT, f);
        addField("OrdersColumns", DATABASE_TYPE_TEXT, f);
        addField("ValueFrom", DATABASE_TYPE_INT, f);
        addField("FullFieldName", DATABASE_TYPE_TEXT, f);
        addField("ForeignFieldId", DATABASE_TYPE_INT, f);
        addField("MaxLength", DATABASE_TYPE_INT, f);
        addField("FieldName", DATABASE_TYPE_TEXT, f);
        addField("Precision", DATABASE_TYPE_INT, f);
        addField("FieldTypeId", DATABASE_TYPE_INT, f);
        addField("ForeignTableName", DATABASE_TYPE_TEXT, f);
        addField("TableName", DATABASE_TYPE_TEXT, f);
        addField("FieldId", DATABASE_TYPE_INT, f);
        addField("FieldParam", DATABASE_TYPE_INT, f);
        addField("VisitDateFieldId", DATABASE_TYPE_INT, f);
        addField("DaysActivity", DATABASE_TYPE_TEXT, f);
        addField("MobPhotoSize", DATABASE_TYPE_INT, f);
        return f;
    }
}
