package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableRowInfo extends DBBase {

    public ProjectFormTableRowInfo() { super(); }

    public ProjectFormTableRowInfo(SQLiteDatabase db) { super(db); }

    public ProjectFormTableRowInfo(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableRowInfo");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("form_id", DATABASE_TYPE_INT, f);
        addField("field_id", DATABASE_TYPE_INT, f);
        addField("RowId", DATABASE_TYPE_INT, f);
        addField("BaseItem_Id", DATABASE_TYPE_INT, f);
        addField("dirty", DATABASE_TYPE_INT, f);
        addField("has_filled_values", DATABASE_TYPE_INT, f);
        return f;
    }

    public static String generateInsertSQLHeader() {
        // has_filled_values comes before dirty here, the reverse of fields(), so the tuple's last
        // two values must follow this order.
        return "INSERT INTO ProjectFormTableRowInfo (project_id, RowId, field_id, BaseItem_Id, form_id, has_filled_values, "
                + "dirty) VALUES ";
    }

    /** One "(...)" row for the header above; hasValues null leaves has_filled_values NULL. */
    public static String generateInsertSQL(int project_id, int rowId, int field_id, int baseItemId, int formId, Boolean hasValues) {
        // Three states: true gives 1, false gives 0 and null gives NULL, so "unknown" stays
        // distinct from false. dirty is always 0.
        return BatchSql.tuple(project_id, rowId, field_id, baseItemId, formId,
                hasValues == null ? null : (hasValues ? 1 : 0), 0);
    }
}
