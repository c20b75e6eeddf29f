/*
 * Keeps the local ProjectFormComment rows of a form in step with the server and answers two
 * questions about them for the active project. Each public call that takes a Result starts a
 * thread that runs the blocking variant, stores any failure in the shared m_exception and then
 * passes the Result to postAction. A blocking variant starts a server request with a zero-permit
 * Semaphore and waits on it. The reply callback saves the fetched comments and releases the
 * semaphore, while errors go to handleError with the same semaphore. Adding a comment re-fetches
 * the form's comments on success.
 */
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
     * Returns false when the active project has no such form or when its StatusId is 1. Any other
     * status, for example 2, gives true.
     */
    public Boolean canShowComments(int formId) {
        ProjectForm form;
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        return ((form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, formId)) == null || form.getIntValue("StatusId") == 1) ? false : true;
    }

    /**
     * Takes the newest comment by DateComment and returns it when its author differs from the
     * active user or when no user is active. A null author id is replaced before the comparison so
     * that equals cannot fail. Returns null when the form has no comments or when the newest one
     * is the user's own.
     */
    public ProjectFormComment commentToAnswer(int formId) {
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        Vector<DBBase> comments = Components.sharedProject().getDatabase().find("ProjectFormComment", String.format(Locale.US, "project_id=%d and form_id=%d order by DateComment desc", Integer.valueOf(projectId), Integer.valueOf(formId)), null);
        if (!comments.isEmpty()) {
            ProjectFormComment projectFormComment = (ProjectFormComment) comments.get(0);
            String authorId = projectFormComment.getStringValue("UserId");
            if (authorId == null) {
                authorId = "";
            }
            User activeUser = Components.sharedProject().getUserManager().getActiveUser();
            if (activeUser == null || !authorId.equals(activeUser.getStringValue("userId"))) {
                return projectFormComment;
            }
            return null;
        }
        return null;
    }

    /**
     * m_exception is cleared before the thread starts because the blocking path reports failure
     * through it. It is one field shared by both operations.
     */
    public void updateComments(final int formId, final CommandSender.Result result) {
        this.m_exception = null;
        Components.startThread(() -> updateCommentsInBackground(formId, result));
    }

    public void addComment(final Project project, final int formId, final int parentId, final boolean isOnCompletion, final String comment, final String rejectReasons, final Integer rejectByClient, final CommandSender.Result result) {
        this.m_exception = null;
        Components.startThread(() -> addCommentInBackground(project, formId, parentId, isOnCompletion, comment, rejectReasons, rejectByClient, result));
    }

    /**
     * Uses the project that is active when the thread runs, not when the call was made. postAction
     * is reached whether or not the update failed.
     */
    void updateCommentsInBackground(int formId, CommandSender.Result result) {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        try {
            updateComments(activeProject, formId);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            this.m_exception = e;
        }
        postAction(result);
    }

    void addCommentInBackground(Project project, int formId, int parentId, boolean isOnCompletion, String comment, String rejectReasons, Integer rejectByClient, CommandSender.Result result) {
        try {
            addComment(project, formId, parentId, isOnCompletion, comment, rejectReasons, rejectByClient);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            this.m_exception = e;
        }
        postAction(result);
    }

    /**
     * acquire blocks until something releases the semaphore handed to the request. Only then is
     * m_exception checked and rethrown.
     */
    public void updateComments(Project project, int formId) throws Exception {
        Semaphore semaphore = new Semaphore(0);
        updateComments(semaphore, project, formId);
        semaphore.acquire();
        if (this.m_exception != null) {
            throw this.m_exception;
        }
    }

    public void addComment(Project project, int formId, int parentId, boolean isOnCompletion, String comment, String rejectReasons, Integer rejectByClient) throws Exception {
        Semaphore semaphore = new Semaphore(0);
        addComment(semaphore, project, formId, parentId, isOnCompletion, comment, rejectReasons, rejectByClient);
        semaphore.acquire();
        if (this.m_exception != null) {
            throw this.m_exception;
        }
    }

    /**
     * The result path stores the comments and releases the semaphore. The error path hands the
     * semaphore to handleError.
     */
    void updateComments(final Semaphore semaphore, final Project project, final int formId) {
        Components.sharedProject().getServerManager().updateComments(Components.sharedProject().getUserManager().token(), project.getIntValue("project_id"), formId, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) throws Exception {
                CommentsManager.this.updateComments(semaphore, project, formId, result);
            }

            @Override
            public void OnError(Exception error) {
                CommentsManager.this.handleError(semaphore, null, error);
            }
        });
    }

    /**
     * Sends the project's roleId with the comment. On success the semaphore is not released here;
     * it is passed to a fresh fetch, so the waiting caller returns only after the form's comments
     * have been stored again.
     */
    void addComment(final Semaphore semaphore, final Project project, final int formId, int parentId, boolean isOnCompletion, String comment, String rejectReasons, Integer rejectByClient) {
        Components.sharedProject().getServerManager().addComment(Components.sharedProject().getUserManager().token(), project.getIntValue("project_id"), formId, parentId, project.getIntValue("roleId"), isOnCompletion, comment, rejectReasons, rejectByClient, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                CommentsManager.this.updateComments(semaphore, project, formId);
            }

            @Override
            public void OnError(Exception error) {
                CommentsManager.this.handleError(semaphore, null, error);
            }
        });
    }

    /**
     * An empty Comments array leaves the stored rows untouched. Otherwise every row for this
     * project and form is deleted first, so comments gone from the server also vanish locally.
     * Each received comment is marked upload_status 1 and written over a surviving row with the
     * same IdComment in the project, such as one stored under another form, or into a new row.
     */
    void updateComments(Semaphore semaphore, Project project, int formId, Object result) throws Exception {
        JSONArray comments = ((JSONObject) result).getJSONArray("Comments");
        if (comments.length() > 0) {
            int projectId = project.getIntValue("project_id");
            Components.sharedProject().getDatabase().executeSQL(String.format(Locale.US, "delete from ProjectFormComment where project_id=%d and form_id=%d", Integer.valueOf(projectId), Integer.valueOf(formId)));
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                comment.put("upload_status", 1);
                int commentId = comment.getInt("IdComment");
                Vector<DBBase> rows = Components.sharedProject().getDatabase().find("ProjectFormComment", String.format(Locale.US, "project_id=%d and IdComment=%d", Integer.valueOf(projectId), Integer.valueOf(commentId)), null);
                ProjectFormComment projectFormComment = !rows.isEmpty() ? (ProjectFormComment) rows.get(0) : (ProjectFormComment) Components.sharedProject().getDatabase().addItem("ProjectFormComment");
                projectFormComment.setIntValue("project_id", projectId);
                projectFormComment.setIntValue("form_id", formId);
                copyObject(comment, projectFormComment);
                projectFormComment.save();
            }
        }
        // Released only after all rows are saved, which lets the waiting caller continue.
        semaphore.release();
    }

    /**
     * Always inserts a new row. Unlike the fetch path, it neither looks for an existing IdComment
     * nor sets upload_status.
     */
    public void addCommentInDB(int projectId, int formId, JSONObject comment) throws JSONException {
        ProjectFormComment projectFormComment = (ProjectFormComment) Components.sharedProject().getDatabase().addItem("ProjectFormComment");
        projectFormComment.setIntValue("project_id", projectId);
        projectFormComment.setIntValue("form_id", formId);
        copyObject(comment, projectFormComment);
        projectFormComment.save();
    }
}
