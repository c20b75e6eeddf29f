package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormFile extends DBBase {

    public ProjectFormFile() { super(); }

    public ProjectFormFile(SQLiteDatabase db) { super(db); }

    public ProjectFormFile(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormFile");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("FormId", DATABASE_TYPE_INT, f);
        addField("FieldId", DATABASE_TYPE_INT, f);
        addField("parent_id", DATABASE_TYPE_INT, f);
        addField("row_id", DATABASE_TYPE_INT, f);
        addField("baseitem_id", DATABASE_TYPE_INT, f);
        addField("FileId", DATABASE_TYPE_INT, f);
        addField("File", DATABASE_TYPE_TEXT, f);
        addField("Thumbnail", DATABASE_TYPE_TEXT, f);
        addField("Title", DATABASE_TYPE_TEXT, f);
        addField("removed", DATABASE_TYPE_INT, f);
        addField("is_new", DATABASE_TYPE_INT, f);
        addField("orientation", DATABASE_TYPE_INT, f);
        addField("smart_camera_json", DATABASE_TYPE_TEXT, f);
        addField("degrees", DATABASE_TYPE_INT, f);
        return f;
    }

    /**
     * Twelve columns, and each tuple from generateInsertSQL must follow this order. orientation,
     * smart_camera_json and degrees are not in the list, so these inserts never set them.
     */
    public static String generateInsertSQLHeader() {
        return "INSERT INTO ProjectFormFile (project_id, FormId, FieldId, parent_id, row_id, baseitem_id, FileId, File, "
                + "Thumbnail, Title, removed, is_new) VALUES ";
    }

    /**
     * One "(...)" row for the header above. A file of a table column has the table field as
     * tableFieldId, stored as parent_id like local files; index has no column.
     */
    public static String generateInsertSQL(int project_id, int formId, int formFieldId, int fileId, int index, String file, String thumbnail, String fileName, Integer tableFieldId, Integer baseItemId) {
        // A null tableFieldId or baseItemId becomes 0; row_id, removed and is_new are always 0.
        // Example: tableFieldId null and baseItemId 7 give parent_id 0 and baseitem_id 7.
        return BatchSql.tuple(project_id, formId, formFieldId, tableFieldId != null ? tableFieldId : 0, 0,
                baseItemId != null ? baseItemId : 0, fileId, file, thumbnail, fileName, 0, 0);
    }
}
