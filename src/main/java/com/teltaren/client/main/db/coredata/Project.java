package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class Project extends DBBase {

    public Project() { super(); }

    public Project(SQLiteDatabase db) { super(db); }

    public Project(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("Project");
        setFields(fields());
    }

    /**
     * Column names mix snake_case and camelCase and are used exactly as written, since each string
     * is the SQL column name; renaming one changes the table.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("user_id", DATABASE_TYPE_INT, f);
        addField("name", DATABASE_TYPE_TEXT, f);
        addField("roleId", DATABASE_TYPE_INT, f);
        addField("roleName", DATABASE_TYPE_TEXT, f);
        addField("status", DATABASE_TYPE_TEXT, f);
        addField("logo_filename", DATABASE_TYPE_TEXT, f);
        // last_update is the only date column here and follows the DBBase date layout.
        addField("last_update", DATABASE_TYPE_DATE, f);
        addField("current_period_id", DATABASE_TYPE_INT, f);
        addField("current_photo_filter", DATABASE_TYPE_INT, f);
        addField("current_show_statuses", DATABASE_TYPE_INT, f);
        addField("current_task_type", DATABASE_TYPE_INT, f);
        addField("current_task_start_day_offset", DATABASE_TYPE_INT, f);
        addField("current_task_end_day_offset", DATABASE_TYPE_INT, f);
        addField("allowAnketas", DATABASE_TYPE_INT, f);
        addField("allowTestings", DATABASE_TYPE_INT, f);
        addField("allowTasks", DATABASE_TYPE_INT, f);
        addField("allowMobAlwaysLocation", DATABASE_TYPE_INT, f);
        addField("allowMobBgSync", DATABASE_TYPE_INT, f);
        addField("allowSuperTakeAnket", DATABASE_TYPE_INT, f);
        addField("allowMobChangeAnketa", DATABASE_TYPE_INT, f);
        addField("mobPhotoSize", DATABASE_TYPE_INT, f);
        addField("allowClientSeesAllStatuses", DATABASE_TYPE_INT, f);
        addField("allowMobAccessGallery", DATABASE_TYPE_INT, f);
        addField("aallowLearning", DATABASE_TYPE_INT, f);
        addField("allowMapPoligon", DATABASE_TYPE_INT, f);
        addField("dataPreCompletion", DATABASE_TYPE_INT, f);
        addField("workDaySettingIsActive", DATABASE_TYPE_INT, f);
        addField("workDaySettingIsVideoControl", DATABASE_TYPE_INT, f);
        addField("workDaySettingVideoDuration", DATABASE_TYPE_INT, f);
        addField("workDaySettingVideoMessage", DATABASE_TYPE_TEXT, f);
        addField("GID", DATABASE_TYPE_TEXT, f);
        addField("fillAnketsOutWorkDay", DATABASE_TYPE_INT, f);
        addField("RangeGeolocation", DATABASE_TYPE_INT, f);
        addField("workDayInterval", DATABASE_TYPE_INT, f);
        addField("mustCommentAnketaWork", DATABASE_TYPE_INT, f);
        // This is the only DATABASE_TYPE_BOOL column in the table; every other allow flag is
        // stored as an int.
        addField("allowMobAlwaysLocationEnd", DATABASE_TYPE_BOOL, f);
        addField("workDayDistanceToStart", DATABASE_TYPE_INT, f);
        addField("workDayDistanceToEnd", DATABASE_TYPE_INT, f);
        addField("selectedStatus", DATABASE_TYPE_TEXT, f);
        // rolesSettings and markersSettings are kept as single text columns, so their contents are
        // not split into separate columns here.
        addField("rolesSettings", DATABASE_TYPE_TEXT, f);
        addField("disableLocationPermission", DATABASE_TYPE_INT, f);
        addField("markersSettingsEnabled", DATABASE_TYPE_INT, f);
        addField("markersSettings", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
