package com.teltaren.client.ui.activities.project.form.adapters.impl;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.project.cursors.ListItemsCursorGenerator;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.project.form.adapters.InitEditMode;
import com.teltaren.client.ui.components.date.ExDataPickerDialog;
import com.teltaren.client.ui.components.date.ExTimePickerDialog;
import com.teltaren.client.util.Models;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Field logic of FieldsAdapter: the form cursor, writing values into every form of m_form_ids,
 * the value dialogs and the FieldRequiredRules check of table cells.
 */
public abstract class FieldsAdapterImpl extends CursorAdapter {

    private static final String TAG = "FieldsAdapterImpl";

    public enum CheckRuleType {
        ONLY_ERROR,
        SHOW_ERROR
    }

    public interface FieldsAdapterDelegate {
        void didChangeValue();
    }

    /**
     * Column layout of formCursor (also expected from FormCursorGenerator.fieldCursor). Positions
     * 2, 4-10, 18 and 20 are the ones FormControlHelper.valueToString/valueToServerString read,
     * 3, 9, 10, 21 and 23 the ones FormVerify reads. Column 3 holds the form type
     * (Constants.FORMTYPES_*): 3 is a table record, 28 the "add record" row of a dynamic table.
     */
    public static final int COL_NAME = 1, COL_TYPE = 2, COL_DISPLAY = 3, COL_INT = 4, COL_DATE = 7, COL_FIELD_ID = 10,
            COL_PARENT_ID = 11, COL_ROW_ID = 12, COL_BASE_ITEM_ID = 13, COL_OPEN = 14, COL_FILES = 15,
            COL_MAX_LENGTH = 16, COL_SOURCE = 19, COL_PRECISION = 20, COL_HAS_FILLED = 23;

    /**
     * Uses the positional ?1 for the project id, so any query that embeds it must bind the project
     * id first.
     */
    static String listValue(String fieldId, String alias) {
        return "(select li.value from ProjectFormListItem li where li.project_id=?1 and li.field_id=" + fieldId
                + " and li.list_id=" + alias + ".ValueInt limit 1)";
    }

    /** Records of a table: activities/links pass the table's stored filter and scanner value. */
    static String recordFilter(String alias) {
        // A null or empty stored FilterValues turns into '%' and matches every record. An empty
        // stored ScannerValue matches every record too, because instr with an empty needle returns
        // 1.
        String info = "(select ti.%s from ProjectFormTableInfo ti where ti.project_id=" + alias + ".project_id and ti.field_id=" + alias + ".field_id limit 1)";
        return " and ifnull(" + alias + ".field_values,'') like ifnull(nullif(" + String.format(info, "FilterValues") + ",''),'%')"
                + " and instr(lower(ifnull(" + alias + ".ScannerValue,'')), ifnull(" + String.format(info, "ScannerValue") + ",''))>0";
    }

    static String recordRowId(String alias) {
        // 0 while the record has no stored cell values.
        return "ifnull((select tv.RowId from ProjectFormTableValue tv where tv.project_id=" + alias + ".project_id and tv.FormId=?3"
                + " and tv.parent_id=" + alias + ".field_id and tv.BaseItem_Id=" + alias + ".BaseItem_Id limit 1),0)";
    }

    private static final String TABLE_OF_PAGE = " join Temp_ProjectFormStructure s on s.project_id=?1 and s.period_id=?2 and s.FieldId=rec.fid and s.page_number=?4";

    /**
     * Bind order is fixed by formCursor: ?1 project, ?2 period, ?3 form, ?4 page. All four union
     * parts must list the same columns in the order of the COL_* constants. Sorting by o1 keeps a
     * table's records and cells under its header. Within a table, o2 is -1 for the header, the
     * record's ord for a record and its cells, and 2147483647 for the "add record" row, so that
     * row comes last. o3 is -1 for a record, which puts it before its cells, since those are
     * ordered by their own FieldOrder.
     */
    private static final String FORM_SQL = "with rec as ("
            + "select a.id rid, a.field_id fid, a.BaseItem_Id bid, a.field_values title, a.open op, 1 src, a.id ord, " + recordRowId("a") + " rw"
            + " from ProjectFormTableFieldActivity a join Temp_ProjectFormStructure s on s.project_id=a.project_id and s.period_id=a.period_id"
            + " and s.FieldId=a.field_id and s.HasActivities=1 where a.project_id=?1 and a.period_id=?2" + recordFilter("a")
            + " union all select l.id, l.field_id, l.BaseItem_Id, ifnull(l.field_values,l.value), l.open, 2, l.id, " + recordRowId("l")
            + " from ProjectFormTableLinkField l join Temp_ProjectFormStructure s on s.project_id=l.project_id and s.period_id=l.period_id"
            + " and s.FieldId=l.field_id and ifnull(s.HasActivities,0)<>1 and s.HasLinks=1 where l.project_id=?1 and l.period_id=?2" + recordFilter("l")
            + " and exists (select 1 from ProjectFormValue v where v.project_id=l.project_id and v.FormId=?3 and lower(v.Field)=lower(s.LinksFieldName)"
            + " and (v.ValueStringLower=l.valueLower or lower(v.ValueString)=lower(l.value)))"
            + " union all select r.id, r.field_id, r.BaseItem_Id, r.title, r.open, 3, r.BaseItem_Id, ifnull(r.RowId,0)"
            + " from ProjectFormTableRow r where r.project_id=?1 and r.form_id=?3 and ifnull(r.deleted,0)=0)"
            // fields and table headers of the page
            + " select s.id _id, s.AlternativeName name, s.FieldTypeId, s.display_id, v.ValueInt, v.ValueString, v.ValueFloat, v.ValueDate, "
            + listValue("s.FieldId", "v") + " list_value, ifnull(v.is_empty,1) is_empty, s.FieldId, 0 parent_id, 0 RowId, 0 BaseItem_Id, 0 open,"
            + " (select count(*) from ProjectFormFile f where f.project_id=?1 and f.FormId=?3 and f.FieldId=s.FieldId and ifnull(f.parent_id,0)=0 and ifnull(f.removed,0)=0) files,"
            + " s.MaxLength, s.FieldParam, 0 need_to_send_null, 0 src, s.Precision,"
            + " (ifnull(s.FieldRequired,0)=1 and ifnull(s.ReadOnlyField,0)=0) required, ifnull(s.ReadOnlyField,0) ReadOnly, null has_filled_values,"
            + " s.FieldOrder o1, -1 o2, 0 o3"
            + " from Temp_ProjectFormStructure s left join ProjectFormValue v on v.project_id=s.project_id and v.FormId=?3 and v.FieldId=s.FieldId"
            + " where s.project_id=?1 and s.period_id=?2 and s.page_number=?4"
            // table records
            + " union all select rec.rid, rec.title, s.FieldTypeId, 3, null, null, null, null, null, 0, s.FieldId, s.FieldId, rec.rw, rec.bid, rec.op,"
            + " 0, null, null, 0, rec.src, null, 0, ifnull(s.ReadOnlyField,0), (select ri.has_filled_values from ProjectFormTableRowInfo ri"
            + " where ri.project_id=?1 and ri.form_id=?3 and ri.field_id=rec.fid and ri.BaseItem_Id=rec.bid order by ri.id desc limit 1),"
            + " s.FieldOrder, rec.ord, -1 from rec" + TABLE_OF_PAGE
            // "add record" rows of dynamic tables
            + " union all select -s.id, null, s.FieldTypeId, 28, null, null, null, null, null, 0, s.FieldId, s.FieldId, 0, 0, 0, 0, null, null, 0, 3,"
            + " null, 0, ifnull(s.ReadOnlyField,0), null, s.FieldOrder, 2147483647, 0 from Temp_ProjectFormStructure s"
            + " where s.project_id=?1 and s.period_id=?2 and s.page_number=?4 and s.FieldTypeId=91"
            // cells of open records
            + " union all select t.id, t.FieldName, t.FieldTypeId, t.display_id, tv.ValueInt, tv.ValueString, tv.ValueFloat, tv.ValueDate, "
            + listValue("t.FieldId", "tv") + ", ifnull(tv.is_empty,1), t.FieldId, s.FieldId, rec.rw, rec.bid, 0,"
            + " (select count(*) from ProjectFormFile f where f.project_id=?1 and f.FormId=?3 and f.FieldId=t.FieldId and f.parent_id=s.FieldId"
            + " and f.baseitem_id=rec.bid and ifnull(f.removed,0)=0), t.MaxLength, t.FieldParam, ifnull(tv.need_to_send_null,0), rec.src, t.Precision, 0,"
            + " max(ifnull(t.ReadOnly,0), ifnull(s.ReadOnlyField,0)), null, s.FieldOrder, rec.ord, t.FieldOrder from rec" + TABLE_OF_PAGE
            + " join Temp_ProjectFormTableStructure t on t.project_id=?1 and t.period_id=?2 and t.parent_id=rec.fid"
            + " left join ProjectFormTableValue tv on tv.project_id=?1 and tv.FormId=?3 and tv.parent_id=rec.fid and tv.BaseItem_Id=rec.bid"
            + " and tv.FieldId=t.FieldId where rec.op=1"
            + " order by o1, o2, o3, _id";

    /** Raw query with bind arguments; null when the database cannot be opened. */
    public static Cursor query(String sql, Object... args) {
        // rawQuery takes only strings, so every argument is converted with String.valueOf; a null
        // argument is bound as the text "null".
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        try {
            // Returns null instead of throwing, so every caller must check the cursor before
            // moving it.
            return Components.sharedProject().getDatabase().findDB().rawQuery(sql, params);
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
            return null;
        }
    }

    /** Rows of one page of the form, built from the Temp_ structure tables (ModifyTempTables). */
    public static Cursor formCursor(int projectId, int periodId, int formId, int page) {
        return query(FORM_SQL, projectId, periodId, formId, page);
    }

    /** RowId already used by the values of a table record, or 0 for a record without values. */
    public static int tableRowId(int projectId, int formId, int parentId, int baseItemId) {
        Cursor c = query("select RowId from ProjectFormTableValue where project_id=? and FormId=? and parent_id=? and BaseItem_Id=? limit 1",
                projectId, formId, parentId, baseItemId);
        // A missing cursor or a record without values both give RowId 0.
        int rowId = c != null && c.moveToFirst() ? c.getInt(0) : 0;
        if (c != null) c.close();
        return rowId;
    }

    /**
     * Checks the FieldRequiredRules of table fieldId for the cell columnFieldId of record
     * baseItemId: a rule whose source cell meets sourceFieldCondition needs the target cell to meet
     * targetFieldCondition (an empty condition means "filled"). first is true for a violated rule,
     * second holds its (source, target) field ids. SHOW_ERROR also marks the given TextView.
     */
    public static Pair<Boolean, Pair<Integer, Integer>> checkValueOnRule(CheckRuleType type, View view, String value, int columnFieldId,
                                                                      int formId, int fieldId, int rowId, int baseItemId) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        ProjectFormStructure structure = Components.sharedProject().getDatabaseHelper()
                .findFormStructure(projectId, project.getIntValue("current_period_id"), fieldId);
        String json = structure != null ? structure.getStringValue("FieldRequiredRules") : null;
        // Default answer when there is no structure or no rules: not violated, with field ids (0,
        // 0).
        Pair<Boolean, Pair<Integer, Integer>> result = new Pair<>(false, new Pair<>(0, 0));
        if (!TextUtils.isEmpty(json)) {
            List<Models.FieldRequiredRule> rules = new Gson().fromJson(json, new TypeToken<List<Models.FieldRequiredRule>>() {
            }.getType());
            for (Models.FieldRequiredRule rule : rules) {
                // Only rules that target this column count. The source cell is read from the
                // stored values, while the target uses the value passed in, which may not be saved
                // yet. The first violated rule wins.
                if (rule.getTargetField() == columnFieldId
                        && meets(cellValue(projectId, formId, fieldId, rule.getSourceField(), baseItemId), rule.getSourceFieldCondition())
                        && !meets(value, rule.getTargetFieldCondition())) {
                    result = new Pair<>(true, new Pair<>(rule.getSourceField(), rule.getTargetField()));
                    break;
                }
            }
        }
        // The error is also cleared when no rule is violated, so a corrected cell loses its mark.
        if (type == CheckRuleType.SHOW_ERROR && view instanceof TextView) {
            ((TextView) view).setError(result.first ? view.getContext().getString(R.string.form_rule_error) : null);
        }
        return result;
    }

    static boolean meets(String value, String condition) {
        // The condition is trimmed and compared case-insensitively with the value as it is. For
        // example, the condition " Да " meets "да", and a null value never meets a non-empty
        // condition.
        return TextUtils.isEmpty(condition) ? !TextUtils.isEmpty(value) : condition.trim().equalsIgnoreCase(value);
    }

    static String cellValue(int projectId, int formId, int parentId, int fieldId, int baseItemId) {
        // Columns mirror the first columns of formCursor, so FormControlHelper.valueToString reads
        // type, display and values at the same positions. The ?1..?5 placeholders follow the
        // argument order, with ?1 being the project id as listValue needs.
        Cursor c = query("select null, Field, FieldTypeId, display_id, ValueInt, ValueString, ValueFloat, ValueDate, " + listValue("v.FieldId", "v")
                        + ", is_empty from ProjectFormTableValue v where project_id=?1 and FormId=?2 and parent_id=?3 and FieldId=?4 and BaseItem_Id=?5 limit 1",
                projectId, formId, parentId, fieldId, baseItemId);
        // A missing cursor or no stored cell gives "", which is the "not filled" case of meets.
        String value = c != null && c.moveToFirst() ? FormControlHelper.valueToString(c) : "";
        if (c != null) c.close();
        return value;
    }

    /** Data of one cursor row, kept by the row's views. */
    public static class Row {
        /**
         * Values are read once when the row is bound; a later change shows only after requery
         * replaces the cursor.
         */
        public final int id, type, display, intValue, fieldId, parentId, rowId, baseItemId, open, files, maxLength, source, precision;
        public final String name, value;
        public final Date date;
        public final boolean editable;
        public final Integer hasFilled;

        public Row(Cursor c, boolean editing) {
            id = c.getInt(0);
            name = c.getString(COL_NAME);
            type = c.getInt(COL_TYPE);
            display = c.getInt(COL_DISPLAY);
            intValue = c.getInt(COL_INT);
            date = DBBase.dateFromString(c.getString(COL_DATE));
            fieldId = c.getInt(COL_FIELD_ID);
            parentId = c.getInt(COL_PARENT_ID);
            rowId = c.getInt(COL_ROW_ID);
            baseItemId = c.getInt(COL_BASE_ITEM_ID);
            open = c.getInt(COL_OPEN);
            files = c.getInt(COL_FILES);
            maxLength = c.getInt(COL_MAX_LENGTH);
            source = c.getInt(COL_SOURCE);
            precision = c.getInt(COL_PRECISION);
            // Null only where the query gives no ProjectFormTableRowInfo value; field and cell
            // rows always select null.
            hasFilled = c.isNull(COL_HAS_FILLED) ? null : c.getInt(COL_HAS_FILLED);
            value = FormControlHelper.valueToString(c);
            // Needs both the adapter's editing flag and InitEditMode, which covers form status and
            // the row's ReadOnly column.
            editable = editing && InitEditMode.builder().isEdit(c);
        }
    }

    protected interface PutValue {
        void put(int projectId, int periodId, int formId);
    }

    protected BaseActivity m_activity = null;
    /**
     * With an empty list put writes nothing, yet the delegate is still told of a change.
     */
    protected Vector<Integer> m_form_ids = new Vector<>();
    protected boolean m_editing = false;
    protected FieldsAdapterDelegate m_delegate = null;

    public FieldsAdapterImpl(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public void setActivity(BaseActivity activity) {
        m_activity = activity;
    }

    public void setForm_ids(Vector<Integer> form_ids) {
        m_form_ids = form_ids;
    }

    public void setEditing(boolean editing) {
        m_editing = editing;
    }

    public void setDelegate(FieldsAdapterDelegate delegate) {
        m_delegate = delegate;
    }

    /** Reloads the cursor through the FilterQueryProvider set by the form screen. */
    public void requery() {
        if (getFilterQueryProvider() != null) {
            // runQuery gets no constraint; changeCursor closes the previous cursor.
            changeCursor(getFilterQueryProvider().runQuery(null));
        }
    }

    /** Writes a value into every form of m_form_ids, then tells the delegate. */
    protected void put(PutValue value) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        for (int formId : m_form_ids) {
            value.put(project.getIntValue("project_id"), project.getIntValue("current_period_id"), formId);
        }
        if (m_delegate != null) {
            m_delegate.didChangeValue();
        }
    }

    /** Typed text of an edit row: numbers are parsed, an empty text clears the value. */
    public void putText(Row r, String text) {
        // A comma becomes a dot, so "1,5" parses as 1.5 for a float field. For an int field it
        // fails to parse, and nothing is written. Text fields store the original text, not this
        // trimmed copy.
        String s = text.trim().replace(',', '.');
        try {
            if (s.isEmpty()) {
                // Calling putValue without a value clears the stored one.
                put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId));
            } else if (r.display == Constants.FORMTYPES_INT || r.display == Constants.FORMTYPES_TABLE_ROW_INT) {
                int v = Integer.parseInt(s);
                put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId, v));
            } else if (r.display == Constants.FORMTYPES_FLOAT || r.display == Constants.FORMTYPES_TABLE_ROW_FLOAT) {
                float v = Float.parseFloat(s);
                put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId, v));
            } else {
                put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId, text));
            }
        } catch (NumberFormatException e) {
            AppLog.writeToLog(TAG, "putText_not_a_number_" + text);
        }
    }

    protected void afterDialog(TextView valueView, String text) {
        valueView.setText(text);
        // The text is shown at once; the row itself is rebuilt only if requery finds a
        // FilterQueryProvider.
        requery();
    }

    /** List field: items of ProjectFormListItem, the first one clears the value. */
    protected void showList(Row r, TextView valueView, int current) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        ArrayList<Bundle> items = new ArrayList<>();
        Cursor c = ListItemsCursorGenerator.listsCursor(project, r.fieldId, null, true);
        // Column 1 is the item name and column 2 its id.
        while (c.moveToNext()) {
            Bundle item = new Bundle();
            item.putInt("id", c.getInt(2));
            item.putString("name", c.getString(1));
            items.add(item);
        }
        c.close();
        ListEnumPopupDialog dialog = new ListEnumPopupDialog();
        dialog.setItems(items);
        dialog.setType(ListEnumPopupDialog.LIST_POPUP_TYPE_LIST_CENTRAL);
        dialog.setValue(current);
        dialog.setOwnerView(valueView, m_activity.findViewById(android.R.id.content));
        dialog.setDelegate((i, item) -> {
            int id = item.getInt("id");
            // Id 0 stands for the clearing item, so the value is cleared instead of storing id 0.
            if (id == 0) {
                put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId));
            } else {
                put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId, id));
            }
            afterDialog(valueView, id == 0 ? "" : item.getString("name"));
            // Runs after afterDialog, so the cursor has already been reloaded with the new value.
            onListChanged(r);
        });
        dialog.show(m_activity.getSupportFragmentManager(), "list_values");
    }

    /** Hook for the form screen: a list value may switch BranchSettings. */
    protected void onListChanged(Row r) {
    }

    /** Checkbox: Да (1), Нет (2 in the dialog, stored 0) or not set (stored 2). */
    protected void showCheck(Row r, TextView valueView) {
        ListEnumPopupDialog dialog = new ListEnumPopupDialog();
        dialog.addStringValue(1, m_activity.getString(R.string.yes));
        dialog.addStringValue(2, m_activity.getString(R.string.form_no));
        dialog.addNull();
        dialog.setType(ListEnumPopupDialog.LIST_POPUP_TYPE_LIST_CENTRAL);
        dialog.setOwnerView(valueView, m_activity.findViewById(android.R.id.content));
        dialog.setDelegate((i, item) -> {
            int id = item.getInt("id");
            // Id 0 (the null item) gives null, 1 gives true, and 2 gives false.
            Boolean value = id == 0 ? null : id == 1;
            put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId, value));
            afterDialog(valueView, id == 0 ? "" : item.getString("name"));
        });
        dialog.show(m_activity.getSupportFragmentManager(), "check_values");
    }

    /** Date (display 16/21) or time (10/22) picker, starting from the stored value or now. */
    protected void showDate(Row r, TextView valueView, Date current, boolean time) {
        // The same calendar is changed by both pickers: the time picker keeps the stored date, and
        // the date picker keeps the stored time of day.
        Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        if (time) {
            new ExTimePickerDialog(m_activity, calendar, (picker, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                putDate(r, valueView, calendar, "HH:mm");
            }, true).show();
        } else {
            new ExDataPickerDialog(m_activity, (picker, year, month, day) -> {
                // The month comes from the picker and is passed straight to Calendar.set.
                calendar.set(year, month, day);
                putDate(r, valueView, calendar, "dd.MM.yyyy");
            }, calendar).show();
        }
    }

    private void putDate(Row r, TextView valueView, Calendar calendar, String format) {
        Date date = calendar.getTime();
        put((p, per, f) -> FormControlHelper.putValue(p, per, f, r.fieldId, r.parentId, r.rowId, r.baseItemId, date));
        // Only the displayed text uses the pattern and the device locale; the stored value is the
        // Date itself.
        afterDialog(valueView, new SimpleDateFormat(format, Locale.getDefault()).format(date));
    }
}
