package com.teltaren.client.main.project;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormComment;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsManager extends BaseManager {
    /**
     * False when the form is not found or its StatusId is 1; any other status allows comments.
     */
    public Boolean canShowComments(int i) {
        ProjectForm findFormByFormId;
        int intValue = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        return ((findFormByFormId = Components.sharedProject().getDatabaseHelper().findFormByFormId(intValue, i)) == null || findFormByFormId.getIntValue("StatusId") == 1) ? false : true;
    }

    /**
     * Returns the newest comment for the form unless the active user wrote it; a missing UserId
     * counts as empty, so it never matches a user id.
     */
    public ProjectFormComment commentToAnswer(int i) {
        int intValue = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        Vector<DBBase> find = Components.sharedProject().getDatabase().find("ProjectFormComment", String.format(Locale.US, "project_id=%d and form_id=%d order by DateComment desc", Integer.valueOf(intValue), Integer.valueOf(i)), null);
        if (!find.isEmpty()) {
            ProjectFormComment projectFormComment = (ProjectFormComment) find.get(0);
            String stringValue = projectFormComment.getStringValue("UserId");
            if (stringValue == null) {
                stringValue = "";
            }
            User activeUser = Components.sharedProject().getUserManager().getActiveUser();
            // With no active user the newest comment is always returned.
            if (activeUser == null || !stringValue.equals(activeUser.getStringValue("userId"))) {
                return projectFormComment;
            }
            return null;
        }
        return null;
    }

    /**
     * m_exception is cleared before the worker starts so an earlier error is not reported for this
     * call.
     */
    public void updateComments(final int i, final CommandSender.Result result) {
        this.m_exception = null;
        Components.startThread(() -> updateCommentsInBackground(i, result));
    }

    public void addComment(final Project project, final int i, final int i2, final boolean z, final String str, final String str2, final Integer num, final CommandSender.Result result) {
        this.m_exception = null;
        Components.startThread(() -> addCommentInBackground(project, i, i2, z, str, str2, num, result));
    }

    /**
     * Errors are logged and stored in m_exception, and postAction runs either way so the callback
     * always fires.
     */
    void updateCommentsInBackground(int i, CommandSender.Result result) {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        try {
            updateComments(activeProject, i);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            this.m_exception = e;
        }
        postAction(result);
    }

    void addCommentInBackground(Project project, int i, int i2, boolean z, String str, String str2, Integer num, CommandSender.Result result) {
        try {
            addComment(project, i, i2, z, str, str2, num);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            this.m_exception = e;
        }
        postAction(result);
    }

    /**
     * Blocks the calling thread until the server callback releases the semaphore, then rethrows
     * any error recorded meanwhile. Do not call on the main thread.
     */
    public void updateComments(Project project, int i) throws Exception {
        Semaphore semaphore = new Semaphore(0);
        updateComments(semaphore, project, i);
        semaphore.acquire();
        if (this.m_exception != null) {
            throw this.m_exception;
        }
    }

    public void addComment(Project project, int i, int i2, boolean z, String str, String str2, Integer num) throws Exception {
        Semaphore semaphore = new Semaphore(0);
        addComment(semaphore, project, i, i2, z, str, str2, num);
        semaphore.acquire();
        if (this.m_exception != null) {
            throw this.m_exception;
        }
    }

    void updateComments(final Semaphore semaphore, final Project project, final int i) {
        Components.sharedProject().getServerManager().updateComments(Components.sharedProject().getUserManager().token(), project.getIntValue("project_id"), i, new CommandSender.Result() {
            @Override
            public void OnResult(Object obj) throws Exception {
                CommentsManager.this.updateComments(semaphore, project, i, obj);
            }

            @Override
            public void OnError(Exception exc) {
                CommentsManager.this.handleError(semaphore, null, exc);
            }
        });
    }

    /**
     * After a successful add the comment list is reloaded, and the semaphore is released only when
     * that reload finishes.
     */
    void addComment(final Semaphore semaphore, final Project project, final int i, int i2, boolean z, String str, String str2, Integer num) {
        Components.sharedProject().getServerManager().addComment(Components.sharedProject().getUserManager().token(), project.getIntValue("project_id"), i, i2, project.getIntValue("roleId"), z, str, str2, num, new CommandSender.Result() {
            @Override
            public void OnResult(Object obj) {
                CommentsManager.this.updateComments(semaphore, project, i);
            }

            @Override
            public void OnError(Exception exc) {
                CommentsManager.this.handleError(semaphore, null, exc);
            }
        });
    }

    /**
     * Replaces the local comments for this form with the server list; an empty list leaves the
     * stored rows untouched.
     */
    void updateComments(Semaphore semaphore, Project project, int i, Object obj) throws Exception {
        JSONArray jSONArray = ((JSONObject) obj).getJSONArray("Comments");
        if (jSONArray.length() > 0) {
            int intValue = project.getIntValue("project_id");
            // Deleting first removes comments the server no longer returns, so the lookup below
            // usually finds nothing and adds a new row.
            Components.sharedProject().getDatabase().executeSQL(String.format(Locale.US, "delete from ProjectFormComment where project_id=%d and form_id=%d", Integer.valueOf(intValue), Integer.valueOf(i)));
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i2);
                // upload_status 1 marks the row as coming from the server.
                jSONObject.put("upload_status", 1);
                int i3 = jSONObject.getInt("IdComment");
                Vector<DBBase> find = Components.sharedProject().getDatabase().find("ProjectFormComment", String.format(Locale.US, "project_id=%d and IdComment=%d", Integer.valueOf(intValue), Integer.valueOf(i3)), null);
                ProjectFormComment projectFormComment = !find.isEmpty() ? (ProjectFormComment) find.get(0) : (ProjectFormComment) Components.sharedProject().getDatabase().addItem("ProjectFormComment");
                projectFormComment.setIntValue("project_id", intValue);
                projectFormComment.setIntValue("form_id", i);
                copyObject(jSONObject, projectFormComment);
                projectFormComment.save();
            }
        }
        // If parsing or saving throws, this release is skipped and the semaphore is left for the
        // error path to release.
        semaphore.release();
    }

    public void addCommentInDB(int i, int i2, JSONObject jSONObject) throws JSONException {
        ProjectFormComment projectFormComment = (ProjectFormComment) Components.sharedProject().getDatabase().addItem("ProjectFormComment");
        projectFormComment.setIntValue("project_id", i);
        projectFormComment.setIntValue("form_id", i2);
        copyObject(jSONObject, projectFormComment);
        projectFormComment.save();
    }
}
