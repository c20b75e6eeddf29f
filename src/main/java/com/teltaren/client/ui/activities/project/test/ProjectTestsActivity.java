/*
 * Lists the active project's tests and surveys from a database cursor, and opens a test's address
 * in an external viewer when it is tapped. A refresh button clears the test manager and starts a
 * background update. The "didTestsUpdated" broadcast then stops the list's progress, chooses
 * between the error text and the list, and swaps in a fresh cursor. A "projectDidChanged"
 * broadcast restarts the screen. loadTests must run before the receivers fire, because updateTest
 * uses the adapter it creates.
 */
package com.teltaren.client.ui.activities.project.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.cursors.TestCursorGenerator;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.components.SyncListView;

import java.util.Locale;

public class ProjectTestsActivity extends ProjectFormsWorkDayBaseActivity {

    TestsAdapter m_testsAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_tests_new);

        loadControls();

        loadTests();

        handleProjectChangeEvent();
        handleTaskUpdate();

        setupListViewTouch();
    }

    /**
     * The menu type is stored before super.onStart(), and a background test update is started
     * after it on every start.
     */
    @Override
    public void onStart() {
        m_menuType = 6;
        Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);

        super.onStart();

        Components.sharedProject().getTestManager().updateTestInBackground();
    }

    /**
     * The adapter and click handler exist only when a project is active. In every other case,
     * including an empty cursor, the "no tests" text is shown.
     */
    void loadTests() {
        ListView testsListView = findViewById(R.id.testsListView);

        Cursor testCursor = null;
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            testCursor = TestCursorGenerator.itemsCursor(activeProject);
            TestsAdapter adapter = new TestsAdapter(this, testCursor);
            testsListView.setAdapter(adapter);
            m_testsAdapter = adapter;

            testsListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                Cursor c = (Cursor)m_testsAdapter.getItem(position);
                // Column 3 of the test cursor holds the address that is opened with ACTION_VIEW.
                String url = c.getString(3);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            });
        }

        if (testCursor != null && testCursor.getCount() > 0) {
            TextView errorTextView = findViewById(R.id.errorTextView);
            errorTextView.setVisibility(View.INVISIBLE);
        } else {
            TextView errorTextView = findViewById(R.id.errorTextView);
            errorTextView.setText("Нет доступных тестов или опросов");
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    void updateTest () {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            Cursor testCursor = TestCursorGenerator.itemsCursor(activeProject);
            // changeCursor closes the previous cursor, so the old rows must not be used after this
            // call.
            m_testsAdapter.changeCursor(testCursor);
            m_testsAdapter.notifyDataSetChanged();
        }
    }


    void handleProjectChangeEvent() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartThisActivity();
            }
        };
        addReceiver(receiver, new IntentFilter("projectDidChanged"));
    }

    void handleTaskUpdate() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sync indicator is stopped first, so it ends even when no project is active
                // and the method returns early.
                hideProgressBar();

                String errorMessage = null;
                if (intent.getExtras() != null)
                    errorMessage = intent.getExtras().getString("error");

                Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                if (activeProject == null)
                    return;
                // The error text and a hidden list are used only when an error arrived and no
                // tests are stored. With cached tests, an error is ignored and the list stays
                // visible.
                if (errorMessage != null && Components.sharedProject().getDatabaseHelper().countTestsForProject(activeProject.getIntValue("project_id")) == 0) {
                    TextView errorTextView = findViewById(R.id.errorTextView);
                    errorTextView.setText(errorMessage);
                    errorTextView.setVisibility(View.VISIBLE);

                    SyncListView testsListView = findViewById(R.id.testsListView);
                    testsListView.setVisibility(View.INVISIBLE);
                } else {
                    TextView errorTextView = findViewById(R.id.errorTextView);
                    errorTextView.setVisibility(View.INVISIBLE);

                    SyncListView testsListView = findViewById(R.id.testsListView);
                    testsListView.setVisibility(View.VISIBLE);

                    int count = Components.sharedProject().getDatabaseHelper().countTestsForProject(activeProject.getIntValue("project_id"));
                    if (count > 0) {
                        TextView errorTextView1 = findViewById(R.id.errorTextView);
                        errorTextView1.setVisibility(View.INVISIBLE);
                    } else {
                        TextView errorTextView1 = findViewById(R.id.errorTextView);
                        errorTextView1.setText("Нет доступных тестов или опросов");
                        errorTextView1.setVisibility(View.VISIBLE);
                    }
                }

                // The cursor is reloaded on every broadcast that gets past the active-project
                // check.
                updateTest();
            }
        };
        addReceiver(receiver, new IntentFilter("didTestsUpdated"));
    }

    void setupListViewTouch () {

        SyncListView testsListView = findViewById(R.id.testsListView);

        // The SyncListView controls the progress bar and the green panel; the panel starts hidden.
        testsListView.setUpdateProgressBar((ProgressBar)findViewById(R.id.updateProgressBar));

        View greenPanelView = findViewById(R.id.greenPanelLayout);
        greenPanelView.setVisibility(View.INVISIBLE);

        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        // The sync list's key is per project, for example "test_project_id42" for project 42. The
        // key is only set when a project is active.
        if (activeProject != null) {
            String key = String.format(Locale.getDefault(), "test_project_id%d", activeProject.getIntValue("project_id"));
            testsListView.setKey(key);
        }
        testsListView.setPane(greenPanelView);
    }

    void hideProgressBar () {
        SyncListView syncListView = findViewById(R.id.testsListView);
        syncListView.stop();
    }

    /**
     * The manager is cleared and the list reloaded before the background update, so the list shows
     * the cleared state until "didTestsUpdated" reloads it.
     */
    void refreshData() {
        Components.sharedProject().getTestManager().clear();
        updateTest();
        Components.sharedProject().getTestManager().updateTestInBackground();
    }

    void updateData () {
       refreshData();
    }


    void loadControls() {
        View refreshButton = findViewById(R.id.refreshButton);
        // The button is disabled for 2000 ms to block repeated taps, and it is re-enabled even
        // when a running sync makes the tap return early.
        refreshButton.setOnClickListener((ev) -> {
            View button = ev;
            button.setEnabled(false);
            button.postDelayed(() -> button.setEnabled(true), 2000L);

            if (OApplication.isSyncProcess()) {
                hintSyncActive();
                return;
            }

            TextView errorTextView = findViewById(R.id.errorTextView);
            errorTextView.setVisibility(View.INVISIBLE);

            SyncListView testsListView = findViewById(R.id.testsListView);
            // The list's indicator is started here and stopped by hideProgressBar when the update
            // broadcast arrives.
            testsListView.start();

            updateData();
        });

    }

    /**
     * Binds cursor rows: column 2 is the name, and column 1 equal to 1 marks a survey, while any
     * other value marks a test.
     */
    public static class TestsAdapter extends CursorAdapter {
        public TestsAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.table_row_test, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The holder is kept in the view's tag, so findViewById runs once per inflated row and
            // not on every rebind of a recycled view.
            Saver saver = (Saver) view.getTag();
            if (saver == null) {
                saver = new Saver();
                saver.nameTextView = view.findViewById(R.id.nameTextView);
                saver.descriptionTextView = view.findViewById(R.id.descriptionTextView);

                view.setTag(saver);
            }

            saver.nameTextView.setText(cursor.getString(2));
            if (cursor.getInt(1) == 1)
                saver.descriptionTextView.setText("Опрос");
            else
                saver.descriptionTextView.setText("Тест");
        }

        static class Saver {
            public TextView nameTextView;
            public TextView descriptionTextView;
        }

    }
}
