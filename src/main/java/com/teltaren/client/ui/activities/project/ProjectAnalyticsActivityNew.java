/*
 * Shows the active project's analytics widgets as swipeable tabs and lets the user refresh them.
 * onCreate wires the refresh button, records whether the project role is 6, registers receivers
 * for "didReportsUpdated" and "projectDidChanged", then calls updateReports(false). For other
 * roles, updateReports either rebroadcasts "didReportsUpdated" when a stored widget list exists or
 * asks the project manager to fetch reports; role 6 goes straight to loadReports. loadReports
 * parses the stored widget JSON and, the first time, wires the pager, tabs and page callback. The
 * page callback writes the selected widget id to preferences, and openSavedWidget reads it back on
 * the next build.
 */
package com.teltaren.client.ui.activities.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.components.widget.WidgetCollectionAdapter;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.UtilKt;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ProjectAnalyticsActivityNew extends ProjectFormsWorkDayBaseActivity {

    private final static String TAG = "ProjectAnalyticsActivityNew";

    /**
     * Set once by preInit and left false when there is no active project; it changes both the
     * branch taken in updateReports and whether loadReports prepends the statuses widget.
     */
    Boolean m_isMerchandiser = false;
    /**
     * Doubles as a "pager already wired" flag: loadReports sets the adapter, tab mediator and page
     * callback only while this is null.
     */
    public ViewPager2 viewPager2;
    WidgetCollectionAdapter widgetCollectionAdapter;
    TabLayout tabLayout;
    /**
     * Assigned only when parsing succeeds, so a failed parse leaves the previous list in place;
     * tab titles and the page callback read it when they run, not when they are created.
     */
    public Models.WidgetList wlist;

    /**
     * preInit must run before updateReports, which branches on m_isMerchandiser; the receivers are
     * registered first so the "didReportsUpdated" broadcast that updateReports(false) may send
     * reaches loadReports.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_analitics_new);
        loadControls();
        preInit();
        handleReportChangeEvent();
        handleProjectChangeEvent();
        updateReports(false);
    }

    @Override
    public void onStart(){

        // Re-shows the mock-location warning on every start for as long as the stored flag stays
        // true.
        if(Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", false)){
            showBlockMockLocationAlertDialogNew();
        }
        m_menuType = 1;
        Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);
        super.onStart();
    }


    protected void loadControls() {
        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

        // The button disables itself for 2000 ms, so repeated taps cannot queue several syncs.
        findViewById(R.id.refreshButton).setOnClickListener(view -> {
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 2_000);
            if (OApplication.isSyncProcess()) {
                hintSyncActive();
            } else {
                // roleId 6 is the merchandiser role
                if (activeProject != null && activeProject.getIntValue("roleId") == 6) {
                    // With 3 unsent forms the subtitle is the send_data text filled with 3 and its
                    // plural addition; with none, the literal "empty" is passed instead.
                    int unsentCount = Components.sharedProject().getDatabaseHelper().getCountUnSentForm();
                    String subString = unsentCount > 0 ?
                            String.format(Locale.getDefault(), getString(R.string.send_data), unsentCount, UtilKt.getFormAddition(unsentCount)) : "empty";
                    showAlert(null, getString(R.string.server_sync), subString,
                            getString(R.string.send_and_receive_data), getString(R.string.cancel), choice -> {
                                // Choice 1 only sends, choice 0 sends and then receives, choices
                                // of 2 or more do nothing, and a negative choice shows the "sync
                                // already begun" toast.
                                if (choice < 2) {
                                    if (choice == 1) {
                                        AppLog.writeToLog("TAG", "send data");
                                        refreshAllprojectAndSave("click refreshButton(witheRefresh = false)", false);
                                    } else if (choice == 0) {
                                        AppLog.writeToLog("TAG", "send data and receive data");
                                        refreshAllProjectData();
                                    } else {
                                        Toast.makeText(this, getString(R.string.sync_already_begun), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                } else {
                    // Other roles skip the dialog; passing true makes updateReports fetch from the
                    // server even when a stored widget list exists.
                    updateReports(true);
                }
            }
        });
    }

    /**
     * Does nothing without an active project; role 6 runs the full save-and-refresh, and every
     * other role only refreshes analytics.
     */
    void refreshAllProjectData() {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            if (activeProject.getIntValue("roleId") == 6) {
                refreshAllprojectAndSave("click refreshButton(witheRefresh = true), ProjectAnaliticsActivity.refreshAllProjectData");
            } else {
                updateAnalytics();
            }
        }
    }

    /**
     * The progress dialog is hidden on both success and error, so the screen is never left
     * blocked; an error is also shown to the user and written to the app log.
     */
    void updateAnalytics() {
        showDataReceivingDialog(getString(R.string.update_statistics));
        Components.sharedProject().getAnalyticManager().update(new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                hideDialog();
            }

            @Override
            public void OnError(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                hideDialog();
                showAlert(getString(R.string.error), ex.getMessage());
                AppLog.writeErrorToLog(ex);
            }
        }, false);
    }

    /**
     * Only positions above 0 move the pager, because page 0 is already shown after setAdapter; any
     * lower result leaves the first tab selected.
     */
    void openSavedWidget(){
        Log.d(TAG, "openSavedWidget");
        int widgetId = Components.sharedProject().getPreferences().getInt("active_widget_id");
        int position  = widgetCollectionAdapter.getPositionByItemId(widgetId);
        if (position > 0) {
            viewPager2.setCurrentItem(position);
        }
    }

    void handleReportChangeEvent() {
        addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "didReportsUpdated_onReceive");
                // Clearing viewPager2 makes loadReports rebuild the pager wiring for the new list;
                // without the afterRefresh extra, the existing pager, tabs and callback are kept.
                if(intent.getExtras() !=null && intent.getExtras().getBoolean("afterRefresh")){
                    viewPager2 = null;
                }
                loadReports();
            }
        }, new IntentFilter("didReportsUpdated"));
    }

    private void handleProjectChangeEvent(){
        addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any project switch restarts the screen, so the role flag, widget list and pager
                // are all rebuilt for the new project.
                restartThisActivity();
            }
        }, new IntentFilter("projectDidChanged"));
    }

    void preInit() {
        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            m_isMerchandiser = activeProject.getIntValue("roleId") == 6;
        }
    }

    /**
     * For non-merchandisers, a stored list with no forced refresh is shown through the broadcast
     * and receiver path; otherwise a background reports update is requested for the active
     * project. Role 6 ignores withRefresh and loads straight away.
     */
    void updateReports(boolean withRefresh) {
        Log.d(TAG, "updateReports");

        if (!m_isMerchandiser) {
            if (!getOldWidgetList().isEmpty() && !withRefresh) {
                Log.d(TAG, "СТАРЫЙ_СПИСОК_ВИДЖЕТОВ");

                Intent intent = new Intent("didReportsUpdated");
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
            } else {
                Log.d(TAG, "ОБНОВИМ_СПИСОК_ВИДЖЕТОВ");
                Components.sharedProject().getProjectManager().updateReportsBackground(Components.sharedProject().getUserManager().getActiveProject());
            }
        } else {
            Log.d(TAG, "СТАРЫЙ_СПИСОК_ВИДЖЕТОВ_2");
            loadReports();
        }
    }

    /**
     * Returns "" when there is no active project, which updateReports treats the same as having no
     * stored list.
     */
    String getOldWidgetList(){
        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            final int projectId = activeProject.getIntValue("project_id");
            return Components.sharedProject().getDatabaseHelper().getOldWidgetList(projectId);
        }
        return "";
    }

    /**
     * Returns early when there is no user manager or active project, leaving wlist and the pager
     * untouched.
     */
    void loadReports() {
        if (Components.sharedProject().getUserManager() == null) {
            return;
        }

        if (Components.sharedProject().getUserManager().getActiveProject() == null) {
            return;
        }

        final int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        // Locale.US keeps the project id in ASCII digits inside the SQL; only the iframe column of
        // the first matching row is read.
        Cursor cursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US, "select iframe from ProjectWidgets where project_id=%d", projectId));
        cursor.moveToFirst();
        // When there is no row, getString throws on the empty cursor and the same handler as a
        // JSON parse error catches it; finally closes the cursor on both paths.
        try {
            String json = cursor.getString(0);
            Gson gson = new Gson();
            wlist = gson.fromJson(json, Models.WidgetList.class);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            cursor.close();
        }

        if (wlist != null) {
            if (m_isMerchandiser) {
                // Role 6 gets a local statuses widget with id -1 inserted at index 0 of the
                // freshly parsed list, so it becomes the first tab.
                Models.WidgetSettings wSettings = new Models.WidgetSettings(5, true, false, true, "", false, null, false, false);
                Models.Widget widget = new Models.Widget(-1, 1, getString(R.string.statuses), "", null, wSettings, new Date().getTime());
                wlist.getList().add(0, widget);
            }
            if (!wlist.getList().isEmpty()) {
                // A new adapter is made on every load, but it is attached only when the pager is
                // being wired below.
                widgetCollectionAdapter = new WidgetCollectionAdapter(this);
                tabLayout = findViewById(R.id.tab_layout);
                if (viewPager2 == null) {
                    viewPager2 = findViewById(R.id.pager);
                    viewPager2.setAdapter(widgetCollectionAdapter);
                    // Called after setAdapter, because the saved position is looked up through the
                    // adapter and setCurrentItem needs the adapter's items.
                    openSavedWidget();
                    // The mediator's autoRefresh is true and smoothScroll is false; titles are cut
                    // by widget count, so with 4 widgets "Sales by region" becomes "Sales by
                    // r...", while with 2 widgets its 15 characters are kept as is.
                    new TabLayoutMediator(tabLayout, viewPager2, true, false, (tab, position) -> {
                        String name = wlist.getList().get(position).getName();
                        if (wlist.getCount() >= 3) {
                            if (name.length() > 10) {
                                name = name.substring(0, 10) + "...";
                            }
                        } else if (wlist.getCount() < 3) {
                            if (name.length() > 15) {
                                name = name.substring(0, 15) + "...";
                            }
                        }
                        tab.setText(name);
                    }).attach();

                    // Saves the selected widget id for openSavedWidget, gives every widget whose
                    // update id is still 0 a random one from a UUID's hash, then stamps the
                    // selected widget with the current time so its id changes on every selection;
                    // errors are only logged.
                    viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(final int position) {

                            Components.sharedProject().getPreferences().putInt("active_widget_id", wlist.getList().get(position).getId());
                            try {
                                for (Models.Widget widget : wlist.getList()) {
                                    if (widget.getFragmentUpdateId() == 0) {
                                        widget.setFragmentUpdateId(UUID.randomUUID().toString().hashCode());
                                    }
                                }
                                wlist.getList().get(position).setFragmentUpdateId(new Date().getTime());
                                viewPager2.setCurrentItem(position, false);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }
        }
    }
}
