package com.teltaren.client.main;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

/**
 * Analytics of the active project: reloads its widget list and asks the server how many forms the
 * current filter finds.
 */
public class AnaliticManager extends BaseManager {
    private static final String TAG = "AnaliticManager";

    /**
     * Reloads the widget list, then sends "didReportsUpdated" (afterRefresh rebuilds the pages)
     * before the result is delivered on the main thread.
     */
    public void update(final CommandSender.Result result, final boolean afterRefresh) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project == null) {
            runInMain(result);
            return;
        }
        Components.sharedProject().getReportManager().updateProjectReportsNew(null, project, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                Intent intent = new Intent("didReportsUpdated");
                intent.putExtra("afterRefresh", afterRefresh);
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                runInMain(result);
            }

            @Override
            public void OnError(Exception e) {
                AppLog.writeErrorToLog(TAG, e);
                runInMainError(e, result);
            }
        });
    }

    /**
     * "GetProjectFormsCountAnalytic" for the project's period, role and saved filters; the reply
     * object reaches result on the main thread.
     */
    public void getFilteredCount(Project project, final CommandSender.Result result) {
        Components.sharedProject().getServerManager().updateAnalitic(project.getIntValue("project_id"),
                project.getIntValue("current_period_id"), project.getIntValue("roleId"),
                Components.sharedProject().getFilterManager().getFilters(project, -1), new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) {
                        runInMain(result, data);
                    }

                    @Override
                    public void OnError(Exception e) {
                        runInMainError(e, result);
                    }
                });
    }
}
