package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

/**
 * Local user record, keyed by the flagged id.
 */
public class User extends DBBase {

    public User() { super(); }

    public User(SQLiteDatabase db) { super(db); }

    public User(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("User");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("email", DATABASE_TYPE_TEXT, f);
        addField("phone", DATABASE_TYPE_TEXT, f);
        addField("username", DATABASE_TYPE_TEXT, f);
        addField("name", DATABASE_TYPE_TEXT, f);
        addField("userId", DATABASE_TYPE_TEXT, f);
        addField("password", DATABASE_TYPE_TEXT, f);
        // lastSyncLogFile is the only LONG column in this set, so it holds values past
        // 2,147,483,647 that would not fit an int.
        addField("lastSyncLogFile", DATABASE_TYPE_LONG, f);
        return f;
    }
}
