package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Column names here are camelCase (fieldId, formId, projectId), unlike the project_id used by the
 * other tables.
 */
public class RecognizePanel extends DBBase {

    public RecognizePanel() { super(); }

    public RecognizePanel(SQLiteDatabase db) { super(db); }

    public RecognizePanel(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("RecognizePanel");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("fieldId", DATABASE_TYPE_INT, f);
        addField("state", DATABASE_TYPE_INT, f);
        addField("fieldName", DATABASE_TYPE_TEXT, f);
        addField("requestId", DATABASE_TYPE_INT, f);
        addField("formId", DATABASE_TYPE_INT, f);
        addField("projectId", DATABASE_TYPE_INT, f);
        addField("message", DATABASE_TYPE_TEXT, f);
        // errorCode is INT and message is TEXT. They are stored apart from state, so reading one
        // does not fill in the others.
        addField("errorCode", DATABASE_TYPE_INT, f);
        addField("reportUrl", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
