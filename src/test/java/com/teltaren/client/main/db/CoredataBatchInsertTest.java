package com.teltaren.client.main.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormListItem;
import com.teltaren.client.main.db.coredata.ProjectFormTableLinkField;
import com.teltaren.client.main.db.coredata.ProjectFormTableRow;
import com.teltaren.client.main.db.coredata.ProjectFormTableRowInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The batch-insert SQL of the table classes runs against the created schema, the way FormManagerImpl
 * sends it: bound placeholders, or "(...)" rows joined with ", ".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoredataBatchInsertTest {

    private SQLiteDatabase db;

    @Before
    public void open() throws Exception {
        // An in-memory database made fresh for each test, so rows from one test never reach
        // another. Calling onCreate directly builds the tables without the version handling of
        // getWritableDatabase.
        db = SQLiteDatabase.create(null);
        new DBHelper(RuntimeEnvironment.getApplication()).onCreate(db);
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Callers read only the first row, so each query must be narrowed to one row by its where
     * clause or be an aggregate.
     */
    private Cursor query(String sql) {
        Cursor cur = db.rawQuery(sql, null);
        cur.moveToFirst();
        return cur;
    }

    @Test
    public void boundHeadersTakeTheirOverloadsValues() {
        // DatabaseManager's 5-value overload (int, int, int, String, String)
        db.execSQL(ProjectFormListItem.generateInsertSQLHeader() + " (?, ?, ?, ?, ?);",
                new Object[]{5, 12, 301, "Milk", "milk"});
        // The values bind to the header's columns in order, so the placeholder count must equal
        // the header's column count. Indexes below follow this select list: 2 is list_id and 4 is
        // search_value.
        try (Cursor cur = query("select project_id, field_id, list_id, value, search_value from ProjectFormListItem")) {
            assertEquals(301, cur.getInt(2));
            assertEquals("milk", cur.getString(4));
        }
        // the 13-value overload (i, i, i, i, S, S, i, i, i, S, S, S, i)
        db.execSQL(ProjectFormTableLinkField.generateInsertSQLHeader() + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                new Object[]{5, 3, 40, 5001, "Shop A", "x--;--y", 2, 7, 1, "A--;--B", "milk", "shop a", 88});
        // Only field_id 40 is inserted, so this where clause yields exactly the one row.
        try (Cursor cur = query("select BaseItem_Id, value, field_values, field_names, valueLower, photo_id, open "
                + "from ProjectFormTableLinkField where field_id=40")) {
            assertEquals(5001, cur.getInt(0));
            assertEquals("Shop A", cur.getString(1));
            assertEquals("A--;--B", cur.getString(3));
            assertEquals("shop a", cur.getString(4));
            assertEquals(88, cur.getInt(5));
        }
    }

    @Test
    public void tableValueRowsStoreEachCellInTheColumnOfItsType() {
        // The fifth argument picks the column: 3 stores in ValueInt, 1 in ValueString, 4 in
        // ValueFloat, 6 in ValueDate, and 5 stores true as ValueInt 1. "it's" checks that an
        // apostrophe inside a literal row survives.
        db.execSQL(ProjectFormTableValue.generateInsertSQLHeader()
                + ProjectFormTableValue.generateInsertSQL(5, 3, 40, "Qty", 3, 41, 777, 5001, 2, 7, 1, 12) + ", "
                + ProjectFormTableValue.generateInsertSQL(5, 3, 40, "Note", 1, 42, 777, 5001, 2, 7, 1, "it's") + ", "
                + ProjectFormTableValue.generateInsertSQL(5, 3, 40, "Price", 4, 43, 777, 5001, 2, 7, 1, 1.5) + ", "
                + ProjectFormTableValue.generateInsertSQL(5, 3, 40, "Seen", 6, 44, 777, 5001, 2, 7, 1, "2024-03-05T07:08:09.123+03:00") + ", "
                + ProjectFormTableValue.generateInsertSQL(5, 3, 40, "Ok", 5, 45, 777, 5001, 2, 7, 1, true) + ", "
                + ProjectFormTableValue.generateInsertSQL(5, 3, 40, "Empty", 1, 46, 777, 5001, 2, 7, 1, JSONObject.NULL));
        // All six cells share one row, parent and base item. Only the JSONObject.NULL cell is
        // marked empty, and none is marked dirty.
        try (Cursor cur = query("select count(*), sum(is_empty), sum(dirty) from ProjectFormTableValue "
                + "where project_id=5 and FormId=777 and parent_id=40 and RowId=3 and BaseItem_Id=5001")) {
            assertEquals(6, cur.getInt(0));
            assertEquals(1, cur.getInt(1));
            assertEquals(0, cur.getInt(2));
        }
        try (Cursor cur = query("select ValueInt from ProjectFormTableValue where FieldId=41")) {
            assertEquals(12, cur.getInt(0));
        }
        try (Cursor cur = query("select ValueString from ProjectFormTableValue where FieldId=42")) {
            assertEquals("it's", cur.getString(0));
        }
        try (Cursor cur = query("select ValueFloat from ProjectFormTableValue where FieldId=43")) {
            assertEquals(1.5, cur.getDouble(0), 0);
        }
        // The offset and milliseconds are dropped and the clock time is kept as written. The space
        // layout is one that SQLite's strftime can parse, giving "05.03.2024".
        try (Cursor cur = query("select ValueDate, strftime('%d.%m.%Y', ValueDate) from ProjectFormTableValue where FieldId=44")) {
            assertEquals("2024-03-05 07:08:09", cur.getString(0));
            assertEquals("05.03.2024", cur.getString(1));
        }
        try (Cursor cur = query("select ValueInt from ProjectFormTableValue where FieldId=45")) {
            assertEquals(1, cur.getInt(0));
        }
        try (Cursor cur = query("select ValueString, ValueInt from ProjectFormTableValue where FieldId=46")) {
            // A NULL cell leaves both columns NULL. ValueInt is read through getString because
            // getInt would return 0 for NULL.
            assertNull(cur.getString(0));
            assertNull(cur.getString(1));
        }
    }

    @Test
    public void tableRowsRowInfosAndFilesInsertAsRowLists() {
        // The last argument is is_new. "row 'two'" checks quoting in a row list.
        db.execSQL(ProjectFormTableRow.generateInsertSQLHeader()
                + ProjectFormTableRow.generateInsertSQL(5, 901, 40, 1, 777, 2, 7, "#1", 1) + ", "
                + ProjectFormTableRow.generateInsertSQL(5, 902, 40, 2, 777, 2, 7, "row 'two'", 0));
        try (Cursor cur = query("select RowId, BaseItem_Id, form_id, title, is_new, deleted from ProjectFormTableRow where BaseItem_Id=2")) {
            assertEquals(902, cur.getInt(0));
            assertEquals(777, cur.getInt(2));
            assertEquals("row 'two'", cur.getString(3));
            assertEquals(0, cur.getInt(4));
        }

        db.execSQL(ProjectFormTableRowInfo.generateInsertSQLHeader()
                + ProjectFormTableRowInfo.generateInsertSQL(5, 901, 40, 0, 777, true) + ", "
                + ProjectFormTableRowInfo.generateInsertSQL(5, 902, 40, 0, 777, null));
        // The null flag stays NULL: count(has_filled_values) is 1 while count(*) is 2, and the 1
        // comes from true.
        try (Cursor cur = query("select count(*), sum(has_filled_values), count(has_filled_values) from ProjectFormTableRowInfo where form_id=777")) {
            assertEquals(2, cur.getInt(0));
            assertEquals(1, cur.getInt(1));
            assertEquals(1, cur.getInt(2));
        }

        db.execSQL(ProjectFormFile.generateInsertSQLHeader()
                + ProjectFormFile.generateInsertSQL(5, 777, 12, 9001, 0, "https://f/a'b.jpg", "https://f/t.jpg", "a'b.jpg", null, null) + ", "
                + ProjectFormFile.generateInsertSQL(5, 777, 41, 9002, 1, "https://f/c.jpg", "https://f/u.jpg", "c.jpg", 40, 5001));
        try (Cursor cur = query("select FieldId, parent_id, baseitem_id, File, Title, removed from ProjectFormFile where FileId=9001")) {
            assertEquals(12, cur.getInt(0));
            // getInt gives 0 for both 0 and NULL, so this does not tell whether the null arguments
            // were stored as 0 or as NULL.
            assertEquals(0, cur.getInt(1));
            assertEquals("https://f/a'b.jpg", cur.getString(3));
            assertEquals("a'b.jpg", cur.getString(4));
        }
        try (Cursor cur = query("select FieldId, parent_id, baseitem_id from ProjectFormFile where FileId=9002")) {
            assertEquals(41, cur.getInt(0));
            assertEquals(40, cur.getInt(1));
            assertEquals(5001, cur.getInt(2));
        }
    }
}
