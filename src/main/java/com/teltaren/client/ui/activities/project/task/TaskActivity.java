/*
 * Shows one project task and lets the user answer it: a description tab with dates, status and
 * task-level attachments, and a second tab that is either a filterable list of trade points or
 * users, or an answer form with a comment and attached files. onCreate reads the task, trade point
 * and form ids from the intent and loads the task with one of two database lookups, chosen by the
 * active project's roleId. It then calls loadControls, which fills the task info, lays out the
 * tabs and wires the buttons, and setupPoints, which builds the list or the answer form.
 * setButtonText sets m_showUsers before setupPoints and loadTab read it, and setupTradePoint or
 * setupUser set m_canEdit before addLink reads it. Status buttons reach answerTask through
 * setStatusTask or the comment dialog in saveWithComment, and every path that closes the activity
 * first calls continueTimerForm to update the form's timeChronometer.
 */
package com.teltaren.client.ui.activities.project.task;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectTask;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.cursors.TaskCursorGenerator;
import com.teltaren.client.ui.activities.dialogs.AddCommentDialog;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity.TaskType;
import com.teltaren.client.ui.activities.project.task.base.TaskBaseActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Extends TaskBaseActivity, whose fields m_task_id, m_trade_point_id, m_form_id, m_user_id and
 * m_acc_user_id, and whose helpers such as answerTask, showAlert, openDialog and downloadFile,
 * this class reads and calls throughout.
 */
public class TaskActivity extends TaskBaseActivity {

    private final static String TAG = "TaskActivity";

    /**
     * Tab modes stored in m_currentMode. The three tab buttons in loadControls set them, and
     * loadTab switches on the first two to choose the visible layouts and colour the tab
     * underlines.
     */
    public final static int TASK_MODE_DESCRIPTION = 0;
    public final static int TASK_MODE_SHOP_POINT = 1;
    public final static int TASK_MODE_COMMENTS = 2;

    // Объект задачи
    ProjectTask task;

    /**
     * Each adapter is set only by the matching branch of setupPoints. refreshPointsListView swaps
     * cursors only on a non-null one, so the branch that shows an answer form leaves both null.
     */
    ShopAdapter m_shopsAdapter = null;
    UserAdapter m_usersAdapter = null;

    /**
     * Selected tab. It starts on the description tab and changes only through the tab buttons,
     * which then rerun loadControls.
     */
    int m_currentMode = TASK_MODE_DESCRIPTION;

    /**
     * When false, loadTab hides all three tab layouts and shows the no-internet layout instead.
     */
    Boolean m_hasInternet = true;

    /**
     * Whether the search field is open. toggleSearch flips it, and closeSearch acts only when it
     * is true.
     */
    Boolean m_showSearch = false;
    /**
     * Guards loadLinks so the task-level attachment rows are inflated once, even though every tab
     * switch reruns loadControls and, through it, loadTaskInfo.
     */
    Boolean m_fileLoaded = false;

    /**
     * Search text passed to the list cursor generators. null means no filter, and toggleSearch
     * resets it to null when search closes.
     */
    String m_filter = null;

    /**
     * Set by setButtonText when the task has more than one assigned user. setupPoints then builds
     * the user list instead of the single-user answer form, and loadTab shows the list layout.
     */
    Boolean m_showUsers = false;

    // Src files
    Vector<ProjectTaskLink> m_addedFiles = new Vector<>();
    /**
     * Starts true. setupTradePoint or setupUser may clear it from the answer's status, and addLink
     * reads it to decide whether each file row gets a working delete button.
     */
    Boolean m_canEdit = true;

    /**
     * Read from the task_type extra, falling back to TO_ME_TASK. It supplies the lookup type value
     * and drives the button captions, the edit rules and which list rows can be opened.
     */
    private TaskType taskType = TaskType.TO_ME_TASK;
    /**
     * False until the first onStart. The delayed list refresh therefore runs only on later starts,
     * such as when returning from TaskItemDetailActivity, and not right after onCreate has built
     * the list.
     */
    Boolean m_initialLoaded = false;

    /**
     * Taken from the needToFinish extra in onCreate.
     */
    Boolean m_needToFinish = false;

    /**
     * Comment dialog opened by saveWithComment. Its delegate clears this field both on submit and
     * on close.
     */
    AddCommentDialog m_addCommentDialog = null;
    /**
     * Menu code that onStart derives from the stored menu_active preference and writes back.
     */
    protected int m_menuType;
    /**
     * Elapsed-realtime mark set on the first onStart only. continueTimerForm computes its time
     * adjustment from it.
     */
    long startActivity = 0;

    /**
     * Back handler registered in onCreate. Like the other exit paths, it updates the form timer
     * before finishing.
     */
    public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d("myLogs", "handleOnBackPressed");
            continueTimerForm();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_new);
        // The callback is created enabled, so system back runs continueTimerForm and then
        // finishes the activity.
        getOnBackPressedDispatcher().addCallback(exitOnBackPressed);
        Log.d("myLogs", "TaskActivity_onCreate");

        ((EditText) findViewById(R.id.detailEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Fires on every change, including setText calls made when an answer form is loaded.
            // Each change is written at once to the user or trade point row by
            // saveTaskCommentInDB.
            @Override
            public void afterTextChanged(Editable s) {
                saveTaskCommentInDB();
            }
        });
        // Locks the task manager while this screen is open. The on-screen back button unlocks it
        // again before finishing.
        Components.sharedProject().getTaskManager().setLock(true);
        Bundle extras = getIntent().getExtras();
        // Without extras, the ids keep the values they already had and taskType stays TO_ME_TASK.
        if (extras != null) {
            m_task_id = extras.getInt("task_id");
            m_trade_point_id = extras.getInt("trade_point_id");
            m_needToFinish = extras.getBoolean("needToFinish");
            m_form_id = extras.getInt("form_id");
            // getSerializable returns null when the extra is missing, and the check below turns
            // that into TO_ME_TASK.
            taskType = (TaskType) extras.getSerializable("task_type");
            if (taskType == null)
                taskType = TaskType.TO_ME_TASK;
        }
        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        // With no active project, the lookups below run with project id 0.
        final int projectID = activeProject != null ? activeProject.getIntValue("project_id") : 0;
        // A project whose roleId is 6 looks the task up with findTaskForMerch; all others use
        // findTaskByTaskIdAndType. Both are keyed by project id, task id, task type value and
        // account user id.
        if (activeProject != null && activeProject.getIntValue("roleId") == 6) {
            task = Components.sharedProject().getDatabaseHelper().findTaskForMerch(projectID, m_task_id, taskType.getValue(), m_acc_user_id);
        } else {
            task = Components.sharedProject().getDatabaseHelper().findTaskByTaskIdAndType(projectID, m_task_id, taskType.getValue(), m_acc_user_id);
        }
        // loadControls must run before setupPoints, because setButtonText, which loadControls
        // calls, decides m_showUsers and setupPoints reads it.
        if (task != null) {
            loadControls();
            setupPoints();
            // The back button is optional in the layout. When present, it releases the task lock,
            // then updates the timer and finishes.
            final ImageButton backButton = findViewById(R.id.backButton);
            if (backButton != null) {
                backButton.setOnClickListener(v -> {
                    Log.d("myLogs", "backImageButton_Click!");
                    Components.sharedProject().getTaskManager().setLock(false);
                    continueTimerForm();
                    finish();
                });
            }
        } else {
            // With no matching task the screen closes at once, still updating the form timer
            // first.
            continueTimerForm();
            finish();
        }
    }

    @Override
    public void onStart() {
        // Only the first start records the mark, so coming back from a child activity does not
        // move it.
        if (startActivity == 0) {
            startActivity = SystemClock.elapsedRealtime();
        }
        // The mock-location alert is shown on every start while the isFakeDialogShow preference is
        // true.
        if (Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", false)) {
            showBlockMockLocationAlertDialogNew();
        }
        // Maps the previous menu code to this screen's code: 3 or 37 give 37; 47, 4 or 9 give 47;
        // anything else gives 7. For example, a stored 4 is saved back as 47, and a stored 12 as
        // 7. The result is written to menu_active before super.onStart runs.
        int previousMenuType = Components.sharedProject().getPreferences().getInt("menu_active");

        Log.d("myLogs", "previousMenuType_" + previousMenuType);
        switch (previousMenuType) {
            case 3:
            case 37:
                m_menuType = 37;
                break;
            case 47:
                m_menuType = 47;
                break;
            case 4:
                m_menuType = 47;
                break;
            case 9:
                m_menuType = 47;
                break;
            default:
                m_menuType = 7;
                break;
        }
        Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);
        super.onStart();

        if (m_initialLoaded) {
            // Обновляем список с небольшой задержкой
            Handler h = new Handler();
            // The Handler is created on the main thread, so refreshPointsListView runs there 200
            // ms after this start, with the current filter.
            h.postDelayed(() -> refreshPointsListView(), 200L);
        }
        m_initialLoaded = true;
    }

    /**
     * Loads the form for the active project's id, its current_period_id and m_form_id. It adds
     * startActivity minus the current elapsed realtime, plus 500, to timeChronometer, casts the
     * sum to int and saves the form. Nothing happens when there is no active project or no
     * matching form.
     */
    void continueTimerForm() {
        Project currentProject = Components.sharedProject().getUserManager().getActiveProject();
        if (currentProject != null) {
            int pid = currentProject.getIntValue("project_id");
            int currentPeriodId = currentProject.getIntValue("current_period_id");
            ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(pid, currentPeriodId, m_form_id);
            if (form != null) {
                long updateTime = startActivity - SystemClock.elapsedRealtime();
                form.setLongValue("timeChronometer", (int) (form.getLongValue("timeChronometer") + updateTime + 500));
                form.save();
            }
        }
    }

    /**
     * Builds the second tab from the task's counts. With no trade points it shows either the
     * single user's answer form (setupUser) or, when m_showUsers is set, a filtered user list.
     * With trade points it shows either the answer form for m_trade_point_id or a filtered trade
     * point list.
     */
    void setupPoints() {

        Log.d(TAG, "TaskActivity_setupPoints");

        ListView listView = (ListView) findViewById(R.id.shopPointsListView);

        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        if (Components.sharedProject().getDatabaseHelper().countTradePoints(pid, m_task_id) == 0) {
            if (!m_showUsers) {
                setupUser();
            } else {
                Cursor cursor = TaskCursorGenerator.taskUsers2Cursor(Components.sharedProject().getUserManager().getActiveProject(), m_task_id, m_filter);
                // The list starts with the current m_filter, which is null unless search text was
                // entered earlier.
                UserAdapter _userAdapter = new UserAdapter(this, cursor);
                listView.setAdapter(_userAdapter);
                m_usersAdapter = _userAdapter;
                // Назначаем обработчик для нажатий
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    AppLog.writeToLog(TAG, "TT_CLICK_OPEN_TaskItemDetailActivity");
                    // The user cursor holds the row id in column 3 and the status in column 4. On
                    // a MY_TASK, a row with status 0 or 4 does not open while any other status
                    // does; on other task types every row opens TaskItemDetailActivity. For
                    // example, status 1 on a MY_TASK opens and status 4 does not.
                    Cursor tempCursor = (Cursor) m_usersAdapter.getItem(position);
                    int rid = tempCursor.getInt(3);
                    int status = tempCursor.getInt(4);
                    if (taskType != TaskType.MY_TASK || !(status == 0 || status == 4)) {
                        Intent intent = new Intent(TaskActivity.this, TaskItemDetailActivity.class);
                        // isUser is true here and false in the trade point handler, which marks
                        // which list the id came from.
                        intent.putExtra("id", rid);
                        intent.putExtra("isUser", true);
                        intent.putExtra("task_id", m_task_id);
                        intent.putExtra("task_type", taskType);
                        intent.putExtra("acc_user_id", m_acc_user_id);
                        startActivity(intent);
                    }
                });
            }
        } else {
            if (m_trade_point_id != 0) {
                setupTradePoint();
            } else {
                Cursor cursor = TaskCursorGenerator.taskTradePoint2Cursor(Components.sharedProject().getUserManager().getActiveProject(), m_task_id, m_filter);
                ShopAdapter _shopAdapter = new ShopAdapter(this, cursor);
                listView.setAdapter(_shopAdapter);
                m_shopsAdapter = _shopAdapter;
                // Назначаем обработчик для нажатий
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    AppLog.writeToLog(TAG, "TT_CLICK_OPEN_TaskItemDetailActivity_2");
                    // The trade point cursor holds the status in column 2 rather than 4, with the
                    // row id still in column 3. The same MY_TASK rule on status 0 or 4 blocks
                    // opening.
                    Cursor tempCursor = (Cursor) m_shopsAdapter.getItem(position);
                    int rid = tempCursor.getInt(3);
                    int status = tempCursor.getInt(2);
                    if (taskType != TaskType.MY_TASK || !(status == 0 || status == 4)) {
                        Intent intent = new Intent(TaskActivity.this, TaskItemDetailActivity.class);
                        intent.putExtra("id", rid);
                        intent.putExtra("isUser", false);
                        intent.putExtra("task_id", m_task_id);
                        intent.putExtra("task_type", taskType);
                        intent.putExtra("acc_user_id", m_acc_user_id);
                        startActivity(intent);
                    }
                });
            }
        }


    }


    /**
     * Rebuilds the cursor with the current m_filter and swaps it into the adapter that setupPoints
     * made for the same branch. If that branch showed an answer form, the adapter is null and
     * nothing happens. The adapters are created with flags 0 and never requery on their own, so
     * this swap is how the list picks up new data.
     */
    void refreshPointsListView() {
        Log.d(TAG, "TaskActivity_updatePoints");
        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        if (Components.sharedProject().getDatabaseHelper().countTradePoints(pid, m_task_id) == 0) {
            if (m_usersAdapter != null) {
                Cursor cursor = TaskCursorGenerator.taskUsers2Cursor(Components.sharedProject().getUserManager().getActiveProject(), m_task_id, m_filter);
                m_usersAdapter.changeCursor(cursor);
                m_usersAdapter.notifyDataSetChanged();
            }
        } else {
            if (m_shopsAdapter != null) {
                // will swap cursor
                Cursor cursor = TaskCursorGenerator.taskTradePoint2Cursor(Components.sharedProject().getUserManager().getActiveProject(), m_task_id, m_filter);
                m_shopsAdapter.changeCursor(cursor);
                m_shopsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reruns on every tab switch. It refreshes the task info, applies the tab layout for
     * m_currentMode, sets every button's click listener again, replacing the previous one, and
     * recomputes the button captions and visibility.
     */
    void loadControls() {

        loadTaskInfo();
        loadTab();

        View t;

        // Each tab button closes search first, so the filter is cleared before the new tab is laid
        // out.
        t = findViewById(R.id.btnFormMode);
        t.setOnClickListener(v -> {
            m_currentMode = TASK_MODE_DESCRIPTION;
            closeSearch();
            loadControls();
        });

        t = findViewById(R.id.btmMapMode);
        t.setOnClickListener(v -> {
            m_currentMode = TASK_MODE_SHOP_POINT;
            closeSearch();
            loadControls();
        });


        t = findViewById(R.id.button10);
        t.setOnClickListener(v -> {
            m_currentMode = TASK_MODE_COMMENTS;
            closeSearch();
            loadControls();
        });

        t = findViewById(R.id.searchImageButton);
        t.setOnClickListener(v -> toggleSearch());

        t = findViewById(R.id.closeImageButton);
        t.setOnClickListener(v -> closeSearch());

        // Save, finish and accept go straight to setStatusTask with statuses 0, 1 and 2. Reject
        // and in-process ask for a comment in a dialog first.
        t = findViewById(R.id.saveTaskButton);
        t.setOnClickListener(v -> saveTask());

        t = findViewById(R.id.finishTaskButton);
        t.setOnClickListener(v -> finishTask());

        t = findViewById(R.id.acceptTaskButton);
        t.setOnClickListener(v -> acceptTask());

        t = findViewById(R.id.rejectTaskButton);
        t.setOnClickListener(v -> rejectTask());

        t = findViewById(R.id.inprocessTaskButton);
        t.setOnClickListener(v -> inProcessTask());

        setButtonText();
    }

    /**
     * Chooses which of the three tab layouts is visible for m_currentMode and colours the two tab
     * underlines. On the points tab: with no trade points, it shows the list layout when
     * m_showUsers is set and the answer form otherwise. With trade points, a non-zero
     * m_trade_point_id shows the answer form, otherwise the list.
     */
    void loadTab() {
        View lineDescription = findViewById(R.id.lineDescription);
        View lineTradePoint = findViewById(R.id.lineTradePoint);
        View tab1Layout = findViewById(R.id.tab1Layout);
        View tab2Layout = findViewById(R.id.tab2Layout);
        View tab3Layout = findViewById(R.id.tab3Layout);
        View tabNoInternetLayout = findViewById(R.id.tab_nointernet);
        ImageButton searchImageButton = (ImageButton) findViewById(R.id.searchImageButton);
        ImageButton closeImageButton = (ImageButton) findViewById(R.id.closeImageButton);
        EditText searchEditText = (EditText) findViewById(R.id.searchEditText);

        // Each edit stores the text as the filter and reloads the list cursor through
        // refreshPointsListView.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                m_filter = s.toString();

                refreshPointsListView();
            }
        });

        // The search controls start hidden on each layout pass; toggleSearch is what shows them.
        closeImageButton.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);

        switch (m_currentMode) {
            case TASK_MODE_DESCRIPTION: {
                lineDescription.setBackgroundResource(R.color.colorGreenBackground);
                lineTradePoint.setBackgroundResource(R.color.colorButtonPressed);
                tab1Layout.setVisibility(View.VISIBLE);
                tab2Layout.setVisibility(View.INVISIBLE);
                tab3Layout.setVisibility(View.INVISIBLE);
                // Search applies only to the list tab, so the description tab hides its search
                // button.
                searchImageButton.setVisibility(View.INVISIBLE);
                break;
            }
            case TASK_MODE_SHOP_POINT: {
                lineDescription.setBackgroundResource(R.color.colorButtonPressed);
                lineTradePoint.setBackgroundResource(R.color.colorGreenBackground);
                searchImageButton.setVisibility(View.VISIBLE);
                int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                if (Components.sharedProject().getDatabaseHelper().countTradePoints(pid, m_task_id) == 0) {
                    if (!m_showUsers) {
                        tab1Layout.setVisibility(View.INVISIBLE);
                        tab2Layout.setVisibility(View.INVISIBLE);
                        tab3Layout.setVisibility(View.VISIBLE);
                    } else {
                        tab1Layout.setVisibility(View.INVISIBLE);
                        tab2Layout.setVisibility(View.VISIBLE);
                        tab3Layout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (m_trade_point_id != 0) {
                        tab1Layout.setVisibility(View.INVISIBLE);
                        tab2Layout.setVisibility(View.INVISIBLE);
                        tab3Layout.setVisibility(View.VISIBLE);
                    } else {
                        tab1Layout.setVisibility(View.INVISIBLE);
                        tab2Layout.setVisibility(View.VISIBLE);
                        tab3Layout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        // The no-internet state overrides whatever layout the mode chose.
        if (!m_hasInternet) {
            tab1Layout.setVisibility(View.INVISIBLE);
            tab2Layout.setVisibility(View.INVISIBLE);
            tab3Layout.setVisibility(View.INVISIBLE);
            tabNoInternetLayout.setVisibility(View.VISIBLE);
        } else {

            tabNoInternetLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opening shows the search field and close button in place of the caption, and asks for the
     * soft keyboard once the field has focus. Closing hides them, clears the text, resets the
     * filter, reloads the list and hides the keyboard.
     */
    void toggleSearch() {

        m_showSearch = !m_showSearch;

        ImageButton closeImageButton = (ImageButton) findViewById(R.id.closeImageButton);
        EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
        TextView t = (TextView) findViewById(R.id.captionTextView);


        if (m_showSearch) {
            closeImageButton.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.VISIBLE);
            t.setVisibility(View.GONE);

            // Показываем клавиатуру
            if (searchEditText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            closeImageButton.setVisibility(View.GONE);
            searchEditText.setVisibility(View.GONE);
            t.setVisibility(View.VISIBLE);
            // Clearing the text fires the search watcher, which sets the filter to an empty string
            // and refreshes. The next line then replaces the filter with null and refreshes again.
            searchEditText.setText("");
            m_filter = null;
            refreshPointsListView();

            // Скрываем клавиатуру
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        }
    }

    /**
     * Does nothing while search is closed, so the tab buttons can call it unconditionally.
     */
    void closeSearch() {
        if (m_showSearch) {
            toggleSearch();
        }
    }

    /**
     * Fills the caption, dates, subject, assignee name and status of the task, then adds its
     * attachment rows. Dates show as dd.MM.yyyy and times as HH:mm in the default locale. A null
     * date leaves its fields as the layout set them.
     */
    void loadTaskInfo() {
        TextView captionTextView = (TextView) findViewById(R.id.captionTextView);
        if (task == null) return;
        captionTextView.setText(task.getStringValue("TaskName"));


        TextView dateTaskEndTextView = (TextView) findViewById(R.id.dateTaskEndTextView);
        TextView dateStartTextView = (TextView) findViewById(R.id.dateStartTextView);
        TextView timeStartTextView = (TextView) findViewById(R.id.timeStartTextView);
        TextView dateEndTextView = (TextView) findViewById(R.id.dateEndTextView);
        TextView timeEndTextView = (TextView) findViewById(R.id.timeEndTextView);

        Date d1 = task.getDateValue("DateBegin");
        Date d2 = task.getDateValue("DateEnd");
        Date d3 = task.getDateValue("DateTaskEnd");

        DateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        if (d3 != null) {
            dateTaskEndTextView.setText(dayFormat.format(d3));
        }

        if (d1 != null) {

            dateStartTextView.setText(dayFormat.format(d1));
            timeStartTextView.setText(timeFormat.format(d1));
        }

        if (d2 != null) {
            dateEndTextView.setText(dayFormat.format(d2));
            timeEndTextView.setText(timeFormat.format(d2));
        }


        TextView taskSubjectTextView = (TextView) findViewById(R.id.subjectTextView);
        TextView detailTextView = (TextView) findViewById(R.id.detailsTextView);
        TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
        taskSubjectTextView.setText(task.getStringValue("TaskSubject"));
        // The details text view is always emptied; the answer comment is shown in detailEditText
        // by setupTradePoint or setupUser.
        detailTextView.setText("");

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(task.getStringValue("FIO"));
        // Status text is set only when an account user id is present. Statuses 3 and 6 both show
        // completed, 2 and 4 share one colour, and any other value leaves the view unchanged.
        if (m_acc_user_id != null) {
            switch (task.getIntValue("Status")) {
                case 1:
                    statusTextView.setText(getString(R.string.state_in_work));
                    statusTextView.setTextColor(ContextCompat.getColor(this, R.color.colorStatusTaskInProcess));
                    break;
                case 2:
                    statusTextView.setText(getString(R.string.state_there_are_answers));
                    statusTextView.setTextColor(ContextCompat.getColor(this, R.color.colorStatusThereareAnswers));
                    break;
                case 3:
                    statusTextView.setText(getString(R.string.state_completed));
                    statusTextView.setTextColor(ContextCompat.getColor(this, R.color.colorStatusCompleted));
                    break;
                case 5:
                    statusTextView.setText(getString(R.string.state_work_required));
                    statusTextView.setTextColor(ContextCompat.getColor(this, R.color.colorStatusNeedMoreWork));
                    break;
                case 6:
                    statusTextView.setText(getString(R.string.state_completed));
                    statusTextView.setTextColor(ContextCompat.getColor(this, R.color.colorStatusCompleted));
                    break;
                case 4:
                    statusTextView.setText(getString(R.string.state_task_at_work));
                    statusTextView.setTextColor(ContextCompat.getColor(this, R.color.colorStatusThereareAnswers));
                    break;
            }
        }

        // Passes the task row's own Id column, not m_task_id, to the attachment query.
        loadLinks(task.getIntValue("Id"));
    }

    /**
     * Adds one row per task-level attachment to linksRootLayout; these are the links whose
     * trade_point_id and user_id are both 0. The query is formatted with Locale.US so the ids
     * print as plain ASCII digits.
     */
    void loadLinks(int task_id) {
        if (!m_fileLoaded) {
            m_fileLoaded = true;
            LinearLayout fileLayout = (LinearLayout) findViewById(R.id.linksRootLayout);
            int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            Vector<DBBase> links = Components.sharedProject().getDatabase().find("ProjectTaskLink", String.format(Locale.US, "task_id=%d and project_id=%d and trade_point_id=0 and user_id=0", task_id, pid), null);
            for (int i = 0; i < links.size(); i++) {
                ProjectTaskLink l = (ProjectTaskLink) links.get(i);
                LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.row_link, null);
                TextView t = v.findViewById(R.id.nameTextView);
                ImageView iconImageView = (ImageView) v.findViewById(R.id.iconImageView);
                String name = l.getStringValue("LinkName");
                String link = l.getStringValue("Path");
                // Without a LinkName, the display name is the last path segment of Path; for
                // example, a Path ending in /docs/plan.pdf gives plan.pdf.
                if (name != null && !name.equalsIgnoreCase("")) {
                    t.setText(name);
                } else {
                    name = link.substring(link.lastIndexOf("/") + 1);
                    t.setText(name);
                }
                // The extension is the text after the last dot. With no dot, lastIndexOf returns
                // -1 and the whole name comes back: plan.pdf gives pdf, but readme gives readme.
                String ext = name.substring(name.lastIndexOf(".") + 1);

                // Only mp3, jpg or jpeg, png and rar get their own icon; any other extension keeps
                // the layout's default.
                if (ext.equalsIgnoreCase("mp3")) {
                    iconImageView.setImageResource(R.drawable.file_ext_mp3);
                } else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                    iconImageView.setImageResource(R.drawable.file_ext_jpg);
                } else if (ext.equalsIgnoreCase("png")) {
                    iconImageView.setImageResource(R.drawable.file_ext_png);
                } else if (ext.equalsIgnoreCase("rar")) {
                    iconImageView.setImageResource(R.drawable.file_ext_rar);
                }

                ImageButton downloadBtn = v.findViewById(R.id.downloadImageButton);
                // The extension equals the name only when the name has no dot, and such rows get
                // no download button.
                if (ext.equalsIgnoreCase(name)) {
                    downloadBtn.setVisibility(View.GONE);
                } else {
                    downloadBtn.setVisibility(View.VISIBLE);
                }
                final String fileName = name;
                downloadBtn.setOnClickListener(view -> {
                    // Below API 33, if WRITE_EXTERNAL_STORAGE is denied, the server url, path and
                    // file name are stored in base-class fields. The permission is then requested
                    // with request code 100 instead of downloading.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(TaskActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        this.m_url = Components.sharedProject().getUserManager().getActiveServer().getStringValue("url");
                        this.m_path = link;
                        this.m_filename = fileName;
                        /*
                         * Запрашиваем разрешение у пользователя на
                         * запись во внешнее хранилище
                         */
                        requestPermissionsAlert(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        return;
                    }
                    /* здесь код внешнего хранилища */
                    final String url = Components.sharedProject().getUserManager().getActiveServer().getStringValue("url");
                    downloadFile(url, link, fileName);
                });
                final String _ext = ext;
                Button openBtn = (Button) v.findViewById(R.id.openFileButton);
                openBtn.setOnClickListener(view -> {
                    String serverURL;
                    final String url = Components.sharedProject().getUserManager().getActiveServer().getStringValue("url");
                    if (link.toLowerCase().contains("http://") || link.toLowerCase().contains("https://")) {
                        serverURL = String.format("%s", link);
                    } else {
                        serverURL = String.format("https://%s%s", url, link);
                    }
                    // jpg, jpeg and png open in the in-app photo alert. Other types go to any app
                    // that can view the URL; when none resolves, only an error line is logged.
                    if (_ext.equalsIgnoreCase("jpg") || _ext.equalsIgnoreCase("jpeg") || _ext.equalsIgnoreCase("png")) {
                        showPhotoAlert(serverURL);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(serverURL));
                        // проверка, есть ли куда ответить на интент
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            AppLog.writeErrorToLog("Info", "Не могу выполнить переход по ссылке");
                        }
                    }
                });
                fileLayout.addView(v);
            }
        }
    }

    /**
     * Sets the points tab caption and hides the status buttons that do not apply. An own task is
     * MY_TASK with AccUserId equal to the active user's userId and roleId not 6. For an own task,
     * NoPoints 1 gives the trade point caption. For every other task, NoPoints 1 counts trade
     * points and NoPoints 0 counts users. When the caption ends up as the answer caption, reject,
     * accept and in-process are hidden.
     */
    void setButtonText() {
        Button t;
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject == null) {
            return;
        }
        t = (Button) findViewById(R.id.btmMapMode);
        int projectId = activeProject.getIntValue("project_id");
        // Any NoPoints value other than 1 counts as 0.
        int noPoints = task.getIntValue("NoPoints") == 1 ? 1 : 0;
        User user = Components.sharedProject().getUserManager().getActiveUser();
        String owner = "";
        if (user != null) {
            owner = user.getStringValue("userId");
        }
        if (taskType == TaskType.MY_TASK && task.getStringValue("AccUserId").equals(owner) && activeProject.getIntValue("roleId") != 6) {// Назначено моему акку

            if (noPoints != 0) {
                t.setText(getString(R.string.trade_point)); // Где посмотреть точки
            } else {
                // More than one assigned user switches the points tab to the user list. With one
                // user or none, the screen answers directly, so finish and save are hidden.
                int numUsers = Components.sharedProject().getDatabaseHelper().countTaskUsers(projectId, m_task_id);
                if (numUsers > 1) {
                    t.setText(getString(R.string.users));
                    m_showUsers = true;
                } else {
                    t.setText(R.string.to_answer);
                    //Скрываем Сохранить и готово когда только отвечаем
                    findViewById(R.id.finishTaskButton).setVisibility(View.GONE);
                    findViewById(R.id.saveTaskButton).setVisibility(View.GONE);
                }
            }
        } else {// Назначено кому то другому или мне с активного акка то он мне сам не назначит
            if (noPoints != 0) {
                // With at least one trade point and no m_trade_point_id, the caption offers the
                // trade point list. Otherwise the screen answers directly and the status buttons
                // are hidden.
                int numShops = Components.sharedProject().getDatabaseHelper().countTradePoints(projectId, m_task_id);
                if (numShops > 0 && m_trade_point_id == 0) {
                    t.setText(getString(R.string.trade_point));
                } else {
                    t.setText(getString(R.string.to_answer));
                    // Кнопкам не место когда отвечаем на вопросы
                    findViewById(R.id.inprocessTaskButton).setVisibility(View.GONE);
                    findViewById(R.id.rejectTaskButton).setVisibility(View.GONE);
                    findViewById(R.id.acceptTaskButton).setVisibility(View.GONE);
                }
            } else {
                // Здесь только пользователи
                int numUsers = Components.sharedProject().getDatabaseHelper().countTaskUsers(projectId, m_task_id);
                if (numUsers > 1) {
                    t.setText(getString(R.string.users));
                    m_showUsers = true;
                } else {
                    t.setText(getString(R.string.to_answer));
                    // Отвечаем с другого аккаунта, значит смены статусов быть не должно
                    findViewById(R.id.inprocessTaskButton).setVisibility(View.GONE);
                    findViewById(R.id.rejectTaskButton).setVisibility(View.GONE);
                    findViewById(R.id.acceptTaskButton).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Branches are checked in order. A resultCode of 20 with data attaches the returned path,
     * whatever the request code. Otherwise, request 22 copies the picked file, and request 23
     * copies it and attaches the copy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 20) {
            if (data != null) {
                String stringPath = data.getStringExtra("path");
                addImageForUser(stringPath);
            }
        } else if (requestCode == 22) {
            if (data != null) {
                Uri file = data.getData();
                AppLog.writeToLog("TAG", String.format("browse file %s", data.toString()));
                Utils.copyFileFromUri(file);
            }
        } else if (requestCode == 23) {
            if (data != null) {
                Uri file = data.getData();
                AppLog.writeToLog("TAG", String.format("browse file %s", data.toString()));

                final String filePath = Utils.copyFileFromUri(file);
                addImageForUser(filePath);
            }
        }
    }

    /**
     * Shows the answer form for one trade point: its comment, the rejection comment (the reason
     * block is hidden when CommentOtkl is empty), the status text and whether editing is allowed.
     * It then lists the point's files. It returns early, leaving the form as it was, if no trade
     * point row matches.
     */
    void setupTradePoint() {

        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        ProjectTaskTradePoint tp = Components.sharedProject().getDatabaseHelper().findProjectTaskTradePoint(pid, m_task_id, m_trade_point_id);
        if (tp == null) {
            return;
        }
        String comment = tp.getStringValue("Comment");
        String commentOtkl = tp.getStringValue("CommentOtkl");

        EditText commentEditText = (EditText) findViewById(R.id.detailEditText);
        // setText fires the detailEditText watcher, so saveTaskCommentInDB runs with the loaded
        // comment.
        commentEditText.setText(comment);
        TextView messageTextView = (TextView) findViewById(R.id.reasonMessage);
        LinearLayout reasonContaiter = (LinearLayout) findViewById(R.id.reasonContainer);
        reasonContaiter.setVisibility(commentOtkl.isEmpty() ? View.GONE : View.VISIBLE);
        messageTextView.setText(commentOtkl);
        TextView statusTextView = (TextView) findViewById(R.id.statusTextView);


        int status = tp.getIntValue("Status");
        switch (status) {
            case 0:
                statusTextView.setText(R.string.not_completed);
                break;
            case 1:
                statusTextView.setText(R.string.state_completed);
                break;
            case 2:
                statusTextView.setText(R.string.accepted);
                break;
            case 3:
                statusTextView.setText(R.string.rejected);
                break;
            case 4:
                statusTextView.setText(R.string.modify);
                break;
        }
        // For MY_TASK, editing is allowed only at status 1: status 0 locks it and status 1 unlocks
        // it. For other types, statuses 1, 2 and 3 lock it, and any other status leaves m_canEdit
        // as it was.
        if (taskType == TaskType.MY_TASK) {
            m_canEdit = status == 1;
        } else {
            if (status == 1 || status == 3 || status == 2) {
                m_canEdit = false;
            }
        }
        Button addFileBtn = (Button) findViewById(R.id.addFileButton);
        // A locked answer hides the add-file button and the status button block. When there is no
        // comment, it also hides the comment field itself.
        if (m_canEdit) {
            addFileBtn.setOnClickListener(v -> selectFile());
        } else {
            addFileBtn.setVisibility(View.GONE);
            commentEditText.setEnabled(false);
            LinearLayout buttonBlockLayout = (LinearLayout) findViewById(R.id.buttonBlockLayout);
            buttonBlockLayout.setVisibility(View.GONE);
            if (comment == null || comment.equalsIgnoreCase("")) {
                commentEditText.setVisibility(View.INVISIBLE);
            }
        }

        // Called last, so addLink sees the final m_canEdit.
        loadFiles();
    }

    /**
     * Shows the answer form for the first of the task's users. It stores that row's Id in
     * m_user_id, so comment saves and file queries target that row. It returns early when the task
     * has no users.
     */
    void setupUser() {

        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        Vector<DBBase> users = Components.sharedProject().getDatabaseHelper().findProjectTaskUsers(pid, m_task_id);
        if (users.isEmpty()) {
            return;
        }
        ProjectTaskUser user = (ProjectTaskUser) users.get(0);
        m_user_id = user.getIntValue("Id");
        String comment = user.getStringValue("Comment");
        String commentOtkl = user.getStringValue("CommentOtkl");

        EditText commentEditText = (EditText) findViewById(R.id.detailEditText);
        commentEditText.setText(comment);
        TextView messageTextView = (TextView) findViewById(R.id.reasonMessage);
        LinearLayout reasonContaiter = (LinearLayout) findViewById(R.id.reasonContainer);
        reasonContaiter.setVisibility(commentOtkl.isEmpty() ? View.GONE : View.VISIBLE);
        messageTextView.setText(commentOtkl);
        TextView statusTextView = (TextView) findViewById(R.id.statusTextView);


        int status = user.getIntValue("Status");
        switch (status) {
            case 0:
                statusTextView.setText(R.string.not_completed);
                break;
            case 1:
                statusTextView.setText(R.string.state_completed);
                break;
            case 2:
                statusTextView.setText(R.string.accepted);
                break;
            case 3:
                statusTextView.setText(R.string.rejected);
                break;
            case 4:
                statusTextView.setText(R.string.modify);
                break;
        }
        if (taskType == TaskType.MY_TASK) {
            // Same rule as for trade points, except that for other task types only statuses 1 and
            // 3 lock editing; status 2 stays editable.
            m_canEdit = status == 1;
        } else {
            if (status == 1 || status == 3) {
                m_canEdit = false;
            }
        }
        Button addFileBtn = (Button) findViewById(R.id.addFileButton);
        if (m_canEdit) {
            addFileBtn.setOnClickListener(v -> selectFile());
        } else {
            addFileBtn.setVisibility(View.GONE);
            commentEditText.setEnabled(false);
            LinearLayout buttonBlockLayout = (LinearLayout) findViewById(R.id.buttonBlockLayout);
            buttonBlockLayout.setVisibility(View.GONE);
            if (comment.equalsIgnoreCase("")) {
                commentEditText.setVisibility(View.INVISIBLE);
            }
        }

        loadFiles();
    }

    /**
     * Queries the files for this task, project, m_trade_point_id and m_user_id, and adds a
     * deletable row for each through addLink.
     */
    void loadFiles() {
        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        Vector<DBBase> links = Components.sharedProject().getDatabase().find("ProjectTaskLink", String.format(Locale.US, "task_id=%d and project_id=%d and trade_point_id=%d and user_id=%d", m_task_id, pid, m_trade_point_id, m_user_id), null);

        for (int i = 0; i < links.size(); i++) {
            ProjectTaskLink l = (ProjectTaskLink) links.get(i);
            addLink(l);
        }
    }

    /**
     * Registers the file with the task manager under the current task, trade point and user, then
     * shows its row.
     */
    void addImageForUser(String fullPath) {
        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        ProjectTaskLink l = Components.sharedProject().getTaskManager().addLink(pid, m_task_id, m_trade_point_id, m_user_id, fullPath);
        addLink(l);
    }

    /**
     * Inflates a file row with open and delete actions into filesLayout, makes that layout visible
     * and records the link in m_addedFiles. Unlike loadLinks, the extension here comes from Path,
     * and only a null LinkName falls back to the path's last segment.
     */
    void addLink(ProjectTaskLink l) {

        Log.d("myLogs", "addLink");
        String link = l.getStringValue("Path");
        LinearLayout filesLayout = (LinearLayout) findViewById(R.id.filesLinearLayout);
        filesLayout.setVisibility(View.VISIBLE);
        LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.row_link_with_delete, null);
        TextView t = (TextView) v.findViewById(R.id.nameTextView);
        ImageView iconImageView = (ImageView) v.findViewById(R.id.iconImageView);

        String name = l.getStringValue("LinkName");
        if (name == null) {
            t.setText(link.substring(link.lastIndexOf("/") + 1));
        } else {
            t.setText(name);
        }
        String ext = link.substring(link.lastIndexOf(".") + 1);

        if (ext.equalsIgnoreCase("mp3")) {
            iconImageView.setImageResource(R.drawable.file_ext_mp3);
        } else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            iconImageView.setImageResource(R.drawable.file_ext_jpg);
        } else if (ext.equalsIgnoreCase("png")) {
            iconImageView.setImageResource(R.drawable.file_ext_png);
        } else if (ext.equalsIgnoreCase("rar")) {
            iconImageView.setImageResource(R.drawable.file_ext_rar);
        }

        final String _ext = ext;
        Button saveBtn = (Button) v.findViewById(R.id.openFileButton);
        // Opening reloads the link by its id, so the current Path is used. It converts the path
        // with Utils.viewableUri, takes the MIME type from the extension and offers a chooser with
        // read permission granted. If no app can handle it, an error alert is shown.
        saveBtn.setOnClickListener(view -> {
            int projectID = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            int task_file_id = l.getIntValue("id");
            ProjectTaskLink taskLink = Components.sharedProject().getDatabaseHelper().findTaskLinkByID(projectID, m_task_id, task_file_id);
            String path = taskLink.getStringValue("Path");
            // вызываем стандартное активити для показа файла любым установленным в системе приложением
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri pathUri = Utils.viewableUri(this, path);
            intent.setDataAndType(pathUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(_ext));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.open_file));
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                showAlert(getString(R.string.error), e.getLocalizedMessage());
            }
        });

        m_addedFiles.add(l);

        ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.deleteImageButton);
        // Only an editable answer gets a working delete button.
        if (m_canEdit) {
            deleteBtn.setOnClickListener(view -> {
                showAlert(null, getString(R.string.delete_file_question2), "Да", "Нет", state -> {
                    // On confirmation (state 1), it removes the row, the first m_addedFiles entry
                    // with the same id, the database row and the file at Path. It then counts the
                    // remaining links and hides the files area when none are left.
                    if (state == 1) {
                        filesLayout.removeView(v);
                        for (int i = 0; i < m_addedFiles.size(); i++) {
                            if (m_addedFiles.get(i).getIntValue("id") == l.getIntValue("id")) {
                                m_addedFiles.remove(i);
                                break;
                            }
                        }
                        l.delete();
                        deleteTaskFile(link);
                        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                        int linkCount = Components.sharedProject().getDatabaseHelper().countTaskLinks(pid, m_task_id, m_trade_point_id, m_user_id);
                        if (linkCount == 0)
                            filesLayout.setVisibility(View.GONE);
                    }
                });
            });
        } else {
            deleteBtn.setVisibility(View.GONE);
        }
        filesLayout.addView(v);
    }

    /**
     * Deletes the file only if it exists and logs whether the delete succeeded; the user sees
     * nothing either way.
     */
    void deleteTaskFile(String path) {

        File file = new File(path);
        if (file.exists()) {
            if (file.delete())
                Log.d("myLogs", "TASK_FILE_DELETED_" + path);
            else
                Log.d("myLogs", "TASK_FILE_NOT_DELETED_" + path);
        }
    }

    void saveTask() {
        setStatusTask(0);
    }

    void finishTask() {
        setStatusTask(1);
    }

    void acceptTask() {
        setStatusTask(2);
    }

    /**
     * Requires a comment of at least three characters: ok is rejected with an alert, while done is
     * accepted. On success, answerTask gets the status and comment with a null third argument;
     * then the timer is updated and the activity closes.
     */
    private void setStatusTask(int status) {
        EditText commentTextEdit = (EditText) findViewById(R.id.detailEditText);
        String comment = commentTextEdit.getText().toString();
        if (comment.length() < 3) {
            showAlert(getString(R.string.error), getString(R.string.comment_required));
        } else {
            answerTask(status, comment, null);
            continueTimerForm();
            finish();
        }
    }

    /**
     * Writes the comment to the task user row when m_user_id is non-zero, otherwise to the trade
     * point row when m_trade_point_id is non-zero. With both zero, nothing is saved.
     */
    void saveTaskCommentInDB() {
        EditText commentTextEdit = (EditText) findViewById(R.id.detailEditText);
        int pid = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        if (m_user_id != 0) {
            ProjectTaskUser tu = Components.sharedProject().getDatabaseHelper().findProjectTaskUser(pid, m_task_id, m_user_id);
            tu.setStringValue("Comment", commentTextEdit.getText().toString());
            tu.save();
        } else if (m_trade_point_id != 0) {
            ProjectTaskTradePoint tp = Components.sharedProject().getDatabaseHelper().findProjectTaskTradePoint(pid, m_task_id, m_trade_point_id);
            if (tp != null) {
                tp.setStringValue("Comment", commentTextEdit.getText().toString());
                tp.save();
            }
        }
    }

    /**
     * Opens a non-cancelable comment dialog for the given status through openDialog. An empty
     * comment shows the must-enter alert, one or two characters show the length alert, and
     * anything longer calls answerTask. Unlike setStatusTask, the activity stays open.
     */
    void saveWithComment(int status) {
        openDialog(() -> {
            m_addCommentDialog = new AddCommentDialog();
            m_addCommentDialog.setStyle(AddCommentDialog.STYLE_NORMAL, R.style.dialog);
            m_addCommentDialog.setCancelable(false);
            m_addCommentDialog.setStatusId(status);
            m_addCommentDialog.setDelegate(new AddCommentDialog.InProcessSetDialogDelegate() {
                @Override
                public void OnSetCommentForForm(String comment) {
                    m_addCommentDialog = null;
                    if (comment.equalsIgnoreCase("")) {
                        showAlert(getString(R.string.error), getString(R.string.must_enter_comment));
                    } else if (comment.length() < 3) {
                        showAlert(getString(R.string.error), getString(R.string.comment_required));
                    } else {
                        answerTask(status, comment, null);
                    }
                }

                @Override
                public void OnAddImage() {

                }

                @Override
                public void OnClose() {
                    m_addCommentDialog = null;
                }
            });
            m_addCommentDialog.show(getSupportFragmentManager(), "popup_dialog");
        });
    }

    /**
     * Reject uses status 3 and in-process status 4; both go through the comment dialog.
     */
    void rejectTask() {
        saveWithComment(3);
    }

    void inProcessTask() {
        saveWithComment(4);
    }

    // subclass
    public class ShopAdapter extends CursorAdapter {
        /**
         * Flags 0 set neither auto-requery nor a content observer, so the list changes only when
         * refreshPointsListView swaps the cursor.
         */
        public ShopAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.table_row_shop, parent, false);
        }

        /**
         * Trade point rows take the name from column 1 and the status from column 2, mapping
         * statuses 0 to 4 to a text and colour. Any other status leaves the status view as the
         * reused row last showed it.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Находим TextView для работы
            TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            TextView statusTextView = (TextView) view.findViewById(R.id.statusTextView);
            // Считываем необходимые данные
            String n = cursor.getString(1);
            nameTextView.setText(String.format("%s", n));

            int statusId = cursor.getInt(2);
            switch (statusId) {
                case 0:
                    statusTextView.setText(R.string.not_completed);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusTaskInProcess));
                    break;
                case 1:
                    statusTextView.setText(R.string.state_completed);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorFinished));
                    break;
                case 2:
                    statusTextView.setText(R.string.accepted);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusCompleted));
                    break;
                case 3:
                    statusTextView.setText(R.string.rejected);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusNeedMoreWork));
                    break;
                case 4:
                    statusTextView.setText(R.string.modify);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusTaskInProcess2));
                    break;
            }

        }
    }

    public class UserAdapter extends CursorAdapter {
        /**
         * Binds like ShopAdapter but reads the status from column 4, matching the user cursor
         * whose click handler in setupPoints also uses column 4.
         */
        public UserAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.table_row_taskuser, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Находим TextView для работы
            TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            TextView statusTextView = (TextView) view.findViewById(R.id.statusTextView);
            // Считываем необходимые данные
            String n = cursor.getString(1);
            nameTextView.setText(String.format("%s", n));

            int statusId = cursor.getInt(4);

            switch (statusId) {
                case 0:
                    statusTextView.setText(R.string.not_completed);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusTaskInProcess));
                    break;
                case 1:
                    statusTextView.setText(R.string.state_completed);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorFinished));
                    break;
                case 2:
                    statusTextView.setText(R.string.accepted);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusCompleted));
                    break;
                case 3:
                    statusTextView.setText(R.string.rejected);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusNeedMoreWork));
                    break;
                case 4:
                    statusTextView.setText(R.string.modify);
                    statusTextView.setTextColor(ContextCompat.getColor(TaskActivity.this, R.color.colorStatusTaskInProcess2));
                    break;
            }

        }
    }
}
