package com.teltaren.client.main.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

    /** Every table of the database with its columns, as PRAGMA table_info gives them. */
    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        Map<String, Set<String>> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (t.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(`" + t.getString(0) + "`)", null)) {
                    while (c.moveToNext()) {
                        columns.add(c.getString(c.getColumnIndexOrThrow("name")));
                    }
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }

    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void version59UpgradesTo60WithTheColumnsOfAFreshInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        Map<String, Set<String>> fresh = schema(db);
        assertTrue(fresh.containsKey("fts_search"));
        // A fresh install seeds 16 Role rows that match ProjectTaskRole on both id and name.
        assertEquals(16, count(db, "select count(*) from Role r inner join ProjectTaskRole t on t.RoleId=r.id and t.Role=r.name"));
        // an install at 59 had all of onCreate but the full-text table that the "< 60" step adds
        db.execSQL("DROP TABLE fts_search");
        // The next open sees version 59 and runs the upgrade steps from there to 60.
        db.setVersion(59);
        db.close();

        db = new DBHelper(app).getWritableDatabase();
        assertEquals(60, db.getVersion());
        // Every column of every table is compared, so any upgrade step must produce exactly the
        // columns that onCreate makes.
        assertEquals(fresh, schema(db));
        db.close();
    }
}
