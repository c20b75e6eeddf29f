package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormComment extends DBBase {

    public ProjectFormComment() { super(); }

    public ProjectFormComment(SQLiteDatabase db) { super(db); }

    public ProjectFormComment(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormComment");
        setFields(fields());
    }

    /**
     * The form column here is named form_id, while ProjectForm uses FormId. DateComment is TEXT
     * rather than DATE, and UserId is TEXT, unlike the int id columns.
     */
    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("form_id", DATABASE_TYPE_INT, f);
        addField("IdComment", DATABASE_TYPE_INT, f);
        addField("IdParent", DATABASE_TYPE_INT, f);
        addField("DateComment", DATABASE_TYPE_TEXT, f);
        addField("TextComment", DATABASE_TYPE_TEXT, f);
        addField("UserName", DATABASE_TYPE_TEXT, f);
        addField("RoleName", DATABASE_TYPE_TEXT, f);
        addField("upload_status", DATABASE_TYPE_INT, f);
        addField("UserId", DATABASE_TYPE_TEXT, f);
        addField("reasons_rejection", DATABASE_TYPE_TEXT, f);
        addField("status_rejection", DATABASE_TYPE_INT, f);
        return f;
    }
}
