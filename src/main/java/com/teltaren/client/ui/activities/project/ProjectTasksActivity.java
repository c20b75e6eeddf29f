/*
 * Shows the active project's tasks as a list split into tabs, and the set of tabs depends on the
 * user's role. Creation picks the tab count from the role, wires the buttons and registers two
 * broadcast receivers. onStart then waits briefly, builds the list from local data and asks the
 * server for fresh data. Tab switches, manual refresh and the sort popup all go through updateTab
 * or updateTasks, which build a cursor for the current taskType field and put it into the single
 * shared TasksAdapter. Tapping a row first loads that task's details for most roles, then opens
 * the task screen and saves the choice to preferences as JSON.
 */
package com.teltaren.client.ui.activities.project;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.cursors.TaskCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.activities.project.task.NewTaskActivity;
import com.teltaren.client.ui.activities.project.task.ProjectTaskSubordinatesFilterActivity;
import com.teltaren.client.ui.activities.project.task.TaskActivity;
import com.teltaren.client.ui.components.SyncListView;
import com.teltaren.client.util.Models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the selected tab in taskType and the list adapter in m_tasksAdapter. The receivers, click
 * lambdas and server callbacks read these fields when they fire, not when they were registered, so
 * they act on the tab selected at that moment.
 */
@SuppressWarnings("unused")
public class ProjectTasksActivity extends ProjectFormsWorkDayBaseActivity {

    /**
     * Adapter attached to the list; loadTasks replaces it and updateTasks only swaps its cursor,
     * so updateTasks changes no rows until loadTasks has run once.
     */
    TasksAdapter m_tasksAdapter;
    Boolean m_sort = false;
    /**
     * Set by refreshData and cleared by the didTasksUpdated receiver; while it is set, updateTasks
     * leaves the empty-list message untouched.
     */
    Boolean m_isUpdating = false;

    /**
     * Number of tabs in the non-merch layout, 3 by default and 2 for the roles named in onCreate.
     * loadControls reads it to hide the subordinates button, and loadTaskFilter reads it to choose
     * the middle or right-edge background for the my-tasks button.
     */
    private int tabCount = 3;

    /**
     * Tabs the list can show. getValue returns the constructor argument, not the ordinal, and that
     * value is what updateTaskDetails receives: MY_TASK is 0 and TO_ME_TASK is 1, the reverse of
     * their declared order.
     */
    public enum TaskType {
        TO_ME_TASK(1), MY_TASK(0), SUBORDINATES(2), PRIVATE_TASK(3), TRADE_POINT_TASK(4);
        private final int value;

        TaskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Starts at TO_ME_TASK; loadControls switches it to PRIVATE_TASK for role 6, whose layout has
     * no to-me tab.
     */
    private TaskType taskType = TaskType.TO_ME_TASK;
    private ImageButton filterImageButton;

    /**
     * Picks tabCount from the active project's role, then builds the layout, registers the
     * receivers and prepares the list view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("myLogs", "PTA_onCreate");
        Project project = Components.sharedProject().getUserManager().getActiveProject();

        if (project != null) {
            int roleId = project.getIntValue("roleId");

            // Roles 6 and 7 and client-manager roles get two tabs. For example, roleId 7 gives
            // tabCount 2, so loadControls hides the subordinates button. With no active project
            // the default of 3 stays.
            if (roleId == 6 || roleId == 7 || Constants.isClientManager(roleId)) {
                tabCount = 2;
            }
        }

        // tabCount has to be final before loadControls reads it below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_tasks_new);
        loadControls();

        // The first receiver restarts the screen when the project changes; the second reacts to
        // finished task syncs.
        handleProjectChangeEvent();
        handleTaskUpdate();
        setupListViewTouch();
    }

    @Override
    public void onStart() {
        // While this stored flag stays true, the mock-location alert is shown again on every start
        // of the screen.
        boolean isNeedToShowFakeNotification = Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", false);
        if (isNeedToShowFakeNotification) {
            showBlockMockLocationAlertDialogNew();
        }
        // Stores this screen's menu type in preferences before the base class starts.
        m_menuType = 3;
        Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);

        super.onStart();
        // Handler() binds to the looper of the calling thread, here the main thread, so the block
        // runs on the UI thread 200 ms later. loadTasks runs first so that updateTasks has an
        // adapter to swap a cursor into; updateTab then starts the server fetch.
        Handler h = new Handler();
        h.postDelayed(() -> {
            loadTasks();
            updateTasks();
            updateTab();
        }, 200);
    }

    @Override
    protected void onDestroy() {
        // Removes the stored filter user id. updateFilterIcon runs after the removal, so it reads
        // preferences without that key.
        super.onDestroy();
        Components.sharedProject().getPreferences().removeKey("KEY_FILTER_TASK_USER_ID");
        updateFilterIcon();
    }

    /**
     * Finds the views, applies the role-specific layout, sets the first button styles and attaches
     * the click listeners. It needs tabCount already decided, and it assigns filterImageButton
     * first because loadTaskFilter uses it.
     */
    void loadControls() {
        filterImageButton = findViewById(R.id.filterImageButton);

        LinearLayout taskTypeLayout = findViewById(R.id.taskTypeLayout);
        LinearLayout taskTypeLayoutMerch = findViewById(R.id.taskTypeLayoutMerch);
        ImageButton newTaskButton = findViewById(R.id.newTaskImageButton);

        Project project = Components.sharedProject().getUserManager().getActiveProject();

        // Role 6 gets the two-button private/trade-point layout, loses the new-task button and
        // starts on PRIVATE_TASK. Any other role gets the to-me/my/subordinates layout. With no
        // active project neither branch runs and the inflated visibilities stay.
        if (project != null) {
            int roleId = project.getIntValue("roleId");
            if (roleId == 6) {
                taskTypeLayoutMerch.setVisibility(View.VISIBLE);
                taskTypeLayout.setVisibility(View.GONE);
                newTaskButton.setVisibility(View.GONE);
                taskType = TaskType.PRIVATE_TASK;
            } else {
                taskTypeLayoutMerch.setVisibility(View.GONE);
                taskTypeLayout.setVisibility(View.VISIBLE);
                newTaskButton.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the role check so the highlighted button matches the taskType chosen above.
        loadTaskFilter();

        Button privateTaskButton = findViewById(R.id.privateTaskButton);
        // Each tab button only sets taskType and calls updateTab, which reloads local rows,
        // fetches from the server and restyles the buttons.
        privateTaskButton.setOnClickListener(v -> {
            Log.d("myLogs", "privateTaskButton_CLICK!");
            taskType = TaskType.PRIVATE_TASK;
            updateTab();
        });

        Button tradePointTaskButton = findViewById(R.id.tradePointTaskButton);
        tradePointTaskButton.setOnClickListener(v -> {
            Log.d("myLogs", "privateTaskButton_CLICK!");
            taskType = TaskType.TRADE_POINT_TASK;
            updateTab();
        });

        Button meTaskButton = findViewById(R.id.meTaskButton);
        meTaskButton.setOnClickListener(v -> {
            taskType = TaskType.TO_ME_TASK;
            updateTab();
        });

        Button myTaskButton = findViewById(R.id.myTaskButton);
        myTaskButton.setOnClickListener(v -> {
            taskType = TaskType.MY_TASK;
            updateTab();
        });

        Button subordinatesButton = findViewById(R.id.subordinatesButton);
        // Two-tab roles never see this button.
        subordinatesButton.setVisibility(tabCount > 2 ? View.VISIBLE : View.GONE);
        subordinatesButton.setOnClickListener(v -> {
            taskType = TaskType.SUBORDINATES;
            updateTab();
        });

        ImageButton sortImageButton = findViewById(R.id.sortImageButton);
        sortImageButton.setOnClickListener(v -> {
            m_sort = !m_sort;
            ImageButton imageButton = findViewById(R.id.sortImageButton);
            if (m_sort) {
                imageButton.setImageResource(R.drawable.sort_up_bt);
            } else {
                imageButton.setImageResource(R.drawable.sort_down_bt);
            }
        });

        ImageButton newTaskImageButton = findViewById(R.id.newTaskImageButton);
        // Task roles are fetched first. The new-task screen opens only from that callback,
        // whatever result value it gets.
        newTaskImageButton.setOnClickListener(v -> {
            Components.sharedProject().getTaskManager().fetchTaskRolesInBackground(res -> {
                Intent intent = new Intent(this, NewTaskActivity.class);
                startActivity(intent);
            });
        });

        View refreshImageButton = findViewById(R.id.refreshButton);
        // The button stays disabled for 2000 ms so repeated taps cannot start overlapping
        // refreshes. If a sync is already running, only a hint appears; otherwise the list's
        // progress indicator starts, the empty message is hidden and refreshData runs.
        refreshImageButton.setOnClickListener(v -> {
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), 2000);
            if (OApplication.isSyncProcess()) {
                hintSyncActive();
            } else {
                ((SyncListView) findViewById(R.id.tasksListView)).start();
                TextView textView = findViewById(R.id.messageTextView);
                textView.setVisibility(View.INVISIBLE);
                refreshData();
            }
        });

        // replaces the sort toggle listener set above
        findViewById(R.id.sortImageButton).setOnClickListener(v -> showSortList());

        // Opens the subordinate filter screen; loadTaskFilter shows this button only on the
        // SUBORDINATES tab.
        filterImageButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProjectTaskSubordinatesFilterActivity.class);
            startActivity(intent);
        });

    }

    /**
     * Hides the list, starts its progress indicator and shows local rows at once through
     * updateTasks before asking the server. The SUBORDINATES tab fetches roles first and requests
     * tasks from that callback. The list stays invisible until updateTasksFromServer's result or
     * error, or the didTasksUpdated receiver, shows it again.
     */
    private void updateTab() {
        SyncListView syncListView = findViewById(R.id.tasksListView);
        syncListView.setVisibility(View.INVISIBLE);
        syncListView.start();

        updateTasks();
        if (taskType != TaskType.SUBORDINATES) {
            updateTasksFromServer(taskType);
        } else {
            Components.sharedProject().getTaskManager().fetchRolesInBackground(result -> updateTasksFromServer(TaskType.SUBORDINATES));
        }
        loadTaskFilter();
    }

    /**
     * Builds a fresh cursor and adapter for the current tab. The new adapter is attached before
     * the old one gets changeCursor(null), which closes the old cursor, so the list never points
     * at a closed cursor. If no cursor can be built, only the empty message is shown and the
     * previous adapter stays.
     */
    void loadTasks() {
        Log.d("myLogs", "loadTasks");
        ListView listView = findViewById(R.id.tasksListView);
        TextView textView = findViewById(R.id.messageTextView);

        Project project = Components.sharedProject().getUserManager().getActiveProject();

        Cursor c = TaskCursorGenerator.taskCursor(project, taskType);

        if (c != null) {
            textView.setVisibility(c.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            TasksAdapter adapter = new TasksAdapter(this, c);
            listView.setAdapter(adapter);
            if (m_tasksAdapter != null) {
                m_tasksAdapter.changeCursor(null);
            }
            m_tasksAdapter = adapter;
            listView.setOnItemClickListener((adapterView, view, index, l) -> {
                Log.d("myLogs", "lvTasks_CLICK!");
                // The adapter is read from the field at click time, so a tap after a reload uses
                // the current cursor; getItem moves that cursor to the tapped position.
                ProjectTasksActivity.TasksAdapter cursorAdapter = m_tasksAdapter;
                Cursor cursor = (Cursor) cursorAdapter.getItem(index);
                // Column 4 holds the task id. Column 10 supplies acc_user_id and is read only on
                // the SUBORDINATES tab; on other tabs acc_user_id is null.
                int task_id = cursor.getInt(4);
                String acc_user_id = taskType == TaskType.SUBORDINATES ? cursor.getString(10) : null;
                Project project1 = Components.sharedProject().getUserManager().getActiveProject();
                int project_id = project1.getIntValue("project_id");
                // For every role except 6, the task's details are fetched with a dialog shown, and
                // the task screen opens only when that call succeeds. Role 6 opens the screen
                // straight away and passes no acc_user_id.
                if (project1.getIntValue("roleId") != 6) {

                    showDataReceivingDialog();

                    ArrayList<Integer> taskIds = new ArrayList<>();
                    taskIds.add(task_id);

                    // Requests details for a one-element id list. On failure the dialog closes,
                    // the error is logged and handed to checkException, and no screen opens.
                    Components.sharedProject().getTaskManager().updateTaskDetails(project_id, taskIds, taskType.getValue(), acc_user_id, new CommandSender.Result() {
                        @Override
                        public void OnResult(Object o) {
                            hideDialog();
                            Intent intent = new Intent(ProjectTasksActivity.this, TaskActivity.class);
                            intent.putExtra("task_id", task_id);
                            intent.putExtra("acc_user_id", acc_user_id);
                            // taskType is read when the reply arrives, so the intent carries the
                            // tab selected at that moment.
                            intent.putExtra("task_type", taskType);
                            startActivity(intent);

                            // The same id, user and tab are also saved under task_intent as JSON
                            // once the screen start has been requested.
                            Models.TaskIntentInfo info = new Models.TaskIntentInfo();
                            info.setTask_id(task_id);
                            info.setAcc_user_id(acc_user_id);
                            info.setTask_type(taskType);
                            Components.sharedProject().getPreferences().putString("task_intent", new Gson().toJson(info));
                        }

                        @Override
                        public void OnError(Exception e) {
                            hideDialog();
                            AppLog.writeErrorToLog(e);
                            checkException(e);
                            AppLog.writeErrorToLog(e);
                        }
                    });
                } else {
                    Intent intent = new Intent(this, TaskActivity.class);
                    intent.putExtra("task_id", task_id);
                    intent.putExtra("task_type", taskType);
                    startActivity(intent);

                    Models.TaskIntentInfo info = new Models.TaskIntentInfo();
                    info.setTask_id(task_id);
                    info.setTask_type(taskType);
                    Components.sharedProject().getPreferences().putString("task_intent", new Gson().toJson(info));

                }

            });

        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both outcomes stop the progress indicator and make the list visible again. Success rebuilds
     * the adapter through loadTasks from the refreshed local data. An error shows an alert with
     * the exception's localized message and an OK handler that does nothing.
     */
    private void updateTasksFromServer(TaskType taskType) {
        Components.sharedProject().getTaskManager().updateTasksInBackground(taskType, new CommandSender.Result() {
            @Override
            public void OnResult(Object o) {
                hideProgressBar();
                SyncListView syncListView = findViewById(R.id.tasksListView);
                syncListView.setVisibility(View.VISIBLE);
                loadTasks();
            }

            @Override
            public void OnError(Exception e) {
                hideProgressBar();
                SyncListView syncListView = findViewById(R.id.tasksListView);
                syncListView.setVisibility(View.VISIBLE);
                String error = e.getLocalizedMessage();
                showAlert(getString(R.string.error), error, "OK", null, which -> {
                });
            }
        });
    }

    /**
     * Builds a new cursor for the current tab and swaps it into the existing adapter; changeCursor
     * closes the old one. When the row count changes, for example 12 rows becoming 9 after a sync,
     * the list scrolls back to the top; with an equal count the scroll position stays. The sort
     * popup and the didTasksUpdated receiver also call this.
     */
    void updateTasks() {
        updateFilterIcon();

        Project project = Components.sharedProject().getUserManager().getActiveProject();

        Cursor c = TaskCursorGenerator.taskCursor(project, taskType);

        if (c != null) {
            if (m_tasksAdapter != null) {
                int oldCnt = m_tasksAdapter.getCount();
                m_tasksAdapter.changeCursor(c);
                m_tasksAdapter.notifyDataSetChanged();
                int newCnt = m_tasksAdapter.getCount();
                if (oldCnt != newCnt) {
                    ListView listView = findViewById(R.id.tasksListView);
                    if (listView != null) {
                        listView.setSelectionAfterHeaderView();
                    }
                }
            }
            if (!m_isUpdating) {
                TextView textView = findViewById(R.id.messageTextView);
                textView.setVisibility(c.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Restarts the whole screen on a project change, because tabCount, the role layout and the
     * list key are set during creation.
     */
    void handleProjectChangeEvent() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                restartThisActivity();
            }
        };
        addReceiver(broadcastReceiver, new IntentFilter("projectDidChanged"));
    }

    /**
     * Runs when a task sync finishes: stops the progress indicator and clears m_isUpdating. With
     * an error extra, the list stays hidden if the local database holds no tasks for the project
     * and is shown otherwise. Without an error it is shown. Either way updateTasks then reloads
     * the rows.
     */
    void handleTaskUpdate() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                hideProgressBar();
                m_isUpdating = false;
                Bundle extras = intent.getExtras();
                String error = null;
                if (extras != null) {
                    error = extras.getString("error");
                }
                Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                if (error != null) {
                    final int projectId = activeProject.getIntValue("project_id");
                    int count = Components.sharedProject().getDatabaseHelper().countTasksForProject(projectId);
                    if (count == 0) {
                        findViewById(R.id.tasksListView).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.tasksListView).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.tasksListView).setVisibility(View.VISIBLE);
                }

                updateTasks();
            }
        };
        addReceiver(broadcastReceiver, new IntentFilter("didTasksUpdated"));
    }

    /**
     * Connects the list to its progress bar and to the green panel, which starts hidden. The key
     * includes the project id, so project 42 gives task_project_id42; with no active project no
     * key is set.
     */
    void setupListViewTouch() {
        SyncListView listView = findViewById(R.id.tasksListView);
        listView.setUpdateProgressBar((ProgressBar) findViewById(R.id.updateProgressBar));
        View greenPanel = findViewById(R.id.greenPanelLayout);
        greenPanel.setVisibility(View.INVISIBLE);
        listView.setPane(greenPanel);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            listView.setKey(String.format(Locale.getDefault(), "task_project_id%d", project.getIntValue("project_id")));
        }
    }

    /**
     * Stops the progress indicator that SyncListView.start began.
     */
    void hideProgressBar() {
        SyncListView listView = findViewById(R.id.tasksListView);
        listView.stop();
    }

    /**
     * Marks a refresh in progress, applies the role-6 visibilities to the tab row and the new-task
     * button again, then reloads through updateTab. Unlike loadControls it leaves the merch layout
     * untouched.
     */
    void refreshData() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        m_isUpdating = true;

        LinearLayout taskTypeLayout = findViewById(R.id.taskTypeLayout);
        ImageButton newTaskButton = findViewById(R.id.newTaskImageButton);

        if (project != null && project.getIntValue("roleId") == 6) {
            taskTypeLayout.setVisibility(View.GONE);
            newTaskButton.setVisibility(View.GONE);
        } else {
            taskTypeLayout.setVisibility(View.VISIBLE);
            newTaskButton.setVisibility(View.VISIBLE);
        }
        updateTab();
    }

    /**
     * Restyles the tab buttons for the current taskType. The selected button gets the plain
     * background and red text, the others get the _s background and white text. The filter button
     * shows only on the SUBORDINATES tab.
     */
    void loadTaskFilter() {

        Button privateTaskButton = findViewById(R.id.privateTaskButton);
        Button tradePointTaskButton = findViewById(R.id.tradePointTaskButton);
        Button meTaskButton = findViewById(R.id.meTaskButton);
        Button myTaskButton = findViewById(R.id.myTaskButton);
        Button subordinatesButton = findViewById(R.id.subordinatesButton);

        filterImageButton.setVisibility(taskType == TaskType.SUBORDINATES ? View.VISIBLE : View.GONE);


        switch (taskType) {

            // The merch tabs restyle only their own pair; the other three buttons keep their
            // current style.
            case PRIVATE_TASK:
                privateTaskButton.setBackgroundResource(R.drawable.task_left_bt_background);
                privateTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                tradePointTaskButton.setBackgroundResource(R.drawable.task_right_bt_background_s);
                tradePointTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                break;
            case TRADE_POINT_TASK:
                tradePointTaskButton.setBackgroundResource(R.drawable.task_right_bt_background);
                tradePointTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                privateTaskButton.setBackgroundResource(R.drawable.task_left_bt_background_s);
                privateTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                break;
            case TO_ME_TASK:
                meTaskButton.setBackgroundResource(R.drawable.task_left_bt_background);
                meTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                // With two tabs the my-tasks button is the rightmost, so it takes the right-edge
                // background; with three tabs it sits in the middle.
                if (tabCount == 2) {
                    myTaskButton.setBackgroundResource(R.drawable.task_right_bt_background_s);
                    myTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                } else {
                    myTaskButton.setBackgroundResource(R.drawable.task_center_bt_background_s);
                    myTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                }
                subordinatesButton.setBackgroundResource(R.drawable.task_right_bt_background_s);
                subordinatesButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

                break;
            case MY_TASK:
                meTaskButton.setBackgroundResource(R.drawable.task_left_bt_background_s);
                meTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                if (tabCount == 2) {
                    myTaskButton.setBackgroundResource(R.drawable.task_right_bt_background);
                    myTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                } else {
                    myTaskButton.setBackgroundResource(R.drawable.task_center_bt_background);
                    myTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                }
                subordinatesButton.setBackgroundResource(R.drawable.task_right_bt_background_s);
                subordinatesButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

                break;
            case SUBORDINATES:
                meTaskButton.setBackgroundResource(R.drawable.task_left_bt_background_s);
                meTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                if (tabCount == 2) {
                    myTaskButton.setBackgroundResource(R.drawable.task_right_bt_background_s);
                    myTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                } else {
                    myTaskButton.setBackgroundResource(R.drawable.task_center_bt_background_s);
                    myTaskButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                }
                subordinatesButton.setBackgroundResource(R.drawable.task_right_bt_background);
                subordinatesButton.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                break;
        }
    }

    /**
     * Opens a popup with three sort choices anchored to the sort button, with the stored
     * taskSortType preselected. Choosing one stores its id (0 end date, 1 start date, 2 name) and
     * calls updateTasks. A null result or any other id changes nothing.
     */
    void showSortList() {
        openDialog(() -> {
            ListEnumPopupDialog dialog = new ListEnumPopupDialog();
            dialog.addStringValue(0, getString(R.string.by_end_date));
            dialog.addStringValue(1, getString(R.string.by_start_date));
            dialog.addStringValue(2, getString(R.string.by_name));

            dialog.setValue(Components.sharedProject().getPreferences().getInt("taskSortType"));
            dialog.setType(4);
            dialog.setOwnerView(findViewById(R.id.sortImageButton), findViewById(R.id.topLayout));
            dialog.setDelegate((i, o) -> {
                if (o != null) {
                    int value = 0;
                    int id = ((Bundle) o).getInt("id");

                    switch (id) {
                        case 0:
                            value = 0;
                            Components.sharedProject().getPreferences().putInt("taskSortType", value);
                            updateTasks();
                            break;
                        case 1:
                            value = 1;
                            Components.sharedProject().getPreferences().putInt("taskSortType", value);
                            updateTasks();
                            break;
                        case 2:
                            value = 2;
                            Components.sharedProject().getPreferences().putInt("taskSortType", value);
                            updateTasks();
                            break;
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "list_dialog");
        });
    }

    /**
     * Flag 0 means the adapter neither requeries on its own nor registers a content observer, so
     * rows change only when the activity swaps cursors.
     */
    @SuppressWarnings("deprecation")
    public class TasksAdapter extends CursorAdapter {

        public TasksAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.table_row_task, parent, false);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Saver saver = (Saver) view.getTag();
            if (saver == null) {
                saver = new Saver();
                saver.nameTextView = view.findViewById(R.id.nameTextView);
                saver.userNameTextView = view.findViewById(R.id.userNameTextView);
                saver.dateStartTextView = view.findViewById(R.id.dateStartTextView);
                saver.dateEndTextView = view.findViewById(R.id.dateEndTextView);
                saver.rateTextView = view.findViewById(R.id.rateTextView);
                saver.statusTextView = view.findViewById(R.id.statusTextView);
                view.setTag(saver);
            }

            saver.nameTextView.setText(cursor.getString(1));
            saver.userNameTextView.setText(cursor.getString(9));
            // The user name shows only on the SUBORDINATES tab.
            saver.userNameTextView.setVisibility(taskType == TaskType.SUBORDINATES ? View.VISIBLE : View.GONE);
            String dateStart = cursor.getString(2);
            String dateEnd = cursor.getString(3);
            int status = cursor.getInt(5);
            int completed = cursor.getInt(6);
            int total = cursor.getInt(7);

            // A date that DBBase.dateFromString cannot parse comes back null and shows as empty
            // text; parsed dates use day.month and a two-digit year.
            Date dt = DBBase.dateFromString(dateStart);
            Date dtEnd = DBBase.dateFromString(dateEnd);

            String dateStr;
            SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            if (dt != null) {
                dateStr = dateFmt.format(dt);
                saver.dateStartTextView.setText(dateStr);
            } else {
                saver.dateStartTextView.setText("");
            }

            if (dtEnd != null) {
                dateStr = dateFmt.format(dtEnd);
                saver.dateEndTextView.setText(dateStr);
            } else {
                saver.dateEndTextView.setText("");
            }

            // Progress is completed over total, truncated to a whole percent: 2 of 3 gives 0.666
            // and shows 66%. A total of 0 keeps 0% instead of dividing by zero.
            float percent = 0f;
            if (total > 0) {
                percent = (float) completed / (float) total;
            }

            saver.rateTextView.setText(String.format(Locale.getDefault(), "%d%%", (int) (percent * 100)));

            // Statuses 3 and 6 both show as completed, 2 and 4 share a color but have different
            // text, and any other value clears the text.
            switch (status) {
                case 1:
                    saver.statusTextView.setText(R.string.state_in_work);
                    saver.statusTextView.setTextColor(ContextCompat.getColor(ProjectTasksActivity.this, R.color.colorStatusTaskInProcess));
                    break;
                case 2:
                    saver.statusTextView.setText(R.string.state_there_are_answers);
                    saver.statusTextView.setTextColor(ContextCompat.getColor(ProjectTasksActivity.this, R.color.colorStatusThereareAnswers));
                    break;
                case 3:
                case 6:
                    saver.statusTextView.setText(R.string.state_completed);
                    saver.statusTextView.setTextColor(ContextCompat.getColor(ProjectTasksActivity.this, R.color.colorStatusCompleted));
                    break;
                case 4:
                    saver.statusTextView.setText(R.string.state_task_at_work);
                    saver.statusTextView.setTextColor(ContextCompat.getColor(ProjectTasksActivity.this, R.color.colorStatusThereareAnswers));
                    break;
                case 5:
                    saver.statusTextView.setText(R.string.state_work_required);
                    saver.statusTextView.setTextColor(ContextCompat.getColor(ProjectTasksActivity.this, R.color.colorStatusNeedMoreWork));
                    break;
                default:
                    saver.statusTextView.setText("");
                    break;
            }

        }

        /**
         * Row view holder, kept in the row view's tag.
         */
        static class Saver {
            public TextView nameTextView;
            public TextView userNameTextView;
            public TextView dateStartTextView;
            public TextView dateEndTextView;
            public TextView rateTextView;
            public TextView statusTextView;
        }
    }


    public interface OnLoadRolesAndUserListener {
        void onLoad(boolean hasAttendance);
    }

}
