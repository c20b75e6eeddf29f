package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Tasks of a project. Besides the flagged key, it holds the task's own Id and three DATE columns.
 */
public class ProjectTask extends DBBase {

    public ProjectTask() { super(); }

    public ProjectTask(SQLiteDatabase db) { super(db); }

    public ProjectTask(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectTask");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        // The flagged key is _id, which leaves Id free for its own value. SQLite column names
        // ignore case, so a column spelled id could not be added beside Id.
        addField("_id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("Id", DATABASE_TYPE_INT, f);
        addField("TaskName", DATABASE_TYPE_TEXT, f);
        addField("TaskSubject", DATABASE_TYPE_TEXT, f);
        addField("DateBegin", DATABASE_TYPE_DATE, f);
        addField("DateEnd", DATABASE_TYPE_DATE, f);
        addField("DateTaskEnd", DATABASE_TYPE_DATE, f);
        addField("Status", DATABASE_TYPE_INT, f);
        addField("Accepted", DATABASE_TYPE_INT, f);
        addField("CountSubTasks", DATABASE_TYPE_INT, f);
        addField("UserCreate", DATABASE_TYPE_TEXT, f);
        addField("FIO", DATABASE_TYPE_TEXT, f);
        addField("NoPoints", DATABASE_TYPE_INT, f);
        addField("PlaceCount", DATABASE_TYPE_INT, f);
        addField("RoleId", DATABASE_TYPE_INT, f);
        addField("creating", DATABASE_TYPE_INT, f);
        addField("type", DATABASE_TYPE_INT, f);
        addField("IsMustInForm", DATABASE_TYPE_INT, f);
        addField("AccUserId", DATABASE_TYPE_TEXT, f);
        // Required is the only column declared BOOL. Accepted, IsMustInForm and NoPoints are INT.
        addField("Required", DATABASE_TYPE_BOOL, f);
        return f;
    }
}
