package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormTableRow extends DBBase {

    public ProjectFormTableRow() { super(); }

    public ProjectFormTableRow(SQLiteDatabase db) { super(db); }

    public ProjectFormTableRow(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormTableRow");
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
        addField("page_number", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("title", DATABASE_TYPE_TEXT, f);
        addField("open", DATABASE_TYPE_INT, f);
        addField("is_new", DATABASE_TYPE_INT, f);
        addField("deleted", DATABASE_TYPE_INT, f);
        return f;
    }

    public static String generateInsertSQLHeader() {
        // Column order here differs from fields(): RowId comes second and form_id fifth.
        // generateInsertSQL's tuple follows this header, not the schema list.
        return "INSERT INTO ProjectFormTableRow (project_id, RowId, field_id, BaseItem_Id, form_id, page_number, FieldOrder, "
                + "title, open, is_new, deleted) VALUES ";
    }

    /** One "(...)" row for the header above, neither new nor deleted. */
    public static String generateInsertSQL(int project_id, int rowId, int field_id, int baseItemId, int formId, int page_number, int field_order, String title, int open) {
        // is_new and deleted are always 0. Example: open 1 makes the tuple end with 1, 0, 0.
        return BatchSql.tuple(project_id, rowId, field_id, baseItemId, formId, page_number, field_order, title, open, 0, 0);
    }
}
