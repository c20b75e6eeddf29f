package com.teltaren.client.main.project;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectTest;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tests and surveys of the active project ("GetTestingInfo", reply {"Array":[{IsOpros, TestName,
 * Url}]}), stored as ProjectTest rows.
 */
public class TestManager extends BaseManager {
    private static final String TAG = "TestManager";

    /**
     * The outcome is the local broadcast "didTestsUpdated", with an "error" extra on failure.
     */
    public void updateTestInBackground() {
        // The active project is read on the new thread when it runs, not at the call.
        Components.startThread(() -> {
            final Project project = Components.sharedProject().getUserManager().getActiveProject();
            if (project == null) {
                // With no active project, no "didTestsUpdated" is sent.
                return;
            }
            final int projectId = project.getIntValue("project_id");
            Components.sharedProject().getServerManager().updateTests(Components.sharedProject().getUserManager().token(), projectId, 0,
                    new CommandSender.Result() {
                        @Override
                        public void OnResult(Object data) {
                            try {
                                JSONArray array = ((JSONObject) data).getJSONArray("Array");
                                // Old rows are deleted before the new ones are added. A failure
                                // midway leaves a partial list and sends the error broadcast.
                                deleteTests(projectId);
                                for (int i = 0; i < array.length(); i++) {
                                    ProjectTest test = (ProjectTest) Components.sharedProject().getDatabase().addItem("ProjectTest");
                                    test.setIntValue("project_id", projectId);
                                    copyObject(array.getJSONObject(i), test);
                                    test.save();
                                }
                            } catch (Exception e) {
                                // Routed through OnError so the failure is logged and broadcast
                                // with its message.
                                OnError(e);
                                return;
                            }
                            // Stored per project, e.g. project 17 gives "test_project_id17". It is
                            // written only after all rows are saved.
                            Components.sharedProject().getPreferences().putDate(String.format(Locale.getDefault(), "test_project_id%d", projectId), new Date());
                            sendUpdated(null);
                        }

                        @Override
                        public void OnError(Exception e) {
                            AppLog.writeErrorToLog(e);
                            sendUpdated(e.getLocalizedMessage());
                        }
                    });
        });
    }

    /**
     * Clears only the active project's tests.
     */
    public void clear() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            deleteTests(project.getIntValue("project_id"));
        }
    }

    /**
     * Errors are logged and not thrown, so callers go on.
     */
    void deleteTests(int projectId) {
        try {
            Components.sharedProject().getDatabase().findDB().execSQL("delete from ProjectTest where project_id=?", new Object[]{projectId});
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
        }
    }

    void sendUpdated(String error) {
        Intent intent = new Intent("didTestsUpdated");
        if (error != null) {
            intent.putExtra("error", error);
        }
        LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
    }
}
