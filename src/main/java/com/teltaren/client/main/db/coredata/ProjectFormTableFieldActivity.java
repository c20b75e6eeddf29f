package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;

import java.util.ArrayList;

public class ProjectFormTableFieldActivity extends DBBase {

    public ProjectFormTableFieldActivity() { super(); }

    public ProjectFormTableFieldActivity(SQLiteDatabase db) { super(db); }

    public ProjectFormTableFieldActivity(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableFieldActivity");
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
        addField("field_values", DATABASE_TYPE_TEXT, f);
        addField("page_number", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("open", DATABASE_TYPE_INT, f);
        addField("field_names", DATABASE_TYPE_TEXT, f);
        addField("name_value", DATABASE_TYPE_TEXT, f);
        addField("photo_id", DATABASE_TYPE_INT, f);
        addField("ScannerValue", DATABASE_TYPE_TEXT, f);
        addField("skuId", DATABASE_TYPE_INT, f);
        return f;
    }

    /** Columns in the order and bind types of the 11-argument executeSQL overload. */
    public static String generateInsertSQLHeader() {
        // RowId, ScannerValue and skuId are not in this insert, so rows added through it leave
        // them unset.
        return "INSERT INTO ProjectFormTableFieldActivity (project_id, period_id, field_id, BaseItem_Id, field_values, "
                + "page_number, FieldOrder, open, field_names, name_value, photo_id) VALUES";
    }

    /**
     * Adds one activity row inside the batch transaction the caller commits with setFlag4(false)
     * and updateDB().
     */
    public static void generateInsertSQL(String sql, DatabaseManager dm, int project_id, int period_id, int field_id, int field_value_id, String field_names, String field_value, int page_number, int field_order, int open, String name_value, int photo_id) throws Exception {
        // The parameters list field_names before field_value, but binding follows the header:
        // field_value_id goes to BaseItem_Id, field_value to field_values, and field_names comes
        // later. Nothing is committed here, and a thrown Exception goes to the caller that owns
        // the batch.
        dm.executeSQL(sql, project_id, period_id, field_id, field_value_id, field_value, page_number, field_order, open,
                field_names, name_value, photo_id);
    }
}
