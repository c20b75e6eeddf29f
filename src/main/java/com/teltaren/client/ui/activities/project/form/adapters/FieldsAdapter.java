package com.teltaren.client.ui.activities.project.form.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.adapters.impl.FieldsAdapterImpl;
import com.teltaren.client.ui.activities.project.form.adapters.impl.listeners.OpenKeyboardLogicTouchListener;

/**
 * Rows of a form cursor (FieldsAdapterImpl.formCursor layout): text and number fields as
 * EditTexts, the other types as values that open their dialog or, on the form screen, the camera,
 * recorder, gallery, scanner or table settings. Table records open and close their cells.
 */
public class FieldsAdapter extends FieldsAdapterImpl {

    private static final String TAG = "FieldsAdapter";

    public FieldsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * This decides both the view type and the layout. Edit rows get an EditText, and all other
     * rows get a value TextView.
     */
    static boolean isEditRow(int display) {
        switch (display) {
            case Constants.FORMTYPES_TABLE_ROW_TEXT: case Constants.FORMTYPES_TABLE_ROW_MULTITEXT: case Constants.FORMTYPES_TEXT: case Constants.FORMTYPES_INT: case Constants.FORMTYPES_FLOAT: case Constants.FORMTYPES_MULTI_TEXT: case Constants.FORMTYPES_TABLE_ROW_INT: case Constants.FORMTYPES_TABLE_ROW_FLOAT:
                return true;
        }
        return false;
    }

    static int inputType(int display) {
        switch (display) {
            case Constants.FORMTYPES_INT: case Constants.FORMTYPES_TABLE_ROW_INT:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case Constants.FORMTYPES_FLOAT: case Constants.FORMTYPES_TABLE_ROW_FLOAT:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case Constants.FORMTYPES_TABLE_ROW_MULTITEXT: case Constants.FORMTYPES_MULTI_TEXT:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // This must agree with the layout chosen in newView, so a recycled view always has the
        // widgets that bindView looks up.
        return isEditRow(cursor.getInt(COL_DISPLAY)) ? 1 : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layout = isEditRow(cursor.getInt(COL_DISPLAY)) ? R.layout.row_form_field_edit : R.layout.row_form_field;
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Row r = new Row(cursor, m_editing);
        FormActivity form = m_activity instanceof FormActivity ? (FormActivity) m_activity : null;
        // Only the first form id is used, and it is 0 when there is none.
        int formId = m_form_ids.isEmpty() ? 0 : m_form_ids.get(0);
        // This is 8 dp in pixels; for example, at density 2 it is 16 px.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        // Top-level fields are indented one step, records and add-record rows two steps, and cells
        // four. For example, a cell at density 2 gets 4 × 16 = 64 px of left padding.
        int level = r.parentId == 0 ? 1 : (r.display == Constants.FORMTYPES_TABLE_ROW || r.display == Constants.FORMTYPES_TABLE_ADD_RECORD ? 2 : 4);
        view.setPadding(pad * level, pad, pad, pad);

        TextView name = view.findViewById(R.id.nameTextView);
        name.setText(r.display == Constants.FORMTYPES_TABLE_ROW ? recordTitle(r) : r.display == Constants.FORMTYPES_TABLE_ADD_RECORD ? context.getString(R.string.form_add_record) : r.name);
        name.setTypeface(null, r.display == Constants.FORMTYPES_TABLE_HEADER || r.display == Constants.FORMTYPES_DYNAMIC_TABLE_HEADER ? Typeface.BOLD : Typeface.NORMAL);
        // A record is shown in red only when hasFilled is exactly 0. A null value stays black.
        name.setTextColor(ContextCompat.getColor(context, r.display == Constants.FORMTYPES_TABLE_ROW && Integer.valueOf(0).equals(r.hasFilled) ? R.color.colorRed : R.color.colorBlack));
        ImageButton action = view.findViewById(R.id.actionImageButton);
        // The action button is reset on each bind because views are recycled. It is kept
        // unfocusable so a focusable child does not block the ListView row's click.
        action.setVisibility(View.GONE);
        action.setFocusable(false);

        if (isEditRow(r.display)) {
            EditText edit = view.findViewById(R.id.valueEditText);
            // The watcher from the previous bind is removed first. Otherwise setText on a recycled
            // view would write this row's value into the row the view showed before.
            TextWatcher old = (TextWatcher) edit.getTag();
            if (old != null) {
                edit.removeTextChangedListener(old);
            }
            edit.setInputType(inputType(r.display));
            edit.setText(r.value);
            edit.setEnabled(r.editable);
            TextWatcher watcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    putText(r, s.toString());
                }
            };
            // The watcher is added after setText, so binding does not write the value back. The
            // tag keeps it so the next bind can remove it.
            edit.addTextChangedListener(watcher);
            edit.setTag(watcher);
            edit.setOnTouchListener(r.editable ? new OpenKeyboardLogicTouchListener(edit) : null);
            if (r.display == Constants.FORMTYPES_TEXT && r.editable && form != null) {
                action.setVisibility(View.VISIBLE);
                action.setImageResource(android.R.drawable.ic_menu_camera);
                action.setOnClickListener(v -> form.openScanner(r, true));
            }
            checkCell(r, edit, formId);
            // Edit rows end here and never get the row click handlers below.
            return;
        }

        TextView value = view.findViewById(R.id.valueTextView);
        value.setText(r.value);
        value.setVisibility(r.display == Constants.FORMTYPES_TABLE_ROW || r.display == Constants.FORMTYPES_TABLE_ADD_RECORD || r.display == Constants.FORMTYPES_TABLE_HEADER || r.display == Constants.FORMTYPES_DYNAMIC_TABLE_HEADER ? View.GONE : View.VISIBLE);
        // Listeners left on a recycled view are cleared before the switch sets the ones that apply
        // to this row.
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
        switch (r.display) {
            case Constants.FORMTYPES_TABLE_HEADER:
            case Constants.FORMTYPES_DYNAMIC_TABLE_HEADER:
                if (form != null && r.type == Constants.FIELDTYPE_TABLE) {
                    view.setOnClickListener(v -> form.openTableSettings(r));
                    action.setVisibility(View.VISIBLE);
                    action.setImageResource(android.R.drawable.ic_menu_search);
                    action.setOnClickListener(v -> form.openScanner(r, false));
                }
                break;
            case Constants.FORMTYPES_TABLE_ROW:
                view.setOnClickListener(v -> toggleRecord(r));
                // Only records with source 3 can be deleted by a long press, and only while the
                // row is editable.
                if (r.source == 3 && r.editable) {
                    view.setOnLongClickListener(v -> deleteRecord(r, formId));
                }
                break;
            case Constants.FORMTYPES_TABLE_ADD_RECORD:
                if (r.editable) {
                    view.setOnClickListener(v -> addRecord(r, formId));
                }
                break;
            case Constants.FORMTYPES_TABLE_ROW_LIST:
            case Constants.FORMTYPES_LIST:
                if (r.editable) view.setOnClickListener(v -> showList(r, value, r.intValue));
                break;
            case Constants.FORMTYPES_TABLE_ROW_CHECK:
            case Constants.FORMTYPES_CHECK:
                if (r.editable) view.setOnClickListener(v -> showCheck(r, value));
                break;
            case Constants.FORMTYPES_TIME:
            case Constants.FORMTYPES_DATE:
            case Constants.FORMTYPES_TABLE_ROW_DATE:
            case Constants.FORMTYPES_TABLE_ROW_TIME:
                if (r.editable) view.setOnClickListener(v -> showDate(r, value, r.date, r.display == Constants.FORMTYPES_TIME || r.display == Constants.FORMTYPES_TABLE_ROW_TIME));
                break;
            case Constants.FORMTYPES_PHOTO: case Constants.FORMTYPES_VIDEO: case Constants.FORMTYPES_AUDIO: case Constants.FORMTYPES_TABLE_ROW_PHOTOUPLOADER: case Constants.FORMTYPES_TABLE_ROW_VIDEOUPLOADER: case Constants.FORMTYPES_TABLE_ROW_AUDIOUPLOADER:
                // File fields show their file count instead of the stored value.
                value.setText(context.getString(R.string.form_files, r.files));
                if (form != null) {
                    if (r.editable) view.setOnClickListener(v -> form.openFileField(r));
                    // The gallery opens on a long press even when the field is not editable.
                    view.setOnLongClickListener(v -> {
                        form.openGallery(r);
                        return true;
                    });
                }
                break;
        }
        checkCell(r, value, formId);
    }

    /** Cells of a table record show a violated FieldRequiredRule on their value view. */
    void checkCell(Row r, TextView view, int formId) {
        // The error is cleared first because views are recycled. Only cells, not records or
        // add-record rows, are checked again.
        view.setError(null);
        if (r.parentId != 0 && r.display != Constants.FORMTYPES_TABLE_ROW && r.display != Constants.FORMTYPES_TABLE_ADD_RECORD) {
            checkValueOnRule(CheckRuleType.SHOW_ERROR, view, r.value, r.fieldId, formId, r.parentId, r.rowId, r.baseItemId);
        }
    }

    /** Activity/link records: their "--;--" values, without the columns hidden in TableSettings. */
    String recordTitle(Row r) {
        // A null name, or any name of a source 3 record, is returned unchanged.
        if (r.name == null || r.source == 3) {
            return r.name;
        }
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        ProjectFormTableInfo info = Components.sharedProject().getDatabaseHelper().findFormTableInfo(projectId, r.parentId);
        String flags = info != null ? info.getStringValue("FieldVisibility") : null;
        String[] visible = TextUtils.isEmpty(flags) ? new String[0] : flags.split("--;--");
        String[] parts = r.name.split("--;--", -1);
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // A part is shown when its flag is "1" or it has no flag, and empty parts are skipped.
            // For example, "A--;--B--;--C" with flags "1--;--0" gives "A, C".
            if ((i >= visible.length || visible[i].equals("1")) && !parts[i].isEmpty()) {
                title.append(title.length() > 0 ? ", " : "").append(parts[i]);
            }
        }
        return title.toString();
    }

    void toggleRecord(Row r) {
        // The table is picked by source: 1, 2, or anything else. Open values of 1 become 0, and
        // any other value becomes 1.
        String table = r.source == 1 ? "ProjectFormTableFieldActivity" : r.source == 2 ? "ProjectFormTableLinkField" : "ProjectFormTableRow";
        try {
            Components.sharedProject().getDatabase().findDB().execSQL("update " + table + " set open=? where id=?", new Object[]{r.open == 1 ? 0 : 1, r.id});
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
        requery();
    }

    void addRecord(Row r, int formId) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        FormControlHelper.addRecord(project.getIntValue("project_id"), project.getIntValue("current_period_id"), formId, r.fieldId);
        if (m_delegate != null) m_delegate.didChangeValue();
        requery();
    }

    boolean deleteRecord(Row r, int formId) {
        m_activity.showAlert(m_activity.getString(R.string.question), m_activity.getString(R.string.form_delete_record),
                m_activity.getString(R.string.cancel), m_activity.getString(R.string.yes), which -> {
                    // Only a which of 0 deletes the record. Any other answer leaves it in place.
                    if (which != 0) return;
                    try {
                        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                        FormControlHelper.deleteRecord(projectId, formId, r.parentId, r.rowId, r.baseItemId);
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(TAG, e);
                    }
                    if (m_delegate != null) m_delegate.didChangeValue();
                    requery();
                });
        // Returning true consumes the long press, so the row's click does not fire as well.
        return true;
    }

    @Override
    protected void onListChanged(Row r) {
        if (m_activity instanceof FormActivity) {
            ((FormActivity) m_activity).afterListChanged(r.fieldId);
        }
    }
}
