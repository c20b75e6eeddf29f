/*
 * Reads and writes form field values held in the shared project database, and keeps the per-row
 * and per-form bookkeeping in step with each edit. Values come in from cursors or ProjectFormValue
 * records and go out either as display text (valueToString) or as the string sent to the server
 * (valueToServerString). The putValue overloads upsert a value. A nonzero page routes it to a
 * ProjectFormTableValue keyed by row and base item, while zero routes it to a form-level
 * ProjectFormValue; the record is then flagged dirty, and setTableRowDirty and setFormDirty
 * refresh the row info and the form. addRecord and deleteRecord create and remove table rows, and
 * setHasFilledValue reaches setTableRowDirty from an activity, link or table-row id.
 */
package com.teltaren.client.main.project.form;

import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableFieldActivity;
import com.teltaren.client.main.db.coredata.ProjectFormTableLinkField;
import com.teltaren.client.main.db.coredata.ProjectFormTableRow;
import com.teltaren.client.main.db.coredata.ProjectFormTableRowInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;
import com.teltaren.client.ui.activities.project.form.adapters.InitEditMode;
import com.teltaren.client.ui.activities.project.form.adapters.impl.FieldsAdapterImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds only static methods and one log tag, so it carries no state of its own. Database access
 * goes through the shared project returned by Components.sharedProject().
 */
public class FormControlHelper {

    private static final String TAG = "FormControlHelper";

    /**
     * Builds the server string from the record's FieldTypeId and the matching Value column,
     * throwing an Exception whenever no usable value exists. Types 8, 11, 12 and 13 treat ValueInt
     * 0 as unset and throw. Types 3 and 5 send ValueInt as it is, even when it is 0. Types 1 and 2
     * return ValueString, which can be null. Any code not listed, 81 included, falls to the final
     * throw.
     */
    public static String valueToServerString(ProjectFormValue value) throws Exception {
        final int type = value.getIntValue("FieldTypeId");
        // The is_empty flag wins over every type: a record marked empty throws before its stored
        // columns are even read.
        if (value.getIntValue("is_empty") == 1) {
            throw new Exception("Значение не задано");
        }
        if (type == 6) {
            final Date date = value.getDateValue("ValueDate");
            if (date == null) {
                throw new Exception("Значение не задано");
            }
            // A date becomes eight digits with no separators, for example 5 March 2024 gives
            // "20240305".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            return sdf.format(date);
        } else if (type == 7) {
            final Date date = value.getDateValue("ValueDate");
            if (date == null) {
                throw new Exception("Значение не задано");
            }
            // In this pattern only letters are format fields, so the digits and dashes print as
            // written and only the time changes: 14:05:30 gives "1900-01-01T14:05:30".
            SimpleDateFormat sdf = new SimpleDateFormat("1900-01-01'T'HH:mm:ss", Locale.getDefault());
            return sdf.format(date);
        } else if (type == 1) { //-V547
            return value.getStringValue("ValueString");
        } else if (type == 2) { //-V547
            return value.getStringValue("ValueString");
        } else if (type == 8) { //-V547
            final int intValue = value.getIntValue("ValueInt");
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 5) { //-V547
            return String.format(Locale.getDefault(), "%d", value.getIntValue("ValueInt"));
        } else if (type == 3) { //-V547
            return String.format(Locale.getDefault(), "%d", value.getIntValue("ValueInt"));
        } else if (type == 4) { //-V547
            // Float.toString writes the value with a dot separator, for example 2.5f gives "2.5".
            // The replace turns any comma that appears into a dot.
            final float result = value.getFloatValue("ValueFloat");
            return Float.toString(result).replace(",", ".");
        } else if (type == 11) { //-V547
            final int intValue = value.getIntValue("ValueInt");
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 12) { //-V547
            final int intValue = value.getIntValue("ValueInt");
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 13) { //-V547
            final int intValue = value.getIntValue("ValueInt");
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else {
            throw new Exception("Значение не задано");
        }
    }

    /**
     * Cursor twin of the record-based method, reading fixed column positions: 2 type, 9 is_empty,
     * 18 a null flag, 7 date text, 4 int, 5 string and 6 float. Either flag set to 1 throws before
     * the type is examined. Unlike the record version, it handles type 81 and treats type 5
     * through valueToBooleanWithNull.
     */
    public static String valueToServerString(Cursor cursor) throws Exception {
        final int type = cursor.getInt(2);
        final int isEmpty = cursor.getInt(9);
        final int isNull = cursor.getInt(18);
        if (isEmpty == 1) {
            throw new Exception("Значение не задано");
        }
        if (isNull == 1) {
            throw new Exception("Значение не задано");
        }
        if (type == 6) {
            // The date column holds text, and DBBase.dateFromString must turn it into a Date. A
            // null result, whether the column was missing or unparseable, is reported as an unset
            // value.
            final Date date = DBBase.dateFromString(cursor.getString(7));
            if (date == null) {
                throw new Exception("Значение не задано");
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            return sdf.format(date);
        } else if (type == 7) {
            final Date date = DBBase.dateFromString(cursor.getString(7));
            if (date == null) {
                throw new Exception("Значение не задано");
            }
            SimpleDateFormat sdf = new SimpleDateFormat("1900-01-01'T'HH:mm:ss", Locale.getDefault());
            return sdf.format(date);
        } else if (type == 5) { //-V547
            // Type 5 returns null rather than throwing when the value is blank or stored as 2.
            // Otherwise it sends the raw column 4 integer, for example "1" or "0".
            final Boolean aBoolean = valueToBooleanWithNull(cursor);
            return aBoolean == null ? null : String.format(Locale.getDefault(), "%d", cursor.getInt(4));
        } else if (type == 1) { //-V547
            return cursor.getString(5);
        } else if (type == 2) { //-V547
            return cursor.getString(5);
        } else if (type == 8) { //-V547
            final int intValue = cursor.getInt(4);
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 3) { //-V547
            final int intValue = cursor.getInt(4);
            // getString is checked because a NULL column reads as null there, while getInt on the
            // same column would yield a number. This lets a stored 0 pass while a missing value
            // throws.
            if (cursor.getString(4) == null) {
                throw new Exception("Значение не задано");
            } else {
                return String.format(Locale.getDefault(), "%d", intValue);
            }
        } else if (type == 4) { //-V547
            final float result = cursor.getFloat(6);
            // Same NULL test as type 3, applied to the float column 6, so that 0.0 can still be
            // sent.
            if (cursor.getString(6) == null) {
                throw new Exception("Значение не задано");
            } else {
                return Float.toString(result).replace(",", ".");
            }
        } else if (type == 81) {
            final int intValue = cursor.getInt(4);
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 11) { //-V547
            final int intValue = cursor.getInt(4);
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 12) { //-V547
            final int intValue = cursor.getInt(4);
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else if (type == 13) { //-V547
            final int intValue = cursor.getInt(4);
            if (intValue == 0) {
                throw new Exception("Значение не задано");
            }
            return String.format(Locale.getDefault(), "%d", intValue);
        } else {
            throw new Exception("Значение не задано");
        }
    }

    //создание значения по курсору
    public static String valueToString(Cursor cursor) {
        // Uses the default column layout: type 2, is_empty 9, date 7, string 5, column 8 for type
        // 8, int 4, float 6, precision 20 and column 3 for type 81. Callers whose cursor uses
        // other positions call the long overload directly.
        return valueToString(cursor, 2, 9, 7, 5, 8, 4, 6, 20, 3);
    }

    /**
     * Produces display text for one cursor row and never throws for an unknown type; empty or
     * unreadable values become "". Dates show as dd.MM.yyyy, times as HH:mm, and floats with a
     * per-field precision. Type 5 shows a yes or no word, or "" for 2 and NULL.
     */
    public static String valueToString(Cursor cursor, int posType, int posIsEmpty, int posDate, int posStr, int posXShort, int posInt, int posDouble, int posPrecision, int posString) {
        int type = cursor.getInt(posType);
        int isEmpty = cursor.getInt(posIsEmpty);

        // An is_empty of 1 short-circuits every type to "", so stale value columns on an emptied
        // field are never shown.
        if (isEmpty == 1) {
            return "";
        } else if (type == 6) {
            // When the stored date text cannot be parsed, the raw text is returned unchanged
            // instead of "".
            String str = cursor.getString(posDate);
            Date date = DBBase.dateFromString(str);
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                str = sdf.format(date);
            }
            return str;
        } else if (type == 7) {
            String str = cursor.getString(posDate);
            Date date = DBBase.dateFromString(str);
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                str = sdf.format(date);
            }
            return str;
        } else if (type == 1) {
            return cursor.getString(posStr);
        } else if (type == 2) {
            return cursor.getString(posStr);
        } else if (type == 8) {
            return cursor.getString(posXShort);
        } else if (type == 3) {
            // A NULL int column displays as "" while a stored 0 displays as "0". The getString
            // check tells the two apart.
            final int intValue = cursor.getInt(posInt);
            if (cursor.getString(posInt) == null) {
                return "";
            } else {
                return String.format(Locale.getDefault(), "%d", intValue);
            }
        } else if (type == 4) {
            final float result = cursor.getFloat(posDouble);
            if (cursor.getString(posDouble) == null) {
                return "";
            } else {
                String format = "%.2f";
                // Precision is read only when the cursor has at least posPrecision columns. Any
                // exception while reading it is logged and the two-decimal default is kept.
                if (cursor.getColumnCount() >= posPrecision) {
                    try {
                        if (cursor.getString(posPrecision) != null) {
                            // Builds the format from the precision column: with precision 3,
                            // "%%.%df" yields "%.3f".
                            format = String.format(Locale.US, "%%.%df", cursor.getInt(posPrecision));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                // Formatting uses the default locale, which may print a decimal comma; the replace
                // makes the text use a dot. Example: 2.5 with precision 3 gives "2.500", and the
                // default gives "2.50".
                return String.format(format, result).replace(",", ".");
            }

        } else if (type == 81) {
            return cursor.getString(posString);
        } else if (type == 5) {
            final int intValue = cursor.getInt(posInt);
            final boolean none = cursor.getString(posInt) == null;
            // A NULL column or the stored value 2 gives "", 1 gives the yes word, and any other
            // integer gives the no word.
            return none || intValue == 2 ? "" : intValue == 1 ? "Да" : "Нет";
        } else if (type == 11 || type == 13 || type == 12) {
            // For types 11, 12 and 13 both NULL and 0 mean nothing is selected. Otherwise the
            // column's text is returned as it is stored.
            String str = cursor.getString(posInt);
            if (str == null) return "";

            final int intValue = cursor.getInt(posInt);
            if (intValue == 0) return "";

            return str;
        } else {
            return "";
        }
    }

    /**
     * Returns false for an emptied value, for any type other than 5, and for any column 4 value
     * other than 1. Unlike valueToBooleanWithNull, it cannot report an unset state.
     */
    public static Boolean valueToBoolean(Cursor cursor) {
        final int type = cursor.getInt(2);
        final int isEmpty = cursor.getInt(9);
        if (isEmpty == 1) {
            return false;
        } else if (type == 5) { //-V547
            return cursor.getInt(4) == 1;
        } else {
            return false;
        }
    }

    /**
     * Возвращает значение по курсору или null, если значение пустое или сохранено как null (2)
     */
    public static Boolean valueToBooleanWithNull(Cursor cursor) {
        // Goes through valueToString with the default layout, so an is_empty row or a NULL column
        // 4 already yields "" here and becomes null.
        final String strValue = valueToString(cursor);
        if (strValue == null || strValue.isEmpty()) {
            return null;
        }
        // The value 2 is the marker that putValue(Boolean) writes for a null, so a stored 2 maps
        // back to null.
        final int intValue = cursor.getInt(4);
        if (intValue == 2) {
            return null;
        } else {
            return intValue == 1;
        }
    }

    //сохранение значения BOOL
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId, Boolean value) {
        // Upserts a three-state boolean into ValueInt as 1 for true, 0 for false and 2 for null. A
        // nonzero page is treated as the parent table field id. The lookup then uses the table
        // value keyed by row and base item, and the containing row info is refreshed. With page 0
        // the lookup uses the form-level value keyed by field alone.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            // Only the first match is updated when several records share the key. A new record is
            // created only when none exists.
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
            }
            if (value != null) {
                tableItem.setIntValue("ValueInt", value ? 1 : 0);
            } else {
                // Null is stored as 2 with is_empty still 0, so the field counts as answered but
                // reads back as null through valueToBooleanWithNull.
                tableItem.setIntValue("ValueInt", 2);
            }
            tableItem.setIntValue("is_empty", 0);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            // Row bookkeeping runs after save(), so that hasNoFillRules, reached through
            // setTableRowDirty, evaluates the row with the new value in place.
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            // Both branches set is_empty 0 and dirty 1. Only ValueInt differs, 1 or 0 versus the
            // null marker 2.
            if (value != null) {
                item.setIntValue("ValueInt", value ? 1 : 0);
                item.setIntValue("is_empty", 0);
                item.setIntValue("dirty", 1);
            } else {
                item.setIntValue("ValueInt", 2);
                item.setIntValue("is_empty", 0);
                item.setIntValue("dirty", 1);
            }
            item.save();
        }
        // Runs for both table and form-level values, recording the form's status as changed.
        setFormDirty(projectId, formId);
    }

    //помечаем значение заполненным, не меняя самого значения
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId, int type_id, int attachmentId) {
        // Marks a value as filled and dirty while leaving every value column as stored. The
        // lookup, creation and row bookkeeping follow the same steps as the other putValue
        // overloads.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
            }
            tableItem.setIntValue("is_empty", 0);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            item.setIntValue("is_empty", 0);
            item.setIntValue("dirty", 1);
            item.save();
        }
        setFormDirty(projectId, formId);
    }

    //сохранение значения типа Date
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId, Date date) {
        // Stores a Date in ValueDate with is_empty cleared. A record that does not exist yet is
        // created first; table values also refresh their row info after saving.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
                tableItem.setDateValue("ValueDate", date);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
                tableItem.setDateValue("ValueDate", date);
            }
            tableItem.setIntValue("is_empty", 0);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            item.setDateValue("ValueDate", date);
            item.setIntValue("is_empty", 0);
            item.setIntValue("dirty", 1);
            item.save();
        }
        setFormDirty(projectId, formId);
    }

    //сохранение значения типа Integer
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId, int val) {
        // Stores an integer in ValueInt. The Log lines trace each write under the tags FILE and
        // FILE2 with the ids involved.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
            }
            Log.i("FILE", String.format("put value: %d, project_id: %d, form_id: %d, field_id: %d, parent_field_id: %d, rowId: %d, baseItem_Id: %d", val, projectId, formId, fieldId, page, rowId, baseItemId));
            tableItem.setIntValue("ValueInt", val);
            tableItem.setIntValue("is_empty", 0);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            Log.e("FILE2", String.format("put value: %d, project_id: %d, form_id: %d, field_id: %d, ", val, projectId, formId, fieldId));
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            item.setIntValue("ValueInt", val);
            item.setIntValue("is_empty", 0);
            item.setIntValue("dirty", 1);
            item.save();
        }
        setFormDirty(projectId, formId);
    }

    //сохранение значения типа String
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId, String val) {
        // Stores text in ValueString and clears is_empty, even when val is null or "". Emptying a
        // field is done through the overload without a value argument.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
            }
            tableItem.setStringValue("ValueString", val);
            tableItem.setIntValue("is_empty", 0);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            item.setStringValue("ValueString", val);
            item.setIntValue("is_empty", 0);
            item.setIntValue("dirty", 1);
            item.save();
        }
        setFormDirty(projectId, formId);
    }

    //сохранение значения типа Float
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId, float val) {
        // Stores the float in ValueFloat with is_empty cleared. Row and form bookkeeping follow
        // exactly as in the other putValue overloads.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
            }
            tableItem.setFloatValue("ValueFloat", val);
            tableItem.setIntValue("is_empty", 0);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            item.setFloatValue("ValueFloat", val);
            item.setIntValue("is_empty", 0);
            item.setIntValue("dirty", 1);
            item.save();
        }
        setFormDirty(projectId, formId);
    }

    //устанавливаем значение пустым
    public static void putValue(int projectId, int periodId, int formId, int fieldId, int page, int rowId, int baseItemId) {
        // Clears a field by setting is_empty 1 and dirty 1 without erasing the stored columns. The
        // readers above check is_empty first, so the old value is hidden.
        if (page != 0) {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormTableValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d",
                            projectId, formId, fieldId, rowId, baseItemId), null);
            ProjectFormTableValue tableItem;
            if (!fv.isEmpty()) {
                tableItem = (ProjectFormTableValue) fv.get(0);
            } else {
                tableItem = createProjectFormTableValue(projectId, periodId, formId, fieldId, page, rowId, baseItemId);
            }
            // An emptied table cell still triggers setTableRowDirty, so the row's
            // has_filled_values flag is recomputed after the change.
            tableItem.setIntValue("is_empty", 1);
            tableItem.setIntValue("dirty", 1);
            tableItem.save();
            setTableRowDirty(projectId, periodId, formId, page, rowId, baseItemId);
        } else {
            Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                    "ProjectFormValue",
                    String.format(
                            Locale.US,
                            "project_id=%d and FormId=%d and FieldId=%d",
                            projectId, formId, fieldId), null);
            ProjectFormValue item;
            if (!fv.isEmpty()) {
                item = (ProjectFormValue) fv.get(0);
            } else {
                item = createProjectFormValue(projectId, periodId, formId, fieldId);
            }
            item.setIntValue("is_empty", 1);
            item.setIntValue("dirty", 1);
            item.save();
        }
        setFormDirty(projectId, formId);
    }

    /**
     * Удаление дубликатов записей таблицы ProjectFormTableRowInfo
     */
    private static void removeDuplicateProjectFormTableRowInfo(int projectId, int formId, int fieldId, int rowId, int baseItemId, int exceptLeftId) {
        // Deletes every ProjectFormTableRowInfo matching the key except the row whose id is
        // exceptLeftId. As in setTableRowDirty, RowId joins the filter only when positive, so both
        // use the same match. Any SQL error is logged and swallowed.
        try {
            String sql;
            if (rowId > 0) {
                sql = String.format(
                        Locale.US,
                        "DELETE FROM ProjectFormTableRowInfo WHERE project_id=%d and form_id=%d and field_id=%d and RowId=%d and BaseItem_Id=%d and id<>%d",
                        projectId, formId, fieldId, rowId, baseItemId, exceptLeftId);
            } else {
                sql = String.format(
                        Locale.US,
                        "DELETE FROM ProjectFormTableRowInfo WHERE project_id=%d and form_id=%d and field_id=%d and BaseItem_Id=%d and id<>%d",
                        projectId, formId, fieldId, baseItemId, exceptLeftId);
            }
            AppLog.writeToLog("delete_duplicate", sql);
            (Components.sharedProject()).getDatabase().executeSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Finds or creates the row-info record for one table row and marks it dirty. Extra duplicates
     * are deleted, keeping the first found. has_filled_values is then recomputed: 0 when
     * hasNoFillRules finds a rule error in an editable cell, 1 otherwise. parent_id is the table
     * field id, stored in field_id.
     */
    public static void setTableRowDirty(int projectId, int periodId, int formId, int parent_id, int rowId, int baseItemId) {
        Log.d("myLogs", "setTableRowDirty_" + parent_id);
        // With rowId 0 or below, the RowId clause is omitted, so the query matches row-info
        // records for the base item whatever their RowId.
        String rowIdSelection = "";
        if (rowId > 0) {
            rowIdSelection = String.format(Locale.US, "and RowId=%d", rowId);
        }
        Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                "ProjectFormTableRowInfo",
                String.format(
                        Locale.US,
                        "project_id=%d and form_id=%d and field_id=%d %s and BaseItem_Id=%d",
                        projectId, formId, parent_id, rowIdSelection, baseItemId), null);
        ProjectFormTableRowInfo item;
        if (!fv.isEmpty()) {
            item = (ProjectFormTableRowInfo) fv.get(0);
            // Duplicates are removed in the database, and the first record found is kept and
            // updated below.
            if (fv.size() > 1) {
                removeDuplicateProjectFormTableRowInfo(projectId, formId, parent_id, rowId, baseItemId, item.getIntValue("id"));
            }
        } else {
            item = (ProjectFormTableRowInfo) (Components.sharedProject()).getDatabase().addItem("ProjectFormTableRowInfo");
        }
        // A true result from hasNoFillRules means at least one editable cell failed its rule
        // check, and it is written as has_filled_values 0.
        boolean hasFilledValues = hasNoFillRules(projectId, periodId, formId, parent_id, rowId, baseItemId);
        Log.d("myLogs", "hasNoFilled_" + parent_id + "_" + hasFilledValues);
        item.setIntValue("dirty", 1);
        item.setIntValue("has_filled_values", hasFilledValues ? 0 : 1);
        item.setIntValue("project_id", projectId);
        item.setIntValue("form_id", formId);
        item.setIntValue("field_id", parent_id);
        // RowId is written only when positive, so a record created for a row without a RowId keeps
        // whatever default the new record carries.
        if (rowId > 0) {
            item.setIntValue("RowId", rowId);
        }
        item.setIntValue("BaseItem_Id", baseItemId);
        item.save();
    }

    /**
     * Returns true as soon as one editable cell of the row fails
     * FieldsAdapterImpl.checkValueOnRule in ONLY_ERROR mode. It returns false when no
     * ProjectFormStructure exists for fieldId, when the row has no cells, or when all editable
     * cells pass.
     */
    private static boolean hasNoFillRules(int projectId, int periodId, int formId, int fieldId, int rowId, int baseItemId) {
        boolean hasFilledValue = false;

        ProjectFormStructure formStructure = (Components.sharedProject()).getDatabaseHelper().findFormStructure(projectId, periodId, fieldId);
        if (formStructure == null) {
            return false;
        }

        Cursor cursor = FormCursorGenerator.rowCursor(projectId, periodId, formId, fieldId, rowId, baseItemId);
        if (cursor.moveToFirst()) {
            do {
                // Cells that InitEditMode reports as not editable are skipped and cannot fail the
                // row.
                if (InitEditMode.builder().isEdit(cursor)) {
                    String value = FormControlHelper.valueToString(cursor);
                    // Column 10 of the row cursor holds the type passed to the rule check; the
                    // value text comes from valueToString's default layout.
                    int type = cursor.getInt(10);
                    Pair<Boolean, Pair<Integer, Integer>> resultRule = FieldsAdapterImpl.checkValueOnRule(FieldsAdapterImpl.CheckRuleType.ONLY_ERROR,
                            null, value, type, formId, fieldId, rowId, baseItemId);
                    // The do-while condition stops iterating after the first failure, so later
                    // cells are never checked.
                    if (resultRule.first) //если есть незаполненное - выходим
                        hasFilledValue = true;
                }
            } while (cursor.moveToNext() && !hasFilledValue);
        }

        // The cursor is closed on every path that reaches this point, including when moveToFirst
        // finds no rows.
        cursor.close();

        return hasFilledValue;
    }

    //обновляем указатель есть ли заполненные в записи
    public static void setTableRowFilled(int projectId, int periodId, int formId, int parent_id, int rowId, int baseItemId) {

        // Like setTableRowDirty, it finds or creates the row info and recomputes
        // has_filled_values. It differs in three ways: RowId is always part of the filter and is
        // always written, dirty is left untouched, and duplicates are not removed.
        Log.d("myLogs", "setTableRowFilled_bi_" + baseItemId);

        Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                "ProjectFormTableRowInfo",
                String.format(
                        Locale.US,
                        "project_id=%d and form_id=%d and field_id=%d and RowId=%d and BaseItem_Id=%d",
                        projectId, formId, parent_id, rowId, baseItemId), null);
        ProjectFormTableRowInfo item;
        if (!fv.isEmpty()) {
            item = (ProjectFormTableRowInfo) fv.get(0);
        } else {
            item = (ProjectFormTableRowInfo) (Components.sharedProject()).getDatabase().addItem("ProjectFormTableRowInfo");
        }

        boolean hasFilledValues = hasNoFillRules(projectId, periodId, formId, parent_id, rowId, baseItemId);
        Log.d("myLogs", "hasNoFilledZZZZZ_" + hasFilledValues);
        item.setIntValue("has_filled_values", hasFilledValues ? 0 : 1);
        item.setIntValue("project_id", projectId);
        item.setIntValue("form_id", formId);
        item.setIntValue("field_id", parent_id);
        item.setIntValue("RowId", rowId);
        item.setIntValue("BaseItem_Id", baseItemId);
        item.save();
    }


    //создание в бд записи значения формы
    public static ProjectFormValue createProjectFormValue(int projectId, int periodId, int formId, int fieldId) {
        // Creates a new form-level value flagged is_new and dirty with an empty
        // FieldRequiredRules. It is returned without a save call here; every putValue caller sets
        // the value and saves afterwards.
        ProjectFormValue item = (ProjectFormValue) (Components.sharedProject()).getDatabase().addItem("ProjectFormValue");
        item.setIntValue("project_id", projectId);
        item.setIntValue("FormId", formId);
        item.setIntValue("FieldId", fieldId);
        item.setIntValue("is_empty", 0);
        item.setIntValue("dirty", 1);
        item.setIntValue("is_new", 1);
        item.setStringValue("FieldRequiredRules", "");
        // Field name and FieldTypeId are copied only when the field's structure is found.
        // Otherwise they keep the new record's defaults, which affects valueToServerString's type
        // choice.
        ProjectFormStructure structure = (Components.sharedProject()).getDatabaseHelper().findFormStructure(projectId, periodId, fieldId);
        if (structure != null) {
            item.setStringValue("Field", structure.getStringValue("FieldName"));
            item.setIntValue("FieldTypeId", structure.getIntValue("FieldTypeId"));
        }
        return item;
    }

    /**
     * Creates a table cell value for one row and base item, returned unsaved like
     * createProjectFormValue. It draws on two structure lookups: the parent table field supplies
     * page_number and FieldOrder, and the cell's own table structure supplies Field, FieldTypeId
     * and display_id.
     */
    public static ProjectFormTableValue createProjectFormTableValue(int projectId, int periodId, int formId, int fieldId, int parentId, int rowId, int baseItemId) {
        ProjectFormTableValue item = (ProjectFormTableValue) (Components.sharedProject()).getDatabase().addItem("ProjectFormTableValue");
        item.setIntValue("project_id", projectId);
        item.setIntValue("FormId", formId);
        item.setIntValue("FieldId", fieldId);
        item.setIntValue("is_empty", 0);
        item.setIntValue("dirty", 1);
        item.setIntValue("is_new", 1);
        item.setIntValue("parent_id", parentId);
        item.setIntValue("RowId", rowId);
        item.setIntValue("BaseItem_Id", baseItemId);
        ProjectFormStructure parent_structure = (Components.sharedProject()).getDatabaseHelper().findFormStructure(projectId, periodId, parentId);
        if (parent_structure != null) {
            item.setIntValue("page_number", parent_structure.getIntValue("page_number"));
            item.setIntValue("FieldOrder", parent_structure.getIntValue("FieldOrder"));
        }
        // Looked up by both fieldId and parentId, so the same column id under another table field
        // resolves to a different structure.
        ProjectFormTableStructure structure = (Components.sharedProject()).getDatabaseHelper().findFormTableStructure(projectId, periodId, fieldId, parentId);
        if (structure != null) {
            item.setStringValue("Field", structure.getStringValue("FieldName"));
            item.setIntValue("FieldTypeId", structure.getIntValue("FieldTypeId"));
            item.setIntValue("display_id", structure.getIntValue("display_id"));
        }
        return item;
    }


    /**
     * Counts items of a list for the active project, reading project_id from the user manager's
     * active project rather than from an argument.
     */
    public static int countListItems(int listId) {
        int projectId = (Components.sharedProject()).getUserManager().getActiveProject().getIntValue("project_id");
        return (Components.sharedProject()).getDatabaseHelper().findCountListItem(projectId, listId);
    }

    //добавление новой записи
    public static Pair<Integer, Integer> addRecord(int projectId, int periodId, int formId, int parent_id) {
        // Appends a new table row for a form and returns a pair of the new record's id and its
        // base item number.
        Log.d("myLogs", "addRecord");
        // Base item numbers run per form across all parent fields. With max(BaseItem_Id) = 4 the
        // new row gets 5. On a form with no rows, max() is NULL and reads as 0, giving 1.
        int newBaseItem = 1;
        Cursor cursor = (Components.sharedProject()).getDatabase().getCursor(
                String.format(
                        Locale.US,
                        "select max(BaseItem_Id) from  ProjectFormTableRow where project_id=%d and form_id=%d",
                        projectId,
                        formId));
        if (cursor.moveToFirst()) {
            newBaseItem = cursor.getInt(0) + 1;
        }
        cursor.close();

        // Unless the noShowAll preference is set, every row of the project is collapsed with
        // open=0. The new row is then created with open=1, so it is the only expanded one.
        boolean noShowAll = (Components.sharedProject()).getPreferences().getBoolean("noShowAll");
        if (!noShowAll) {
            String sql = String.format(
                    Locale.US,
                    "UPDATE ProjectFormTableRow set open=0 where project_id=%d",
                    projectId);

            try {
                (Components.sharedProject()).getDatabase().executeSQL(sql);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        ProjectFormStructure structure = (Components.sharedProject()).getDatabaseHelper().findFormStructure(projectId, periodId, parent_id);

        ProjectFormTableRow item = (ProjectFormTableRow) (Components.sharedProject()).getDatabase().addItem("ProjectFormTableRow");

        item.setIntValue("project_id", projectId);
        item.setIntValue("form_id", formId);
        item.setIntValue("field_id", parent_id);
        item.setIntValue("open", 1);
        if (structure != null) {
            item.setIntValue("page_number", structure.getIntValue("page_number"));
            item.setIntValue("FieldOrder", structure.getIntValue("FieldOrder"));
        } else {
            Log.d("myLogs", "structure_null");
        }
        // A new row starts with RowId 0. is_new=1 lets deleteRecord remove it outright instead of
        // flagging it as deleted.
        item.setIntValue("RowId", 0);
        item.setIntValue("BaseItem_Id", newBaseItem);
        item.setIntValue("is_new", 1);
        // The title shows the base item number, for example "#5".
        item.setStringValue("title", String.format(Locale.getDefault(), "#%d", newBaseItem));
        item.save();
        FormControlHelper.setFormDirty(projectId, formId);

        return new Pair<>(item.getIntValue("id"), newBaseItem);
    }

    //удаление записи
    public static void deleteRecord(int projectId, int formId, int parentId, int rowId, int baseItem) throws Exception {
        // Removes a table row. A row that was not created locally is kept and flagged deleted=1,
        // and its cell values are marked dirty. A row with is_new=1 is deleted from the database
        // together with its cell values. Both paths then update the form through setFormDirty.
        ProjectFormTableRow record = (Components.sharedProject()).getDatabaseHelper().findFormTableRow(projectId, formId, parentId, baseItem);
        if (record.getIntValue("is_new") != 1) {
            record.setIntValue("deleted", 1);
            record.save();
            // The dirty update filters by RowId but not by BaseItem_Id, so it touches every value
            // of the parent field that shares the RowId.
            String sql = String.format(Locale.US,
                    "UPDATE ProjectFormTableValue set dirty=1 where project_id=%d and FormId=%d and parent_id=%d and RowId=%d",
                    projectId,
                    formId,
                    parentId,
                    rowId);
            (Components.sharedProject()).getDatabase().executeSQL(sql);

        } else {
            String sql = String.format(Locale.US,
                    "DELETE FROM ProjectFormTableRow where project_id=%d and form_id=%d and field_id=%d and RowId=%d and BaseItem_Id=%d",
                    projectId,
                    formId,
                    parentId,
                    rowId,
                    baseItem);
            (Components.sharedProject()).getDatabase().executeSQL(sql);

            // Cell values are removed by the same project, form, parent, row and base item key
            // that identified the row just deleted.
            sql = String.format(Locale.US,
                    "DELETE FROM ProjectFormTableValue where project_id=%d and FormId=%d and parent_id=%d and RowId=%d and BaseItem_Id=%d",
                    projectId,
                    formId,
                    parentId,
                    rowId,
                    baseItem);
            (Components.sharedProject()).getDatabase().executeSQL(sql);
        }

        FormControlHelper.setFormDirty(projectId, formId);
    }

    /**
     * Copies the form's current StatusId into previos_status_id and saves, leaving StatusId itself
     * unchanged. Nothing happens when the form is not found or its StatusId is 9.
     */
    public static void setFormDirty(int projectId, int formId) {

        ProjectForm form = (Components.sharedProject()).getDatabaseHelper().findFormByFormId(projectId, formId);

        if (form == null) {
            return;
        }

        int formStatus = form.getIntValue("StatusId");

        if (formStatus == 9)
            return;

        form.setIntValue("previos_status_id", formStatus);

        form.save();

    }

    /**
     * Takes the record id from column 0 and the field id from column 10 of the cursor, then
     * delegates to the int overload.
     */
    public static void setHasFilledValue(Cursor cursor, int page) {
        int rowId = cursor.getInt(0);
        int fieldId = cursor.getInt(10);
        setHasFilledValue(rowId, fieldId, page);
    }

    //устанавливаем что есть незаполненное
    public static void setHasFilledValue(int rowId, int fieldId, int page) {
        // Refreshes row info starting from an id whose meaning depends on the field type. For type
        // 91 it is a ProjectFormTableRow id; for type 9 it is an activity or link record id.
        // Project and period come from the active project, and page is used as the form id in both
        // the lookups and setTableRowDirty.
        Project currentProject = (Components.sharedProject()).getUserManager().getActiveProject();
        int projectId = currentProject.getIntValue("project_id");
        int periodId = currentProject.getIntValue("current_period_id");

        ProjectFormStructure field = (Components.sharedProject()).getDatabaseHelper().findFormStructureByID(fieldId);

        if (field == null) {
            return;
        }
        int typeId = field.getIntValue("FieldTypeId");
        // Field type 91 resolves the table row directly. Its RowId, BaseItem_Id and field_id give
        // the key for setTableRowDirty.
        if (typeId == 91) {
            ProjectFormTableRow row = (Components.sharedProject()).getDatabaseHelper().findFormTableRowByID(rowId);
            if (row != null) {
                int rowId2 = row.getIntValue("RowId");
                int baseItemId = row.getIntValue("BaseItem_Id");
                int parentId = row.getIntValue("field_id");
                FormControlHelper.setTableRowDirty(projectId, periodId, page, parentId, rowId2, baseItemId);
            }

        } else if (typeId == 9) {
            int hasActivities = field.getIntValue("HasActivities");
            int hasLinks = field.getIntValue("HasLinks");
            // When a type 9 field has both flags set, only the activity path runs, because
            // HasActivities is checked first.
            if (hasActivities == 1) {
                ProjectFormTableFieldActivity row = (Components.sharedProject()).getDatabaseHelper().findFormTableFieldActivityByID(rowId);
                if (row != null) {
                    int baseItemId = row.getIntValue("BaseItem_Id");
                    rowId = row.getIntValue("RowId");
                    fieldId = row.getIntValue("field_id");
                    // Takes RowId from the first table value of the same base item under that
                    // parent field, so the row info is keyed like the table's own cells.
                    Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                            "ProjectFormTableValue",
                            String.format(
                                    Locale.US,
                                    "project_id=%d and FormId=%d and BaseItem_Id=%d and parent_id=%d",
                                    projectId, page, baseItemId, fieldId), null);

                    int tableRowId;

                    if (!fv.isEmpty()) {
                        ProjectFormTableValue curField = (ProjectFormTableValue) fv.get(0);
                        tableRowId = curField.getIntValue("RowId");
                    } else {
                        // Without any table value for that base item, the activity's own RowId is
                        // used as the row key.
                        tableRowId = rowId;
                    }
                    FormControlHelper.setTableRowDirty(projectId, periodId, page, fieldId, tableRowId, baseItemId);
                }
            } else if (hasLinks == 1) {
                // The link path mirrors the activity path, resolving the link record and then the
                // RowId of the first matching table value.
                ProjectFormTableLinkField row = (Components.sharedProject()).getDatabaseHelper().findFormTableLinkFieldByID(rowId);
                if (row != null) {
                    int baseItemId = row.getIntValue("BaseItem_Id");
                    rowId = row.getIntValue("RowId");
                    fieldId = row.getIntValue("field_id");
                    Vector<DBBase> fv = (Components.sharedProject()).getDatabase().find(
                            "ProjectFormTableValue",
                            String.format(
                                    Locale.US,
                                    "project_id=%d and FormId=%d and BaseItem_Id=%d and parent_id=%d",
                                    projectId, page, baseItemId, fieldId), null);

                    int tableRowId;

                    if (!fv.isEmpty()) {
                        ProjectFormTableValue curField = (ProjectFormTableValue) fv.get(0);
                        tableRowId = curField.getIntValue("RowId");
                    } else {
                        tableRowId = rowId;
                    }
                    FormControlHelper.setTableRowDirty(projectId, periodId, page, fieldId, tableRowId, baseItemId);
                }
            }
        }
    }
}
