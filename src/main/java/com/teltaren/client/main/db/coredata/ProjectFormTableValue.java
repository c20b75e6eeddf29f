package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableValue extends DBBase {

    public ProjectFormTableValue() { super(); }

    public ProjectFormTableValue(SQLiteDatabase db) { super(db); }

    public ProjectFormTableValue(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableValue");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("FormId", DATABASE_TYPE_INT, f);
        addField("FieldId", DATABASE_TYPE_INT, f);
        addField("parent_id", DATABASE_TYPE_INT, f);
        addField("RowId", DATABASE_TYPE_INT, f);
        addField("BaseItem_Id", DATABASE_TYPE_INT, f);
        addField("page_number", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("Field", DATABASE_TYPE_TEXT, f);
        addField("FieldTypeId", DATABASE_TYPE_INT, f);
        addField("display_id", DATABASE_TYPE_INT, f);
        addField("ValueInt", DATABASE_TYPE_INT, f);
        addField("ValueString", DATABASE_TYPE_TEXT, f);
        addField("ValueFloat", DATABASE_TYPE_FLOAT, f);
        addField("ValueDate", DATABASE_TYPE_DATE, f);
        addField("is_empty", DATABASE_TYPE_INT, f);
        addField("dirty", DATABASE_TYPE_INT, f);
        addField("is_new", DATABASE_TYPE_INT, f);
        addField("need_to_send_null", DATABASE_TYPE_INT, f);
        return f;
    }

    public static String generateInsertSQLHeader() {
        // Nineteen columns. The tuple takes ValueInt through is_empty from BatchSql.cell, then
        // dirty, is_new and need_to_send_null.
        return "INSERT INTO ProjectFormTableValue (project_id, FormId, FieldId, parent_id, RowId, BaseItem_Id, page_number, "
                + "FieldOrder, Field, FieldTypeId, display_id, ValueInt, ValueString, ValueFloat, ValueDate, is_empty, "
                + "dirty, is_new, need_to_send_null) VALUES ";
    }

    /** One "(...)" row for the header above; the raw value goes into the column of its field type. */
    public static String generateInsertSQL(int project_id, int rowId, int parentId, String field, int fieldTypeId, int fieldId, int formId, int baseItemId, int pageNumber, int fieldOrder, int displayId, Object value) {
        // cell returns five slots in header order: ValueInt, ValueString, ValueFloat, ValueDate,
        // is_empty.
        Object[] c = BatchSql.cell(fieldTypeId, value);
        // Parameter order differs from the header: rowId and parentId arrive second and third but
        // are written after FieldId. dirty, is_new and need_to_send_null are always 0.
        return BatchSql.tuple(project_id, formId, fieldId, parentId, rowId, baseItemId, pageNumber, fieldOrder, field,
                fieldTypeId, displayId, c[0], c[1], c[2], c[3], c[4], 0, 0, 0);
    }
}
