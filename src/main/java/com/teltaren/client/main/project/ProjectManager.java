package com.teltaren.client.main.project;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.impl.ProjectManagerImpl;
import com.teltaren.client.main.server.CommandSender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Runs the project updates of ProjectManagerImpl on worker threads and reports on the main thread.
 */
public class ProjectManager extends ProjectManagerImpl {
    private static final String TAG = "ProjectManager";

    /**
     * The thread of the running update; stopSyncBackground interrupts it.
     */
    public Thread threadUpdateProject;

    /**
     * Full sync of the active user's projects. Afterwards one "needUpdateProject" broadcast per
     * project row lets the list fetch the counters of rows never updated.
     */
    public void updateProjectsInBackground(final String callChain, final CommandSender.Result result, final String tag) {
        AppLog.writeToLog(tag, "updateProjectsInBackground: " + callChain);
        threadUpdateProject = performOnBackgroundThread(() -> {
            try {
                fetchAndUpdateProjects(callChain + ", ProjectManager.updateProjectsInBackground");
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                m_exception = e;
            }
            // failed is decided before postAction, so sync_date and the broadcasts follow the same
            // outcome the result sees.
            boolean failed = m_exception != null;
            if (!failed) {
                // the last full sync, which the morning-sync check and AutoSync compare with
                Components.sharedProject().getPreferences().putDate("sync_date", new Date());
            }
            postAction(result);
            User user = Components.sharedProject().getUserManager().getActiveUser();
            if (!failed && user != null) {
                // The count is taken on the worker thread. The broadcasts carry indexes 0 to count
                // - 1, with no project ids.
                int count = Components.sharedProject().getDatabase().find("Project", "user_id=?",
                        new String[]{String.valueOf(user.getIntValue("id"))}).size();
                // Sent from the main thread behind the result, so that they reach the list it
                // rebuilt once laid out, and again as the next screen starts, so that they also
                // reach the list the result opens (after login).
                CommandSender.Result needUpdate = new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) {
                        for (int index = 0; index < count; index++) {
                            Intent intent = new Intent("needUpdateProject");
                            intent.putExtra("index", index);
                            LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void OnError(Exception e) {
                    }
                };
                runInMain(needUpdate);
                Components.sharedProject().getBackgroundManager().regAction(needUpdate);
            }
        });
    }

    /**
     * Reloads the widget list of the project, then sends "didReportsUpdated".
     */
    public void updateReportsBackground(Project project) {
        updateReports(project, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(new Intent("didReportsUpdated"));
            }

            @Override
            public void OnError(Exception e) {
                AppLog.writeErrorToLog(TAG, e);
            }
        });
    }

    /**
     * Periods, allowed statuses and, with updateForms, the forms of one project.
     */
    public void updateProjectInBackground(final Project project, final boolean updateForms, final CommandSender.Result result) {
        // m_exception is set only on error. The result reads it on the main thread after
        // postAction.
        threadUpdateProject = performOnBackgroundThread(() -> updateProject(project, updateForms, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                postAction(result);
            }

            @Override
            public void OnError(Exception e) {
                m_exception = e;
                postAction(result);
            }
        }));
    }

    public void updateProjectPeriodsInBackground(final Project project, final CommandSender.Result result) {
        performOnBackgroundThread(() -> {
            // Cleared so the result sees only this run's error.
            m_exception = null;
            try {
                updateProjectPeriods(project);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                m_exception = e;
            }
            postAction(result);
        });
    }

    /**
     * "GetProjectMarkerSettings": the reply ({isLayerVisible, isLayerExpanded, markerSettings})
     * is stored in Project.markersSettings with the layer shown, since it is asked for when the
     * layer is switched on.
     */
    public void updateMarkerSettings(final Project project, final CommandSender.Result result) {
        Components.sharedProject().getServerManager().updateMarkerSettings(project, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) throws Exception {
                JSONObject settings = (JSONObject) data;
                // The reply object itself is changed and stored.
                settings.put("isLayerVisible", true);
                // Defaults to an empty array so readers of markersSettings always find the key.
                if (!settings.has("markerSettings")) {
                    settings.put("markerSettings", new JSONArray());
                }
                project.setStringValue("markersSettings", settings.toString());
                project.save();
                // result runs on the main thread. Its OnError is used only for request failures.
                runInMain(result);
            }

            @Override
            public void OnError(Exception e) {
                runInMainError(e, result);
            }
        });
    }

    /**
     * Refreshes the form counters of one project; the project counts as updating meanwhile and
     * "updateProjectUpdating" tells the list when it is done.
     */
    public void updateProjectNumbersBackground(final Project project) {
        // Marked before the worker starts, so the list shows the project as updating at once.
        // finished() clears it on both paths.
        addUpdatingProject(project);
        performOnBackgroundThread(() -> updateProjectNumbersBackground(project, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                finished();
            }

            @Override
            public void OnError(Exception e) {
                AppLog.writeErrorToLog(TAG, e);
                finished();
            }

            void finished() {
                removeUpdatingProject(project);
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(new Intent("updateProjectUpdating"));
            }
        }));
    }
}
