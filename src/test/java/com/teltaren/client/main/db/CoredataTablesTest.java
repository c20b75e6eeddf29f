package com.teltaren.client.main.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every table class, found by name as DatabaseManager finds it, creates its table, and a row
 * written through it is read back, updated by key and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoredataTablesTest {

    /** The tables of DBHelper.onCreate, in its order. */
    static final List<String> TABLES = Arrays.asList("Project", "Field", "Server", "User", "Role", "ProjectFormCount",
            "ProjectPeriod", "ProjectReport", "ProjectWidgets", "ProjectFormField", "ProjectFormStructure", "ProjectForm",
            "ProjectFormValue", "ProjectFormFieldValue", "ProjectFormFilter", "ProjectFormListItem",
            "ProjectFormAllowStatusClient", "ProjectUser", "ProjectFormTableStructure", "ProjectFormTableValue",
            "ProjectFormTableLinkField", "ProjectFormTableFieldActivity", "ProjectFormTableFilter",
            "ProjectFormTableFilterList", "ProjectFormTableRow", "ProjectFormFile", "LocalFile", "ProjectUserRole",
            "ProjectStatistics", "ProjectFormsDynamicCount", "WorkDay", "ProjectFormTableInfo", "ProjectFormTableRowInfo",
            "QueryLocation", "ProjectTask", "ProjectTaskPoint", "ProjectTaskUser", "ProjectTaskComment",
            "ProjectFormFieldInfo", "ProjectMaterial", "ProjectMaterialFile", "ProjectTest", "ProjectTaskRole",
            "ProjectTaskLink", "ProjectTaskTradePoint", "TradePoint", "TaskUser", "QueryTaskAnswer", "ProjectFormComment",
            "WorkDayPause", "CatalogFile", "ProjectHistoryTable", "ProjectFormStructureTemp", "TaskRole", "UserLocation",
            "TradePointField", "TradePointForm", "Temp_ProjectFormStructure", "Temp_ProjectFormTableStructure",
            "RecognizePanel");

    private SQLiteDatabase db;

    @Before
    public void open() {
        db = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        db.close();
    }

    static Class<?> tableClass(String table) throws ClassNotFoundException {
        return Class.forName("com.teltaren.client.main.db.coredata." + table);
    }

    /** Creates every table, as DBHelper.onCreate does. */
    static void createAll(SQLiteDatabase db) throws Exception {
        for (String table : TABLES) {
            ((DBBase) tableClass(table).getConstructor().newInstance()).create(db);
        }
    }

    private static String keyOf(List<Bundle> fields) {
        for (Bundle f : fields) {
            if (f.getBoolean("auto_increment_key")) {
                return f.getString("name");
            }
        }
        return null;
    }

    private static void put(DBBase row, Bundle field, int seed) {
        String name = field.getString("name");
        switch (field.getInt("type")) {
            case DBBase.DATABASE_TYPE_INT: row.setIntValue(name, seed); break;
            case DBBase.DATABASE_TYPE_TEXT: row.setStringValue(name, "it's " + seed); break;
            case DBBase.DATABASE_TYPE_DATE: row.setDateValue(name, new Date(1700000000000L + seed * 1000L)); break;
            case DBBase.DATABASE_TYPE_BOOL: row.setBooleanValue(name, seed % 2 == 1); break;
            case DBBase.DATABASE_TYPE_FLOAT: row.setFloatValue(name, seed + 0.5f); break;
            case DBBase.DATABASE_TYPE_DOUBLE: row.setDoubleValue(name, seed + 0.25); break;
            case DBBase.DATABASE_TYPE_LONG: row.setLongValue(name, 10000000000L + seed); break;
            default: throw new AssertionError("type of " + name);
        }
    }

    private static Object get(DBBase row, Bundle field) {
        String name = field.getString("name");
        switch (field.getInt("type")) {
            case DBBase.DATABASE_TYPE_INT: return row.getIntValue(name);
            case DBBase.DATABASE_TYPE_TEXT: return row.getStringValue(name);
            case DBBase.DATABASE_TYPE_DATE: return row.getDateValue(name);
            case DBBase.DATABASE_TYPE_BOOL: return row.getBooleanValue(name);
            case DBBase.DATABASE_TYPE_FLOAT: return row.getFloatValue(name);
            case DBBase.DATABASE_TYPE_DOUBLE: return row.getDoubleValue(name);
            default: return row.getLongValue(name);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Bundle> fieldsOf(Class<?> c) throws Exception {
        return (List<Bundle>) c.getMethod("fields").invoke(null);
    }

    /**
     * Reads the row through the (db, cursor) constructor, selecting fields() as find does; by key,
     * since a RowId column hides SQLite's rowid.
     */
    private DBBase read(Class<?> c, List<Bundle> fields, String table, String key, long id) throws Exception {
        List<String> names = new ArrayList<>();
        for (Bundle f : fields) {
            names.add("`" + f.getString("name") + "`");
        }
        try (Cursor cur = db.query(table, names.toArray(new String[0]), (key == null ? "rowid" : key) + "=?",
                new String[]{String.valueOf(id)},
                null, null, null)) {
            assertTrue(table + " row", cur.moveToFirst());
            return (DBBase) c.getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(db, cur);
        }
    }

    private long count(String table) {
        try (Cursor cur = db.rawQuery("select count(*) from " + table, null)) {
            cur.moveToFirst();
            return cur.getLong(0);
        }
    }

    @Test
    public void eachTableStoresReadsUpdatesAndDeletesARow() throws Exception {
        createAll(db);
        for (String table : TABLES) {
            Class<?> c = tableClass(table);
            List<Bundle> fields = fieldsOf(c);
            if (fields.size() == 1) {
                // the key-only tables get no rows in the app
                continue;
            }
            String key = keyOf(fields);

            DBBase row = ((DBBase) c.getConstructor(SQLiteDatabase.class).newInstance(db)).insert();
            for (int i = 0; i < fields.size(); i++) {
                if (!fields.get(i).getString("name").equals(key)) {
                    put(row, fields.get(i), i);
                }
            }
            row.save();
            long id = key == null ? 1 : row.getIntValue(key);
            assertTrue(table + " key", id > 0);

            DBBase back = read(c, fields, table, key, id);
            for (Bundle f : fields) {
                assertEquals(table + "." + f.getString("name"), get(row, f), get(back, f));
            }
            if (key == null) {
                continue;
            }

            Bundle changed = fields.get(fields.size() - 1);
            put(back, changed, 77);
            back.save();
            assertEquals(table + " update", get(back, changed), get(read(c, fields, table, key, id), changed));

            back.delete();
            assertEquals(table + " delete", 0, count(table));
        }
    }

    @Test
    public void rawSelectsReadRowsByPosition() throws Exception {
        createAll(db);
        db.execSQL("insert into ProjectUser (project_id, Id, UserId, roleName, roleId, FullName, UserIntId) "
                + "values (5, 9, 'u9', 'Merch', 6, 'Ann Lee', 90)");
        // NewTaskActivity's select of users
        try (Cursor cur = db.rawQuery("select u._id, u.project_id, u.Id, u.UserId, u.roleName, u.roleId, u.FullName, "
                + "u.UserIntId from ProjectUser u", null)) {
            cur.moveToFirst();
            DBBase user = (DBBase) tableClass("ProjectUser").getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(db, cur);
            assertEquals("Ann Lee", user.getStringValue("FullName"));
            assertEquals(90, user.getIntValue("UserIntId"));
            assertEquals(6, user.getIntValue("RoleId"));
        }
        db.execSQL("insert into RecognizePanel (fieldId, state, fieldName, requestId, formId, projectId, message, errorCode, "
                + "reportUrl) values (12, 2, 'Shelf', 44, 777, 5, 'ok', 0, 'https://r')");
        // RecognitionInfoPanel's select * joined with the structure copy
        try (Cursor cur = db.rawQuery("select * from RecognizePanel rp left join Temp_ProjectFormStructure tpfs "
                + "on rp.fieldId=tpfs.fieldId where formId=777", null)) {
            cur.moveToFirst();
            DBBase panel = (DBBase) tableClass("RecognizePanel").getConstructor(SQLiteDatabase.class, Cursor.class).newInstance(db, cur);
            assertEquals(44, panel.getIntValue("requestId"));
            assertEquals("https://r", panel.getStringValue("reportUrl"));
            panel.delete();
            assertEquals(0, count("RecognizePanel"));
        }
    }
}
