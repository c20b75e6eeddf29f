package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * From Status to search_string, the columns match ProjectTaskUser one for one. A column added to
 * one table is not added to the other.
 */
public class ProjectTaskTradePoint extends DBBase {

    public ProjectTaskTradePoint() { super(); }

    public ProjectTaskTradePoint(SQLiteDatabase db) { super(db); }

    public ProjectTaskTradePoint(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectTaskTradePoint");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        // _id is the flagged key, keeping Id for its own value. Because SQLite ignores case in
        // column names, no second column spelled id can be added.
        addField("_id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("task_id", DATABASE_TYPE_INT, f);
        addField("Id", DATABASE_TYPE_INT, f);
        addField("Fields", DATABASE_TYPE_TEXT, f);
        addField("Status", DATABASE_TYPE_INT, f);
        addField("Comment", DATABASE_TYPE_TEXT, f);
        addField("CommentOtkl", DATABASE_TYPE_TEXT, f);
        addField("AnswerId", DATABASE_TYPE_INT, f);
        addField("search_string", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
