package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Answer rows carrying both a task_trade_point_id and a task_user_id, plus period_id and form_id.
 */
public class QueryTaskAnswer extends DBBase {

    public QueryTaskAnswer() { super(); }

    public QueryTaskAnswer(SQLiteDatabase db) { super(db); }

    public QueryTaskAnswer(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("QueryTaskAnswer");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("task_id", DATABASE_TYPE_INT, f);
        // Spelled status in lower case where other tables use Status. SQL ignores the case, but a
        // Java lookup by key string does not.
        addField("status", DATABASE_TYPE_INT, f);
        addField("task_trade_point_id", DATABASE_TYPE_INT, f);
        addField("task_user_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("form_id", DATABASE_TYPE_INT, f);
        return f;
    }
}
