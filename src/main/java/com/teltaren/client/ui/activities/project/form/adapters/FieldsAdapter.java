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

    static boolean isEditRow(int display) {
        switch (display) {
            case 5: case 7: case 14: case 15: case 17: case 18: case 19: case 20:
                return true;
        }
        return false;
    }

    static int inputType(int display) {
        switch (display) {
            case 15: case 19:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case 17: case 20:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case 7: case 18:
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
        int formId = m_form_ids.isEmpty() ? 0 : m_form_ids.get(0);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        int level = r.parentId == 0 ? 1 : (r.display == 3 || r.display == 28 ? 2 : 4);
        view.setPadding(pad * level, pad, pad, pad);

        TextView name = view.findViewById(R.id.nameTextView);
        name.setText(r.display == 3 ? recordTitle(r) : r.display == 28 ? context.getString(R.string.form_add_record) : r.name);
        name.setTypeface(null, r.display == 1 || r.display == -2 ? Typeface.BOLD : Typeface.NORMAL);
        name.setTextColor(ContextCompat.getColor(context, r.display == 3 && Integer.valueOf(0).equals(r.hasFilled) ? R.color.colorRed : R.color.colorBlack));
        ImageButton action = view.findViewById(R.id.actionImageButton);
        action.setVisibility(View.GONE);
        action.setFocusable(false);

        if (isEditRow(r.display)) {
            EditText edit = view.findViewById(R.id.valueEditText);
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
            edit.addTextChangedListener(watcher);
            edit.setTag(watcher);
            edit.setOnTouchListener(r.editable ? new OpenKeyboardLogicTouchListener(edit) : null);
            if (r.display == 14 && r.editable && form != null) {
                action.setVisibility(View.VISIBLE);
                action.setImageResource(android.R.drawable.ic_menu_camera);
                action.setOnClickListener(v -> form.openScanner(r, true));
            }
            checkCell(r, edit, formId);
            return;
        }

        TextView value = view.findViewById(R.id.valueTextView);
        value.setText(r.value);
        value.setVisibility(r.display == 3 || r.display == 28 || r.display == 1 || r.display == -2 ? View.GONE : View.VISIBLE);
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
        switch (r.display) {
            case 1:
            case -2:
                if (form != null && r.type == 9) {
                    view.setOnClickListener(v -> form.openTableSettings(r));
                    action.setVisibility(View.VISIBLE);
                    action.setImageResource(android.R.drawable.ic_menu_search);
                    action.setOnClickListener(v -> form.openScanner(r, false));
                }
                break;
            case 3:
                view.setOnClickListener(v -> toggleRecord(r));
                if (r.source == 3 && r.editable) {
                    view.setOnLongClickListener(v -> deleteRecord(r, formId));
                }
                break;
            case 28:
                if (r.editable) {
                    view.setOnClickListener(v -> addRecord(r, formId));
                }
                break;
            case 6:
            case 9:
                if (r.editable) view.setOnClickListener(v -> showList(r, value, r.intValue));
                break;
            case 4:
            case 23:
                if (r.editable) view.setOnClickListener(v -> showCheck(r, value));
                break;
            case 10:
            case 16:
            case 21:
            case 22:
                if (r.editable) view.setOnClickListener(v -> showDate(r, value, r.date, r.display == 10 || r.display == 22));
                break;
            case 11: case 12: case 13: case 25: case 26: case 27:
                value.setText(context.getString(R.string.form_files, r.files));
                if (form != null) {
                    if (r.editable) view.setOnClickListener(v -> form.openFileField(r));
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
        view.setError(null);
        if (r.parentId != 0 && r.display != 3 && r.display != 28) {
            checkValueOnRule(CheckRuleType.SHOW_ERROR, view, r.value, r.fieldId, formId, r.parentId, r.rowId, r.baseItemId);
        }
    }

    /** Activity/link records: their "--;--" values, without the columns hidden in TableSettings. */
    String recordTitle(Row r) {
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
            if ((i >= visible.length || visible[i].equals("1")) && !parts[i].isEmpty()) {
                title.append(title.length() > 0 ? ", " : "").append(parts[i]);
            }
        }
        return title.toString();
    }

    void toggleRecord(Row r) {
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
        return true;
    }

    @Override
    protected void onListChanged(Row r) {
        if (m_activity instanceof FormActivity) {
            ((FormActivity) m_activity).afterListChanged(r.fieldId);
        }
    }
}
