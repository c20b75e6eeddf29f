/*
 * Runs the Android screen that creates a project task, optionally tied to a form. onCreate works
 * out formId, loads the users to choose from and creates a task. onStart then either restores a
 * JSON draft from the "new_task_activity_data" preference or keeps that task, and runs
 * loadControls. loadControls fills the widgets from the draft or the task and wires the pickers,
 * role dialog, file attach and save. saveData validates the task and hands it, with either a user
 * list or a trade-point list, to the task manager. Leaving through back or a successful save
 * clears the draft, updates the form timer, sets "menu_active" and finishes.
 */
package com.teltaren.client.ui.activities.project.task;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectTask;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.TaskRole;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.components.date.ExDataPickerDialog;
import com.teltaren.client.ui.components.date.ExDataTimePickerDialog;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.NewTaskTextWatcher;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class NewTaskActivity extends BaseActivity {
    private static final String TAG = NewTaskActivity.class.getName();
    /**
     * Set in onStart to 0x30 when formId is positive and to 0x8 otherwise, then written to the
     * "menu_active" preference. The back handler later overwrites that preference with 4 or 3.
     */
    protected int m_menuType;

    /**
     * The task being edited. It is created in onCreate and replaced in onStart by a lookup of the
     * draft's task id, which can return null, so the loading paths check for null. saveData and
     * the picker and role handlers use it without a check.
     */
    ProjectTask m_task = null;
    /**
     * Draft of the form's field values. onStart replaces this object when the preference draft is
     * non-empty, and loadControls then gives the current instance to every NewTaskTextWatcher it
     * creates. The non-empty draft values take priority over the task's stored values when the
     * widgets are filled.
     */
    Models.NewTaskData taskData = new Models.NewTaskData();
    /**
     * -1 means no form. Most mode checks compare against -1, but m_menuType uses formId > 0, so a
     * value of 0 is treated as form mode everywhere except the menu value.
     */
    int formId = -1;
    /**
     * Candidate users loaded by fetchUsersAndTradePointForForm. In form mode handleRole lists only
     * the roles that appear among these users.
     */
    private Vector<DBBase> users = null;

    /**
     * Local paths of attached files. The same list object is handed to taskData.setFiles, and
     * loadControls swaps it for the draft's list when that list is non-empty.
     */
    List<String> files = new ArrayList<>();
    /**
     * elapsedRealtime of the first onStart; 0 means it is not yet set. continueTimerForm measures
     * against this value.
     */
    long startActivity = 0;

    /**
     * Called when the content picker returns. A null result intent is skipped. Otherwise the
     * chosen content is copied to a local path by Utils.copyFileFromUri, and the path is appended
     * to files, stored in the draft and shown as a new link row through addFileItem.
     */
    public ActivityResultLauncher<Intent> getContentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Intent data = result.getData();
        if (data != null) {
            final String path = Utils.copyFileFromUri(data.getData());
            files.add(path);
            taskData.setFiles(files);
            addFileItem(path);
        }
    });

    /**
     * Cached in loadControls, so updateTradePoints, roleInit and the role dialog may run only
     * after loadControls has run at least once.
     */
    private View clRequired;
    private View clPickUsers;
    private View clPickTradePoints;
    private CheckBox requiredCheckBox;
    private TextView taskUsersTextView;

    /**
     * Shared exit path for system back, the back button and a successful save. It drops the draft,
     * folds the time spent here into the form's timer, and stores menu value 4 in form mode or 3
     * otherwise before finishing.
     */
    public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d("myLogs", "handleOnBackPressed");
            // Removing the draft here means the next opening of this screen starts from a new task
            // instead of restoring the abandoned one in onStart.
            Components.sharedProject().getPreferences().removeKey("new_task_activity_data");
            continueTimerForm();
            // A formId of 0 counts as form mode here, since only -1 selects the value 3.
            if (formId != -1) {
                Components.sharedProject().getPreferences().putInt("menu_active", 4);
            } else {
                Components.sharedProject().getPreferences().putInt("menu_active", 3);
            }
            finish();
        }
    };

    /**
     * Works out which form the task belongs to and loads its users before any widget is filled.
     * The task is created last, so onStart always finds a non-null m_task unless a draft lookup
     * replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("myLogs", "NewTaskActivity_onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_task_new);

        // Routes the system back gesture through the same cleanup as the on-screen back button.
        getOnBackPressedDispatcher().addCallback(exitOnBackPressed);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when "form_id" is missing, so any extras bundle without that key
        // gives formId 0 rather than -1.
        if (extras != null) {
            formId = extras.getInt("form_id");
            fetchUsersAndTradePointForForm(formId);
        } else {
            formId = -1;
            // Without extras the "open_form_id" preference is used, and only a nonzero stored
            // value replaces the default of -1.
            if (Components.sharedProject().getPreferences().getInt("open_form_id") != 0) {
                formId = Components.sharedProject().getPreferences().getInt("open_form_id");
            }
            fetchUsersAndTradePointForForm(formId);
        }
        m_task = Components.sharedProject().getTaskManager().createTask();
    }

    /**
     * Copies the buffered draft back into the task that onStart just looked up. All three dates
     * are parsed inside one try block. If the start date is empty or fails the "yyyy-MM-dd HH:mm"
     * pattern, the end date and the report date are not set either, and the error is only logged.
     */
    void restoreTaskDataFromBuffer() {
        DateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        DateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        if (m_task != null) {
            m_task.setStringValue("TaskName", taskData.getName());
            try {
                m_task.setDateValue("DateBegin", fmt1.parse(taskData.getStartDate()));
                m_task.setDateValue("DateEnd", fmt1.parse(taskData.getEndDate()));
                // The report date is parsed as "yyyy-MM-dd", the format handleReportDate writes.
                // A value in another format reaches the ParseException branch.
                if (!taskData.getReportDate().isEmpty()) m_task.setDateValue("DateTaskEnd", fmt2.parse(taskData.getReportDate()));
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Trade points and user count share the PlaceCount field, and NoPoints records which
            // one it holds (1 for trade points, 0 for users). The user count is applied second, so
            // it wins when both are set. For example, points "5" and users "3" leave PlaceCount 3
            // and NoPoints 0. A non-numeric string makes Integer.parseInt throw, and nothing here
            // catches it.
            if (!taskData.getTradePoints().isEmpty()) {
                m_task.setIntValue("PlaceCount", Integer.parseInt(taskData.getTradePoints()));
                m_task.setIntValue("NoPoints", 1);
            }
            if (!taskData.getUserCount().isEmpty()) {
                m_task.setIntValue("PlaceCount", Integer.parseInt(taskData.getUserCount()));
                m_task.setIntValue("NoPoints", 0);
            }
            m_task.setStringValue("TaskSubject", taskData.getDescription());
            m_task.setIntValue("RoleId", taskData.getRoleId());
        }
    }

    /**
     * Fills users for the given form. The first query collects nonzero ValueInt entries from form
     * values of field type 81 into an SQL fragment. That fragment is used only in the no-form
     * branch.
     */
    private void fetchUsersAndTradePointForForm(int formId) {
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        // Locale.US keeps the formatted numbers in ASCII digits, so the SQL stays valid whatever
        // the device locale.
        Vector<DBBase> vectorUsers = Components.sharedProject().getDatabase().find("ProjectFormValue", String.format(Locale.US, "project_id=%d and FormId=%d and FieldTypeId=%d", projectId, formId, 81), null);
        StringBuilder nameIn = new StringBuilder();
        if (!vectorUsers.isEmpty()) {
            // Builds an OR group from the collected ids, skipping zeros. For values 12, 0 and 34
            // the fragment becomes " and (UserIntId=12 or UserIntId=34)". The closing parenthesis
            // is added only when at least one id was appended.
            for (DBBase u : vectorUsers) {
                int VOID = u.getIntValue("ValueInt");
                if (VOID != 0) {
                    if (!nameIn.toString().isEmpty()) {
                        nameIn.append(String.format(Locale.US, " or UserIntId=%d", VOID));
                    } else {
                        nameIn.append(String.format(Locale.US, " and (UserIntId=%d", VOID));
                    }
                }
            }
            if (nameIn.length() > 0) nameIn.append(")");
        }

        // In form mode the raw join keeps only the project users whose UserIntId matches a
        // ValueInt of this form's values with a non-null FullName. projectId is bound twice, once
        // inside the subquery and once in the outer filter.
        if (formId != -1) {
            String query = String.format(Locale.US, "select u._id, u.project_id, u.Id, u.UserId, u.roleName, u.roleId, u.FullName, u.UserIntId\n" +
                    "from ProjectUser u\n" +
                    "INNER join (\n" +
                    "\tselect roleName, UserIntId\n" +
                    "\tfrom ProjectFormValue v\n" +
                    "\tleft join ProjectUser u on u.UserIntId=v.ValueInt\n" +
                    "\twhere v.project_id=%d and v.FormId=%d and FullName is not null\n" +
                    ") as t on t.UserIntId=u.UserIntId\n" +
                    "where project_id=%d\n", projectId, formId, projectId);

            users = Components.sharedProject().getDatabase().find(this, "ProjectUser", query);
        } else {
            // Without a form, all users of the project are loaded, narrowed by the OR group when
            // one was built.
            users = Components.sharedProject().getDatabase().find("ProjectUser", String.format(Locale.US, "project_id=%d", projectId) + nameIn, null);
        }
    }

    /**
     * Runs on every return to this screen, including coming back from the user and trade-point
     * pickers, so the task is re-resolved and the widgets are refilled each time. The order
     * matters. The task must exist before the form's base item is linked and before the task id
     * goes into the draft. loadControls must cache the views before updateTradePoints uses them.
     */
    @Override
    public void onStart() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");

        String unsavedData = Components.sharedProject().getPreferences().getString("new_task_activity_data");
        Log.d(TAG, "unsavedData_" + unsavedData);
        // A non-empty draft replaces taskData and selects the stored task. If findTaskByTaskId
        // returns null, m_task becomes null and the draft values are not copied into any task.
        if(!unsavedData.isEmpty()) {
            taskData = new Gson().fromJson(unsavedData, Models.NewTaskData.class);
            m_task = Components.sharedProject().getDatabaseHelper().findTaskByTaskId(projectId, taskData.getTaskId());
            restoreTaskDataFromBuffer();
        } else {
            if (m_task == null) {
                m_task = Components.sharedProject().getTaskManager().createTask();
            }
        }

        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, formId);

        // Links the form's base item as a trade point of the task on each start. Failures are only
        // logged, so the screen still opens.
        if (form != null && m_task != null) {
            int BaseItem_Id = form.getIntValue("BaseItem_Id");
            try {
                Components.sharedProject().getTaskManager().saveTradePoints(m_task.getIntValue("Id"), new ArrayList<>(Collections.singletonList(BaseItem_Id)));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Keeps the draft pointed at the task actually in use, so showUsers and showShopPoints
        // pass the right task id.
        if (m_task != null)  taskData.setTaskId(m_task.getIntValue("Id"));

        loadControls();

        // The mock-location alert appears on every start while the "isFakeDialogShow" preference
        // is true.
        if (Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", false)) {
            showBlockMockLocationAlertDialogNew();
        }

        if (formId > 0) {
            m_menuType = 0x30;
        } else {
            m_menuType = 0x8;
        }

        Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);

        super.onStart();

        updateTradePoints();
        // Set only once, so returning from the picker screens does not restart the time measured
        // by continueTimerForm.
        if (startActivity == 0) {
            startActivity = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Refreshes the trade-point and user counts from the database, using task id 0 when there is
     * no task. A zero count falls back to the draft text. The user block runs after the point
     * block and hides the required row whenever users are present, and form mode forces the row
     * visible at the end. For example, with 2 points, 1 user and no form, "2" is shown and the
     * required row ends up hidden and unchecked.
     */
    void updateTradePoints() {
        Log.d("myLogs", "updateTradePoints");
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        int taskId = 0;
        if (m_task != null) taskId = m_task.getIntValue("Id");
        int tradePointsCount = Components.sharedProject().getDatabaseHelper().countTradePoints(projectId, taskId);
        TextView placeCountTextView = findViewById(R.id.placeCountTextView);
        if (tradePointsCount == 0) {
            if (!taskData.getTradePoints().isEmpty()) {
                placeCountTextView.setVisibility(View.VISIBLE);
                clRequired.setVisibility(View.VISIBLE);
                placeCountTextView.setText(taskData.getTradePoints());
            } else {
                placeCountTextView.setVisibility(View.INVISIBLE);
                clRequired.setVisibility(View.GONE);
                requiredCheckBox.setChecked(false);
            }
        } else {
            placeCountTextView.setVisibility(View.VISIBLE);
            clRequired.setVisibility(View.VISIBLE);
            placeCountTextView.setText(String.format(Locale.getDefault(), "%d", tradePointsCount));
        }

        // подсчет привязанных к задаче пользователей
        int projectTaskUsersCount = Components.sharedProject().getDatabaseHelper().countTaskUsers(projectId, taskId);
        TextView usersCountTextView = findViewById(R.id.usersCountTextView);
        if (projectTaskUsersCount == 0) {
            if (!taskData.getUserCount().isEmpty()) {
                usersCountTextView.setVisibility(View.VISIBLE);
                usersCountTextView.setText(taskData.getUserCount());
                clRequired.setVisibility(View.GONE);
                requiredCheckBox.setChecked(false);
            } else {
                usersCountTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            usersCountTextView.setVisibility(View.VISIBLE);
            usersCountTextView.setText(String.format(Locale.getDefault(), "%d", projectTaskUsersCount));
            clRequired.setVisibility(View.GONE);
            requiredCheckBox.setChecked(false);
        }
        if (formId != -1) clRequired.setVisibility(View.VISIBLE);
    }

    /**
     * Binds a watcher to each input, caches the shared views and sets widget visibility by mode.
     * It fills each field from the draft when that value is non-empty and otherwise from m_task,
     * then wires every click handler. Because onStart calls it on each start, the watchers and
     * handlers are attached again each time.
     */
    void loadControls() {
        EditText nameEditText = findViewById(R.id.nameEditText);
        nameEditText.addTextChangedListener(new NewTaskTextWatcher(nameEditText.getId(), taskData));
        TextView dateStartTextView = findViewById(R.id.dateStartTextView);
        dateStartTextView.addTextChangedListener(new NewTaskTextWatcher(dateStartTextView.getId(), taskData));
        TextView dateEndTextView = findViewById(R.id.dateEndTextView);
        dateEndTextView.addTextChangedListener(new NewTaskTextWatcher(dateEndTextView.getId(), taskData));
        TextView reportDateTextView = findViewById(R.id.reportDateTextView);
        reportDateTextView.addTextChangedListener(new NewTaskTextWatcher(reportDateTextView.getId(), taskData));
        TextView roleTextView = findViewById(R.id.roleTextView);
        roleTextView.addTextChangedListener(new NewTaskTextWatcher(roleTextView.getId(), taskData));
        TextView placeCountTextView = findViewById(R.id.placeCountTextView);
        placeCountTextView.addTextChangedListener(new NewTaskTextWatcher(placeCountTextView.getId(), taskData));
        TextView usersCountTextView = findViewById(R.id.usersCountTextView);
        usersCountTextView.addTextChangedListener(new NewTaskTextWatcher(usersCountTextView.getId(), taskData));
        EditText detailEditText = findViewById(R.id.detailEditText);
        detailEditText.addTextChangedListener(new NewTaskTextWatcher(detailEditText.getId(), taskData));

        clRequired = findViewById(R.id.clRequired);
        clPickUsers = findViewById(R.id.clPickUsers);
        clPickTradePoints = findViewById(R.id.clPickTradePoints);
        requiredCheckBox = findViewById(R.id.requiredCheckBox);
        taskUsersTextView = findViewById(R.id.taskUsersTextView);

        // Form mode shows the required checkbox row and hides both pickers; without a form it is
        // the other way round.
        if (formId != -1) {
            clRequired.setVisibility(View.VISIBLE);
        } else {
            clRequired.setVisibility(View.GONE);
        }
        if (formId == -1 ){
            clPickUsers.setVisibility(View.VISIBLE);
            clPickTradePoints.setVisibility(View.VISIBLE);
        } else {
            clPickUsers.setVisibility(View.GONE);
            clPickTradePoints.setVisibility(View.GONE);
        }

        // A null task or a null stored name both give an empty field, so setText never receives
        // null.
        if (!taskData.getName().isEmpty()){
            nameEditText.setText(taskData.getName());
        } else {
            String taskName=m_task!=null?m_task.getStringValue("TaskName"):null;
            nameEditText.setText(taskName!=null?taskName:"");
        }
        // The start and end dates use minute precision, and the report date is day-only, matching
        // what handleDate and handleReportDate write.
        DateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date value1;
        DateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date value2;
        if (!taskData.getStartDate().isEmpty()) {
            dateStartTextView.setText(taskData.getStartDate());
        } else {
            value1 = m_task!=null?m_task.getDateValue("DateBegin"):null;
            dateStartTextView.setText(value1 !=null? fmt1.format(value1):"");
        }
        if (!taskData.getEndDate().isEmpty()) {
            dateEndTextView.setText(taskData.getEndDate());
        } else {
            value1 = m_task!=null?m_task.getDateValue("DateEnd"):null;
            dateEndTextView.setText(value1 !=null? fmt1.format(value1):"");
        }
        if (!taskData.getReportDate().isEmpty()) {
            reportDateTextView.setText(taskData.getReportDate());
        } else {
            value2 = m_task!=null?m_task.getDateValue("DateTaskEnd"):null;
            reportDateTextView.setText(value2 !=null? fmt2.format(value2):"");
        }
        // The role text comes only from the draft; a task's stored role is not turned into a name
        // here, so the field stays empty when no draft role exists.
        if (!taskData.getRole().isEmpty()) {
            roleTextView.setText(taskData.getRole());
            roleInit();
        } else {
            roleTextView.setText("");
        }

        // In form mode this names the user the task will go to for the draft's role. An empty name
        // leaves taskUsersTextView as it was.
        if (formId != -1 && users != null) {
            int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            String fullName = Components.sharedProject().getDatabaseHelper().getFullNameUserForm(projectId, formId, taskData.getRoleId());

            if (!fullName.isEmpty()) {
                taskUsersTextView.setVisibility(View.VISIBLE);
                taskUsersTextView.setText(getString(R.string.task_will_be_assigned, fullName));
            }
        }

        // Without a draft count, the task's PlaceCount is shown as a trade-point count only when
        // NoPoints is 1. A zero count hides the count and the required row and unchecks the box.
        if (!taskData.getTradePoints().isEmpty()) {
            placeCountTextView.setText(taskData.getTradePoints());
            placeCountTextView.setVisibility(View.VISIBLE);
            clRequired.setVisibility(View.VISIBLE);
        } else {
            if (m_task!=null && m_task.getIntValue("NoPoints") == 1) {
                int tmp = m_task.getIntValue("PlaceCount");
                if (tmp != 0) {
                    placeCountTextView.setText(String.format(Locale.getDefault(), "%d", tmp));
                    placeCountTextView.setVisibility(View.VISIBLE);
                    clRequired.setVisibility(View.VISIBLE);
                } else {
                    placeCountTextView.setVisibility(View.GONE);
                    clRequired.setVisibility(View.GONE);
                    requiredCheckBox.setChecked(false);
                }
            }
        }
        // NoPoints 0 means PlaceCount holds a user count, so that count is shown here only in that
        // case; a zero count hides the view.
        if (!taskData.getUserCount().isEmpty()) {
            usersCountTextView.setText(taskData.getUserCount());
            usersCountTextView.setVisibility(View.VISIBLE);
        } else {
            if (m_task!=null && m_task.getIntValue("NoPoints") == 0) {
                int value3 = m_task.getIntValue("PlaceCount");
                if (value3 != 0) {
                    usersCountTextView.setText(String.format(Locale.getDefault(), "%d", value3));
                    usersCountTextView.setVisibility(View.VISIBLE);
                } else {
                    usersCountTextView.setVisibility(View.GONE);
                }
            }
        }
        // Same fallback as the name: a draft description first, then the stored subject, then an
        // empty string.
        if (!taskData.getDescription().isEmpty()) {
            detailEditText.setText(taskData.getDescription());
        } else {
            String taskSubject=m_task!=null?m_task.getStringValue("TaskSubject"):null;
            detailEditText.setText(taskSubject!=null?taskSubject:"");
        }

        // files is replaced by the buffered list, so later additions also go into that list. Each
        // entry not already shown is added through addFileItem, which creates a new link row for it.
        if (!taskData.getFiles().isEmpty()){
            List<String> shown = files;
            files = taskData.getFiles();
            for (String uri : taskData.getFiles()){
                if (!shown.contains(uri)) addFileItem(uri);
            }
        }

        ((ImageButton) findViewById(R.id.doneImageButton)).setOnClickListener(v -> saveData());

        // The field names passed here are the m_task keys the picked dates are written to and that
        // saveData later reads.
        handleDate(R.id.dateStartTextView, R.id.dateBeginImageButton, "DateBegin");
        handleDate(R.id.dateEndTextView, R.id.dateEndImageButton, "DateEnd");
        handleReportDate();
        handleRole();
        handleButton();

        // Runs after the handlers are wired, so the picker rows get their click forwarding even
        // when the draft had no role.
        roleInit();

        ((ImageButton) findViewById(R.id.shopPointsImageButton)).setOnClickListener(v -> showShopPoints());
        ((ImageButton) findViewById(R.id.usersImageButton)).setOnClickListener(v -> showUsers());
        ((ImageButton) findViewById(R.id.backButton)).setOnClickListener(v -> {
            // The on-screen back button reuses the system back path, so both clean up the same
            // way.
            exitOnBackPressed.handleOnBackPressed();
        });
    }

    /**
     * Clicking the button opens a date-and-time picker preset to today's date. The picked value is
     * turned into a string and parsed back into a Date, which is stored in m_task under dateField
     * and shown in the same minute format. The button's parent must be a ConstraintLayout, because
     * the cast below fails otherwise.
     */
    void handleDate(int resId, int buttonResId, String dateField) {
        TextView resTextView = findViewById(resId);

        ImageButton imgButton = findViewById(buttonResId);
        imgButton.setOnClickListener(view -> {
            hideKeyboard();

            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int mDay = calendar.get(Calendar.DAY_OF_MONTH);
            int mMonth = calendar.get(Calendar.MONTH);
            int mYear = calendar.get(Calendar.YEAR);

            ExDataTimePickerDialog exDataTimePickerDialog = new ExDataTimePickerDialog(NewTaskActivity.this,
                (datePicker, year, month, day, hour, minute) -> {
                    // The string is built and parsed with a 24-hour hour value.
                    Date date1 = DBBase.dateFromString(String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute), "yyyy-MM-dd HH:mm");
                    m_task.setDateValue(dateField, date1);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    resTextView.setText(simpleDateFormat.format(date1));
                }, mYear, mMonth, mDay);

            exDataTimePickerDialog.show();
            // The window exists only after show(), so the wrap-content layout is applied
            // afterwards to keep the dialog compact.
            Window window = exDataTimePickerDialog.getWindow();
            if (window != null) window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        });
        ConstraintLayout layout1234 = (ConstraintLayout) imgButton.getParent();
        // Makes the whole row act like the button, so a tap anywhere on it opens the same picker.
        layout1234.setOnClickListener(view -> imgButton.performClick());
    }

    /**
     * The whole report-to row opens a day-only picker, and the picked date is stored under
     * DateTaskEnd. The clear button stores null and empties the text, so saveData does not require
     * a report date.
     */
    void handleReportDate() {
        TextView reportDateTextView = findViewById(R.id.reportDateTextView);
        ConstraintLayout clReportTo = findViewById(R.id.clReportTo);
        clReportTo.setOnClickListener(v -> {
            hideKeyboard();
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            ExDataPickerDialog datePickerDialog = new ExDataPickerDialog(NewTaskActivity.this, (view, year1, month1, dayOfMonth) -> {
                Date date1 = DBBase.dateFromString(String.format(Locale.getDefault(), "%04d-%02d-%02d",
                        year1, month1 + 1, dayOfMonth), "yyyy-MM-dd");
                m_task.setDateValue("DateTaskEnd", date1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
                reportDateTextView.setText(simpleDateFormat.format(date1));
            }, calendar);
            datePickerDialog.show();
        });

        ImageButton clearReportDateBtn = findViewById(R.id.clearImageButton);
        clearReportDateBtn.setOnClickListener(v -> {
            m_task.setDateValue("DateTaskEnd", null);
            reportDateTextView.setText("");
        });
    }

    /**
     * Each tap reloads the project's roles and builds the choice list. In form mode only roles
     * held by at least one user in users are offered. With no roles nothing opens, and with no
     * offered roles a toast is shown.
     */
    void handleRole() {
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        ConstraintLayout clUserRole = findViewById(R.id.clUserRole);
        clUserRole.setOnClickListener(v -> {
            Log.d("myLogs", "clUserRole");
            openDialog(() -> {
                Vector<DBBase> taskRoles = Components.sharedProject().getDatabase().find("TaskRole", "project_id=" + projectId, null);
                if (taskRoles.isEmpty()) return;

                ListEnumPopupDialog dialog = new ListEnumPopupDialog();
                for (int i = 0; i < taskRoles.size(); i++) {
                    TaskRole taskRole = (TaskRole) taskRoles.get(i);
                    boolean hasUserWithRole = false;
                    int roleId = taskRole.getIntValue("RoleId");
                    if (formId != -1 ) {
                        for (DBBase user : users) {
                            if (roleId == user.getIntValue("RoleId")) {
                                hasUserWithRole = true;
                                break;
                            }
                        }
                        if (hasUserWithRole) dialog.addStringValue(taskRole.getIntValue("RoleId"), taskRole.getStringValue("RoleName"));
                    } else {
                        dialog.addStringValue(taskRole.getIntValue("RoleId"), taskRole.getStringValue("RoleName"));
                    }
                }

                if (dialog.getItemsCount() == 0) {
                    Toast.makeText(this, getString(R.string.no_users_available), Toast.LENGTH_LONG).show();
                    return;
                }

                // Preselects the task's current role in the list.
                dialog.setValue(m_task.getIntValue("RoleId"));
                dialog.setType(3);
                dialog.setOwnerView(clUserRole, findViewById(R.id.topLayout));
                dialog.setDelegate((itemIndex, data) -> {
                    if (data != null) {
                        int selectedRoleId = data.getInt("id");
                        // Changing from an already chosen role to a different one clears the
                        // task's users, its trade points and the draft, because those were picked
                        // for the old role. The first choice, made while RoleId is still 0, and a
                        // re-pick of the same role clear nothing.
                        if (m_task.getIntValue("RoleId") != 0) {
                            if (m_task.getIntValue("RoleId") != selectedRoleId) {
                                Components.sharedProject().getTaskManager().clearUsers(projectId, m_task.getIntValue("Id"));
                                Components.sharedProject().getTaskManager().clearTradePoint(projectId, m_task.getIntValue("Id"));
                                Components.sharedProject().getPreferences().removeKey("new_task_activity_data");
                            }
                        }
                        ((TextView) findViewById(R.id.roleTextView)).setText(data.getString("name"));
                        m_task.setIntValue("RoleId", data.getInt("id"));
                        // In form mode the label shows which form user the new role maps to.
                        if (formId != -1 && users != null) {
                            taskUsersTextView.setVisibility(View.VISIBLE);
                            String fullName = Components.sharedProject().getDatabaseHelper().getFullNameUserForm(projectId, formId, selectedRoleId);
                            taskUsersTextView.setText(getString(R.string.task_will_be_assigned, fullName));
                        }

                        // Refreshes the picker buttons for the new role, then recounts trade
                        // points and users after any clearing above.
                        roleInit();
                        updateTradePoints();
                    }
                });
                dialog.show(getSupportFragmentManager(), "list_dialog");
            });
        });
    }

    /**
     * Chooses the role from the draft first and from the task second. For example, a draft role of
     * 0 and a task RoleId of 7 give 7. Role 0 disables both pickers and removes the row click
     * handlers; any other role enables them and makes each row forward its click to its button.
     */
    void roleInit() {
        int roleId = 0;
        if (taskData.getRoleId() != 0) {
            roleId = taskData.getRoleId();
        } else {
            if (m_task != null) roleId = m_task.getIntValue("RoleId");
        }
        ImageButton shopPointsImageButton = findViewById(R.id.shopPointsImageButton);
        TextView shopPointsTextView = findViewById(R.id.shopPointsTextView);
        ImageButton usersImageButton = findViewById(R.id.usersImageButton);
        TextView usersTextView = findViewById(R.id.usersTextView);

        if (roleId == 0) {
            shopPointsImageButton.setEnabled(false);
            shopPointsTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGray));
            shopPointsImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.points_disable));
            clPickTradePoints.setOnClickListener(null);
            usersImageButton.setEnabled(false);
            usersTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGray));
            usersImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user_icon_disable));
            clPickUsers.setOnClickListener(null);
        } else {
            Log.d("myLogs", "enableTradePointAndUsersTextView");
            shopPointsImageButton.setEnabled(true);
            shopPointsTextView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
            shopPointsImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.points_bt));
            clPickTradePoints.setOnClickListener(view -> shopPointsImageButton.performClick());
            usersImageButton.setEnabled(true);
            usersTextView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
            usersImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user_bt));
            clPickUsers.setOnClickListener(view -> usersImageButton.performClick());
        }
    }

    /**
     * Opens the user picker for the current role and task, preferring the draft values and falling
     * back to the task. It is started without a result callback; the counts are refreshed by
     * onStart on return.
     */
    void showUsers() {
        Intent usersIntent = new Intent(this, TaskUsersActivity.class);
        if (taskData.getRoleId() != 0) {
            usersIntent.putExtra("RoleId", taskData.getRoleId());
        } else {
            usersIntent.putExtra("RoleId", m_task.getIntValue("RoleId"));
        }
        if (taskData.getTaskId() != 0) {
            usersIntent.putExtra("task_id", taskData.getTaskId());
        } else {
            usersIntent.putExtra("task_id", m_task.getIntValue("Id"));
        }
        startActivity(usersIntent);
    }

    /**
     * Same as showUsers but for trade points, with the same RoleId and task_id extras.
     */
    void showShopPoints() {
        Intent shopPoints = new Intent(this, TaskShopPointsActivity.class);
        if (taskData.getRoleId() != 0) {
            shopPoints.putExtra("RoleId", taskData.getRoleId());
        } else {
            shopPoints.putExtra("RoleId", m_task.getIntValue("RoleId"));
        }
        if (taskData.getTaskId() != 0) {
            shopPoints.putExtra("task_id", taskData.getTaskId());
        } else {
            shopPoints.putExtra("task_id", m_task.getIntValue("Id"));
        }
        startActivity(shopPoints);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with an alert. They cover name,
     * description, both dates, begin not after end, begin not before now, and role. The task
     * fields are then written, and exactly one of the trade-point and user lists must exist.
     * Fields written before that last check stay set on m_task in memory when it fails, but
     * m_task.save runs only after it passes.
     */
    void saveData() {
        EditText nameEditText = findViewById(R.id.nameEditText);
        EditText detailEditText = findViewById(R.id.detailEditText);

        // A name made only of whitespace is rejected as well as an empty one.
        if (nameEditText.getText().toString().equalsIgnoreCase("") || nameEditText.getText().toString().isBlank()) {
            showAlert(getString(R.string.error), getString(R.string.specify_name_task));
            return;
        }
        if (detailEditText.getText().toString().equalsIgnoreCase("") || detailEditText.getText().toString().isBlank()) {
            showAlert(getString(R.string.error), getString(R.string.specify_description_task));
            return;
        }
        Date dateBegin = m_task.getDateValue("DateBegin");
        Date dateEnd = m_task.getDateValue("DateEnd");

        if (dateBegin == null) {
            showAlert(getString(R.string.error), getString(R.string.need_set_start_date_task));
            return;
        }
        if (dateEnd == null) {
            showAlert(getString(R.string.error), getString(R.string.need_set_end_date_task));
            return;
        }
        long longDateBegin = dateBegin.getTime();
        //дата начала позже даты окончания
        if (dateBegin.getTime() > dateEnd.getTime()) {
            showAlert(getString(R.string.error), getString(R.string.startDate_cannot_greater_than_endDate));
            return;
        }
        // The start time is compared to the current time to the millisecond, while the pickers set
        // minutes only. A start in the current minute is therefore already earlier than now and is
        // rejected.
        long longToday = Calendar.getInstance().getTime().getTime();
        if (longToday > longDateBegin) {
            showAlert(getString(R.string.error), getString(R.string.startDate_cannot_less_than_todayDate));
            return;
        }
        //проверка наличия роли
        if (m_task.getIntValue("RoleId") == 0) {
            showAlert(getString(R.string.error), getString(R.string.user_role_must_be_set));
            return;
        }

        m_task.setBooleanValue("Required", requiredCheckBox.isChecked());
        m_task.setStringValue("TaskName", nameEditText.getText().toString());
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        m_task.setStringValue("TaskSubject", detailEditText.getText().toString());
        m_task.setIntValue("creating", 0);
        int countTradePoints = Components.sharedProject().getDatabaseHelper().countTradePoints(projectId, m_task.getIntValue("Id"));
        ArrayList<String> tpList = Components.sharedProject().getDatabaseHelper().findProjectTaskTradePointNew(projectId, m_task.getIntValue("Id"));
        ArrayList<String> uList = Components.sharedProject().getDatabaseHelper().findProjectTaskUsersNew(projectId, m_task.getIntValue("Id"));

        // NoPoints is recomputed from the database count here, overriding whatever the draft
        // restore set.
        if (countTradePoints > 0) {
            m_task.setIntValue("NoPoints", 1);
        } else {
            m_task.setIntValue("NoPoints", 0);
        }
        // The finders return null when nothing is linked, so having both lists null and having
        // both lists non-null are each rejected.
        if (tpList == null &&  uList == null) {
            showAlert(getString(R.string.error), getString(R.string.not_specified_tradePoint_or_user));
            return;
        } else if (tpList != null && uList != null) {
            showAlert(getString(R.string.error), getString(R.string.cannot_specify_list_trade_points_and_list_users_same_time));
            return;
        }
        // The task is saved locally before the server call, so it is stored even if saveTask
        // reports an error.
        m_task.save();
        showActivityIndicatorDialog(getString(R.string.saving));
        // By this point exactly one list is non-null, and this picks it, users first.
        ArrayList<String> tmp = uList == null ? (tpList == null ? null : tpList) : uList;
        Components.sharedProject().getTaskManager().saveTask(projectId, m_task, tmp, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                // On success the back path clears the draft, updates the form timer and closes the
                // screen; on error the screen stays open with the progress dialog hidden.
                hideActivityIndicatorDialog();
                exitOnBackPressed.handleOnBackPressed();
            }

            @Override
            public void OnError(Exception e) {
                hideActivityIndicatorDialog();
                checkException(e);
                AppLog.writeErrorToLog(e);
            }
        });
    }

    /**
     * Below API 33 the storage read permission is requested first when it is denied, using request
     * code 210. From API 33 on the picker opens directly.
     */
    void handleButton() {
        // 1. обработка добавления файла
        findViewById(R.id.addFileButton).setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                requestPermissionsAlert(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 210);
            } else {
                pickUri();
            }
        });
    }

    /**
     * Asks for any file type; the chosen item arrives in getContentLauncher.
     */
    void pickUri() {
        Log.d(TAG, "pickUri");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        getContentLauncher.launch(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 210 with the first permission granted opens the picker; every other
        // result goes to the base class.
        if (requestCode == 210 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            pickUri();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //обработка добавления прикриплённых файлов
    void addFileItem(String uri) {
        // Each call creates a task link through addLink before the row is built. The shown name is
        // the link's LinkName, or else the text after the last "/". The extension is the text
        // after the last "."; with no dot, lastIndexOf gives -1, the whole string is used and no
        // icon is set. For example, "dir/pic.JPG" shows "pic.JPG" with the jpg icon, because the
        // comparison ignores case.
        LinearLayout filesListLayout = findViewById(R.id.filesLinearLayout);
        filesListLayout.setVisibility(View.VISIBLE);

        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        ProjectTaskLink projectTaskLink = Components.sharedProject().getTaskManager().addLink(projectId, m_task, uri);
        LinearLayout linkLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.row_link_with_delete, filesListLayout, false);
        TextView linkNameTextView = linkLayout.findViewById(R.id.nameTextView);
        ImageView iconImageView = linkLayout.findViewById(R.id.iconImageView);
        String linkName = projectTaskLink.getStringValue("LinkName");
        if (linkName == null) {
            linkNameTextView.setText(uri.substring(uri.lastIndexOf("/")+1));
        }
        else {
            linkNameTextView.setText(linkName);
        }
        String extension = uri.substring(uri.lastIndexOf(".") + 1);
        if (extension.equalsIgnoreCase("mp3")) {
            iconImageView.setImageResource(R.drawable.file_ext_mp3);
        } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
            iconImageView.setImageResource(R.drawable.file_ext_jpg);
        } else if (extension.equalsIgnoreCase("png")) {
            iconImageView.setImageResource(R.drawable.file_ext_png);
        } else if (extension.equalsIgnoreCase("rar")) {
            iconImageView.setImageResource(R.drawable.file_ext_rar);
        }
        ((Button) linkLayout.findViewById(R.id.openFileButton)).setOnClickListener(view -> {
            // Opens the file in a viewer chosen by the user, with a MIME type derived from the
            // extension (null when unknown), a read grant on the viewable URI and no history
            // entry. If no app can handle it, the alert shows the exception message.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(extension);
            Uri fileUri = Utils.viewableUri(this, uri);
            intent.setDataAndType(fileUri, mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.open_file));
            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                showAlert(getString(R.string.error), e.getLocalizedMessage());
            }
        });
        ImageButton deleteImageButton = linkLayout.findViewById(R.id.deleteImageButton);
        // The callback given to the confirmation alert removes the row and deletes the link
        // record. It hides the list once the database reports no links left for the task.
        deleteImageButton.setOnClickListener(view -> showAlert(null, getString(R.string.delete_file_question), "Да", "Нет", buttonIndex -> {
            filesListLayout.removeView(linkLayout);
            projectTaskLink.delete();
            if (Components.sharedProject().getDatabaseHelper().countTaskLinks(projectId, m_task.getIntValue("Id"), 0, 0) == 0) {
                filesListLayout.setVisibility(View.GONE);
            }
        }));
        filesListLayout.addView(linkLayout);
    }

    /**
     * Adds to the form's stored timeChronometer the value startActivity minus the current
     * elapsedRealtime, plus 500, and saves the form. For example, a start at 10000, a current
     * 70000 and a stored 100000 give 100000 - 60000 + 500 = 40500. Nothing changes when no form is
     * found for formId.
     */
    void continueTimerForm() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");

        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, formId);
        if (form != null) {
            long interval = startActivity - SystemClock.elapsedRealtime();
            long oldTime = form.getLongValue("timeChronometer");
            int seconds = (int)( oldTime + interval + 500 );
            form.setLongValue("timeChronometer", seconds);
            form.save();
        }
    }
}
