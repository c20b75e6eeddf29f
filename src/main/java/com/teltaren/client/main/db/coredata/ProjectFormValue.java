package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;

import java.util.ArrayList;

public class ProjectFormValue extends DBBase {

    public ProjectFormValue() { super(); }

    public ProjectFormValue(SQLiteDatabase db) { super(db); }

    public ProjectFormValue(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormValue");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("FormId", DATABASE_TYPE_INT, f);
        addField("FieldId", DATABASE_TYPE_INT, f);
        addField("Field", DATABASE_TYPE_TEXT, f);
        addField("FieldTypeId", DATABASE_TYPE_INT, f);
        addField("ValueInt", DATABASE_TYPE_INT, f);
        addField("ValueString", DATABASE_TYPE_TEXT, f);
        addField("ValueFloat", DATABASE_TYPE_FLOAT, f);
        addField("ValueDate", DATABASE_TYPE_DATE, f);
        addField("is_empty", DATABASE_TYPE_INT, f);
        addField("dirty", DATABASE_TYPE_INT, f);
        addField("is_new", DATABASE_TYPE_INT, f);
        addField("FieldRequiredRules", DATABASE_TYPE_TEXT, f);
        addField("FieldLower", DATABASE_TYPE_TEXT, f);
        addField("ValueStringLower", DATABASE_TYPE_TEXT, f);
        addField("pdfFileId", DATABASE_TYPE_INT, f);
        return f;
    }

    /**
     * Columns in the order and bind types of the 18-argument DatabaseManager.executeSQL overload.
     * That overload has one slot more than the table has columns: id takes NULL (SQLite assigns
     * it) and FieldRequiredRules is listed twice with the same value.
     */
    public static String generateInsertSQLHeader() {
        return "INSERT INTO ProjectFormValue (project_id, FormId, Field, FieldId, FieldTypeId, ValueInt, id, ValueString, "
                + "ValueStringLower, FieldLower, ValueFloat, ValueDate, FieldRequiredRules, is_empty, dirty, is_new, "
                + "pdfFileId, FieldRequiredRules) VALUES";
    }

    /**
     * Adds one server cell inside the batch transaction the caller commits with setFlag5(false)
     * and updateDB(); the raw value goes into the column of its field type.
     */
    public static void generateInsertSQL(DatabaseManager dm, String sql, int project_id, int form_id, String field_name, int fieldTypeId, int fieldId, Object value) throws Exception {
        // This is the same five-slot cell as in ProjectFormTableValue. The casts below must match
        // the overload's bind types: ValueFloat and ValueDate are passed as String, and a slot of
        // another type throws ClassCastException.
        Object[] c = BatchSql.cell(fieldTypeId, value);
        // Taken once, so ValueString and ValueStringLower come from the same text.
        String text = (String) c[1];
        // FieldRequiredRules gets "" in both of its slots, and pdfFileId, dirty and is_new are 0.
        // Nothing commits here; a thrown Exception propagates to the caller that owns the
        // transaction.
        dm.executeSQL(sql, project_id, form_id, field_name, fieldId, fieldTypeId, (Integer) c[0], null, text,
                BatchSql.lower(text), BatchSql.lower(field_name), (String) c[2], (String) c[3], "",
                (Integer) c[4], 0, 0, 0, "");
    }
}
