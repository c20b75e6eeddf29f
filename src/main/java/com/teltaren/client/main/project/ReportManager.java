package com.teltaren.client.main.project;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectWidgets;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

import java.util.concurrent.Semaphore;

/**
 * Loads the widget list of a project ("GetProjectWidgetList") and keeps it as JSON in
 * ProjectWidgets, where the analytics screen reads it.
 */
public class ReportManager extends BaseManager {
    private static final String TAG = "ReportManager";

    /**
     * Asynchronous; sem is released when the list is stored or the request failed.
     */
    public void updateProjectReportsNew(final Semaphore sem, final Project project) {
        // No result callback; only sem reports the outcome.
        updateProjectReportsNew(sem, project, null);
    }

    public void updateProjectReportsNew(final Semaphore sem, final Project project, final CommandSender.Result result) {
        final int projectId = project.getIntValue("project_id");
        Components.sharedProject().getServerManager().updateProjectReportsNew(Components.sharedProject().getUserManager().token(), projectId,
                new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) throws Exception {
                        try {
                            // Delete, then insert, keeps at most one row per project. If the
                            // insert fails after the delete, the project has no row until the next
                            // successful load.
                            Components.sharedProject().getDatabase().findDB().execSQL(
                                    "delete from ProjectWidgets where project_id=?", new Object[]{projectId});
                            ProjectWidgets widgets = (ProjectWidgets) Components.sharedProject().getDatabase().addItem("ProjectWidgets");
                            widgets.setIntValue("project_id", projectId);
                            // The whole reply is stored as its JSON text.
                            widgets.setStringValue("iframe", data.toString());
                            widgets.save();
                        } catch (Exception e) {
                            handleError(sem, result, e);
                            // Returns so sem is released once, through handleError only.
                            return;
                        }
                        release(sem, result);
                    }

                    @Override
                    public void OnError(Exception e) {
                        handleError(sem, result, e);
                    }
                });
    }
}
