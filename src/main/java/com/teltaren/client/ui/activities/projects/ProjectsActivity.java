/*
 * Shows the user's projects or, in show mode, a list of points. Tapping a point reopens this same
 * activity scoped to that point's coordinates. Tapping a project launches a project screen.
 * Preferences from Components.sharedProject() carry state between instances and runs (showMode,
 * base_latitude/base_longitude, menu_active, active_project_id, project_show_mode, task_intent),
 * and these decide which list is built and which screen openNext jumps to. onCreate reads
 * preferences and intent extras, builds the list in loadProjects and then wires the header in
 * loadControls. onStart reloads the list and then either resumes the last screen through openNext
 * or hands over to NaimixActivity. reloadProjects is where the adapter is chosen, and the mode
 * toggle and search edits call it again.
 */
package com.teltaren.client.ui.activities.projects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.cursors.PointCursorGenerator;
import com.teltaren.client.main.project.cursors.ProjectCursorGenerator;
import com.teltaren.client.ui.activities.Settings.SettingsActivity;
import com.teltaren.client.ui.activities.project.ProjectAnalyticsActivityNew;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.NaimixActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsMapBaseActivity;
import com.teltaren.client.ui.activities.project.material.ProjectMaterialsActivity;
import com.teltaren.client.ui.activities.project.task.NewTaskActivity;
import com.teltaren.client.ui.activities.project.task.TaskActivity;
import com.teltaren.client.ui.activities.project.test.ProjectTestsActivity;
import com.teltaren.client.ui.activities.projects.adapter.PointsAdapter;
import com.teltaren.client.ui.activities.projects.adapter.ProjectsAdapter;
import com.teltaren.client.ui.components.SyncListView;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.UtilKt;

import java.util.Date;
import java.util.Locale;

/**
 * m_currentMode, m_showMode, m_isOpenPanel, blackoutView, m_canShowLogAlert and m_fetchAllpoints
 * are not declared here, so they come from ProjectFormsMapBaseActivity. The same goes for loadTab,
 * setupMap, addReceiver and the refresh helpers.
 */
public class ProjectsActivity extends ProjectFormsMapBaseActivity {

    /**
     * Stays null until reloadProjects builds a project list. onStart only reloads when it is set,
     * and updateProjectCounts ignores broadcasts while it is null.
     */
    ProjectsAdapter m_projectsAdapter = null;
    /**
     * Set only when reloadProjects runs in show mode. The item click handler reads a point's
     * coordinates from columns 2 and 3 of its cursor.
     */
    PointsAdapter m_pointsAdapter = null;
    /**
     * Makes openNext act once per activity instance. It is set to true at the end of every
     * openNext call, even when nothing was launched.
     */
    Boolean m_nextMake = false;
    /**
     * Whether the search field is open. The search button toggles it, and leaving show mode closes
     * it.
     */
    Boolean m_showFilter = false;
    /**
     * A non-zero pair means this instance is scoped to a point. The scope comes from the intent
     * extras in loadProjects, or briefly from preferences in openNext. Most checks need both
     * values non-zero, but the project click handler treats either one being non-zero as scoped.
     */
    double m_base_latitude = 0;
    double m_base_longitude = 0;
    /**
     * Search text passed to PointsAdapter's cursor. It is null while the search field is closed
     * and becomes "" after the field is cleared.
     */
    String m_filter = null;
    /**
     * Together with m_showTouch, this times back presses: m_dateLastClick holds the previous press
     * and m_showTouch the last time the exit hint was shown.
     */
    Date m_dateLastClick = null;
    Date m_showTouch = null;
    /**
     * Kept so a quick second back press can cancel the hint before the activity finishes.
     */
    Toast m_toast = null;
    /**
     * Recomputed from the project cursor on every reload. When true, the refresh button asks for
     * confirmation through a dialog instead of syncing at once.
     */
    boolean isMerchandiser = false;

    /**
     * Debounce for the sync dialog buttons. It is cleared 2000 ms after being set, and a tap in
     * that window only shows a toast.
     */
    public boolean justClickedSync = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered first, so a work-day update broadcast can refresh the work button as soon as
        // the activity exists.
        addReceiver(didWorkDateUpdatedReceiver, new IntentFilter("didWorkDayUpdatedFromNotification"));

        m_showMode = Components.sharedProject().getPreferences().getBoolean("showMode");
        double b_latitude = Components.sharedProject().getPreferences().getDouble("base_latitude");
        double b_longitude = Components.sharedProject().getPreferences().getDouble("base_longitude");

        // A stored point location forces project mode, because a point-scoped screen lists
        // projects for those coordinates rather than points.
        if (b_latitude != 0 && b_longitude != 0) {
            m_showMode = false;
        }

        m_canShowLogAlert = false;
        m_fetchAllpoints = true;

        setContentView(R.layout.activity_projects);

        // reloadProjects does nothing without an active user, so the user is loaded before the
        // first list is built.
        if (Components.sharedProject().getUserManager().getActiveUser() == null)
            Components.sharedProject().getUserManager().updateActiveUser();

        // Must run before loadControls: loadProjects copies the base coordinates from the extras,
        // and loadControls reads them to choose between the back button with point name and the
        // settings button.
        loadProjects();

        loadControls();
        setupListViewTouch();

        setupUpdateNotification();

        initSearchControls();
    }

    @Override
    public void onStart() {
        super.onStart();

        // One-shot request: a non-zero open_settings opens settings once, and resetting it to 0
        // right after stops it firing on the next start.
        if (Components.sharedProject().getPreferences().getInt("open_settings") != 0)
            startActivity(new Intent(this, SettingsActivity.class));

        Components.sharedProject().getPreferences().putInt("open_settings", 0);

        // onCreate already built the list once, so this reload picks up data changed while the
        // activity was stopped. It is skipped while no project adapter exists, as in show mode or
        // when the user has no projects.
        if (m_projectsAdapter != null)
            reloadProjects();

        checkStatesModeButton();

        // With no naimixData the last screen is resumed. Otherwise NaimixActivity starts with
        // NEW_TASK and CLEAR_TASK, which clears the current task so this list is no longer behind
        // it.
        if (Components.sharedProject().getPreferences().getString("naimixData").isEmpty()) {
            openNext();
        } else {
            Intent mIntent = new Intent(ProjectsActivity.this, NaimixActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        }
    }

    @Override
    protected void onDestroy() {

        // Background sync is stopped before the base class tears the activity down.
        stopSyncBackground();

        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the listeners are reattached and the search button's visibility
        // is matched to the current m_showMode.
        setupShowModeButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    void setupUpdateNotification() {

        // The "needUpdateProject" broadcast carries a row index. It is handled only while the
        // background manager reports active and the intent has extras.
        addReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (Components.sharedProject().getBackgroundManager().getActive()) {

                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        // Bundle.getInt gives 0 when "index" is absent, so an intent with other
                        // extras updates the first row.
                        int project_index = bundle.getInt("index");
                        updateProjectCounts(project_index);
                    }

                }
            }

        }, new IntentFilter("needUpdateProject"));
    }

    /**
     * A field initializer, so the receiver exists before onCreate registers it.
     */
    BroadcastReceiver didWorkDateUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("myLogs", "PA_onReceive");

            updateWorkButton();
        }
    };

    @Override
    public void onBackPressed() {

        Log.d("myLogs", "PA_onBackPressed");

        // Checked in priority order: an open quick preview in map mode (mode 1) is closed first;
        // then a point-scoped screen finishes; otherwise a double press is needed to leave.
        if (m_currentMode == 1 && m_isOpenPanel) {

            closeQuickPreviewForm();
        } else if (m_base_latitude != 0 && m_base_longitude != 0) {

            // Clearing the stored point stops the parent instance's openNext from reopening this
            // point.
            Components.sharedProject().getPreferences().putDouble("base_latitude", 0);
            Components.sharedProject().getPreferences().putDouble("base_longitude", 0);
            super.onBackPressed();
        } else {

            if (m_dateLastClick == null) {
                m_dateLastClick = new Date();
                m_showTouch = new Date();
                m_toast = Toast.makeText(this, "Если вы хотите закрыть приложение, нажмите кнопку Назад два раза подряд!", Toast.LENGTH_SHORT);
                m_toast.show();
            } else {

                // Each press is measured from the press just before it. For example, presses at 0
                // ms and 300 ms give 300 < 500, so the app exits. Presses at 0 ms and 800 ms do
                // not exit, and the hint is shown again only if more than 2500 ms have passed
                // since it last appeared.
                long time = new Date().getTime() - m_dateLastClick.getTime();
                m_dateLastClick = new Date();

                if (time < 500) {

                    if (m_toast != null)
                        m_toast.cancel();

                    super.onBackPressed();
                } else {

                    long s = new Date().getTime() - m_showTouch.getTime();

                    if (s > 2500) {
                        m_showTouch = new Date();
                        m_toast = Toast.makeText(this, "Если вы хотите закрыть приложение, нажмите кнопку Назад два раза подряд!", Toast.LENGTH_SHORT);
                        m_toast.show();
                    }
                }
            }
        }
    }

    void updateProjectCounts(int index) {

        // Indices past the current row count are dropped. For example, index 5 with three rows
        // does nothing.
        if (m_projectsAdapter != null)
            if(index < m_projectsAdapter.getCount())
            {
                m_projectsAdapter.updateProjectNumbers(index);
            }


    }

    void loadProjects() {

        Log.d("myLogs", "loadProjects");

        // Without extras the mode keeps the value inherited from the base class. With extras but
        // no coordinates, Bundle.getDouble yields 0 for both values.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            m_base_latitude = bundle.getDouble("base_latitude");
            m_base_longitude = bundle.getDouble("base_longitude");

            // Mode -1 is used for a point-scoped screen or for project mode. Otherwise the tab
            // last chosen with the mode buttons is restored from project_show_mode.
            if ((m_base_latitude != 0 && m_base_longitude != 0) || !m_showMode)
                m_currentMode = -1;
            else
                m_currentMode = Components.sharedProject().getPreferences().getInt("project_show_mode");
        }

        ListView listView = (ListView) findViewById(R.id.projectsListView);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            closeKeyboard();

            // In show mode a tap stores the point's coordinates and reopens this activity scoped
            // to them. menu_active is reset to 0, so the new instance's openNext finds no matching
            // case and does not jump onward.
            if (m_showMode) {
                if (m_pointsAdapter != null) {

                    Cursor cursor = (Cursor) m_pointsAdapter.getItem(position);

                    double latitude = cursor.getDouble(2);
                    double longitude = cursor.getDouble(3);

                    Components.sharedProject().getPreferences().putInt("menu_active", 0);

                    Components.sharedProject().getPreferences().putDouble("base_latitude", latitude);
                    Components.sharedProject().getPreferences().putDouble("base_longitude", longitude);

                    Intent intent = new Intent(ProjectsActivity.this, ProjectsActivity.class);
                    intent.putExtra("base_latitude", latitude);
                    intent.putExtra("base_longitude", longitude);

                    startActivity(intent);
                }
            } else {
                if (m_projectsAdapter != null) {

                    // Column 11 is read as the project id, 12 as the role id and 14 as a flag that
                    // requests opening the first form.
                    Cursor cursor = (Cursor) m_projectsAdapter.getItem(position);

                    int project_id = cursor.getInt(11);
                    int roleId = cursor.getInt(12);

                    Components.sharedProject().getPreferences().putInt("active_project_id", project_id);

                    Log.d("myLogs", "roleIdZXZ_" + roleId);

                    Intent intent;
                    // Role 6, the same value isMerchandiser and checkStatesModeButton test, always
                    // opens the forms list. Other roles open forms when the screen is scoped or
                    // the last menu was 4, and otherwise open analytics with the stored point
                    // cleared.
                    if(roleId!=6) {
                       int openMenu=  Components.sharedProject().getPreferences().getInt("menu_active");
                        Log.d("myLogs", "m_base_latitude_" + m_base_latitude+" m_base_longitude"+ m_base_longitude);
                        // Here either coordinate being non-zero counts as scoped. The stored
                        // coordinates are overwritten with this instance's values, including zeros
                        // when only menu 4 applies.
                        if((m_base_latitude != 0 || m_base_longitude != 0) ||  openMenu==4) {
                            Components.sharedProject().getPreferences().putDouble("base_latitude", m_base_latitude);
                            Components.sharedProject().getPreferences().putDouble("base_longitude", m_base_longitude);
                            Log.d("myLogs", "loadProjects_ProjectAnaliticsActivity_1");
                            intent = new Intent(ProjectsActivity.this, ProjectFormsActivity.class);
                            if(cursor.getInt(14)==1){
                                intent.putExtra("open_first_form", true);
                            }
                        }else{
                            Components.sharedProject().getPreferences().putDouble("base_latitude", 0);
                            Components.sharedProject().getPreferences().putDouble("base_longitude", 0);
                            Log.d("myLogs", "loadProjects_ProjectAnaliticsActivity");
                            AppLog.writeToLog("ProjectActivity", "ProjectAnaliticsActivity_loadProjects");
                            intent = new Intent(ProjectsActivity.this, ProjectAnalyticsActivityNew.class);
                        }
                    }else {
                        Log.d("myLogs", "loadProjects_ProjectAnaliticsActivity_2");
                        intent = new Intent(ProjectsActivity.this, ProjectFormsActivity.class);
                    }

                    // The project is recorded both in preferences and in the user manager before
                    // launch, and openNext later reads active_project_id back.
                    Components.sharedProject().getUserManager().setActiveProjectId(project_id);

                    intent.putExtra("project_id", project_id);
                    intent.putExtra("base_latitude", m_base_latitude);
                    intent.putExtra("base_longitude", m_base_longitude);
                    Log.d("myLogs", "mainIntent_" + intent);
                    startActivity(intent);
                }
            }
        });

        // The listener is attached before the first adapter is set, so no tap can reach a list
        // without it.
        reloadProjects();
    }

    void loadControls() {

        findViewById(R.id.settingsButton).setOnClickListener(view -> {

            Intent intent = new Intent(ProjectsActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.refreshButton).setOnClickListener(view -> {

            // The button is disabled for 2000 ms to absorb repeated taps. Re-enabling is posted
            // first, so it also happens on the early return below.
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 2000);

            if(OApplication.isSyncProcess()) {
                hintSyncActive();
                return;
            }

            if(isMerchandiser) {
                int formCount = Components.sharedProject().getDatabaseHelper().getCountUnSentForm();

                // For example, three unsent forms give the send_data text filled with 3 and the
                // word form from getFormAddition(3). With none, the literal "empty" is passed as
                // the message.
                String unSent = formCount > 0 ? String.format(Locale.getDefault(), getString(R.string.send_data), formCount, UtilKt.getFormAddition(formCount)) : "empty";
                String btnSend = getString(R.string.send_and_receive_data);
                String btnCancel = getString(R.string.cancel);

                showAlert(null, getString(R.string.server_sync), unSent, btnSend, btnCancel, buttonNumber -> {
                    // Values of 2 and above do nothing. A value of 1 calls
                    // refreshAllprojectAndSave with false, and 0 calls it without that argument.
                    if (buttonNumber < 2)
                    {
                        if (!justClickedSync)
                        {
                            justClickedSync = true;
                            if (buttonNumber == 1)
                            {
                                AppLog.writeToLog("TAG", "send data");
                                refreshAllprojectAndSave("click refreshButton(withRefresh = false)",false);
                            }
                            else
                                if (buttonNumber == 0)
                                {
                                    AppLog.writeToLog("TAG", "send data and receive data");
                                    refreshAllprojectAndSave("click refreshButton(withRefresh = true)");
                                }

                            new Handler().postDelayed(() -> justClickedSync = false, 2000);
                        }
                        else
                            Toast.makeText(this, getString(R.string.sync_already_begun), Toast.LENGTH_LONG).show();
                    }
                });
            }
            else {
                // Users without the role 6 project sync at once, without the confirmation dialog.
                refreshDataExec();
            }
        });

        View backView = findViewById(R.id.backButton);

        backView.setOnClickListener(view -> {
            onBackPressed();
        });

        // An unscoped screen hides the back button and point name. A scoped one hides settings and
        // shows the title of the form at the base location.
        if (m_base_latitude == 0 && m_base_longitude == 0) {
            backView.setVisibility(View.GONE);
            findViewById(R.id.pointNameLayoutLinear).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settingsButton).setVisibility(View.GONE);
            findViewById(R.id.pointNameLayoutLinear).setVisibility(View.VISIBLE);

            ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByBaseLocation(m_base_latitude, m_base_longitude);

            TextView pointNameView = (TextView) findViewById(R.id.pointNameTextView);

            if(form!=null){

                pointNameView.setText(form.getStringValue("title"));
                // The title is cached so a later scoped screen whose location matches no form can
                // still show the last known name.
                Components.sharedProject().getPreferences().putString("last_Title_form", form.getStringValue("title"));
            }else {
                pointNameView.setText(Components.sharedProject().getPreferences().getString("last_Title_form"));
            }
        }

        // Both mode buttons persist project_show_mode, which loadProjects restores. Map mode also
        // calls setupMap.
        findViewById(R.id.btnFormMode).setOnClickListener(view -> {
            m_currentMode = 0;

            Components.sharedProject().getPreferences().putInt("project_show_mode", m_currentMode);

            checkStatesModeButton();
        });

        findViewById(R.id.btmMapMode).setOnClickListener(view -> {
            m_currentMode = 1;

            Components.sharedProject().getPreferences().putInt("project_show_mode", m_currentMode);

            checkStatesModeButton();

            setupMap();
        });

        loadTab();
    }

    void refreshDataExec() {

        Log.d("myLogs", "refreshDataExec");
        refreshAllproject("click refreshButton ProjectsActivity");

    }

    void openNext() {

        int menu_active = Components.sharedProject().getPreferences().getInt("menu_active");

        Log.d("myLogs", "openNext_menu_" + menu_active + " m_nextMake " + m_nextMake);
        AppLog.writeToLog("ProjectActivity", "openNext_menu_" + menu_active + " m_nextMake " + m_nextMake);

        // Acts only once per instance and only for a non-negative menu_active. The flag is set at
        // the end either way.
        if (menu_active >= 0 && !m_nextMake) {
            int project_id = Components.sharedProject().getPreferences().getInt("active_project_id");
            AppLog.writeToLog("INFO", "project_id_" + project_id);
            boolean f = false;

            // An unscoped instance borrows the stored point location, and f records that the
            // coordinates came from preferences rather than from extras.
            if (m_base_latitude == 0 && m_base_longitude == 0) {

                f = true;
                m_base_latitude = Components.sharedProject().getPreferences().getDouble("base_latitude");
                m_base_longitude = Components.sharedProject().getPreferences().getDouble("base_longitude");
            }

            // For example, with menu_active 4 and a stored point (10.5, 20.25), the unscoped
            // instance starts a scoped copy of itself and resets its own fields to 0. The copy has
            // f false, reaches the switch and opens ProjectFormsActivity with those coordinates.
            if (m_base_longitude != 0 && m_base_latitude != 0 && f) {

                AppLog.writeToLog("INFO", "m_base_longitude_" + m_base_longitude + " m_base_longitude " + m_base_longitude + " f " + f);

                m_showMode = true;

                Intent intent = new Intent(ProjectsActivity.this, ProjectsActivity.class);
                intent.putExtra("base_latitude", m_base_latitude);
                intent.putExtra("base_longitude", m_base_longitude);

                startActivity(intent);

                m_base_latitude = 0;
                m_base_longitude = 0;
            } else {

                // Logs the stored menu code beside the menu button ids for comparison.
                AppLog.writeToLog("INFO", "menu_active_из_настроек:"+menu_active+" menu_active_текущие " +
                        "projectAnaliticsButton:"+R.id.projectAnaliticsButton+
                        " projectFormsButton:"+R.id.projectFormsButton+
                        " settingsMenuButton:"+R.id.settingsMenuButton+
                        " projectTasksButton:"+R.id.projectTasksButton);

                // menu_active holds the code of the screen that was open last
                switch (menu_active) {
                    case 1: {
                        Log.d("myLogs", "openNext");
                        AppLog.writeToLog("ProjectActivity", "ProjectAnaliticsActivity_openNext");
                        Intent intent = new Intent(ProjectsActivity.this, ProjectAnalyticsActivityNew.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);
                        startActivity(intent);
                        break;
                    }
                    case 3: {
                        Intent intent = new Intent(ProjectsActivity.this, ProjectTasksActivity.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);
                        startActivity(intent);
                        break;
                    }
                    case 4: {
                        AppLog.writeToLog("ProjectActivity", "ProjectFormsActivity_openNext");

                        Intent intent = new Intent(ProjectsActivity.this, ProjectFormsActivity.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);

                        startActivity(intent);
                        break;
                    }
                    // For cases 5 and 6 the extras are filled by preparyIntent rather than set
                    // here.
                    case 5: {
                        Intent intent = new Intent(ProjectsActivity.this, ProjectMaterialsActivity.class);
                        preparyIntent(intent);
                        startActivity(intent);
                        break;
                    }
                    case 6: {
                        Intent intent = new Intent(ProjectsActivity.this, ProjectTestsActivity.class);
                        preparyIntent(intent);
                        startActivity(intent);
                        break;
                    }
                    // Case 7 rebuilds TaskActivity's extras from the task_intent JSON. If Gson
                    // yields null, nothing is started.
                    case 7: {
                        Log.d("myLogs", "openNext_PROJECT_TASK");
                        Intent intent = new Intent(ProjectsActivity.this, TaskActivity.class);

                        String json = Components.sharedProject().getPreferences().getString("task_intent");

                        Models.TaskIntentInfo taskIntentInfo = new Gson().fromJson(json, Models.TaskIntentInfo.class);
                        if (taskIntentInfo != null) {
                            intent.putExtra("task_id", taskIntentInfo.getTask_id());
                            intent.putExtra("trade_point_id", taskIntentInfo.getTrade_point_id());
                            intent.putExtra("needToFinish", taskIntentInfo.getNeedToFinish());
                            intent.putExtra("form_id", taskIntentInfo.getForm_id());
                            intent.putExtra("form_id", taskIntentInfo.getForm_id());
                            intent.putExtra("task_type", taskIntentInfo.getTask_type());
                            intent.putExtra("acc_user_id", taskIntentInfo.getAcc_user_id());
                            startActivity(intent);
                        }
                        break;
                    }
                    // Two activities are started in order, so closing NewTaskActivity returns to
                    // the task list rather than to this screen.
                    case 8: {
                        Intent intent = new Intent(ProjectsActivity.this, ProjectTasksActivity.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);
                        startActivity(intent);
                        Log.d("myLogs", "openNext_PROJECT_TASK");
                        startActivity(new Intent(ProjectsActivity.this, NewTaskActivity.class));
                        break;
                    }
                    case 9: {
                        Log.d("myLogs", "openNext_PROJECT_FORM");
                        openRecentForm();
                        break;
                    }
                    // Like case 7, but the task list is started first so TaskActivity sits on top
                    // of it.
                    case 37: {
                        Intent intent = new Intent(ProjectsActivity.this, ProjectTasksActivity.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);
                        startActivity(intent);
                        Log.d("myLogs", "openNext_PROJECT_TASK");
                        Intent intent1 = new Intent(ProjectsActivity.this, TaskActivity.class);

                        String json = Components.sharedProject().getPreferences().getString("task_intent");

                        Models.TaskIntentInfo taskIntentInfo = new Gson().fromJson(json, Models.TaskIntentInfo.class);
                        if (taskIntentInfo != null) {
                            intent1.putExtra("task_id", taskIntentInfo.getTask_id());
                            intent1.putExtra("trade_point_id", taskIntentInfo.getTrade_point_id());
                            intent1.putExtra("needToFinish", taskIntentInfo.getNeedToFinish());
                            intent1.putExtra("form_id", taskIntentInfo.getForm_id());
                            intent1.putExtra("form_id", taskIntentInfo.getForm_id());
                            intent1.putExtra("task_type", taskIntentInfo.getTask_type());
                            intent1.putExtra("acc_user_id", taskIntentInfo.getAcc_user_id());
                            startActivity(intent1);
                        }
                        break;
                    }
                    // Same layering as case 37, but with the forms list under TaskActivity.
                    case 47: {
                        Log.d("myLogs", "PROJECT_TASK_FROM_FORM");
                        Intent intent = new Intent(ProjectsActivity.this, ProjectFormsActivity.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);
                        startActivity(intent);
                        Intent intent1 = new Intent(ProjectsActivity.this, TaskActivity.class);

                        String json = Components.sharedProject().getPreferences().getString("task_intent");

                        Models.TaskIntentInfo taskIntentInfo = new Gson().fromJson(json, Models.TaskIntentInfo.class);
                        if (taskIntentInfo != null) {
                            intent1.putExtra("task_id", taskIntentInfo.getTask_id());
                            intent1.putExtra("trade_point_id", taskIntentInfo.getTrade_point_id());
                            intent1.putExtra("needToFinish", taskIntentInfo.getNeedToFinish());
                            intent1.putExtra("form_id", taskIntentInfo.getForm_id());
                            intent1.putExtra("form_id", taskIntentInfo.getForm_id());
                            intent1.putExtra("task_type", taskIntentInfo.getTask_type());
                            intent1.putExtra("acc_user_id", taskIntentInfo.getAcc_user_id());
                            startActivity(intent1);
                        }
                        break;
                    }
                    // Same layering as case 8, but NewTaskActivity opens over the forms list.
                    case 48: {
                        Intent intent = new Intent(ProjectsActivity.this, ProjectFormsActivity.class);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("base_latitude", m_base_latitude);
                        intent.putExtra("base_longitude", m_base_longitude);
                        startActivity(intent);
                        Log.d("myLogs", "openNext_PROJECT_TASK");
                        startActivity(new Intent(ProjectsActivity.this, NewTaskActivity.class));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Set even when nothing was launched, so returning to this instance from a child screen
        // does not jump again.
        m_nextMake = true;
    }

    void openRecentForm() {

        Log.d("myLogs", "ProjectActivity_openRecentForm");

        int form_id = Components.sharedProject().getPreferences().getInt("open_form_id");
        int open_page = Components.sharedProject().getPreferences().getInt("open_page");

        AppLog.writeToLog("INFO", "openRecentForm_formId_"+form_id+"_open_page_"+open_page);
        Log.d("myLogs", "form_id_" + form_id);

        // A form id of 0 means no form was left open, and then nothing happens.
        if (form_id != 0) {

            // The overlay is shown while FormActivity opens, if the base class has created it.
            if(blackoutView!=null)
                blackoutView.setVisibility(View.VISIBLE);

            Intent intent = new Intent(ProjectsActivity.this, FormActivity.class);
            intent.putExtra("form_id", form_id);
            intent.putExtra("page", open_page);
            startActivity(intent);

            // Audio recording resumes for the active project's current period and the reopened
            // form, but only when an active project exists.
            Project project = Components.sharedProject().getUserManager().getActiveProject();

            if (project != null) {
                int r_project_id = project.getIntValue("project_id");
                int r_period_id = project.getIntValue("current_period_id");

                Components.sharedProject().getAudioRecordManager().continueRecord(this, r_project_id, r_period_id, form_id);
            }
        }
    }

    void setupListViewTouch() {

        // The green pane starts hidden and is handed to the SyncListView together with the
        // preference key projects_sync_date.
        View greenPaneLayout = findViewById(R.id.greenPanelLayout);
        greenPaneLayout.setVisibility(View.INVISIBLE);

        SyncListView listView = (SyncListView) findViewById(R.id.projectsListView);
        listView.setPane(greenPaneLayout);
        listView.setKey("projects_sync_date");
    }

    void setupShowModeButton() {

        findViewById(R.id.showModeButton).setOnClickListener(view -> {

            Log.d("myLogs", "showModeButton_CLICK!");

            // The toggle is persisted, so onCreate of the next instance starts in the same mode.
            m_showMode = !m_showMode;
            Components.sharedProject().getPreferences().putBoolean("showMode", m_showMode);

            TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            // Leaving show mode clears the point scope in both preferences and fields, hides
            // search, and closes any open search with its filter dropped.
            if (m_showMode == false) {
                titleTextView.setText("Проекты");

                Components.sharedProject().getPreferences().putDouble("base_latitude", 0);
                Components.sharedProject().getPreferences().putDouble("base_longitude", 0);
                m_base_latitude = 0;
                m_base_longitude = 0;
                Log.d("myLogs", "showSearchControls_false");
                showSearchControls(false);

                ImageButton imageButton = (ImageButton) findViewById(R.id.searchImageButton);
                if (m_showFilter) {
                    m_showFilter = false;
                    m_filter = null;
                    findViewById(R.id.searchEditText).setVisibility(View.GONE);
                    findViewById(R.id.titleTextView).setVisibility(View.VISIBLE);
                    findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                    imageButton.setImageResource(R.drawable.search_bt);
                }
            } else {
                // Entering show mode resets the active project's status selection and saves it,
                // then clears all filters in the filter manager.
                Project project = Components.sharedProject().getUserManager().getActiveProject();

                if (project != null) {
                    project.setStringValue("selectedStatus", "");
                    project.setIntValue("current_show_statuses", 0);
                    project.save();
                }

                Components.sharedProject().getFilterManager().clearFilters();
                titleTextView.setText("Торговые точки");

                showSearchControls(true);
            }
            // Runs after either branch so the list switches adapter right away.
            reloadProjects();
        });

        findViewById(R.id.searchImageButton).setOnClickListener(view -> {

            m_showFilter = !m_showFilter;

            ImageButton imageButton = (ImageButton) findViewById(R.id.searchImageButton);

            // Opening the search hides the title and settings and raises the keyboard. Closing it
            // reverses that.
            if (m_showFilter) {
                findViewById(R.id.searchEditText).setVisibility(View.VISIBLE);
                findViewById(R.id.titleTextView).setVisibility(View.GONE);
                findViewById(R.id.settingsButton).setVisibility(View.GONE);
                imageButton.setImageResource(R.drawable.close_gray_bt);
                openKeyboard();
            } else {
                EditText editText = (EditText) findViewById(R.id.searchEditText);
                // setText("") already fires afterTextChanged, which reloads with "" as the filter.
                // The filter is then set to null and the list reloads a second time.
                editText.setText("");
                findViewById(R.id.searchEditText).setVisibility(View.GONE);
                findViewById(R.id.titleTextView).setVisibility(View.VISIBLE);
                findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                imageButton.setImageResource(R.drawable.search_bt);
                m_filter = null;
                closeKeyboard();
                reloadProjects();
            }
        });
        Log.d("myLogs", "showSearchControls_m_showMode" + m_showMode);

        // Matches the search button to the mode restored in onCreate.
        showSearchControls(m_showMode);

    }

    void checkStatesModeButton() {

        User user = Components.sharedProject().getUserManager().getActiveUser();

        if (user != null) {

            // Counts the user's projects with role 6. Locale.US keeps the formatted ids as plain
            // digits in the SQL.
            int cur = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from Project p inner join Role r on p.roleId=r.id where p.user_id=%d and p.roleId=%d ", user.getIntValue("id"), 6));

            ImageButton imageButton = (ImageButton) findViewById(R.id.showModeButton);

            // The button shows when an unscoped user has role 6 projects, and stays shown while
            // show mode is on so it can be switched off.
            if ((cur != 0 && m_base_longitude == 0 && m_base_latitude == 0) || m_showMode) {

                imageButton.setVisibility(View.VISIBLE);

            } else {

                imageButton.setVisibility(View.GONE);
            }

            View tabView = findViewById(R.id.tabsLayoutLinear);

            // Tabs appear only in show mode, and loadTab refreshes them each time. Nothing here
            // runs without an active user.
            if (m_showMode) {
                tabView.setVisibility(View.VISIBLE);
                loadTab();

            } else {
                tabView.setVisibility(View.GONE);
                findViewById(R.id.tab2Layout).setVisibility(View.INVISIBLE);

            }
        }
    }

    @Override
    public void reloadProjects() {

        LinearLayout welcomeView = (LinearLayout) findViewById(R.id.welcomePaneLayout);
        ListView listView = (ListView) findViewById(R.id.projectsListView);

        User user = Components.sharedProject().getUserManager().getActiveUser();

        if (user != null) {

            Server server = Components.sharedProject().getUserManager().getActiveServer();

            // All of the user's projects are counted. With none, the welcome pane replaces the
            // list.
            int cur = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from Project p inner join Role r on p.roleId=r.id where p.user_id=%d ", user.getIntValue("id")));

            if (cur == 0) {
                listView.setVisibility(View.INVISIBLE);
                welcomeView.setVisibility(View.VISIBLE);

                TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
                nameTextView.setText(user.getStringValue("name"));

                TextView serverTextView = (TextView) findViewById(R.id.serverTextView);

                if (server != null) {

                    serverTextView.setText(server.getStringValue("name"));

                }

                View.OnClickListener onClickListener = view -> {

                    showEditServer();
                };

                // The server button and its click listener depend on isMoreThanOneServer. Touch,
                // click and long click on the server name are forwarded to that button.
                ImageButton serverImageButton = (ImageButton) findViewById(R.id.serverImageButton);
                serverImageButton.setVisibility(isMoreThanOneServer() ? View.VISIBLE : View.GONE);
                serverImageButton.setOnClickListener(isMoreThanOneServer() ? onClickListener : null);

                serverTextView.setOnTouchListener((view, motionEvent) -> serverImageButton.onTouchEvent(motionEvent));

                serverTextView.setOnClickListener(view -> serverImageButton.performClick());

                serverTextView.setOnLongClickListener(view -> serverImageButton.performLongClick());
            } else {

                // The project cursor is built even in show mode, because isMerchandiser needs it.
                Cursor cursor = ProjectCursorGenerator.projectCursor(user, m_base_latitude, m_base_longitude);

                isMerchandiser = isMerchandiser(cursor);

                // Every reload creates a fresh adapter. In show mode only m_pointsAdapter is
                // replaced, and otherwise only m_projectsAdapter.
                if (m_showMode) {

                    Cursor cursor2 = PointCursorGenerator.pointsCursor(m_filter);

                    PointsAdapter adapter = new PointsAdapter(this, cursor2);

                    listView.setAdapter(adapter);

                    m_pointsAdapter = adapter;
                } else {

                    ProjectsAdapter adapter = new ProjectsAdapter(this, cursor);

                    listView.setAdapter(adapter);

                    m_projectsAdapter = adapter;
                }

                welcomeView.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
            }

            // Each reload ends by updating the mode button and tabs.
            checkStatesModeButton();
        }
    }

    private boolean isMoreThanOneServer() {

        // Returns true whenever avialableServers() returns a non-empty list.
        return !Components.sharedProject().getHostManager().avialableServers().isEmpty();
    }

    void showSearchControls(Boolean show) {

        View searchImageButton = findViewById(R.id.searchImageButton);

        if (show) {

            searchImageButton.setVisibility(View.VISIBLE);
        } else {

            searchImageButton.setVisibility(View.GONE);
        }
    }

    void initSearchControls() {

        EditText searchEditText = (EditText) findViewById(R.id.searchEditText);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including setText calls from code, reloads the list with the full
                // current text.
                m_filter = editable.toString();
                reloadProjects();
            }
        });
    }

    void closeKeyboard() {

        EditText searchEditText = (EditText) findViewById(R.id.searchEditText);

        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token to hide the soft keyboard.
        keyboard.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    void openKeyboard() {

        EditText searchEditText = (EditText) findViewById(R.id.searchEditText);

        searchEditText.requestFocus();

        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is forced to show, and focus is requested again 500 ms later on top of the
        // immediate request.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        new Handler().postDelayed(() -> searchEditText.requestFocus(), 500);
    }

    Boolean isMerchandiser(Cursor cursor){

        User user = Components.sharedProject().getUserManager().getActiveUser();

        // Scans every row's column 12 for role 6 and stops at the first match. For example, roles
        // 2 then 6 give true on the second row. No user or an empty cursor gives false.
        if (user != null && cursor.moveToFirst()) {
            do {
                if(cursor.getInt(12)  == 6)
                    return true;
            } while (cursor.moveToNext());
        }

        return false;
    }
}
