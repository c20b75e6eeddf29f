/*
 * Maps one SQLite table row onto an in-memory schema Bundle. A subclass's createSchema supplies
 * the table name and a list of per-column Bundles, and every later step reads or writes those
 * Bundles. A row enters through the cursor constructor or the typed setters, which store each
 * column's value under the "value" key of its field Bundle. values turns the stored values into
 * ContentValues, and save sends them to insert, update or delete according to m_mode. The same
 * field list drives getCreateSQL and createIndexes, so table shape, column order and index flags
 * all come from createSchema.
 */
package com.teltaren.client.main.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Subclasses describe their columns in createSchema through setTableName, addField and setFields.
 * The order of the field list is also the column order that loadValues expects from a cursor.
 */
public abstract class DBBase {

    /**
     * Database used by the no-argument save. It stays null for objects built with the no-argument
     * constructor, so those need insert() and then save(SQLiteDatabase) with an explicit database.
     */
    SQLiteDatabase m_db = null;

    /**
     * Selects what save does. INSERT adds a row and then becomes UPDATE, UPDATE rewrites the row
     * by its key, DELETE removes it, and NONE writes nothing.
     */
    int m_mode;

    /**
     * Holds "name", the table name, and "fields", a list of Bundles. Each field Bundle has the
     * keys type, name, auto_increment_key and is_index, and also value once one is set or loaded.
     */
    protected Bundle m_schema = new Bundle();

    private static final String TAG = DBBase.class.getSimpleName();

    /**
     * Column type codes stored under each field's "type" key. They choose the Bundle getter and
     * setter used for the value, and the SQL column type in getCreateSQL.
     */
    public static final int DATABASE_TYPE_INT = 1;

    public static final int DATABASE_TYPE_TEXT = 2;

    public static final int DATABASE_TYPE_DATE = 3;

    public static final int DATABASE_TYPE_BOOL = 4;

    public static final int DATABASE_TYPE_FLOAT = 5;

    public static final int DATABASE_TYPE_DOUBLE = 7;

    public static final int DATABASE_TYPE_LONG = 8;

    public static final int DATABASE_MODE_NONE = 0;
    public static final int DATABASE_MODE_INSERT = 1;
    public static final int DATABASE_MODE_UPDATE = 2;
    public static final int DATABASE_MODE_DELETE = 3;

    /**
     * Starts in NONE mode with no database, so save does nothing until insert() switches the mode.
     * createSchema runs from this constructor before any subclass field initializers run, so an
     * override cannot rely on those fields.
     */
    public DBBase() {
        m_mode = DATABASE_MODE_NONE;
        createSchema();
    }

    /**
     * For a new row: the next save inserts it into db.
     */
    public DBBase(SQLiteDatabase db) {
        m_mode = DATABASE_MODE_INSERT;
        m_db = db;
        createSchema();
    }

    /**
     * For an existing row: values are read from the cursor's current row, and the next save
     * updates that row by its key. The cursor must already be positioned on a row, and its columns
     * must follow the schema field order.
     */
    public DBBase(SQLiteDatabase db, Cursor cur) {
        m_mode = DATABASE_MODE_UPDATE;
        m_db = db;
        createSchema();
        loadValues(cur);
    }

    /**
     * Only switches the mode; nothing is written until save. Returning this lets a call to save
     * follow directly.
     */
    public DBBase insert() {
        m_mode = DATABASE_MODE_INSERT;
        return this;
    }

    /**
     * Deletes at once through m_db, using the key value currently held in the auto-increment
     * field. The mode stays DELETE afterwards.
     */
    public void delete() {
        m_mode = DATABASE_MODE_DELETE;
        save();
    }

    /**
     * Treats null, the empty string and the literal text "null" as no date. The pattern is parsed
     * with the device's default locale. A string that does not match is logged and yields null
     * instead of throwing.
     */
    public static Date dateFromString(final String date, String format) {
        if (date == null || date.isEmpty() || date.equals("null")) {
            return null;
        }
        final DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return df.parse(date);
        } catch (final ParseException e) {
            final String msg = "Parsing ISO8601 datetime failed";
            Log.e("", msg, e);
        }
        return null;
    }

    public static Date dateFromString(final String date) {
        if (date == null) {
            return null;
        }

        // A 'T' anywhere in the string picks the pattern with a literal T between date and time.
        // Otherwise the space-separated pattern is used, which is the same one stringFromDate
        // writes, so stored values read back through this branch.
        if (date.indexOf('T') == -1)
            return dateFromString(date, "yyyy-MM-dd HH:mm:ss");

        return dateFromString(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Formats with a fixed US locale, so the output does not depend on the device locale. A null
     * date becomes the empty string, which dateFromString maps back to null.
     */
    public static String stringFromDate(Date d) {
        if (d != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return formatter.format(d);
        }
        return "";
    }

    /**
     * Writes this object's state to db according to m_mode. Only the first field flagged
     * auto_increment_key serves as the key for update and delete. If no field is flagged, the
     * column name "id" and key 0 are used.
     */
    public void save(SQLiteDatabase db) {
        String name = m_schema.getString("name");
        String pname = "id";
        long pkey = 0;
        ArrayList<Bundle> fieldList;

        // Look up the primary key used for update and delete
        if (m_mode != DATABASE_MODE_INSERT) {
            fieldList = m_schema.getParcelableArrayList("fields");
            if (fieldList != null) {
                for (int i = 0; i < fieldList.size(); i++) {
                    Bundle field = fieldList.get(i);
                    if (field.getBoolean("auto_increment_key")) {
                        // A LONG key is read as a long; any other type is read as an int and
                        // widened. For example, an INT key of 42 gives the where argument "42".
                        pkey = field.getInt("type") == DATABASE_TYPE_LONG ? field.getLong("value") : field.getInt("value");
                        pname = field.getString("name");
                        break;
                    }
                }
            }
        }

        switch (m_mode) {

            case DATABASE_MODE_UPDATE:
                // values(false) also includes the key column, writing back the same key value.
                // Fields that never received a value are left out, so those columns keep their
                // stored contents.
                db.update(name, values(false), pname + "=?", new String[]{String.valueOf(pkey)});
                break;
            case DATABASE_MODE_INSERT:
                fieldList = m_schema.getParcelableArrayList("fields");
                // db.insert returns the new row id as a long, and it is narrowed to int here
                // before being stored in the key field.
                int id = (int) db.insert(name, null, values(true));

                if (fieldList != null) {
                    for (int i = 0; i < fieldList.size(); i++) {
                        Bundle field = fieldList.get(i);
                        if (field.getBoolean("auto_increment_key")) {
                            // The key always takes the row id SQLite just assigned, since the
                            // insert values leave any key set by the caller out.
                            if (field.getInt("type") == DATABASE_TYPE_LONG) {
                                field.putLong("value", id);
                            } else {
                                field.putInt("value", id);
                            }
                            break;
                        }
                    }
                }
                // After the first insert the object stays in UPDATE mode, so saving again changes
                // the same row instead of adding another.
                m_mode = DATABASE_MODE_UPDATE;
                break;

            case DATABASE_MODE_DELETE:
                // Uses the same key lookup as update.
                db.delete(name, pname + "=?", new String[]{String.valueOf(pkey)});
                break;
        }
    }

    /**
     * Uses m_db, which is null for objects made with the no-argument constructor.
     */
    public void save() {
        save(m_db);
    }

    /**
     * Builds the column-to-value map for insert or update. With insert true, the auto-increment
     * key is skipped so SQLite assigns it. A field without a "value" entry is left out entirely
     * rather than written as NULL.
     */
    public ContentValues values(Boolean insert) {
        ArrayList<Bundle> fieldList;
        ContentValues cv = new ContentValues();

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                int type = field.getInt("type");
                if (insert && field.getBoolean("auto_increment_key"))
                    continue;

                switch (type) {
                    case DATABASE_TYPE_INT:
                        if (field.containsKey("value")) {
                            int value = field.getInt("value");
                            cv.put(field.getString("name"), value);
                        }
                        break;
                    case DATABASE_TYPE_TEXT:
                        if (field.containsKey("value")) {
                            String value = field.getString("value");
                            cv.put(field.getString("name"), value);
                        }
                        break;
                    case DATABASE_TYPE_DATE:
                        if (field.containsKey("value")) {
                            // Dates are kept as Serializable Date objects and written as text in
                            // stringFromDate's pattern. A null Date is written as the empty
                            // string.
                            Date dt = (Date) field.getSerializable("value");
                            String value = stringFromDate(dt);
                            cv.put(field.getString("name"), value);
                        }
                        break;
                    case DATABASE_TYPE_BOOL:
                        if (field.containsKey("value")) {
                            // ContentValues keeps the Boolean, which SQLite stores as 1 or 0.
                            // loadValues reads it back with nonzero meaning true.
                            Boolean value = field.getBoolean("value");
                            cv.put(field.getString("name"), value);
                        }
                        break;
                    case DATABASE_TYPE_FLOAT:
                        if (field.containsKey("value")) {
                            try {
                                // A FLOAT field may hold a Double, for instance after
                                // setDoubleValue was called on it, and that case is written at
                                // double precision. Otherwise the value is read as a float. If
                                // that throws, a double read is tried, and a second failure is
                                // only logged, leaving the column out of the map.
                                if (field.get("value") instanceof Double) {
                                    cv.put(field.getString("name"), field.getDouble("value"));
                                } else {
                                    float value = field.getFloat("value");
                                    cv.put(field.getString("name"), value);
                                }
                            } catch (Exception ex) {
                                try {
                                    double value = field.getDouble("value");
                                    cv.put(field.getString("name"), value);
                                } catch (Exception ex2) {
                                    Log.e(TAG, ex2.getMessage(), ex2);
                                }
                            }
                        }
                        break;
                    case DATABASE_TYPE_DOUBLE:
                        if (field.containsKey("value")) {
                            double value = field.getDouble("value");
                            cv.put(field.getString("name"), value);
                        }
                        break;
                    case DATABASE_TYPE_LONG:
                        if (field.containsKey("value")) {
                            long value = field.getLong("value");
                            cv.put(field.getString("name"), value);
                        }
                        break;
                }

            }
        }
        return cv;
    }

    /**
     * Case-insensitive lookup of a field's type code, where the first matching name wins. A result
     * of 0 matches no type constant and means there is no such field.
     */
    public int getType(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                int type = field.getInt("type");
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }

        return 0;
    }

    /**
     * Must fill m_schema with a table name and a field list. It is called from each constructor,
     * before any other use of the schema.
     */
    protected abstract void createSchema();

    protected void setTableName(String name) {
        m_schema.putString("name", name);
    }

    /**
     * Shortcut for a plain column that is neither a key nor indexed.
     */
    protected static void addField(String name, int type, ArrayList<Bundle> fields) {
        addField(name, type, false, false, fields);
    }

    protected static void addField(String name, int type, Boolean autoIncrementKey, ArrayList<Bundle> fields) {
        addField(name, type, autoIncrementKey, false, fields);
    }

    /**
     * Appends one field description to fields. The order of calls fixes the column order in the
     * created table and the cursor index that loadValues reads for this field. is_index asks
     * createIndexes to build an index on the column.
     */
    protected static void addField(String name, int type, Boolean autoIncrementKey, Boolean isIndex, ArrayList<Bundle> fields) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("name", name);
        bundle.putBoolean("auto_increment_key", autoIncrementKey);
        bundle.putBoolean("is_index", isIndex);
        fields.add(bundle);
    }

    /**
     * Reads column i of the cursor's current row into field i. The cursor's columns must therefore
     * come in schema order, which a SELECT * on a table made by getCreateSQL has. A null or empty
     * date text becomes a null Date.
     */
    void loadValues(Cursor cur) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                int type = field.getInt("type");

                switch (type) {
                    case DATABASE_TYPE_INT:
                        field.putInt("value", cur.getInt(i));
                        break;
                    case DATABASE_TYPE_TEXT:
                        field.putString("value", cur.getString(i));
                        break;
                    case DATABASE_TYPE_DATE:
                        String s = cur.getString(i);
                        field.putSerializable("value", dateFromString(s));
                        break;
                    case DATABASE_TYPE_BOOL:
                        // Booleans are stored as integers, so any nonzero value reads as true.
                        field.putBoolean("value", cur.getInt(i) != 0);
                        break;
                    case DATABASE_TYPE_FLOAT:
                        field.putFloat("value", cur.getFloat(i));
                        break;
                    case DATABASE_TYPE_DOUBLE:
                        field.putDouble("value", cur.getDouble(i));
                        break;
                    case DATABASE_TYPE_LONG:
                        field.putLong("value", cur.getLong(i));
                        break;
                }
            }
        }
    }

    /**
     * Builds CREATE TABLE from the field list in order, quoting names with backticks. An
     * auto-increment INT or LONG field becomes INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, which
     * makes it SQLite's row id. On TEXT, BOOL, FLOAT or DOUBLE the flag only adds primary key, and
     * DATE columns ignore it. Example: for table t, the fields id (INT, key) and title (TEXT) give
     * create table `t` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` text).
     */
    public String getCreateSQL() {
        String create = "";
        String create_item = "";
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        String name = m_schema.getString("name");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                int type = field.getInt("type");
                switch (type) {
                    case DATABASE_TYPE_INT:
                    case DATABASE_TYPE_LONG:
                        if (field.getBoolean("auto_increment_key")) {
                            create_item = String.format("`%s` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", field.getString("name"));
                        } else {
                            create_item = String.format("`%s` integer", field.getString("name"));
                        }
                        // The first field starts the column list, and later fields are appended
                        // after a comma separator.
                        if (i == 0) {
                            create = create_item;
                        } else {
                            create = create + ", " + create_item;
                        }
                        break;
                    case DATABASE_TYPE_TEXT:
                        if (field.getBoolean("auto_increment_key")) {
                            create_item = String.format("`%s` text primary key", field.getString("name"));
                        } else {
                            create_item = String.format("`%s` text", field.getString("name"));
                        }

                        if (i == 0) {
                            create = create_item;
                        } else {
                            create = create + ", " + create_item;
                        }
                        break;
                    case DATABASE_TYPE_DATE:
                        create_item = String.format("`%s` datetime", field.getString("name"));
                        if (i == 0) {
                            create = create_item;
                        } else {
                            create = create + ", " + create_item;
                        }
                        break;
                    case DATABASE_TYPE_BOOL:
                        if (field.getBoolean("auto_increment_key")) {
                            create_item = String.format("`%s` integer primary key", field.getString("name"));
                        } else {
                            create_item = String.format("`%s` integer", field.getString("name"));
                        }
                        if (i == 0) {
                            create = create_item;
                        } else {
                            create = create + ", " + create_item;
                        }
                        break;
                    case DATABASE_TYPE_FLOAT:
                        if (field.getBoolean("auto_increment_key")) {
                            create_item = String.format("`%s` float primary key", field.getString("name"));
                        } else {
                            create_item = String.format("`%s` float", field.getString("name"));
                        }
                        if (i == 0) {
                            create = create_item;
                        } else {
                            create = create + ", " + create_item;
                        }
                        break;
                    case DATABASE_TYPE_DOUBLE:
                        if (field.getBoolean("auto_increment_key")) {
                            create_item = String.format("`%s` double primary key", field.getString("name"));
                        } else {
                            create_item = String.format("`%s` double", field.getString("name"));
                        }
                        if (i == 0) {
                            create = create_item;
                        } else {
                            create = create + ", " + create_item;
                        }
                        break;
                }
            }
        }

        create = String.format("create table `%s` (%s)", name, create);
        return create;
    }

    /**
     * Stores the list whose Bundles the getters and setters then read and change in place.
     */
    protected void setFields(ArrayList<Bundle> fields) {
        m_schema.putParcelableArrayList("fields", fields);
    }

    /**
     * Each setter finds the first field whose name matches case-insensitively and stores the value
     * under that Bundle's "value" key. An unknown name is ignored without error. values later
     * reads the entry with the getter for the field's type code.
     */
    public void setStringValue(String name, String value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putString("value", value);
                    return;
                }
            }
        }
    }


    /**
     * Returns the empty string both when no field matches and when the field holds no text, so the
     * two cases give the same result.
     */
    public String getStringValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    String v = field.getString("value");
                    if (v != null)
                        return v;
                    else
                        return "";
                }
            }
        }

        return "";
    }

    /**
     * A missing field, or one without a stored float, gives 0.
     */
    public float getFloatValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return field.getFloat("value");
                }
            }
        }

        return 0;
    }

    /**
     * A missing field, or one without a stored double, gives 0.
     */
    public double getDoubleValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return field.getDouble("value");
                }
            }
        }

        return 0;
    }

    public void setFloatValue(String name, float value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putFloat("value", value);
                    return;
                }
            }
        }
    }

    /**
     * Stores a Double. On a FLOAT field, values detects this and writes the double.
     */
    public void setDoubleValue(String name, double value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putDouble("value", value);
                    return;
                }
            }
        }
    }

    public void setIntValue(String name, int value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putInt("value", value);
                    return;
                }
            }
        }
    }


    /**
     * Unmatched names and unset values both give 0.
     */
    public int getIntValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return field.getInt("value");
                }
            }
        }

        return 0;
    }

    public void setLongValue(String name, long value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putLong("value", value);
                    return;
                }
            }
        }
    }


    /**
     * After an insert, an auto-increment LONG key holds the new row id here.
     */
    public long getLongValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return field.getLong("value");
                }
            }
        }

        return 0;
    }


    public void setBooleanValue(String name, boolean value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putBoolean("value", value);
                    return;
                }
            }
        }
    }


    /**
     * Gives false for an unknown field or an unset value.
     */
    public boolean getBooleanValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return field.getBoolean("value");
                }
            }
        }

        return false;
    }
    /**
     * A null value is still stored as a present entry, so values writes the empty string for this
     * column.
     */
    public void setDateValue(String name, Date value) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    field.putSerializable("value", value);
                    return;
                }
            }
        }
    }


    /**
     * Gives null when no field matches or no date was set.
     */
    public Date getDateValue(String name) {
        ArrayList<Bundle> fieldList;

        fieldList = m_schema.getParcelableArrayList("fields");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                String field_name = field.getString("name");
                if (field_name != null && field_name.equalsIgnoreCase(name)) {
                    return (Date) field.getSerializable("value");
                }
            }
        }

        return null;
    }

    /**
     * Creates the table before its indexes, since CREATE INDEX needs the table to exist.
     */
    public void create(SQLiteDatabase db) {
        String sql = getCreateSQL();
        db.execSQL(sql);

        createIndexes(db);
    }

    /**
     * For each field flagged is_index, creates an index named after the column itself. IF NOT
     * EXISTS makes a repeated call leave an existing index in place.
     */
    public void createIndexes(SQLiteDatabase db) {
        ArrayList<Bundle> fieldList;
        fieldList = m_schema.getParcelableArrayList("fields");
        String table_name = m_schema.getString("name");
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++) {
                Bundle field = fieldList.get(i);
                if (field.getBoolean("is_index")) {
                    String field_name = field.getString("name");
                    String sqls = String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s`(`%s`)", field_name, table_name, field_name);
                    db.execSQL(sqls);
                }
            }
        }
    }
}
