package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;

import org.json.JSONObject;

import java.util.ArrayList;

public class ProjectForm extends DBBase {

    public ProjectForm() { super(); }

    public ProjectForm(SQLiteDatabase db) { super(db); }

    public ProjectForm(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectForm");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("FormId", DATABASE_TYPE_INT, f);
        addField("Title", DATABASE_TYPE_TEXT, f);
        addField("StatusId", DATABASE_TYPE_INT, f);
        addField("Users", DATABASE_TYPE_INT, f);
        addField("base_latitude", DATABASE_TYPE_DOUBLE, f);
        addField("base_longitude", DATABASE_TYPE_DOUBLE, f);
        addField("search_key", DATABASE_TYPE_TEXT, f);
        addField("dirty", DATABASE_TYPE_INT, f);
        addField("editing", DATABASE_TYPE_INT, f);
        addField("previos_status_id", DATABASE_TYPE_INT, f);
        addField("latitude", DATABASE_TYPE_DOUBLE, f);
        addField("longitude", DATABASE_TYPE_DOUBLE, f);
        addField("comment", DATABASE_TYPE_TEXT, f);
        addField("rating", DATABASE_TYPE_INT, f);
        addField("workDayId", DATABASE_TYPE_INT, f);
        addField("BaseItem_Id", DATABASE_TYPE_INT, f);
        addField("upload_status", DATABASE_TYPE_INT, f);
        addField("ButtonStatus", DATABASE_TYPE_TEXT, f);
        addField("timeLocal", DATABASE_TYPE_TEXT, f);
        addField("timeGlobal", DATABASE_TYPE_TEXT, f);
        addField("Buttons", DATABASE_TYPE_TEXT, f);
        addField("timeChronometer", DATABASE_TYPE_LONG, f);
        addField("timeSumChronometer", DATABASE_TYPE_LONG, f);
        addField("timeFirstOpenForm", DATABASE_TYPE_LONG, f);
        addField("typeLocationCheck", DATABASE_TYPE_INT, f);
        return f;
    }

    /**
     * Columns in the order and bind types of the 13-argument DatabaseManager.executeSQL overload
     * that generateInsertSQL uses; the caller appends the placeholders.
     */
    public static String generateInsertSQLHeader() {
        // The column order here must stay in step with the argument order in generateInsertSQL.
        // Columns not listed, such as dirty, editing, upload_status and the timers, are not set by
        // this insert.
        return "INSERT INTO ProjectForm (project_id, period_id, FormId, Title, StatusId, Users, base_latitude, "
                + "base_longitude, search_key, ButtonStatus, BaseItem_Id, Buttons, comment) VALUES";
    }

    /**
     * Adds one form row of the server's RowValues inside the batch transaction the caller commits
     * with setFlag2(false) and updateDB(). Object keys other than FormId and StatusId are read by
     * their column names.
     */
    public static void generateInsertSQL(DatabaseManager dm, String sql, int project_id, int period_id, int formId, JSONObject object) throws Exception {
        // Title is read once and reused for both the Title and search_key columns.
        String title = BatchSql.text(object, "Title");
        String buttonStatus = BatchSql.text(object, "ButtonStatus");
        // getInt throws when StatusId is missing or not a number, which aborts this row and throws
        // out of the method. optInt gives 0 for a missing Users or BaseItem_Id. search_key is the
        // title lowercased in the device locale and is null when Title is null. A missing
        // ButtonStatus becomes "", while Buttons and comment stay null.
        dm.executeSQL(sql, project_id, period_id, formId, title, object.getInt("StatusId"), object.optInt("Users"),
                BatchSql.text(object, "base_latitude"), BatchSql.text(object, "base_longitude"), BatchSql.lower(title),
                buttonStatus != null ? buttonStatus : "", object.optInt("BaseItem_Id"), BatchSql.text(object, "Buttons"),
                BatchSql.text(object, "comment"));
    }
}
