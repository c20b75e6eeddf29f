package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.data.FormEventType;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ProjectHistoryTable extends DBBase {

    public ProjectHistoryTable() { super(); }

    public ProjectHistoryTable(SQLiteDatabase db) { super(db); }

    public ProjectHistoryTable(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectHistoryTable");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("project_name", DATABASE_TYPE_TEXT, f);
        addField("form_id", DATABASE_TYPE_INT, f);
        addField("title", DATABASE_TYPE_TEXT, f);
        addField("status", DATABASE_TYPE_TEXT, f);
        addField("local_date", DATABASE_TYPE_DATE, f);
        addField("base_latitude", DATABASE_TYPE_DOUBLE, f);
        addField("base_longitude", DATABASE_TYPE_DOUBLE, f);
        return f;
    }

    /**
     * Records a form event for the history screen: the entry of the same form and event today
     * gets the new time, otherwise a new entry is added. status holds the event's name(), which
     * the history queries match ('FORM_SAVE', 'FORM_SENT'). The fourth argument has no column.
     */
    public static void addOrUpdateItem(int project_id, int form_id, String title, int unused, FormEventType type) throws Exception {
        DatabaseManager dm = Components.sharedProject().getDatabase();
        Date now = new Date();
        // Today is the first 10 characters of stringFromDate(now), compared with SQLite's date(),
        // which yields YYYY-MM-DD. stringFromDate must start in that form, or no row ever matches
        // and each event adds a new entry.
        Vector<DBBase> rows = dm.find("ProjectHistoryTable", "project_id=? and form_id=? and status=? and date(local_date)=?",
                new String[]{String.valueOf(project_id), String.valueOf(form_id), type.name(), stringFromDate(now).substring(0, 10)});
        // If several rows match, only the first is updated.
        DBBase item = rows.isEmpty() ? dm.addItem("ProjectHistoryTable") : rows.get(0);
        Vector<DBBase> projects = dm.find("Project", "project_id=?", new String[]{String.valueOf(project_id)});
        item.setIntValue("project_id", project_id);
        // A missing Project row gives an empty project_name instead of failing, and the name is
        // rewritten on every update.
        item.setStringValue("project_name", projects.isEmpty() ? "" : projects.get(0).getStringValue("name"));
        item.setIntValue("form_id", form_id);
        item.setStringValue("title", title);
        item.setStringValue("status", type.name());
        // The same now drives the day lookup and the stored time, so a call near midnight stays on
        // one day.
        item.setDateValue("local_date", now);
        item.save();
    }
}
