package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.data.LocationInfo;
import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One row per location fix. is_send is 0 until the fix is marked sent, then 1.
 */
public class UserLocation extends DBBase {

    public UserLocation() { super(); }

    public UserLocation(SQLiteDatabase db) { super(db); }

    public UserLocation(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("UserLocation");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("lat", DATABASE_TYPE_FLOAT, f);
        addField("lon", DATABASE_TYPE_FLOAT, f);
        addField("timestamp", DATABASE_TYPE_LONG, f);
        addField("time_zone", DATABASE_TYPE_INT, f);
        addField("battery_level", DATABASE_TYPE_INT, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("form_id", DATABASE_TYPE_INT, f);
        addField("work_day_id", DATABASE_TYPE_INT, f);
        addField("row_number", DATABASE_TYPE_INT, f);
        addField("is_send", DATABASE_TYPE_INT, f);
        return f;
    }

    /**
     * Stores a fix as not yet sent. row_number takes the new row id, so each fix the server gets
     * has its own number.
     */
    public static void addLocation(LocationInfo info) {
        UserLocation item = (UserLocation) Components.sharedProject().getDatabase().addItem("UserLocation");
        // Narrowed to float. Near 55 degrees a float step is about 3.8e-6 degrees, roughly 0.4 m.
        item.setFloatValue("lat", (float) info.getLat());
        item.setFloatValue("lon", (float) info.getLon());
        item.setLongValue("timestamp", info.getTimestamp());
        item.setIntValue("time_zone", info.getTimeZone());
        item.setIntValue("battery_level", info.getBatteryLevel());
        item.setIntValue("project_id", info.getProjectId());
        item.setIntValue("form_id", info.getFormId());
        item.setIntValue("work_day_id", info.getWorkDayId());
        item.setIntValue("is_send", 0);
        item.save();
        // The id is only known after the first save, so row_number needs a second save.
        item.setIntValue("row_number", item.getIntValue("id"));
        item.save();
    }

    /** The newest fix not sent yet, or null. */
    public static UserLocation getLastLocation() {
        // "id desc" with limit "1" picks the newest stored row, not the newest timestamp.
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find(OApplication.getAppContext(), "UserLocation", "is_send=0", null, "id desc", false, "1");
        return rows.isEmpty() ? null : (UserLocation) rows.get(0);
    }

    /**
     * True when no fix, sent or unsent, is stored for this project and form.
     */
    public static boolean isNotExistLocationForm(int projectId, int formId) {
        return Components.sharedProject().getDatabase().find("UserLocation", "project_id=? and form_id=?",
                new String[]{String.valueOf(projectId), String.valueOf(formId)}).isEmpty();
    }

    /** Drops the fixes of work days older than the given server work day id. */
    public static void cleaningOld(int workDayId) throws Exception {
        // Strict "<" keeps the given day. Rows whose work_day_id is null never satisfy the
        // comparison and stay.
        Components.sharedProject().getDatabase().findDB().execSQL("delete from UserLocation where work_day_id<?", new Object[]{workDayId});
    }

    /**
     * Saves at once, so getLastLocation no longer returns this row.
     */
    public void setSendLocation() {
        setIntValue("is_send", 1);
        save();
    }
}
