package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.db.DBBase;

import java.util.ArrayList;

public class ProjectFormStructure extends DBBase {

    public ProjectFormStructure() { super(); }

    public ProjectFormStructure(SQLiteDatabase db) { super(db); }

    public ProjectFormStructure(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("ProjectFormStructure");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        // The true argument makes id the key. Every other column is a plain value, and this class
        // inserts nothing itself.
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("project_id", DATABASE_TYPE_INT, f);
        addField("period_id", DATABASE_TYPE_INT, f);
        addField("display_id", DATABASE_TYPE_INT, f);
        addField("page_number", DATABASE_TYPE_INT, f);
        addField("ReadOnlyField", DATABASE_TYPE_INT, f);
        addField("FieldOrder", DATABASE_TYPE_INT, f);
        addField("ValueTo", DATABASE_TYPE_INT, f);
        addField("ForeignFieldName", DATABASE_TYPE_TEXT, f);
        addField("ValueFrom", DATABASE_TYPE_INT, f);
        addField("AlternativeName", DATABASE_TYPE_TEXT, f);
        addField("FieldRequired", DATABASE_TYPE_INT, f);
        addField("MaxLength", DATABASE_TYPE_INT, f);
        addField("ShownInTarget", DATABASE_TYPE_INT, f);
        addField("FieldName", DATABASE_TYPE_TEXT, f);
        addField("Precision", DATABASE_TYPE_INT, f);
        addField("FieldTypeId", DATABASE_TYPE_INT, f);
        addField("TableName", DATABASE_TYPE_TEXT, f);
        addField("FieldParam", DATABASE_TYPE_INT, f);
        addField("FieldId", DATABASE_TYPE_INT, f);
        addField("HasActivities", DATABASE_TYPE_INT, f);
        addField("HasLinks", DATABASE_TYPE_INT, f);
        addField("LinksFieldName", DATABASE_TYPE_TEXT, f);
        // This is a lower-case copy of LinksFieldName, kept beside it as FieldLower is in
        // ProjectFormValue. Whoever writes LinksFieldName must write this too, or lower-case
        // lookups miss the row.
        addField("LinksFieldNameLower", DATABASE_TYPE_TEXT, f);
        addField("FieldRequiredRules", DATABASE_TYPE_TEXT, f);
        addField("VisitDateFieldId", DATABASE_TYPE_INT, f);
        addField("DaysActivity", DATABASE_TYPE_TEXT, f);
        addField("doNotControlCamera", DATABASE_TYPE_INT, f);
        addField("branchSettings", DATABASE_TYPE_TEXT, f);
        return f;
    }
}
