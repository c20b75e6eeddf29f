/*
 * Shows a dialog that builds or edits one form filter in two steps: first a list of filterable
 * fields, then a checkable list of that field's values. onCreateView fills the field list. When a
 * filter id above zero was set, it then loads that filter's stored values and goes straight to the
 * value step. The branch taken depends on the active project's role id: role 6 reads fields and
 * values from local form tables, while other roles ask the filter manager to fetch pages of 30
 * values into ProjectFormFieldValue and then read that table. Checked values collect in
 * m_selectedValues, which the select button turns into quoted lists, saves through the filter
 * manager and reports to the delegate.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.project.cursors.FormsCursorGenerator;
import com.teltaren.client.main.server.CommandSender;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Callers set the delegate and, for editing, a filter id before the dialog is shown, because
 * onCreateView reads m_filterId to decide whether to load a stored filter.
 */
public class AddFilterFieldDialog extends DialogFragment {

    View rootView;
    /**
     * Only ever set to false in the shown code, so showActivityIndicatorDialog keeps returning
     * true.
     */
    boolean isShowValueList = false;

    public interface AddFilterFieldDialogDelegate {
        void OnDidAddFilter();
    }

    /**
     * -1 means a new filter is being built; any value above zero is the id of a stored filter
     * being edited, and every check in the class uses "> 0".
     */
    int m_filterId = -1;
    /**
     * False while the field list is shown, true while the value list for m_activeFieldName is
     * shown; updateControls rebuilds the screen from this flag.
     */
    Boolean m_selectValueMode = false;
    AddFilterFieldDialogDelegate m_delegate = null;
    LayoutInflater m_inflater = null;

    String m_activeTableName = null;
    String m_activeFieldName = null;
    String m_activeFullFieldName = null;
    String m_activeAlternativeName = null;
    ValuesAdapter m_valuesAdapter = null;

    /**
     * Each Bundle holds "value" and "display_value", and may also hold "id" and "full_value".
     * Entries are matched case-insensitively on "display_value" when checking and unchecking.
     */
    ArrayList<Bundle> m_selectedValues = new ArrayList<Bundle>();

    /**
     * Set in loadFormParams from the active project's role id; it chooses between the local-table
     * path and the server-paged path for both fields and values.
     */
    boolean isMerchandiser = false;

    Boolean m_openSeachBox = false;
    /**
     * Current search text typed into searchEditText, passed to the server fetch; null when the
     * search box is closed.
     */
    String m_filter = null;

    /**
     * Guards the scroll listener so that only one page request runs at a time; every success and
     * error callback clears it.
     */
    Boolean m_isFetching = false;
    /**
     * Number of distinct values currently in the local table for the active field, used as the
     * server offset for the next page.
     */
    int m_valueOffset = 0;

    /**
     * Becomes true once a page comes back short, which stops the scroll listener from asking for
     * more.
     */
    Boolean m_fetchAll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("myLogs", "AddFilterFieldDialog_onCreateView");
        m_inflater = inflater;
        // The title feature has to be requested before the content view exists, so this runs
        // before inflating and returns the window without a title bar.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        rootView = inflater.inflate(R.layout.popup_add_field_new, container, false);
        // When editing a stored filter, cancel always closes. When building a new one, cancel in
        // the value step returns to the field step and drops the checked values; in the field step
        // it closes.
        rootView.findViewById(R.id.cancelButton).setOnClickListener(view -> {
            if (m_filterId > 0) {
                dismiss();
            } else if (m_selectValueMode) {
                m_selectValueMode = false;
                m_selectedValues.clear();
                updateControls(rootView);
            } else {
                dismiss();
            }
        });

        // Hidden and disabled until a value is checked or a stored filter is loaded, so
        // saveFilterData is not reached with an empty selection from these paths.
        Button button = (Button) rootView.findViewById(R.id.selectBt);
        button.setVisibility(View.GONE);
        button.setEnabled(false);
        button.setOnClickListener(view -> {
            saveFilterData();
            dismiss();
        });
        // The field list is filled first; for a stored filter loadFilterData then replaces it with
        // the value list through updateControls.
        loadFormParams(inflater, rootView);
        if (m_filterId > 0) {
            loadFilterData(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves a margin of 40 dp across and 80 dp down. For example, at density 2.0 on a 1080 by
        // 1920 pixel screen the dialog becomes 1000 by 1760 pixels.
        float dpi = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = OApplication.getAppContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels - (int) (40 * dpi);
        int height = metrics.heightPixels - (int) (80 * dpi);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Set in onResume rather than onCreateView because the window layout is applied once
            // the dialog is showing.
            getDialog().getWindow().setLayout(width, height);
        }
    }

    public void setDelegate(AddFilterFieldDialogDelegate value) {
        m_delegate = value;
    }

    public void setFilterId(int value) {
        m_filterId = value;
    }

    void loadFields(LayoutInflater inflater, LinearLayout layout) {
        // The server-side field list: each Bundle supplies a display "name" plus "fieldName",
        // "tableName" and "AlternativeName" for the value step.
        ArrayList<Bundle> fields = Components.sharedProject().getFilterManager().fieldsList();
        for (int n = 0; n < fields.size(); ++n) {
            Bundle curField = fields.get(n);
            LinearLayout curRow = (LinearLayout) inflater.inflate(R.layout.row_filter_field, layout, false);
            Button fieldButton = (Button) curRow.findViewById(R.id.itemButton);
            fieldButton.setText(curField.getString("name"));
            // Each button captures its own field Bundle. The first tap switches to the value step
            // for that field; a tap arriving while already in value mode closes the dialog.
            fieldButton.setOnClickListener(view -> {
                if (m_selectValueMode) {
                    dismiss();
                } else {
                    m_selectValueMode = true;
                    m_activeFieldName = curField.getString("fieldName");
                    m_activeTableName = curField.getString("tableName");
                    m_activeAlternativeName = curField.getString("AlternativeName");
                    updateControls(rootView);
                }
            });
            layout.addView(curRow);
        }
    }

    void loadFieldsForOffline(LayoutInflater inflater, LinearLayout layout) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        // Lists form fields for the current project and period that are shown in target (flag 1 or
        // null), leaving out the single alternative name given as a literal; the id is aliased to
        // _id.
        String sql = String.format(
                Locale.US,
                "select s.id _id, s.AlternativeName, '', 1, s.FieldTypeId\n" +
                "from ProjectFormStructure s\n" +
                "where s.project_id=%d and (s.ShownInTarget=1 or s.ShownInTarget is null) \n" +
                "and s.period_id=%d and s.AlternativeName<>'Статус анкеты'",
                project.getIntValue("project_id"), project.getIntValue("current_period_id")
        );

        Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
        ArrayList<Bundle> fields = new ArrayList<>();
        // A null cursor gives an empty field list and no rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Bundle bundle = new Bundle();
                    // Column 1 (AlternativeName) fills name, fieldName and AlternativeName alike,
                    // so the offline value query can match on s.AlternativeName. m_activeTableName
                    // is not set on this path.
                    bundle.putString("name", cursor.getString(1));
                    bundle.putString("fieldName", cursor.getString(1));
                    bundle.putString("AlternativeName", cursor.getString(1));
                    fields.add(bundle);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        for (int n = 0; n < fields.size(); ++n) {
            Bundle curField = fields.get(n);
            LinearLayout curRow = (LinearLayout) inflater.inflate(R.layout.row_filter_field, layout, false);
            Button fieldButton = (Button) curRow.findViewById(R.id.itemButton);
            fieldButton.setText(curField.getString("name"));
            fieldButton.setOnClickListener(view -> {
                if (m_selectValueMode) {
                    dismiss();
                } else {
                    m_selectValueMode = true;
                    // Unlike loadFields, tableName is not taken here; m_activeTableName keeps
                    // whatever value it already had.
                    m_activeFieldName = curField.getString("fieldName");
                    m_activeAlternativeName = curField.getString("AlternativeName");
                    updateControls(rootView);
                }
            });
            layout.addView(curRow);
        }
    }

    /**
     * Builds the first (field) screen: field rows go in the scroll view, while the value list and
     * the search controls are hidden until a field is chosen.
     */
    void loadFormParams(LayoutInflater inflater, View view) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.itemsLayout);
        ListView listView = (ListView) view.findViewById(R.id.valuesListView);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        EditText editText = (EditText) view.findViewById(R.id.searchEditText);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.searchImageButton);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            // A missing active project leaves isMerchandiser false, so the server path is used.
            isMerchandiser = project.getIntValue("roleId") == 6;
        }

        if (isMerchandiser) {
            Log.d("myLogs", "Грузим список полей-фильтров для мерча");

            loadFieldsForOffline(inflater, layout);
        } else {
            loadFields(inflater, layout);
        }

        listView.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.VISIBLE);

        editText.setVisibility(View.GONE);
        imageButton.setVisibility(View.GONE);
    }

    /**
     * Asks for focus at once and again after 500 ms on the main thread, so focus lands on the edit
     * text even if it is made visible after this call.
     */
    void openKeyboard() {
        final EditText editText = (EditText) rootView.findViewById(R.id.searchEditText);
        editText.requestFocus();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        Handler handler = new Handler();
        handler.postDelayed(editText::requestFocus, 500);
    }

    /**
     * toggleSoftInput flips the keyboard state, so the same call that showed the keyboard in
     * openKeyboard hides it here.
     */
    void closeKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Rebuilds the screen for the current m_selectValueMode. Each call closes the search box and
     * resets m_openSeachBox, so the search state never carries over between steps.
     */
    void updateControls(View view) {
        TextView captionTextView = (TextView) view.findViewById(R.id.captionTextView);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.itemsLayout);

        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.titleLayout);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.searchImageButton);
        EditText editText = (EditText) view.findViewById(R.id.searchEditText);

        editText.setVisibility(View.GONE);
        m_openSeachBox = false;

        if (m_selectValueMode) {
            imageButton.setVisibility(View.VISIBLE);
            // The search button toggles the box. Closing it clears m_filter and the text and then
            // refetches, so the list returns to its unfiltered values.
            imageButton.setOnClickListener(v -> {
                m_openSeachBox = !m_openSeachBox;
                if (m_openSeachBox) {
                    // Открываем
                    openKeyboard();
                    editText.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.GONE);
                    imageButton.setImageResource(R.drawable.close_gray_bt);
                } else {
                    // Закрываем
                    closeKeyboard();
                    editText.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.VISIBLE);
                    imageButton.setImageResource(R.drawable.search_bt);
                    m_filter = null;
                    editText.setText("");
                    udpateValues();
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    m_filter = s.toString();
                    udpateValues();
                }
            });

            captionTextView.setText("Выберите значение");
            Button button = (Button) view.findViewById(R.id.selectBt);
            button.setVisibility(View.VISIBLE);
            // Returns early, before anything is removed, whenever showActivityIndicatorDialog
            // reports false.
            if (!showActivityIndicatorDialog()) {
                return;
            }
            // Clears the field rows, so a later return to the field step adds them again to an
            // empty layout.
            layout.removeAllViews();

            m_isFetching = true;
            // Local values from any earlier field or search are deleted before the new fetch, so
            // the table read in OnResult holds only this request's rows.
            removeAllValues();

            int filterIndex = -1;
            if (m_filterId > 0) {
                // For a stored filter its position is sent with the request; a new filter sends
                // -1.
                filterIndex = Components.sharedProject().getDatabaseHelper().findFormFilterById(m_filterId).getIntValue("position");
            }

            m_fetchAll = false;
            if (isMerchandiser) {
                // Значения фильтров можно показывать в офлайне
                Log.d("myLogs", "ПОЛУЧИМ_ЗНАЧЕНИЯ_ФИЛЬТРОВ_ОФФЛАЙН_" + m_activeFieldName);
                hideActivityIndicatorDialog();
                loadValuesForOffline(m_activeFieldName);
            } else {
                // Asks for the first page: offset 0, 30 values. The result object is ignored,
                // because the values are read back from the local table the request fills.
                Components.sharedProject().getFilterManager().updateProjectFieldValues(m_activeFieldName, m_filter, 0, 30, filterIndex, new CommandSender.Result() {
                    @Override
                    public void OnResult(Object object) {
                        hideActivityIndicatorDialog();
                        Project project = Components.sharedProject().getUserManager().getActiveProject();
                        int projectId = project.getIntValue("project_id");
                        int periodId = project.getIntValue("current_period_id");

                        DatabaseManager db = Components.sharedProject().getDatabase();
                        String query = "select _id _id, ColumnValue, DisplayValue, FullColumnName from ProjectFormFieldValue where ColumnName='%s' and project_id=%d and period_id=%d GROUP BY ColumnValue";
                        String sql = String.format(Locale.US, query, quoteLiteral(m_activeFieldName), projectId, periodId);
                        Cursor cursor = db.getCursor(sql);
                        // The row count becomes the offset for the next page. For example, 30 rows
                        // give offset 30 and leave paging open, while 12 rows set m_fetchAll
                        // because the page was short.
                        m_valueOffset = cursor.getCount();
                        if (cursor.moveToFirst()) {
                            // FullColumnName from the first row is the one saved with the filter;
                            // an empty result leaves m_activeFullFieldName unchanged.
                            m_activeFullFieldName = cursor.getString(3);
                        }
                        cursor.close();
                        if (m_valueOffset < 30) {
                            m_fetchAll = true;
                        }
                        setActualData();
                        loadValues();
                        m_isFetching = false;
                    }

                    @Override
                    public void OnError(Exception exception) {
                        hideActivityIndicatorDialog();
                        m_isFetching = false;
                    }
                });
            }
        } else {
            imageButton.setVisibility(View.GONE);
            captionTextView.setText("Выберите поле");
            Button button = (Button) view.findViewById(R.id.selectBt);
            button.setVisibility(View.GONE);
            if (isMerchandiser) {
                Log.d("myLogs", "Грузим список полей-фильтров для мерча_2");
                loadFieldsForOffline(m_inflater, layout);
            } else {
                loadFields(m_inflater, layout);
            }
            ListView listView = (ListView) view.findViewById(R.id.valuesListView);
            listView.setVisibility(View.INVISIBLE);
            ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the value list after a search change. Offline, the list is rebuilt from local tables
     * and m_filter plays no part in the query.
     */
    void udpateValues() {
        if (isMerchandiser) {
            loadValuesForOffline(m_activeFieldName);
            return;
        }
        m_isFetching = true;

        removeAllValues();

        int filterIndex = -1;
        if (m_filterId > 0) {
            filterIndex = Components.sharedProject().getDatabaseHelper().findFormFilterById(m_filterId).getIntValue("position");
        }

        m_fetchAll = false;
        Components.sharedProject().getFilterManager().updateProjectFieldValues(m_activeFieldName, m_filter, 0, 30, filterIndex, new CommandSender.Result() {
            @Override
            public void OnResult(Object object) {
                Project project = Components.sharedProject().getUserManager().getActiveProject();
                int projectId = project.getIntValue("project_id");
                int periodId = project.getIntValue("current_period_id");

                DatabaseManager db = Components.sharedProject().getDatabase();
                String query = "select _id _id, ColumnValue from ProjectFormFieldValue where ColumnName='%s' and project_id=%d and period_id=%d GROUP BY ColumnValue";
                String sql = String.format(Locale.US, query, quoteLiteral(m_activeFieldName), projectId, periodId);
                Cursor cursor = db.getCursor(sql);
                m_valueOffset = cursor.getCount();
                cursor.close();
                // The same short-page rule applies after a search. m_fetchAll is reset before each
                // search request, so a short page only stops paging for that search.
                if (m_valueOffset < 30) {
                    m_fetchAll = true;
                }
                setActualData();
                loadValues();
                m_isFetching = false;
            }

            @Override
            public void OnError(Exception exception) {
                m_isFetching = false;
            }
        });
    }

    /**
     * Shows the value list backed by a cursor over the local ProjectFormFieldValue rows of the
     * active field, with one row per distinct ColumnValue, and attaches the paging scroll
     * listener.
     */
    void loadValues() {
        ListView listView = (ListView) rootView.findViewById(R.id.valuesListView);
        listView.setVisibility(View.VISIBLE);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        scrollView.setVisibility(View.INVISIBLE);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");

        DatabaseManager db = Components.sharedProject().getDatabase();
        String query = "select _id _id, ColumnValue, DisplayValue, FullColumnName from ProjectFormFieldValue where ColumnName='%s' and project_id=%d and period_id=%d GROUP BY ColumnValue";
        String sql = String.format(Locale.US, query, quoteLiteral(m_activeFieldName), projectId, periodId);
        Cursor cursor = db.getCursor(sql);

        // Column order _id, ColumnValue, DisplayValue, FullColumnName matches the indexes 0 to 3
        // that ValuesAdapter.bindView reads; CursorAdapter needs the _id column.
        m_valuesAdapter = new ValuesAdapter(getActivity(), cursor);
        listView.setAdapter(m_valuesAdapter);

        listView.setOnItemClickListener((parent, view, i, l) -> {

        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("TAG", String.format("scroll: %d", firstVisibleItem));
                // A page is requested only when the last row is visible, no request is running, a
                // first page has loaded (offset above zero) and no short page has been seen.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !m_isFetching && m_valueOffset > 0 && !m_fetchAll) {
                    // Достигли конца
                    m_isFetching = true;

                    int filterIndex = -1;
                    if (m_filterId > 0) {
                        filterIndex = Components.sharedProject().getDatabaseHelper().findFormFilterById(m_filterId).getIntValue("position");
                    }

                    // Requests the next 30 values starting at the number already held locally; the
                    // new rows are added to the same local table and then read back as a whole.
                    Components.sharedProject().getFilterManager().updateProjectFieldValues(m_activeFieldName, m_filter, m_valueOffset, 30, filterIndex, new CommandSender.Result() {
                        @Override
                        public void OnResult(Object object) {
                            DatabaseManager db = Components.sharedProject().getDatabase();
                            String query = "select _id _id, ColumnValue, DisplayValue, FullColumnName from ProjectFormFieldValue where ColumnName='%s' and project_id=%d and period_id=%d GROUP BY ColumnValue";
                            String sql = String.format(Locale.US, query, quoteLiteral(m_activeFieldName), projectId, periodId);
                            Cursor cursor = db.getCursor(sql);
                            // If the table did not grow, the server has nothing more. For example,
                            // offset 45 before and 45 rows after sets m_fetchAll, while 60 rows
                            // after moves the offset to 60.
                            if (m_valueOffset == cursor.getCount()) {
                                m_fetchAll = true;
                            }
                            m_valueOffset = cursor.getCount();

                            // changeCursor swaps in the fuller cursor and closes the old one, so
                            // the list keeps its adapter.
                            m_valuesAdapter.changeCursor(cursor);
                            m_valuesAdapter.notifyDataSetChanged();
                            m_isFetching = false;
                        }

                        @Override
                        public void OnError(Exception exception) {
                            m_isFetching = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the value list from local form data for the field whose alternative name is
     * fieldName. The result uses the same four column positions as loadValues, so ValuesAdapter
     * reads both alike.
     */
    void loadValuesForOffline(String fieldName) {
        ListView listView = (ListView) rootView.findViewById(R.id.valuesListView);
        listView.setVisibility(View.VISIBLE);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        scrollView.setVisibility(View.INVISIBLE);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");

        // Список статусов хранится через ";" с завершающим разделителем
        String selectedStatus = project.getStringValue("selectedStatus");
        String statusCondition;
        if (selectedStatus != null && !selectedStatus.isEmpty()) {
            // For example, "1;4;9;" becomes "1,4,9," and the substring drops the trailing comma to
            // give "1,4,9". Without a stored list, the fixed set 1, 4 and 9 is used.
            String statuses = selectedStatus.replaceAll(";", ",");
            statusCondition = String.format(Locale.getDefault(), "and f.StatusId in (%s)", statuses.substring(0, statuses.length() - 1));
        } else {
            statusCondition = "and f.StatusId in (1,4,9)";
        }

        // The first format argument fills the %s in strftime, giving day.month.year dates. Each
        // fieldTypeId picks its own value column: 1 string, 3 int, 4 float, 6 date. A row flagged
        // is_empty shows a fixed label, and empty or null values are left out.
        String query1 = String.format(Locale.US, "(\n" +
                "\tselect v.formId, s.id _id, v.fieldTypeId, \n" +
                "\tcase v.fieldTypeId \n" +
                "\twhen 1 then case is_empty when 1 then 'Пустые строки' else v.ValueString end\n" +
                "\twhen 3 then case is_empty when 1 then 'Пустые строки' else cast(v.ValueInt as text) end\n" +
                "\twhen 4 then case is_empty when 1 then 'Пустые строки' else cast(v.ValueFloat as text) end\n" +
                "\twhen 6 then case is_empty when 1 then 'Пустые строки' else strftime('%s', v.ValueDate) end\n" +
                "\tend value\n" +
                "\tfrom ProjectFormStructure s \n" +
                "\tleft join ProjectFormValue v on s.project_id=v.project_id and s.FieldName=v.Field\n" +
                "\tleft join ProjectForm f on f.project_id=s.project_id and f.formId=v.formId \n" +
                "\twhere s.project_id=%d  and (s.ShownInTarget=1 or s.ShownInTarget is null) \n" +
                "\tand s.period_id=%d \n" +
                "\t%s\n" +
                "\tand s.AlternativeName='%s' and value<>'' and value is not null \n" +
                "\torder by v.ValueString\n" +
                ") as y",
                "%d.%m.%Y", projectId, periodId, statusCondition, quoteLiteral(fieldName));

        // Values of field type 4 are formatted with printf('%g') for display; other types show the
        // value text as it is.
        String inField1 = "case y.fieldTypeId when 4 then printf('%g',y.value) else y.value end as display_value";
        String sql4;

        // With another filter stored for this project and period, the field's values are limited
        // by an inner join on formId to the forms the generated filter SQL returns.
        ProjectFormFilter projectFormFilter = Components.sharedProject().getDatabaseHelper().findFormFilterByProjectWithoutCurrent(projectId, periodId, m_filterId);
        //Создадим все остальные фильтры до текущего m_filterId
        if (projectFormFilter != null) {

            String filtersSql = FormsCursorGenerator.generateSQLForCursorWithFilterField(project, m_filterId);

            // Selects _id, value, display_value and value again, so the raw value also fills the
            // fourth position that the adapter reads as the full value.
            String select3 = "select distinct y._id _id, y.value, %s, y.value\n" +
                    "from (%s) as x\n" +
                    "inner join %s\n" +
                    "on y.formId=x.formId";
            sql4 = String.format(Locale.getDefault(), select3, inField1, filtersSql, query1);
        } else {
            String select1 = "select distinct y._id _id, y.value, %s, y.value\n" +
                    "from %s\n";
            sql4 = String.format(Locale.getDefault(), select1, inField1, query1);
        }

        Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql4);
        m_valuesAdapter = new ValuesAdapter(getActivity(), cursor);
        listView.setAdapter(m_valuesAdapter);
    }

    /**
     * Doubles single quotes so that a value can sit inside a quoted SQL literal, for example it's
     * becomes it''s; null is returned as null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    void setActualData() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");
        // The key joins the table name with project id, period id and field name; for example,
        // project 12, period 3 and field Name give ProjectFormFieldValue_12_3_Name.
        String tableName = String.format(Locale.getDefault(), "ProjectFormFieldValue_%d_%d_%s", projectId, periodId, m_activeFieldName);
        Components.sharedProject().getPreferences().actualDataDateForKey(tableName);
    }

    /**
     * Joins the checked values into comma-separated, single-quoted lists with inner quotes
     * doubled. For example, a and b'c become 'a','b''c'. A null value or display is formatted as
     * the text null.
     */
    void saveFilterData() {
        StringBuilder fieldValueStr = new StringBuilder();
        StringBuilder displayValueStr = new StringBuilder();

        for (int i = 0; i < m_selectedValues.size(); ++i) {
            Bundle bundle = m_selectedValues.get(i);

            String value = bundle.getString("value");
            String displayValue = bundle.getString("display_value");
            if (displayValue != null) {
                displayValue = displayValue.replaceAll("'", "''");
            }
            // The first item starts the lists without a leading comma; every later item is
            // appended after one.
            if (fieldValueStr.toString().equalsIgnoreCase("")) {
                if (value != null) {
                    value = value.replaceAll("'", "''");
                }
                fieldValueStr = new StringBuilder(String.format("'%s'", value));
                displayValueStr = new StringBuilder(String.format("'%s'", displayValue));
            } else {
                if (value != null) {
                    value = value.replaceAll("'", "''");
                }
                fieldValueStr.append(",").append(String.format("'%s'", value));
                displayValueStr.append(",").append(String.format("'%s'", displayValue));
            }
        }

        // A stored filter is overwritten by id; otherwise a new filter is added. Both calls
        // receive the same field names and lists.
        if (m_filterId > 0) {
            Components.sharedProject().getFilterManager().saveFormFilter(
                    m_filterId,
                    m_activeFieldName,
                    m_activeAlternativeName,
                    m_activeTableName,
                    m_activeFullFieldName,
                    fieldValueStr.toString(),
                    displayValueStr.toString()
            );
        } else {
            Components.sharedProject().getFilterManager().addFormFilter(
                    m_activeFieldName,
                    m_activeAlternativeName,
                    m_activeTableName,
                    m_activeFullFieldName,
                    fieldValueStr.toString(),
                    displayValueStr.toString()
            );
        }

        // The delegate is told only after the save call returns, so it can reload filters that
        // include this one.
        if (m_delegate != null) {
            m_delegate.OnDidAddFilter();
        }
    }

    /**
     * Deletes every cached field value of the active project, not only those of the active field.
     * Failures are logged and swallowed, so the fetch goes ahead either way.
     */
    void removeAllValues() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        try {
            Components.sharedProject().getDatabase().executeSQL("delete from ProjectFormFieldValue where project_id=" + projectId);
        } catch (Exception e) {
            String VALUELOGCATTAG = "myLogs";
            Log.e(VALUELOGCATTAG, e.getMessage(), e);
            AppLog.writeErrorToLog(e);
        }
    }

    /**
     * Restores a stored filter by reversing saveFilterData. The value and display lists are split
     * on the quote-comma sequence, outer quotes are stripped and doubled quotes are undone, so
     * 'a','b''c' gives a and b'c.
     */
    void loadFilterData(View view) {
        ProjectFormFilter filter = Components.sharedProject().getDatabaseHelper().findFormFilterById(m_filterId);
        if (filter != null) {
            // Entering value mode before updateControls makes the dialog open directly on the
            // stored field's value list.
            m_selectValueMode = true;
            m_activeFieldName = filter.getStringValue("fieldName");
            m_activeTableName = filter.getStringValue("tableName");
            m_activeAlternativeName = filter.getStringValue("AlternativeName");
            String fieldValue = filter.getStringValue("fieldValue");
            String displayValue = filter.getStringValue("display_value");
            String s = "',";
            String[] array1 = fieldValue.split(s);
            // The display list is indexed by the value list's positions; where it is shorter, the
            // value itself is shown.
            String[] array2 = displayValue.split(s);
            for (int i = 0; i < array1.length; ++i) {
                String fieldItem = array1[i];
                String displayItem = (i < array2.length ? array2[i] : array1[i]).replaceAll("(^')|('$)", "").replaceAll("''", "'");
                fieldItem = fieldItem.replaceAll("(^')|('$)", "").replaceAll("''", "'");
                Bundle params = new Bundle();
                params.putString("value", fieldItem);
                params.putString("display_value", displayItem);
                m_selectedValues.add(params);
            }
            updateControls(view);
            Button button = (Button) view.findViewById(R.id.selectBt);
            // A stored filter is shown with the select button enabled, since its values are
            // already in m_selectedValues.
            button.setEnabled(true);
        }
    }

    /**
     * Named for an indicator, but it shows nothing; it only reports whether isShowValueList is
     * false.
     */
    public Boolean showActivityIndicatorDialog() {
        return !isShowValueList;
    }

    public void hideActivityIndicatorDialog() {
        isShowValueList = false;
    }

    /**
     * Binds each value row to a checkbox-style image button. The check state comes from
     * m_selectedValues rather than the cursor, so checks survive cursor changes while scrolling
     * and paging.
     */
    public class ValuesAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public ValuesAdapter(Context context, Cursor c) {
            super(context, c, 0);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Holds the looked-up name view for one row.
         */
        static class Saver {
            public TextView nameTextView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.row_filter_field2, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The tag is read but not set in this method, so the holder is usually created afresh
            // and the view looked up again.
            Saver holder = (Saver) view.getTag();
            if (holder == null) {
                holder = new Saver();
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            }

            ImageButton imageButton = (ImageButton) view.findViewById(R.id.checkedValueImageButton);
            int id = cursor.getInt(0);
            String value = cursor.getString(1);
            String displayValue = cursor.getString(2);
            String fullValue = cursor.getString(3);
            // A row shows as checked when its display value equals, ignoring case, the display
            // value of any selected entry.
            boolean isChecked = false;
            for (int n = 0; n < m_selectedValues.size(); ++n) {
                Bundle bundle = m_selectedValues.get(n);
                String curValue = bundle.getString("display_value");
                if (displayValue.equalsIgnoreCase(curValue)) {
                    isChecked = true;
                    break;
                }
            }
            if (isChecked) {
                imageButton.setImageResource(R.drawable.checked_bt);
            } else {
                imageButton.setImageResource(R.drawable.unchecked_bt);
            }
            // The listener captures this row's cursor values, since the cursor moves on after
            // binding. A tap removes the first matching entry if one exists, or adds a new entry
            // holding id, value, display and full value.
            imageButton.setOnClickListener(view1 -> {
                ImageButton imageButton1 = (ImageButton) view1;
                boolean isChecked1 = false;
                for (int n1 = 0; n1 < m_selectedValues.size(); ++n1) {
                    Bundle bundle1 = m_selectedValues.get(n1);
                    String curValue1 = bundle1.getString("display_value");
                    if (displayValue.equalsIgnoreCase(curValue1)) {
                        isChecked1 = true;
                        m_selectedValues.remove(n1);
                        break;
                    }
                }
                if (isChecked1) {
                    imageButton1.setImageResource(R.drawable.unchecked_bt);
                } else {
                    imageButton1.setImageResource(R.drawable.checked_bt);
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("id", id);
                    bundle1.putString("value", value);
                    bundle1.putString("display_value", displayValue);
                    bundle1.putString("full_value", fullValue);
                    m_selectedValues.add(bundle1);
                }

                Button button = (Button) rootView.findViewById(R.id.selectBt);
                // The select button follows the selection, so it is disabled once the last checked
                // value is cleared.
                button.setEnabled(!m_selectedValues.isEmpty());
            });

            holder.nameTextView.setText(displayValue);
        }
    }

}
