/*
 * Wraps one lazily opened, shared writable SQLite database and gives the app reflective record
 * loading, batched parameterised writes and single-value lookups. Record classes live in the
 * coredata package under the same simple name as their table, and add and the find overloads build
 * them by reflection. The find overloads read column names from each class's static fields()
 * method and call its (SQLiteDatabase, Cursor) constructor once per row. The batched executeSQL
 * overloads open a transaction on first use and set a flag; updateDB commits it, and the matching
 * setFlag method must clear the flag before another batch can open a new transaction. The lookup
 * methods catch and log failures and return a default such as 0, an empty string, an empty list or
 * null.
 */
package com.teltaren.client.main.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.Const;
import com.teltaren.client.util.Models;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Holds its own helper, database handle and batch flags, so callers that share one instance also
 * share the same connection and the same open batch transactions.
 */
public class DatabaseManager {
    /**
     * Created once by findDBHelper and reused afterwards; makeNew builds a separate helper that is
     * not stored here.
     */
    DBHelper m_dbHelper = null;
    /**
     * Cached writable handle that every method reaches through findDB.
     */
    SQLiteDatabase m_db = null;

    /**
     * Package prefix joined to a table name to form the record class name, for example table
     * "Project" becomes com.teltaren.client.main.db.coredata.Project. The same table string is
     * also used as the SQL table name, so a class and its table must share one name.
     */
    static final String data_class = "com.teltaren.client.main.db.coredata.";
    private static final String TAG= DatabaseManager.class.getSimpleName();

    /**
     * One flag per batch family of executeSQL overloads: true means that family has already begun
     * a transaction that has not been reset. flag2 is shared by the three form overloads, so
     * whichever of them runs first opens the transaction for all three.
     */
    private Boolean flag1=false;
    private Boolean flag2=false;
    private Boolean flag3=false;
    private Boolean flag4=false;
    private Boolean flag5=false;

    /**
     * Synchronized so that concurrent first calls cannot each create a helper; after the first
     * call the cached helper is returned.
     */
    synchronized DBHelper findDBHelper() throws Exception {
        if (m_dbHelper != null) {
            return m_dbHelper;
        }

        m_dbHelper = new DBHelper(OApplication.getAppContext());

        return m_dbHelper;
    }

    /**
     * Opens the writable database on the first call and caches it. This method is not synchronized
     * itself; only the helper lookup is.
     */
    public SQLiteDatabase findDB() throws Exception {
        if (m_db == null) {
            m_db = findDBHelper().getWritableDatabase();
        }

        return m_db;
    }

    /**
     * Closes the cached handle, which requires findDB to have run first. The field is not reset,
     * so later findDB calls return the same closed object.
     */
    public void close() {
        m_db.close();
    }

    /**
     * Returns a handle from a fresh helper that is neither cached nor tracked, so the caller owns
     * it and must close it.
     */
    public SQLiteDatabase makeNew() throws Exception{
        SQLiteDatabase db = new DBHelper(OApplication.getAppContext()).getWritableDatabase();

        return db;
    }

    /**
     * Looks up the record class by name, calls its (SQLiteDatabase) constructor and returns
     * whatever insert() returns. A missing class, a missing constructor or a failing insert is
     * logged and gives null.
     */
    private DBBase add(String className) {
        try {
            DBBase rec = (DBBase) Class.forName(className).getConstructor(SQLiteDatabase.class).newInstance(findDB());
            return rec.insert();
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public DBBase addItem(String table) {
        return addItem(OApplication.getAppContext(), table);
    }

    /**
     * The context argument is not used; the record is built from the table name alone.
     */
    public DBBase addItem(Context context, String table) {
        return add(data_class + table);
    }

    public Vector<DBBase> find(String table) {
        return find(OApplication.getAppContext(), table, null, null, null, false);
    }

    public Vector<DBBase> find(String table, String where) {
        return find(OApplication.getAppContext(), table, where, null, null, false);
    }

    public Vector<DBBase> find(String table, String where, String[] args) {
        return find(OApplication.getAppContext(), table, where, args, null, false);
    }

    /**
     * The limit is passed to the query as a string, so limit 5 becomes "5" in the LIMIT clause.
     */
    public Vector<DBBase> findFirst(String table, String where, int limit) {
        return find(OApplication.getAppContext(), table, where, null, null, false, Integer.toString(limit));
    }

    public Vector<DBBase> find(String table, String where, String[] args, String group, boolean order) {
        return find(OApplication.getAppContext(), table, where, args, group, order);
    }

    public Vector<DBBase> find(String table, String where, String[] args, String group) {
        return find(OApplication.getAppContext(), table, where, args, group, false);
    }

    public Vector<DBBase> find(Context context, String table, String where, String[] args, String group) {
        return find(context, table, where, args, group, false);
    }

    public Vector<DBBase> find(Context context, String table, String where, String[] args) {
        return find(context, table, where, args, null, false);
    }

    /**
     * Runs the statement at once with no bound arguments and opens no transaction of its own.
     */
    public void executeSQL(String sql) throws Exception {
        SQLiteDatabase this_db = findDB();
        this_db.execSQL(sql);
    }

    /**
     * Batch family 1. The first call opens a transaction and sets flag1, and later calls run
     * inside it until updateDB commits and setFlag1(false) resets the flag. The five values bind
     * to the ? placeholders in sql in the order listed, so the SQL must use that same order.
     */
    public void executeSQL(String sql, int field_id, int formType, int period_id, String periodName, String constructionName) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag1){
            // A preference picks the transaction mode: beginTransactionNonExclusive starts an
            // IMMEDIATE transaction that still lets readers in, while beginTransaction starts an
            // EXCLUSIVE one.
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag1=true;
        }

        this_db.execSQL(sql, new Object[]{field_id, formType, period_id,  periodName, constructionName});
    }

    /**
     * Form batch family, which shares flag2 with the next two overloads. The eleven values bind to
     * the placeholders in the listed order.
     */
    public void executeSQL(String sql, int form_id, int send_status_id, int period_id, String group, int step, int save_local_status, String info, String form_name, String period_name, String json, int viewMode) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag2){
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag2=true;
        }

        this_db.execSQL(sql, new Object[]{form_id, send_status_id, period_id, group, step, save_local_status, info, form_name, period_name, json, viewMode});

    }

    /**
     * Same as the overload above with manager_id bound as a twelfth placeholder, and it joins the
     * same flag2 transaction.
     */
    public void executeSQL(String sql, int form_id, int send_status_id, int period_id, String group, int step, int save_local_status, String info, String form_name, String period_name, String json, int viewMode, String manager_id) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag2){
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag2=true;
        }

        this_db.execSQL(sql, new Object[]{form_id, send_status_id, period_id, group, step, save_local_status, info, form_name, period_name, json, viewMode, manager_id});

    }

    /**
     * Same as the eleven-value form overload with type and periodOperation bound as the twelfth
     * and thirteenth placeholders, under flag2.
     */
    public void executeSQL(String sql, int form_id, int send_status_id, int period_id, String group, int step, int save_local_status, String info, String form_name, String period_name, String json, int viewMode, String type, String periodOperation) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag2){
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag2=true;
        }

        this_db.execSQL(sql, new Object[]{form_id, send_status_id, period_id, group, step, save_local_status, info, form_name, period_name, json, viewMode, type, periodOperation});

    }

    // Commits the transaction opened by the batched executeSQL overloads.
    public void updateDB(){
        // If findDB fails the error is only logged and nothing is committed, and the open
        // transaction stays as it was.
        SQLiteDatabase this_db = null;
        try {
            this_db = findDB();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Marks the innermost open transaction successful and ends it, which commits its
        // statements. Android throws if no transaction is open, so this must follow at least one
        // batched call. The flags are not cleared here, so the matching setFlag calls are needed
        // before the next batch.
        if (this_db != null) {
            this_db.setTransactionSuccessful();
            this_db.endTransaction();
        }
    }

    /**
     * Batch family 3 under flag3; its thirteen values bind to the placeholders in the listed
     * order.
     */
    public void executeSQL(String sql, int period_id, int cycle_id, int stage, int dayWeek, String daysHoliday, String time, int time_end, int dayInterval, int changeTime, String periodName, String projectName, String projectTitle, int waitAllow) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag3){
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag3=true;
        }

        this_db.execSQL(sql, new Object[]{period_id, cycle_id, stage, dayWeek, daysHoliday, time, time_end, dayInterval, changeTime, periodName, projectName, projectTitle, waitAllow});
    }

    /**
     * Batch family 4 under flag4; its eleven values bind to the placeholders in the listed order.
     */
    public void executeSQL(String sql, int period_id, int cycle_id, int stage, int dayWeek, String date_write, int date_end, int dayInterval, int changeTime, String periodName, String periodTitle, int waitAllow) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag4){
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag4=true;
        }

        this_db.execSQL(sql, new Object[]{period_id, cycle_id, stage, dayWeek, date_write, date_end, dayInterval, changeTime, periodName, periodTitle, waitAllow});
    }

    /**
     * Batch family 5 under flag5; its eighteen values bind in the listed order. date_write and
     * date_end are boxed Integers, so a null binds as SQL NULL.
     */
    public void executeSQL(String sql, int period_id, int formType, String periodName, int stage, int dayWeek, Integer date_write, Integer date_end, String daysHoliday, String time, String dateStart, String dateEnd, String projectName, String projectTitle, int changeTime, int dayInterval, int isOnline, int waitAllow, String exceptionalCase) throws Exception {
        SQLiteDatabase this_db = findDB();
        if (!flag5){
            if (PreferencesData.isTransactionNonExclusive())
                this_db.beginTransactionNonExclusive();
            else
                this_db.beginTransaction();
            flag5=true;
        }

        this_db.execSQL(sql, new Object[]{period_id, formType, periodName, stage, dayWeek, date_write, date_end, daysHoliday, time, dateStart, dateEnd, projectName, projectTitle, changeTime, dayInterval, isOnline, waitAllow, exceptionalCase});
    }

    /**
     * cntRow is a whole SQL statement. The method returns the first column of its first row as an
     * int, 0 when there are no rows, and 0 on failure.
     */
    public int getCountRow(String cntRow) {
        Cursor cursor;
        try {
            SQLiteDatabase this_db = findDB();
            int count = 0;
            cursor = this_db.rawQuery(cntRow, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }

            return count;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Gives the smallest workDayInterval across Project rows. 0 stays as the result when the
     * cursor has no first row, while 999 is returned only when an exception escapes the outer try.
     */
    public int getWorkDayInterval() {
        Cursor cursor;
        try {
            SQLiteDatabase this_db = findDB();
            int count = 0;
            cursor = this_db.rawQuery("select min(workDayInterval) from Project",null );
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }

            return count;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return 999;
    }

    /**
     * ACTIVITY wins over LINKS: a row with HasActivities=1 and HasLinks=1 gives ACTIVITY. It
     * returns 0 when there is no matching row, when neither flag is 1, or on failure. Only the
     * first matching row is read.
     */
    public int getTableMode(int project_id, int period_id, int field_id){
        Cursor row1;
        try {
            SQLiteDatabase this_db = findDB();
            row1 = this_db.rawQuery("select HasActivities,HasLinks from ProjectFormStructure\n"+
                    "where project_id=" + project_id + " and period_id=" + period_id+ " and FieldId="+field_id, null);
            if (row1 != null) {
                try {
                    if (row1.moveToFirst()) {
                        int hasActivities = row1.getInt(0);
                        int hasLinks = row1.getInt(1);
                        if (hasActivities == 1) return Const.TableMode.ACTIVITY;
                        if (hasLinks == 1) return Const.TableMode.LINKS;
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    row1.close();
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Reads ScannerValue from the given table for the project, period, field and base item. It
     * returns "" when no row matches or when a failure occurs.
     */
    public String getBarcode(String table, int project_id, int period_id, int field_id, int base_item_id){
        Cursor row1;
        try {
            SQLiteDatabase this_db = findDB();
            String barcode = "";
            row1 = this_db.rawQuery("select ScannerValue from "+table+"\n"+
                    "where project_id=" + project_id + " and period_id=" + period_id+ " and field_id="+field_id+" and baseitem_id="+base_item_id+"\n"+
                    "limit 1", null);
            if (row1 != null) {
                try {
                    if (row1.moveToFirst())
                        barcode = row1.getString(0);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    row1.close();
                }
            }
            return barcode;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }
    /**
     * Builds the status filter list for a project by role, marking each entry selected when its id
     * appears in the project's semicolon-separated selectedStatus string.
     */
    public List<Models.StatusFilterItem> getAllowStatus(Project project) {
        Log.d("myLogs","getAllowStatus");
        int project_id = project.getIntValue("project_id");
        int role_id = project.getIntValue("roleId");
        ArrayList<Models.StatusFilterItem> allowStatus = new ArrayList<Models.StatusFilterItem>();
        int status_id;
        try {
            SQLiteDatabase this_db = findDB();
            String selectedStatus = project.getStringValue("selectedStatus");
            // A selectedStatus of "1;4" gives ["1", "4"], so statuses 1 and 4 are marked selected.
            // The match is exact string equality, so " 4" would not match. A null selectedStatus
            // throws here before any item is added, and the method then returns an empty list.
            List<String> selStatus = new ArrayList<String>(Arrays.asList(selectedStatus.split(";")));
            // Role 7 and client manager roles read their statuses from
            // ProjectFormAllowStatusClient, keeping only rows with Access=1 and ordering them by
            // StatusId. The other roles get fixed lists instead.
            if (role_id==7 || Constants.isClientManager(role_id)) {
                Cursor row1 = this_db.rawQuery("select StatusId, StatusName from ProjectFormAllowStatusClient\n" +
                        "where project_id=" + project_id + " and UserRole="+role_id+" and Access=1\n" +
                        "order by StatusId", null);
                if (row1 != null) {
                    try {
                        if (row1.moveToFirst()) {
                            do {
                                status_id = row1.getInt(0);
                                allowStatus.add(new Models.StatusFilterItem(status_id,
                                        row1.getString(1),
                                        selStatus.contains(Integer.toString(status_id))));
                            } while (row1.moveToNext());
                        }
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(e);
                    } finally {
                        row1.close();
                    }
                }
            } else if (role_id==6) {
                // Role 6 gets exactly three fixed statuses, with ids 1, 4 and 9.
                allowStatus.add(new Models.StatusFilterItem(1,"Не заполнена", selStatus.contains(Integer.toString(1))));
                allowStatus.add(new Models.StatusFilterItem(4,"На доработке", selStatus.contains(Integer.toString(4))));
                allowStatus.add(new Models.StatusFilterItem(9,"Не отправлена", selStatus.contains(Integer.toString(9))));
            } else {
                // Every other role gets six fixed statuses, with ids 1, 2, 3, 4, 7 and 8.
                allowStatus.add(new Models.StatusFilterItem(1,"Не заполнена", selStatus.contains(Integer.toString(1))));
                allowStatus.add(new Models.StatusFilterItem(2,"Заполнена", selStatus.contains(Integer.toString(2))));
                allowStatus.add(new Models.StatusFilterItem(3,"Проверена", selStatus.contains(Integer.toString(3))));
                allowStatus.add(new Models.StatusFilterItem(4,"На доработке", selStatus.contains(Integer.toString(4))));
                allowStatus.add(new Models.StatusFilterItem(7,"Принята", selStatus.contains(Integer.toString(7))));
                allowStatus.add(new Models.StatusFilterItem(8,"Отклонена", selStatus.contains(Integer.toString(8))));
            }

        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return allowStatus;
    }

    /**
     * selectedItems is placed inside IN (...) as given, so it must be a comma-separated id list
     * such as "1,4". The matching names come back joined by commas in one string.
     */
    public String getSelectedStatusName(int project_id, String selectedItems) {
        Cursor cursor;
        String result = "";
        try {
            SQLiteDatabase this_db = findDB();
            cursor = this_db.rawQuery("select GROUP_CONCAT(StatusName,',') from ProjectFormAllowStatusClient \n" +
                    "where project_id=" + project_id + " and StatusId in (" + selectedItems + ")", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        // GROUP_CONCAT yields NULL when no rows match, and that NULL is turned into "" here.
        return result!=null?result:"";
    }

    /**
     * Returns the largest local_date among FORM_SAVE and FORM_SENT history rows. Since the value
     * is read as text, the result follows SQLite's ordering for the stored type.
     */
    public String getLastDateActive() {
        Cursor row1;
        String lastDate = "";
        Log.d("myLogs","getLastDateActiveY");
        try {
            SQLiteDatabase this_db = findDB();
            row1 = this_db.rawQuery("select max(local_date) from ProjectHistoryTable\n"+
                    "where status in ('FORM_SAVE','FORM_SENT') ", null);
            if (row1 != null) {
                try {
                    if (row1.moveToFirst())
                        lastDate = row1.getString(0);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    row1.close();
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
            Log.d("myLogs","getLastDateActive_XX");
            return "";
        }
        // max() over no rows yields NULL, which becomes "" here.
        return lastDate!=null?lastDate:"";
    }

    /**
     * Returns the stored path of the non-thumbnail entry for a file id. It returns "" when there
     * is none or on failure, and only the first row is read if several distinct paths exist.
     */
    public String getLocalFilePath(int file_id) {
        Cursor cursor;
        try {
            SQLiteDatabase this_db = findDB();
            String path = "";
            cursor = this_db.rawQuery("select DISTINCT path from LocalFile where file_id="+file_id+" and is_thumbnail=0", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }

            return path;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Returns the largest non-null value of the given column among rows with
     * workDaySettingIsActive=1. The table and field names go into the SQL unquoted, so the table
     * must have a workDaySettingIsActive column. It returns 0 when nothing matches or on failure.
     */
    public int getMaxValueField(String table, String field) {
        Cursor cursor;
        try {
            SQLiteDatabase this_db = findDB();
            int count = 0;
            cursor = this_db.rawQuery("select max(" + field + ") from " + table + " where workDaySettingIsActive=1 and " + field + " is not null", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }

            return count;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * True when at least one ProjectFormTableValue row has this project and parent field. A failure
     * gives false.
     */
    public boolean isTableHasRow(final int project_id, final int field_id) {
        Cursor cursor;
        int count = 0;
        try {
            SQLiteDatabase this_db = findDB();
            // The inner select filters by project and parent_id, and the outer count() turns the
            // result into a single number that is tested for > 0 below.
            cursor = this_db.rawQuery("select count() from (\n" +
                    "\tselect * from ProjectFormTableValue\n" +
                    "\twhere project_id="+ project_id + " and parent_id=" + field_id + "\n" +
                    ")", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }

        return count>0;
    }

    /**
     * Returns seven form counts for one project and period in a fixed order: total, then status 2,
     * 1, 4, 8, 7 and 3. On failure it returns an immutable empty list, so callers must check the
     * size before indexing.
     */
    public List<Integer> getOfflineStatus(final int project_id, final int cycle_operator) {
        Cursor cursor;
        List<Integer> count = Collections.emptyList();
        try {
            SQLiteDatabase this_db = findDB();
            // Each parenthesised subquery yields one row with one count, and listing them with
            // commas cross-joins them into a single row of seven columns. The column positions
            // read below depend on that order.
            cursor = this_db.rawQuery(
                    "select * from (\n" +
                            "\tselect count(*) as total from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+"\n" +
                            "),(\n" +
                            "\tselect count(*) as filled from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+" and StatusId=2\n" +
                            "), (\n" +
                            "\tselect count(*) as no_filled from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+" and StatusId=1\n" +
                            "), (\n" +
                            "\tselect count(*) as in_process from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+" and StatusId=4\n" +
                            "), (\n" +
                            "\tselect count(*) as rejected from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+" and StatusId=8\n" +
                            "), (\n" +
                            "\tselect count(*) as accepted from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+" and StatusId=7\n" +
                            "), (\n" +
                            "\tselect count(*) as checked from ProjectForm where project_id="+project_id+" and period_id="+cycle_operator+" and StatusId=3\n" +
                            ")", null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        List<Integer> values = new ArrayList<Integer>();
                        values.add(cursor.getInt(0));//total
                        values.add(cursor.getInt(1));//filled
                        values.add(cursor.getInt(2));//no_filled
                        values.add(cursor.getInt(3));//in_process
                        values.add(cursor.getInt(4));//rejected
                        values.add(cursor.getInt(5));//accepted
                        values.add(cursor.getInt(6));//checked
                        count = values;
                    }
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return count;
    }

    /**
     * The path is bound as a parameter. String.valueOf turns a null path into the text "null", so
     * a null argument searches for that literal. It returns false when no row matches or on
     * failure.
     */
    public boolean checkExistsLocalFileInDB(String path) {
        Cursor cursor = null;
        try {
            SQLiteDatabase this_db = findDB();
            cursor = this_db.rawQuery("select count(*) from LocalFile where path=?", new String[]{String.valueOf(path)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean exists = cursor.getInt(0)>0;
                    cursor.close();

                    return exists;
                } else {
                    cursor.close();

                    return false;
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }


    /**
     * Here the where argument is a whole SQL statement, not a WHERE clause, and the context
     * argument is not used. Each row becomes a record of the named class through its
     * (SQLiteDatabase, Cursor) constructor.
     */
    public Vector<DBBase> find(Context context, String table, String where) {
        String className = data_class + table;
        try {
            Vector<DBBase> recs = new Vector<DBBase>();
            Cursor cursor = findDB().rawQuery(where, null);
            if (cursor != null) {
                try {
                    // Caps the result at 100 records. After the nth record maxrows is 100 - n, so
                    // the loop stops once the 100th record has been added.
                    int maxrows = 100;
                    if (cursor.moveToFirst()) {
                        do {
                            DBBase record = (DBBase) Class.forName(className).getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(findDB(), cursor);
                            recs.add(record);
                        } while (cursor.moveToNext() && --maxrows > 0);
                    }
                } finally {
                    cursor.close();
                }
            }

            return recs;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return new Vector<DBBase>();
    }


    /**
     * Selects only the columns that the record class lists in its static fields() method. The
     * order flag makes the method walk the cursor from last to first, reversing the query's row
     * order.
     */
    public Vector<DBBase> find(Context context, String table, String where, String[] args, String group, boolean order) {
        String className = data_class + table;
        try {
            SQLiteDatabase this_db = findDB();
            // fields() is invoked with a null receiver, so it must be static. It returns Bundles
            // whose "name" entry is a column name.
            Method constructor = Class.forName(className).getMethod("fields");
            ArrayList<Bundle> fields = (ArrayList<Bundle>) constructor.invoke(null);
            ArrayList<String> names = new ArrayList<String>();
            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    // Wraps each column name in backticks so that names clashing with SQL keywords
                    // still parse.
                    names.add(String.format("`%s`", fields.get(i).getString("name")));
                }
            }
            // The group argument is passed in the orderBy position of query(), after null groupBy
            // and having, so it sorts the rows and does not group them.
            Cursor cursor = this_db.query(table, names.toArray(new String[names.size()]), where, args, null, null, group);
            Vector<DBBase> recs = new Vector<DBBase>();
            // With order true and rows A, B, C, the records come back as C, B, A.
            if (order) {
                if (cursor.moveToLast()) {
                    do {
                        DBBase record = (DBBase) Class.forName(className).getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(findDB(), cursor);
                        recs.add(record);
                    } while (cursor.moveToPrevious());
                }
            } else if (cursor.moveToFirst()) {
                do {
                    DBBase record = (DBBase) Class.forName(className).getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(findDB(), cursor);
                    recs.add(record);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return recs;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return new Vector<DBBase>();
    }
    /**
     * Same as the overload above but passes limit as the query's LIMIT clause. The limit is
     * applied before the optional reversal, so order true gives the first rows in reverse rather
     * than the last rows.
     */
    public Vector<DBBase> find(Context context, String table, String where, String[] args, String group, boolean order, String limit) {
        String className = data_class + table;
        try {
            SQLiteDatabase this_db = findDB();
            Method constructor = Class.forName(className).getMethod("fields");
            ArrayList<Bundle> fields = (ArrayList<Bundle>) constructor.invoke(null);
            ArrayList<String> names = new ArrayList<String>();
            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    names.add(String.format("`%s`", fields.get(i).getString("name")));
                }
            }
            Cursor cursor = this_db.query(table, names.toArray(new String[names.size()]), where, args, null, null, group, limit);
            Vector<DBBase> recs = new Vector<DBBase>();
            if (order) {
                if (cursor.moveToLast()) {
                    do {
                        DBBase record = (DBBase) Class.forName(className).getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(findDB(), cursor);
                        recs.add(record);
                    } while (cursor.moveToPrevious());
                }
            } else if (cursor.moveToFirst()) {
                do {
                    DBBase record = (DBBase) Class.forName(className).getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(findDB(), cursor);
                    recs.add(record);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return recs;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return new Vector<DBBase>();
    }

    /**
     * Hands the raw cursor to the caller, who must close it. It returns null on failure.
     */
    public Cursor getCursor(String query) {
        Cursor cursor;
        try {
            cursor = findDB().rawQuery(query, null);

            return cursor;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Set false after updateDB so that the next family 1 call opens a new transaction; true stops
     * it from opening one.
     */
    public void setFlag1(boolean f) {
        flag1=f;
    }

    /**
     * Controls the transaction for all three form overloads, which share flag2.
     */
    public void setFlag2(boolean f) {
        flag2=f;
    }

    /**
     * Resets family 3 so that its next call opens a new transaction.
     */
    public void setFlag3(boolean f) {
        flag3=f;
    }

    /**
     * Resets family 4 so that its next call opens a new transaction.
     */
    public void setFlag4(boolean f) {
        flag4=f;
    }

    /**
     * Resets family 5 so that its next call opens a new transaction.
     */
    public void setFlag5(boolean f) {
        flag5=f;
    }
}
