/*
 * Wraps the app's default SharedPreferences in static typed getters and setters keyed by the
 * constants below, and adds a few calculations on top of the stored values. The throttle checks
 * compare the current clock against a timestamp written by a matching update method, so the update
 * call must follow each refresh for the throttle to have any effect. Opened-row sets are stored
 * per table under a shared key prefix and are cleared together by prefix match. The time-info
 * methods capture local and network-based time off the main thread and write them to preferences
 * and, for forms, to the ProjectForm table.
 */
package com.teltaren.client.ui.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.instacart.library.truetime.TrueTime;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PreferencesData {

    private static final String TAG = PreferencesData.class.getSimpleName();

    /**
     * Public so other code can address the filter entries directly; both read as -1 when unset,
     * which is also the value resetTaskFilters writes.
     */
    public static final String KEY_FILTER_TASK_USER_ROLE = "KEY_FILTER_TASK_USER_ROLE";
    public static final String KEY_FILTER_TASK_USER_ID = "KEY_FILTER_TASK_USER_ID";

    private static final String FLASH_MODE = "flash_mode";
    private static final String LENS_FACING = "lens_facing";
    private static final String SYNC_DATE = "SYNC_DATE";
    private static final String CLICK_ROW_TIMESTAMP = "CLICK_ROW_TIMESTAMP";
    private static final String TIME_USERS_LAST_UPDATE = "TIME_USERS_LAST_UPDATE";
    private static final String TIME_PROJECT_PERIODS_UPDATE = "TIME_PROJECT_PERIODS_UPDATE";
    private static final String TIME_ROLES_LAST_UPDATE = "TIME_ROLES_LAST_UPDATE";
    private static final String TIME_TASK_ROLES_LAST_UPDATE = "TIME_TASK_ROLES_LAST_UPDATE";
    private static final String TIME_ALERT_CLOSE_TIME = "TIME_ALERT_CLOSE_TIME";
    private static final String SHOW_ALL_ROWS_HIGHLIGHT = "SHOW_ALL_ROWS_HIGHLIGHT";
    private static final String CHECK_ALL_ROWS_COMPLETION = "CHECK_ALL_ROWS_COMPLETION";
    /**
     * Prefix for the opened-row sets: per-table keys are this value plus "_" and the table id, and
     * clearOpenedRows removes any key containing it, including the bare key read by
     * getOpenedRows().
     */
    private static final String KEY_OPENING_ROWS = "KEY_OPENING_ROWS";
    private static final String KEY_OPENED_ROW = "KEY_OPENED_ROW";
    private static final String WORD_DAY_STARTED = "WORD_DAY_STARTED";
    private static final String AUTO_HIDE_KEYBOARD = "AUTO_HIDE_KEYBOARD";
    private static final String TRANSACTION_NON_EXCLUSIVE = "TRANSACTION_NON_EXCLUSIVE";

    private static final String LAST_SYNC_TIME_INFO = "LAST_SYNC_TIME_INFO";
    private static final String OPEN_FORM_TIME_INFO = "OPEN_FORM_TIME_INFO";
    private static final String SYNC_PROJECTS_DATE = "sync_projects_date";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String NECESSARILY_NEED_SYNC = "NECESSARILY_NEED_SYNC";

    public static void setFlashMode(int mode) {
        save(FLASH_MODE, mode);
    }

    /**
     * Returns 0 when no mode has been saved yet.
     */
    public static int getFlashMode() {
        return getInt(FLASH_MODE, 0);
    }

    public static void setLensFacing(int mode) {
        save(LENS_FACING, mode);
    }

    /**
     * Runs on AsyncTask's shared executor and returns at once, so the stored info and the
     * ProjectForm row are updated some time after the call.
     */
    public static void updateOpenFormTimeInfo(int projectID, int formID) {
        Log.d("myLogs", "updateOpenFormTimeInfo");
        AsyncTask.execute(() -> {
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            String timeLocal;
            Date timeGlobal = null;

            int isTimeZoneAuto = Utils.isTimeZoneAutomatic(OApplication.getAppContext()) ? 1 : 0;
            int isTimeAuto = Utils.isTimeAutomatic(OApplication.getAppContext()) ? 1 : 0;
            // TrueTime.now() is only called once the library is initialized; otherwise the global
            // time falls back to the glob_time_not_fetch resource text.
            if (TrueTime.isInitialized()) {
                timeGlobal = TrueTime.now();
            }
            // Local time is formatted before the formatter is switched to UTC; reversing these two
            // steps would print the local time in UTC too.
            timeLocal = df1.format(new Date());
            df1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeGlobalString;
            if (timeGlobal != null) {
                timeGlobalString = df1.format(timeGlobal);
            } else {
                timeGlobalString = OApplication.getAppContext().getString(R.string.glob_time_not_fetch);
            }

            String formTimeInfo = String.format("timeAuto: %d, timeZoneAuto: %d, timeLocal: %s, timeGlobal: %s", isTimeAuto, isTimeZoneAuto, timeLocal, timeGlobalString);
            // Preferences keep only the most recent form's info, while the DB write below keeps
            // the times per project and form.
            setOpenFormTimeInfo(formTimeInfo);
            Log.e(TAG, "formTimeInfo " + formTimeInfo);
            saveLocalAndGlobalTimeInDB(projectID, formID, timeLocal, timeGlobalString);
        });
    }

    /**
     * Values are inlined into the SQL with Locale.US so %d always gives ASCII digits; any failure
     * is logged and swallowed, so the background task ends quietly without the row being updated.
     */
    private static void saveLocalAndGlobalTimeInDB(int projectID, int formID, String timeLocal, String timeGlobal) {
        String sqlTemplate = "UPDATE ProjectForm set timeLocal='%s', timeGlobal='%s' where project_id=%d and FormId=%d";
        String sql = String.format(Locale.US, sqlTemplate, timeLocal, timeGlobal, projectID, formID);
        Log.d("myLogs", "SQL_" + sql);
        try {
            Components.sharedProject().getDatabase().executeSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same capture as updateOpenFormTimeInfo, but without the auto-time flags and with no DB
     * write; the result goes only to LAST_SYNC_TIME_INFO.
     */
    public static void updateLastSyncTimeInfo() {
        Log.d("myLogs", "updateLastSyncTimeInfo");
        AsyncTask.execute(() -> {
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            String timeSynhLocal;
            Date timeGlobal = null;

            if (TrueTime.isInitialized()) {
                timeGlobal = TrueTime.now();
            }
            timeSynhLocal = df1.format(new Date());
            df1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeSynhServer;
            if (timeGlobal != null) {
                timeSynhServer = df1.format(timeGlobal);
            } else {
                timeSynhServer = OApplication.getAppContext().getString(R.string.glob_time_not_fetch);
            }

            String formTimeInfo = String.format("timeSynhLocal: %s,  timeSynhServer: %s", timeSynhLocal, timeSynhServer);
            setSyncFormTimeInfo(formTimeInfo);
            Log.e(TAG, "formTimeInfo " + formTimeInfo);
        });
    }

    public static void setTransactionNonExclusive(boolean value) {
        save(TRANSACTION_NON_EXCLUSIVE, value);
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean isTransactionNonExclusive() {
        return getBoolean(TRANSACTION_NON_EXCLUSIVE, true);
    }

    public static void setAutoHideKeyboard(boolean value) {
        save(AUTO_HIDE_KEYBOARD, value);
    }

    public static boolean isAutoHideKeyboard() {
        return getBoolean(AUTO_HIDE_KEYBOARD, true);
    }

    public static void setOpenFormTimeInfo(String value) {
        save(OPEN_FORM_TIME_INFO, value);
    }

    public static String getOpenFormTimeInfo() {
        return getString(OPEN_FORM_TIME_INFO, null);
    }

    /**
     * Rebuilds the same text as updateOpenFormTimeInfo from the times saved by
     * saveLocalAndGlobalTimeInDB, but the auto-time flags describe the device now, not when the
     * form was opened. Returns "" when no row matches.
     */
    public static String getOpenFormTimeInfoFromDB(int projectID, int formID) {
        String sql = String.format(Locale.US, "select timeLocal, timeGlobal from ProjectForm\n" +
                "where project_id=%d\n" +
                "and FormId=%d", projectID, formID);

        Cursor curs = Components.sharedProject().getDatabase().getCursor(sql);

        String formTimeInfo = "";
        try {
            if (curs.moveToFirst()) {
                String timeLocal = curs.getString(0);
                DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                // A missing stored local time is replaced by the current time; a null global time
                // is printed as "null" by String.format.
                if (timeLocal == null) {
                    timeLocal = df1.format(new Date());
                }
                String timeGlobal = curs.getString(1);
                int isTimeZoneAuto = Utils.isTimeZoneAutomatic(OApplication.getAppContext()) ? 1 : 0;
                int isTimeAuto = Utils.isTimeAutomatic(OApplication.getAppContext()) ? 1 : 0;
                formTimeInfo = String.format("timeAuto: %d, timeZoneAuto: %d, timeLocal: %s, timeGlobal: %s", isTimeAuto, isTimeZoneAuto, timeLocal, timeGlobal);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading or formatting throws.
            curs.close();
        }
        return formTimeInfo;
    }

    public static void setSyncFormTimeInfo(String value) {
        save(LAST_SYNC_TIME_INFO, value);
    }

    public static String getSyncFormTimeInfo() {
        return getString(LAST_SYNC_TIME_INFO, null);
    }

    public static void setFcmToken(String token) {
        save(FCM_TOKEN, token);
    }

    public static String getFcmToken() {
        return getString(FCM_TOKEN, null);
    }

    public static void setNecessarilyNeedSync(boolean value) {
        save(NECESSARILY_NEED_SYNC, value);
    }

    public static boolean isNecessarilyNeedSync() {
        return getBoolean(NECESSARILY_NEED_SYNC, false);
    }

    public static Calendar getSyncProjectDate() {
        // Parses the pattern written by setSyncProjectDate, which has no space before the zone; a
        // missing or unparseable value gives null.
        return parseCalendar(getString(SYNC_PROJECTS_DATE, null), "yyyy-MM-dd HH:mm:ssZ");
    }

    public static String getSyncProjectDateString() {
        return getString(SYNC_PROJECTS_DATE, null);
    }

    /**
     * A value without "+0" gets the fixed suffix "+0300" so it matches the zone pattern
     * getSyncProjectDate parses; a value already ending in "+0000" is stored unchanged.
     */
    public static void setSyncProjectDate(String value) {
        Log.d(TAG, "setSyncProjectDate");
        if (!value.contains("+0")) {
            value += "+0300";
        }
        save(SYNC_PROJECTS_DATE, value);
    }

    public static void setSyncProjectDate(Calendar date) {
        Log.d(TAG, "setSyncProjectDate1");
        // Written in the same pattern getSyncProjectDate parses, in the device's default time
        // zone.
        save(SYNC_PROJECTS_DATE, calendarToStringSimpleFormat(date));
    }

    /**
     * Null, empty and unparseable input all return null; otherwise the result is a default-zone
     * Calendar holding the parsed instant.
     */
    public static Calendar parseCalendar(String date, String dateFormat) {
        if (date != null && !date.isEmpty()) {
            try {
                Date scheduledDateUTC = new SimpleDateFormat(dateFormat, Locale.getDefault()).parse(date);
                if (scheduledDateUTC != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(scheduledDateUTC.getTime());

                    return calendar;
                }
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    public static String calendarToStringSimpleFormat(Calendar calendar) {
        return calendarToString(calendar, "yyyy-MM-dd HH:mm:ssZ");
    }

    public static String calendarToString(Calendar calendar, String simpleDateFormatString) {
        // Formats in the device's default time zone and locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(simpleDateFormatString, Locale.getDefault());

        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * When nothing is stored (0), the current time is saved via updateSyncDate, so the first call
     * returns and persists now.
     */
    public static Calendar getLastSyncDate() {
        long timeStamp = getLong(SYNC_DATE, 0L);
        if (timeStamp == 0) {
            timeStamp = updateSyncDate();
        }

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(timeStamp);

        return rightNow;
    }

    public static long updateSyncDate() {
        long timeStamp = System.currentTimeMillis();
        save(SYNC_DATE, timeStamp);
        return timeStamp;
    }

    /**
     * Returns -1 when no click has been recorded, else milliseconds since updateClickRowTimeStamp;
     * e.g. stored 1000, now 4000 gives 3000.
     */
    public static long getClickRowTimeStampDiff() {
        long timeStamp;
        long rowTimeStamp;
        long timeStampDiff = -1;

        timeStamp = System.currentTimeMillis();
        rowTimeStamp = getClickRowTimeStamp();
        if (rowTimeStamp != -1) {
            timeStampDiff = timeStamp - rowTimeStamp;
        }

        return timeStampDiff;
    }

    public static long getClickRowTimeStamp() {
        return getLong(CLICK_ROW_TIMESTAMP, -1L);
    }

    public static long updateClickRowTimeStamp() {
        long timeStamp = System.currentTimeMillis();
        save(CLICK_ROW_TIMESTAMP, timeStamp);
        return timeStamp;
    }

    /**
     * The forced-sync flag returns true at once. Otherwise the anchor is the later of the
     * project's "sync_date" and the DB's last active date, and the result is true only when the
     * day of year differs from today and more than 6 hours have passed; e.g. anchor 22:00, now
     * 05:00 next day gives 7 hours and true, anchor 23:00, now 04:00 gives 5 hours and false.
     */
    public static boolean checkNeedSync() {

        boolean needUpdate = false;

        Calendar calCurrent = Calendar.getInstance();

        Log.d("myLogs", "checkNeedSync_" + isNecessarilyNeedSync());
        if (isNecessarilyNeedSync()) {
            needUpdate = true;
            return needUpdate;
        }

        String temp_date = Components.sharedProject().getPreferences().getString("sync_date");
        Calendar calSynh = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // On a parse failure calSynh keeps the current time, which makes the day check below
            // false.
            calSynh.setTime(Objects.requireNonNull(s.parse(temp_date)));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Calendar calLastDateActive = Calendar.getInstance();
        String lastDate = Components.sharedProject().getDatabase().getLastDateActive();
        // With no last active date the sync date is used, so the comparison below keeps calSynh.
        if (!lastDate.isEmpty()) {
            s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                calLastDateActive.setTime(Objects.requireNonNull(s.parse(lastDate)));
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            calLastDateActive = calSynh;

            AppLog.writeToLog("INFO", "lastActive=lastSync;");
        }

        // Keeps whichever of the two instants is later as the anchor.
        if (calLastDateActive.getTime().getTime() > calSynh.getTime().getTime()) {
            calSynh = calLastDateActive;
        }

        long milliseconds2 = calSynh.getTime().getTime();
        long milliseconds1 = calCurrent.getTime().getTime();
        // Absolute value, so an anchor ahead of the clock still yields a positive hour count.
        long diff = Math.abs(milliseconds1 - milliseconds2);
        double hours = (double) diff / (double) (3600 * 1000);
        if (calCurrent.get(Calendar.DAY_OF_YEAR) != calSynh.get(Calendar.DAY_OF_YEAR)) {
            needUpdate = true;

            AppLog.writeToLog("INFO", "Сменилась_дата_на_ " + (calCurrent.get(Calendar.DAY_OF_YEAR) - calSynh.get(Calendar.DAY_OF_YEAR)) + " дней");

            Log.d("myLogs", "Сменилась_дата_на_ " + (calCurrent.get(Calendar.DAY_OF_YEAR) - calSynh.get(Calendar.DAY_OF_YEAR)) + " дней");
        }

        return needUpdate && hours > 6;
    }

    /**
     * Null syncTime counts as valid. Otherwise the phone time is invalid when the calendar date
     * differs from syncTime, or when the elapsed seconds are zero, negative, or at least timeValid
     * hours; e.g. timeValid 4 allows up to 14399 seconds on the same day.
     */
    public static boolean localPhoneTimeInvalid(Calendar syncTime, int timeValid) {
        if (syncTime == null) return false;

        boolean invalid = false;
        AppLog.writeToLog("myLogs", "checkProjectSyncValid_" + syncTime.getTime());
        Calendar now = Calendar.getInstance(Locale.getDefault());
        Log.d(TAG, "syncTime_" + syncTime.getTime());
        Log.d(TAG, "now_" + now.getTime());
        int syncDayMonth = syncTime.get(Calendar.DAY_OF_MONTH);
        int nowDayMonth = now.get(Calendar.DAY_OF_MONTH);
        if (nowDayMonth != syncDayMonth ||
                now.get(Calendar.MONTH) != syncTime.get(Calendar.MONTH) ||
                now.get(Calendar.YEAR) != syncTime.get(Calendar.YEAR)) {
            invalid = true;
        } else {
            long diffInMillisecond = now.getTimeInMillis() - syncTime.getTimeInMillis();
            long diffInSecond = diffInMillisecond / 1000;
            Log.d(TAG, "localPhoneTimeInvalid_diff_seconds_" + diffInSecond);
            // The 3600L literal makes the product long before comparing.
            if (diffInSecond >= timeValid * 3600L || diffInSecond <= 0) {
                invalid = true;
            }
        }

        return invalid;
    }

    public static void updateTimeUsersLasUpdate() {
        save(TIME_USERS_LAST_UPDATE, System.currentTimeMillis());
    }

    /**
     * A never-saved timestamp reads as 0, so the first check is true; later checks pass once more
     * than 10 minutes have elapsed, e.g. an update 9 minutes ago gives false.
     */
    public static boolean canUpdateUsers() {
        long timeDiff = System.currentTimeMillis() - getLong(TIME_USERS_LAST_UPDATE, 0);

        return timeDiff > TimeUnit.MINUTES.toMillis(10);
    }

    public static void updateProjectPeriodLasUpdate() {
        save(TIME_PROJECT_PERIODS_UPDATE, System.currentTimeMillis());
    }

    /**
     * Same rule as canUpdateUsers with a 2-minute window.
     */
    public static boolean canProjectPeriodUpdate() {
        long timeDiff = System.currentTimeMillis() - getLong(TIME_PROJECT_PERIODS_UPDATE, 0);

        return timeDiff > TimeUnit.MINUTES.toMillis(2);
    }

    public static void updateTimeRolesLasUpdate() {
        save(TIME_ROLES_LAST_UPDATE, System.currentTimeMillis());
    }

    /**
     * Same rule with a 10-minute window.
     */
    public static boolean canUpdateRoles() {
        long timeDiff = System.currentTimeMillis() - getLong(TIME_ROLES_LAST_UPDATE, 0);

        return timeDiff > TimeUnit.MINUTES.toMillis(10);
    }

    public static void updateTimeTaskRolesLasUpdate() {
        save(TIME_TASK_ROLES_LAST_UPDATE, System.currentTimeMillis());
    }

    /**
     * Same rule with a 5-minute window.
     */
    public static boolean canUpdateTaskRoles() {
        long timeDiff = System.currentTimeMillis() - getLong(TIME_TASK_ROLES_LAST_UPDATE, 0);

        return timeDiff > TimeUnit.MINUTES.toMillis(5);
    }

    public static void updateTimeAlertClose() {
        save(TIME_ALERT_CLOSE_TIME, System.currentTimeMillis());
    }

    /**
     * True once more than 3 hours have passed since updateTimeAlertClose, or when it was never
     * called.
     */
    public static boolean canTimeAlertShow() {
        long timeDiff = System.currentTimeMillis() - getLong(TIME_ALERT_CLOSE_TIME, 0);

        return timeDiff > TimeUnit.HOURS.toMillis(3);
    }

    public static void setWorkDayStarted(boolean value) {
        save(WORD_DAY_STARTED, value);
    }

    public static boolean isWorkDayStarted() {
        return getBoolean(WORD_DAY_STARTED, false);
    }

    public static void setShowAllRowsHighlight(boolean show) {
        save(SHOW_ALL_ROWS_HIGHLIGHT, show);
    }

    public static boolean isShowAllRowsHighlight() {
        return getBoolean(SHOW_ALL_ROWS_HIGHLIGHT, false);
    }

    public static void setCheckAllRowsCompletionTask(boolean value) {
        save(CHECK_ALL_ROWS_COMPLETION, value);
        // Turning the check off also drops every stored opened-row set.
        if (!value) {
            clearOpenedRows();
        }
    }

    public static boolean getCheckAllRowsCompletionTask() {
        return getBoolean(CHECK_ALL_ROWS_COMPLETION, false);
    }

    public static void setCurrentOpenRow(int rowId) {
        save(KEY_OPENED_ROW, rowId);
    }

    public static int getCurrentOpenRow() {
        // -1 means no row is open; addOpenedRow writes it by default.
        return getInt(KEY_OPENED_ROW, -1);
    }

    /**
     * True when the highlight-all flag is on or the row id is in that table's opened set; the id
     * is compared as its decimal string.
     */
    public static boolean canUpdateRowState(Integer rowId, int tableId) {
        boolean canUpdate = false;
        Log.d("myLogs", "canUpdateRowState" + isShowAllRowsHighlight() + "_" + getOpenedRows().contains(Integer.toString(rowId)));
        if (isShowAllRowsHighlight() || getOpenedRows(tableId).contains(Integer.toString(rowId)))
            canUpdate = true;
        return canUpdate;
    }

    public static Set<String> getOpenedRows() {
        return getStringSet(KEY_OPENING_ROWS, new HashSet<>());
    }

    public static Set<String> getOpenedRows(int tableID) {
        return getStringSet(KEY_OPENING_ROWS + "_" + tableID, new HashSet<>());
    }

    /**
     * Removes every key containing the opened-row prefix, covering all tables and the bare key, in
     * a single apply.
     */
    public static void clearOpenedRows() {
        Log.d("myLogs", "clearOpenedRows");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        Map<String, ?> entries = pref.getAll();
        for (String key : entries.keySet()) {
            if (key.contains(KEY_OPENING_ROWS)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void setOpenedRowsWithTable(HashSet<String> rows, int tableID) {
        save(KEY_OPENING_ROWS + "_" + tableID, rows);
    }

    public static void addOpenedRow(int rowId, int tableID) {
        addOpenedRow(rowId, true, tableID);
    }

    /**
     * The stored set is copied into a new HashSet before adding, since a set returned by
     * SharedPreferences must not be modified and a fresh instance is needed for the change to be
     * saved. Adding an id already present leaves the set unchanged.
     */
    public static void addOpenedRow(int rowId, boolean resetOpenedRow, int tableId) {
        if (resetOpenedRow) setCurrentOpenRow(-1);

        HashSet<String> openedRows = new HashSet<>(PreferencesData.getOpenedRows(tableId));
        openedRows.add(Integer.toString(rowId));

        PreferencesData.setOpenedRowsWithTable(openedRows, tableId);
    }

    public static void setFilterTaskUserRole(int userRole) {
        save(KEY_FILTER_TASK_USER_ROLE, userRole);
    }

    /**
     * A stored -1 (never set or reset) is replaced by a default derived from the active project's
     * roleId: 4 gives 5, 7 gives 8, anything else 6. The derived value is not saved, so it is
     * recomputed on every call.
     */
    public static int getFilterTaskUserRole() {
        int role;

        role = getInt(KEY_FILTER_TASK_USER_ROLE, -1);
        if (role == -1) {
            // no filter stored: derive the default filter role from the user's role in the active project
            int userRole = Components.sharedProject().getUserManager().getActiveProject().getIntValue("roleId");
            if (userRole == 4) {
                role = 5;
            } else if (userRole == 7) {
                role = 8;
            } else {
                role = 6;
            }
        }

        return role;
    }

    public static void setFilterTaskUserId(int userId) {
        save(KEY_FILTER_TASK_USER_ID, userId);
    }

    public static int getFilterTaskUserId() {
        return getInt(KEY_FILTER_TASK_USER_ID, -1);
    }

    /**
     * Zeroing the two timestamps makes canUpdateRoles and canUpdateUsers return true on their next
     * check.
     */
    public static void resetTaskFilters() {
        setFilterTaskUserId(-1);
        setFilterTaskUserRole(-1);
        save(TIME_ROLES_LAST_UPDATE, 0L);
        save(TIME_USERS_LAST_UPDATE, 0L);
    }

    /**************************************************************************
     * get methods
     **************************************************************************/

    public static Set<String> getStringSet(String key, Set<String> defValue) {
        // Returns the stored set itself or defValue; callers must copy it before changing it, as
        // addOpenedRow does.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return pref.getStringSet(key, defValue);
    }

    /**
     * Each getter fetches the default preferences on every call; a key holding a value of another
     * type makes the platform throw ClassCastException.
     */
    public static int getInt(String key, int defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return pref.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return pref.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return pref.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return pref.getBoolean(key, defValue);
    }

    /**************************************************************************
     * save methods
     **************************************************************************/

    public static void save(String key, HashSet<String> value) {
        // Every save uses apply(), so the disk write is asynchronous but the new value is visible
        // to the getters here right away.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static void save(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void save(String key, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void save(String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void save(String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Every get and save helper resolves preferences through this one context.
     */
    private static Context getApplicationContext() {
        return OApplication.getAppContext();
    }
}
