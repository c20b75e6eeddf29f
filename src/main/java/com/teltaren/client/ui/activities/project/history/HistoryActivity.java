/*
 * Shows the locally stored form history as an expandable list grouped first by day and then by
 * project, with a text filter and a way to delete entries up to a chosen day. onCreate wires the
 * search controls and the list, then purges entries at least 40 days old and loads the list. Each
 * load goes through updateHistory, which resets offset and calls fetchItems. fetchItems reads rows
 * from getHistoryCursor, groups them and installs a fresh adapter. Search edits, manual deletion
 * and the startup purge all end by reloading the list.
 */
package com.teltaren.client.ui.activities.project.history;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.data.HistoryDate;
import com.teltaren.client.main.data.HistoryExpandableAdapterNew;
import com.teltaren.client.main.data.HistoryForm;
import com.teltaren.client.main.data.HistoryProject;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.components.date.ExDataPickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryActivity extends BaseActivity {
    private static final String TAG = HistoryActivity.class.getName();

    private RecyclerView recyclerView;

    /**
     * Filter text for getHistoryCursor; null or empty means every row is listed.
     */
    private String searchString = null;
    /**
     * True while the filter field is shown in place of the header; flipped at the end of
     * handleSearchClick.
     */
    private Boolean isSearchMode = false;
    /**
     * Count of rows loaded since the last reset. -1 marks that the last query returned nothing,
     * and fetchItems then returns at once until updateHistory sets it back to 0.
     */
    private int offset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Controls and the RecyclerView must be looked up before removeOldHistory, because it ends
        // in a reload that sets a layout manager and adapter on recyclerView.
        initSearchControls();
        initRecyclerView();
        removeOldHistory();
    }

    /**
     * Only looks up the list; its layout manager and adapter are set again by fetchItems on each
     * load.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    void initSearchControls() {
        // The filter field starts hidden until handleSearchClick shows it; every edit stores the
        // text and reloads from the first row.
        EditText templateFilterEditText = findViewById(R.id.editText);
        templateFilterEditText.setVisibility(View.GONE);
        templateFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchString = s.toString();
                updateHistory();
            }
        });

        findViewById(R.id.searchImageButton).setOnClickListener(v -> handleSearchClick());

        findViewById(R.id.removeImageButton).setOnClickListener(v -> handleRemoveClick());
    }

    /**
     * Builds a two-level list from the query. Rows are first collected per HistoryProject (project
     * id, name and day) in query order, then those projects are collected per HistoryDate of the
     * same day. LinkedHashMap keeps insertion order, so the newest-day-first order of the SQL
     * carries into the list. Whether two rows land in the same group depends on how HistoryProject
     * and HistoryDate define equality.
     */
    private void fetchItems() {
        if (offset == -1) {
            //nothing to load more
            return;
        }
        List<HistoryDate> historyDateList = new ArrayList<>();
        Cursor cursor = getHistoryCursor();
        if (cursor != null && cursor.moveToFirst()) {
            // offset grows by this query's row count, e.g. 12 rows read from offset 0 leave it at
            // 12.
            offset += cursor.getCount();

            Map<HistoryDate, List<HistoryProject>> historyDateListMap = new LinkedHashMap<>();
            Map<HistoryProject, List<HistoryForm>> historyProjectListMap = new LinkedHashMap<>();
            do {
                // Column indexes follow the SELECT order in getHistoryCursor: form id, local date,
                // project id, project name, title, status.
                int formId = cursor.getInt(0);
                String localDate = cursor.getString(1);
                int projectId = cursor.getInt(2);
                String projectName = cursor.getString(3);

                String title = cursor.getString(4);
                String status = cursor.getString(5);

                // local_date is read as yyyy-MM-dd HH:mm:ss and shown by day as dd.MM.yyyy; a row
                // whose date fails to parse is logged and left out.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                DateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                try {
                    Date date = dateFormat.parse(localDate);
                    String s = "";
                    if (date != null) {
                        s = dateFormat2.format(date);
                    }

                    HistoryProject historyProject = new HistoryProject(projectId, projectName, s);
                    HistoryForm historyForm = new HistoryForm(formId, title, status, date);

                    List<HistoryForm> historyForms = historyProjectListMap.get(historyProject);
                    if (historyForms == null)
                        historyForms = new ArrayList<>();

                    historyForms.add(historyForm);

                    // The put is needed when the list was created just above; for an existing list
                    // it stores the same reference again.
                    historyProjectListMap.put(historyProject, historyForms);
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Second pass: each project gets its collected forms, then is filed under the day
            // string it was built with.
            for (Map.Entry<HistoryProject, List<HistoryForm>> entry : historyProjectListMap.entrySet()) {
                HistoryProject historyProject = entry.getKey();
                historyProject.setHistoryForms(entry.getValue());

                HistoryDate historyDate = new HistoryDate(historyProject.getDate());
                List<HistoryProject> historyProjectList = historyDateListMap.get(historyDate);
                if (historyProjectList == null)
                    historyProjectList = new ArrayList<>();
                historyProjectList.add(historyProject);
                historyDateListMap.put(historyDate, historyProjectList);
            }

            for (Map.Entry<HistoryDate, List<HistoryProject>> entryDate : historyDateListMap.entrySet()) {
                HistoryDate historyDate = entryDate.getKey();

                historyDate.setProjectList(entryDate.getValue());

                historyDateList.add(historyDate);
            }

            Log.d("myLogs", "historyDateList_" + historyDateList);
        } else {
            // An empty result leaves historyDateList empty, so the adapter installed below clears
            // the list on screen.
            offset = -1;
        }
        // A new adapter replaces the old one on every load. Its expand callback flips isExpanded
        // on the date group at that position and redraws just that row.
        HistoryExpandableAdapterNew adapter = new HistoryExpandableAdapterNew(this, historyDateList, position -> {
            Log.d("myLogs", "HistoryExpandableAdapterNew_onExpanded_" + historyDateList.get(position).isExpanded);
            historyDateList.get(position).isExpanded = !historyDateList.get(position).isExpanded;
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyItemChanged(position);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    void handleRemoveClick() {
        Calendar calendar = Calendar.getInstance();
        ExDataPickerDialog dialog = new ExDataPickerDialog(this, (view, year, month, day) -> {
            // DatePicker months start at 0, hence month + 1, so month 0 and day 5 become the text
            // yyyy-01-05.
            Date parsedDate = DBBase.dateFromString(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day), "yyyy-MM-dd");
            removeHistory(parsedDate);
        }, calendar);
        dialog.show();
    }

    void handleSearchClick() {
        ImageButton searchImageButton = findViewById(R.id.searchImageButton);
        TextView headerTextView = findViewById(R.id.textView);
        EditText templateFilterEditText = findViewById(R.id.editText);

        // Leaving search mode hides the keyboard, restores the header and clears the filter.
        // setText("") also fires the text watcher, which stores an empty string that
        // getHistoryCursor treats the same as null.
        if (isSearchMode) {
            hideKeyboard();
            headerTextView.setVisibility(View.VISIBLE);
            templateFilterEditText.setVisibility(View.GONE);
            searchImageButton.setImageResource(R.drawable.search_bt);
            searchString = null;
            templateFilterEditText.setText("");
            updateHistory();
        } else {
            headerTextView.setVisibility(View.GONE);
            templateFilterEditText.setVisibility(View.VISIBLE);
            searchImageButton.setImageResource(R.drawable.close_gray_bt);
            // The soft keyboard is only requested if the field actually took focus.
            boolean focused = templateFilterEditText.requestFocus();
            if (focused) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(templateFilterEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        isSearchMode = !isSearchMode;
    }

    /**
     * Every reload starts from offset 0, which also undoes the -1 left by a previous empty query.
     */
    private void updateHistory() {
        offset = 0;
        fetchItems();
    }

    public Cursor getHistoryCursor() {
        String strFilter = "";
        // The filter is lowercased and matched as a substring against the title or form id; SQLite
        // LIKE ignores ASCII letter case by default.
        if (searchString != null && !searchString.isEmpty()) {
            // quotes are doubled so the filter text stays inside the SQL string literal
            String filter = searchString.toLowerCase().replace("'", "''");
            strFilter = String.format("WHERE h.title like '%%%s%%' OR h.form_id like '%%%s%%' ", filter, filter);
        }

        // DISTINCT drops duplicate rows. Sorting newest day first, then by project and form id,
        // gives fetchItems its grouping order.
        String query = String.format("SELECT DISTINCT h.form_id formId, h.local_date localDate, h.project_id projectId, h.project_name projectName, h.title formTitle, h.status formStatus from ProjectHistoryTable h %s  ORDER BY date(localDate) DESC, projectId ASC, formId ASC",
                strFilter);

        DatabaseManager database = Components.sharedProject().getDatabase();
        return database.getCursor(query);
    }

    private void removeHistory(Date date) {
        // Locale.US keeps the digits ASCII so the text compares with SQLite's date(). The delete
        // includes the chosen day itself, and a failure is only logged before the list reloads.
        String strDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        try {
            Components.sharedProject().getDatabase()
                    .executeSQL(String.format("DELETE FROM ProjectHistoryTable WHERE date(local_date) <= '%s'", strDate));
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }
        updateHistory();
    }

    /**
     * Deletes entries whose day is 40 or more days before the current day, as SQLite computes
     * 'now' in UTC. Failing to open the database aborts with a RuntimeException.
     */
    private void removeOldHistory() {
        SQLiteDatabase db;
        try {
            db = Components.sharedProject().getDatabase().findDB();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        db.beginTransaction();
        try {
            String sql = String.format(Locale.US, "DELETE FROM ProjectHistoryTable WHERE date(local_date) <= date('now','-%d day');", 40);
            db.execSQL(sql);
            // If execSQL throws, this is skipped, so endTransaction in the catch rolls the delete
            // back.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            AppLog.writeToLog("TAG", e.getMessage());
            db.endTransaction();
        }
        updateHistory();
    }
}
