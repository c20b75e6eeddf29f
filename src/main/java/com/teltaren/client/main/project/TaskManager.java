/*
 * Keeps project tasks and their assignments in step between a server and the local database, and
 * handles task file downloads and answer submission. Most public methods start work on a worker
 * thread via Components.startThread. They then call inherited TaskManagerImpl methods such as
 * updateTasks, uploadFiles and addAnswerForTaskExecute. Outcomes go back through
 * CommandSender.Result callbacks, either via runInMain or postAction, or as local broadcasts such
 * as didTasksUpdated. Worker errors are kept in the inherited m_exception field, one slot that all
 * these methods read and write. Local assignment edits replace rows by deleting and then
 * inserting, and each saved answer re-checks whether the whole task can be closed.
 */
package com.teltaren.client.main.project;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectTask;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.main.project.impl.TaskManagerImpl;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.components.PreferencesData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager extends TaskManagerImpl {
    private static final String TAG = TaskManager.class.getName();

    Boolean m_lock = false;

    public void setLock(Boolean value) {
        m_lock = value;
    }

    /**
     * Refreshes tasks of one type on a worker thread. It calls runQueryTaskAnswers on the query
     * manager first, then fetches tasks of taskType.getValue() with no callback, but only when an
     * active project exists and its roleId is not 6. The outcome runInMain delivers is then passed
     * unchanged to rootResult when rootResult is non-null.
     */
    public void updateTasksInBackground(final ProjectTasksActivity.TaskType taskType, final CommandSender.Result rootResult) {
        AppLog.writeToLog(TAG, "updateTasksInBackground");
        Components.startThread(() -> {
            Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

            Components.sharedProject().getQueryManager().runQueryTaskAnswers();
            if (activeProject != null) {
                // With roleId 6, or with no active project, no fetch happens, but the runInMain
                // step below still runs.
                if (activeProject.getIntValue("roleId") != 6) {
                    updateTasks(activeProject, taskType.getValue(), null);
                }
            }
            runInMain(new CommandSender.Result() {
                @Override
                public void OnResult(Object response) throws Exception {
                    if (rootResult != null) {
                        rootResult.OnResult(response);
                    }
                }

                @Override
                public void OnError(Exception e) {
                    if (rootResult != null) {
                        rootResult.OnError(e);
                    }
                }
            });
        });
    }

    /**
     * Runs a full refresh on a worker thread, handling task types 1, 0 and 2 in that order. Type 1
     * is fetched for every role. With roleId 6, types 0 and 2 are skipped; instead, each stored
     * ProjectTask of the project with a positive Id has its details loaded one at a time.
     * Afterwards the refresh time is stored under a per-project preference key and a
     * didTasksUpdated broadcast is sent, carrying an error extra when the runInMain step reports
     * failure.
     */
    public void updateTasksInBackground(final CommandSender.Result rootResult) {
        AppLog.writeToLog(TAG, "updateTasksInBackground2 OnSuccess");
        Components.startThread(() -> {
            Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

            Components.sharedProject().getQueryManager().runQueryTaskAnswers();

            updateTasks(activeProject, 1, null);

            if (activeProject.getIntValue("roleId") != 6) {
                updateTasks(activeProject, 0, null);
            } else {
                // Reads the ProjectTask rows stored locally for this project; rows with negative
                // Ids, which createTask assigns, are skipped by the check below.
                Vector<DBBase> vectorOfProjectTasks = Components.sharedProject().getDatabase().find("ProjectTask",
                        String.format(Locale.US, "project_id=%d", activeProject.getIntValue("project_id")), null
                );

                for (int i = 0; i < vectorOfProjectTasks.size(); i++) {
                    ProjectTask ptask = (ProjectTask) vectorOfProjectTasks.get(i);

                    int taskId = ptask.getIntValue("Id");

                    if (taskId > 0) {
                        // A semaphore with zero permits turns the asynchronous detail request into
                        // a blocking step: acquire waits until either callback releases it, so
                        // tasks are handled strictly one after another on this worker thread. An
                        // error only sets m_exception, and the loop goes on with the next task.
                        final Semaphore sem1 = new Semaphore(0);
                        updateTasksDetailsForMerchandiser(activeProject, taskId, new CommandSender.Result() {
                            @Override
                            public void OnResult(Object response) {
                                AppLog.writeToLog(TAG, "updateTasksInBackground2_2 OnSuccess");
                                sem1.release();
                            }

                            @Override
                            public void OnError(Exception e) {
                                AppLog.writeToLog(TAG, "updateTasksInBackground2_2 OnError");
                                m_exception = e;
                                sem1.release();
                            }
                        });

                        try {
                            // If the wait is interrupted, the exception is only logged and the
                            // loop moves to the next task.
                            sem1.acquire();
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }

            if (activeProject.getIntValue("roleId") != 6) {
                updateTasks(activeProject, 2, null);
            }

            // The key embeds the project id, so for project 42 the time is stored under
            // task_project_id42.
            Components.sharedProject().getPreferences().putDate(String.format(Locale.getDefault(), "task_project_id%d", activeProject.getIntValue("project_id")), new Date());

            runInMain(new CommandSender.Result() {
                @Override
                public void OnResult(Object response) throws Exception {
                    // Receivers of didTasksUpdated get the broadcast before rootResult is called.
                    Intent intent = new Intent("didTasksUpdated");
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);

                    if (rootResult != null) {
                        rootResult.OnResult(response);
                    }
                }

                @Override
                public void OnError(Exception e) {
                    String errorDescription = e.getLocalizedMessage();

                    // Failure uses the same action and adds the localized message as the error
                    // extra, so one receiver handles both outcomes.
                    Intent intent = new Intent("didTasksUpdated");
                    intent.putExtra("error", errorDescription);
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);

                    if (rootResult != null) {
                        rootResult.OnError(e);
                    }
                }
            });
        });
    }

    /**
     * Fetches type 1 tasks and, on success, starts detail loading for every stored task through
     * the one-argument updateTasksDetailsForMerchandiser. An error passed to the callback is kept
     * in m_exception and rethrown after updateTasks returns.
     */
    public void updateTasks(final Project project) throws Exception {
        updateTasks(project, 1, new CommandSender.Result() {
            @Override
            public void OnResult(Object response) {
                try {
                    updateTasksDetailsForMerchandiser(project);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void OnError(Exception e) {
                m_exception = e;
            }
        });

        if (m_exception != null) {
            throw m_exception;
        }
    }

    /**
     * Starts one detail request for each stored ProjectTask with a positive Id. Each request is
     * wrapped in Observable.fromCallable and subscribed on the io scheduler, so the requests can
     * run at the same time and this method returns without waiting for them. Results are only
     * logged. The callable returns true because RxJava's fromCallable needs a non-null value.
     */
    void updateTasksDetailsForMerchandiser(final Project project) {
        Vector<DBBase> vectorOfProjectTasks = Components.sharedProject().getDatabase().find("ProjectTask",
                String.format(Locale.US, "project_id=%d", project.getIntValue("project_id")), null
        );

        for (int i = 0; i < vectorOfProjectTasks.size(); i++) {
            ProjectTask ptask = (ProjectTask) vectorOfProjectTasks.get(i);

            final int taskId = ptask.getIntValue("Id");

            if (taskId > 0) {
                Observable.fromCallable(() -> {
                    updateTasksDetailsForMerchandiser(project, taskId, new CommandSender.Result() {
                        @Override
                        public void OnResult(Object response) {
                            Log.d("myLogs", "updateTasksDetailsForMerchandiser_OnResult");
                        }

                        @Override
                        public void OnError(Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            Log.d("myLogs", "updateTasksDetailsForMerchandiser_OnError");
                        }
                    });
                    return true;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }
        }
    }

    /**
     * Fetches type 2 tasks on a worker thread and forwards the outcome to rootResult, which is
     * dereferenced and so must be non-null. When the active project's roleId is 6, nothing is
     * fetched and rootResult is not called.
     */
    public void updateSubTasksInBackground(final CommandSender.Result rootResult) {
        Components.startThread(() -> {
            Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

            if (activeProject.getIntValue("roleId") != 6) {
                updateTasks(activeProject, 2, new CommandSender.Result() {
                    @Override
                    public void OnResult(Object response) {
                        // If the caller's OnResult throws, the same callback's OnError receives
                        // that exception.
                        try {
                            rootResult.OnResult(response);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);

                            rootResult.OnError(e);
                        }
                    }

                    @Override
                    public void OnError(Exception e) {
                        m_exception = e;
                        rootResult.OnError(e);
                    }
                });
            }
        });
    }

    /**
     * Chains two refreshes: first it calls updateTaskRoles on the form manager, the same call
     * fetchTaskRolesInBackground makes, and then it loads users through fetchUsersInBackground,
     * which reports to the listener. The listener gets false if the role update throws. When
     * canUpdateRoles() is false, the listener gets true at once on the calling thread and nothing
     * is fetched.
     */
    public void fetchRolesInBackground(final ProjectTasksActivity.OnLoadRolesAndUserListener listener) {
        if (PreferencesData.canUpdateRoles()) {
            Components.startThread(() -> {
                Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

                try {
                    Components.sharedProject().getFormManager().updateTaskRoles(activeProject);

                    // Starts a further worker thread, so the listener is called from there, or
                    // from this thread when users may not be updated.
                    fetchUsersInBackground(listener);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);

                    listener.onLoad(false);
                }
            });
        } else {
            listener.onLoad(true);
            AppLog.writeToLog(TAG, "fetchRolesInBackground threadService not exists, =(");
        }
    }

    /**
     * Works like fetchRolesInBackground without the user step. The listener gets true after
     * updateTaskRoles succeeds, false if it throws, and true at once on the calling thread when
     * canUpdateTaskRoles() is false.
     */
    public void fetchTaskRolesInBackground(final ProjectTasksActivity.OnLoadRolesAndUserListener listener) {
        if (PreferencesData.canUpdateTaskRoles()) {
            Components.startThread(() -> {
                Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

                try {
                    Components.sharedProject().getFormManager().updateTaskRoles(activeProject);

                    listener.onLoad(true);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);

                    listener.onLoad(false);
                }
            });
        } else {
            listener.onLoad(true);
            AppLog.writeToLog(TAG, "fetchTaskRolesInBackground threadService not exists, =(");
        }
    }

    /**
     * Refreshes users through the form manager on its own worker thread. The listener gets true on
     * success or when canUpdateUsers() is false, and false when the update throws.
     */
    private void fetchUsersInBackground(final ProjectTasksActivity.OnLoadRolesAndUserListener listener) {
        if (PreferencesData.canUpdateUsers()) {
            Components.startThread(() -> {
                Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

                try {
                    Components.sharedProject().getFormManager().updateUsers(activeProject);

                    listener.onLoad(true);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);

                    listener.onLoad(false);
                }
            });
        } else {
            listener.onLoad(true);
            AppLog.writeToLog(TAG, "fetchUsersInBackground threadService not exists, =(");
        }
    }

    /**
     * Runs the blocking updateTaskDetails overload on a worker thread. Only InterruptedException
     * is caught here, and postAction(rootResult) runs after the attempt whether it succeeded or
     * not.
     */
    public void updateTaskDetails(final int projectId, final ArrayList<Integer> taskIds, final int status, final String comment, final CommandSender.Result rootResult) {
        // Reset on the calling thread before the worker starts, so an error left by an earlier
        // call is not carried into this one.
        m_exception = null;

        Components.startThread(() -> {
            try {
                updateTaskDetails(projectId, taskIds, status, comment);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);

                m_exception = e;
            }
            postAction(rootResult);
        });
    }

    /**
     * Uploads the task's pending files before saving it; an interrupted upload reports through
     * postAction and skips the save. The taskId and the files list go to the inherited
     * three-argument saveTask, and any exception it throws is stored in m_exception before
     * postAction runs.
     */
    public void saveTask(final int taskId, final ProjectTask task, final ArrayList<String> files, final CommandSender.Result rootResult) {
        m_exception = null;

        Components.startThread(() -> {
            try {
                uploadFiles(null, null, task, taskId);
            } catch (InterruptedException e) {
                m_exception = e;

                postAction(rootResult);

                return;
            }

            try {
                saveTask(taskId, task, files);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);

                m_exception = e;
            }

            postAction(rootResult);

        });

    }

    /**
     * Loads users for the task with the given filter on a worker thread and signals completion
     * with a didUpdateUsers broadcast, which carries an error extra on failure. The filter manager
     * is marked with setFormLoaded only on success.
     */
    public void fetchUsers(final int projectId, final int taskId, final String filter) {
        AppLog.writeToLog(TAG, "fetchUsers");
        Components.startThread(() -> {
            Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
            fetchUsers(activeProject, projectId, taskId, filter, new CommandSender.Result() {
                @Override
                public void OnResult(Object response) {
                    Intent intent = new Intent("didUpdateUsers");
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                    Components.sharedProject().getFilterManager().setFormLoaded();
                }

                @Override
                public void OnError(Exception e) {
                    String errorDescription = e.getLocalizedMessage();
                    Intent intent = new Intent("didUpdateUsers");
                    intent.putExtra("error", errorDescription);
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                }
            });
        });
    }

    /**
     * Loads trade points for the task on a worker thread and broadcasts didUpdateTradePoints, with
     * an error extra on failure; setFormLoaded is called only on success.
     */
    public void fetchShopPoints(final int taskId) {
        Components.startThread(() -> {
            Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
            fetchShopPoints(activeProject, taskId, new CommandSender.Result() {
                @Override
                public void OnResult(Object response) {
                    Intent intent = new Intent("didUpdateTradePoints");
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                    Components.sharedProject().getFilterManager().setFormLoaded();
                }

                @Override
                public void OnError(Exception e) {
                    String errorDescription = e.getLocalizedMessage();
                    Intent intent = new Intent("didUpdateTradePoints");
                    intent.putExtra("error", errorDescription);
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                }
            });
        });
    }

    /**
     * Replaces the trade points of a task in the active project. Every existing
     * ProjectTaskTradePoint row for the project and task is deleted, then one row is inserted per
     * id in array, with the id stored in the Id column. An empty list only clears the assignment,
     * duplicate ids give duplicate rows, and an exception from a later save stops the loop after
     * the delete has already run.
     */
    public void saveTradePoints(int taskId, ArrayList<Integer> array) throws Exception {
        Log.d("myLogs", "deleteProjectTaskTradePoint_2");
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        Components.sharedProject().getDatabase().executeSQL(
                String.format(Locale.US, "delete from ProjectTaskTradePoint where project_id=%d and task_id=%d", projectId, taskId)
        );

        for (int i = 0; i < array.size(); i++) {
            int tradePointId = array.get(i);

            ProjectTaskTradePoint ptt = (ProjectTaskTradePoint) Components.sharedProject().getDatabase().addItem("ProjectTaskTradePoint");
            ptt.setIntValue("project_id", projectId);
            ptt.setIntValue("task_id", taskId);
            ptt.setIntValue("Id", tradePointId);
            ptt.save();
        }
    }

    /**
     * Replaces user assignments with the same delete-then-insert steps; user ids are strings kept
     * in the UserId column.
     */
    public void saveUsers(int taskId, ArrayList<String> array) throws Exception {
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        Components.sharedProject().getDatabase().executeSQL(
                String.format(Locale.US, "delete from ProjectTaskUser where project_id=%d and task_id=%d", projectId, taskId)
        );

        for (int i = 0; i < array.size(); i++) {
            String userId = array.get(i);

            ProjectTaskUser ptu = (ProjectTaskUser) Components.sharedProject().getDatabase().addItem("ProjectTaskUser");
            ptu.setIntValue("project_id", projectId);
            ptu.setIntValue("task_id", taskId);
            ptu.setStringValue("UserId", userId);
            ptu.save();
        }
    }

    /**
     * Deletes the trade point rows for an explicit project id, whereas saveTradePoints uses the
     * active project; SQL errors are logged and not rethrown.
     */
    public void clearTradePoint(int projectId, int taskId) {
        try {
            Components.sharedProject().getDatabase().executeSQL(
                    String.format(Locale.US, "delete from ProjectTaskTradePoint where project_id=%d and task_id=%d", projectId, taskId)
            );
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes the user assignment rows for the given project and task; errors are logged and not
     * rethrown.
     */
    public void clearUsers(int projectId, int taskId) {
        try {
            Components.sharedProject().getDatabase().executeSQL(
                    String.format(Locale.US, "delete from ProjectTaskUser where project_id=%d and task_id=%d", projectId, taskId)
            );
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Records a link to a local file for the whole task: trade_point_id and user_id are 0 and
     * is_local_file is 1, and the row is saved before it is returned.
     */
    public ProjectTaskLink addLink(int projectId, ProjectTask task, String path) {
        ProjectTaskLink ptl = (ProjectTaskLink) Components.sharedProject().getDatabase().addItem("ProjectTaskLink");
        ptl.setIntValue("project_id", projectId);
        ptl.setIntValue("task_id", task.getIntValue("Id"));
        ptl.setStringValue("Path", path);
        ptl.setIntValue("trade_point_id", 0);
        ptl.setIntValue("user_id", 0);
        ptl.setIntValue("is_local_file", 1);
        ptl.save();

        return ptl;
    }

    /**
     * Records a link to a local file tied to one trade point and one user of the task; the row is
     * saved before it is returned.
     */
    public ProjectTaskLink addLink(int projectId, int taskId, int tradePointId, int userId, String path) {
        ProjectTaskLink ptl = (ProjectTaskLink) Components.sharedProject().getDatabase().addItem("ProjectTaskLink");
        ptl.setIntValue("project_id", projectId);
        ptl.setIntValue("task_id", taskId);
        ptl.setIntValue("trade_point_id", tradePointId);
        ptl.setIntValue("user_id", userId);
        ptl.setIntValue("is_local_file", 1);
        ptl.setStringValue("Path", path);
        ptl.save();

        return ptl;
    }

    /**
     * Downloads uri on a worker thread into the app's file directory, moves the file with
     * saveFileToPublicFolder and passes the resulting path to postAction. On any exception, result
     * stays null and m_exception is set. With a non-empty path the local file is the app directory
     * plus "/" plus path; otherwise the URL's last segment is used.
     */
    public void downloadFile(final Uri uri, final String path, final CommandSender.Result rootResult) {
        m_exception = null;

        Components.startThread(() -> {
            String result = null;
            try {
                String fileUrl = uri.toString();

                // lastIndexOf returns the position of the slash, so fileName keeps its leading
                // slash, as in /doc.pdf for a URL ending in /a/doc.pdf. A URL with no slash gives
                // -1 and substring throws, which ends in m_exception.
                String fileName = fileUrl.substring(fileUrl.lastIndexOf("/"));

                fileName = Utils.getFilePath(OApplication.getAppContext()) + (!path.isEmpty() ? "/" + path : fileName);

                File file = new File(fileName);

                URL url=new URL(fileUrl);
                // Rebuilding through the multi-argument java.net.URI constructor quotes characters
                // that are illegal in a URL, so a space in the path becomes %20 before the
                // connection is opened.
                URI uri1=new URI(url.getProtocol(),url.getUserInfo(),url.getHost(),url.getPort(),url.getPath(),url.getQuery(),url.getRef());
                url=uri1.toURL();

                fileUrl = url.toString();

                InputStream inputStream = new URL(fileUrl).openConnection().getInputStream();

                OutputStream outputStream = new FileOutputStream(file);

                copyStream(inputStream, outputStream);

                inputStream.close();
                outputStream.close();

                // result becomes the public path, or the app-directory path if that copy fails, or
                // only the file name if no folder could be used.
                result = saveFileToPublicFolder(fileName);
            } catch (Exception e) {
                m_exception = e;
            }

            postAction(rootResult, result);
        });
    }

    /**
     * True only when the storage state is MEDIA_MOUNTED, which Android reports for storage that
     * can be read and written.
     */
    boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Copies in buffers of 5 * 1024 = 5120 bytes until read reports end of stream with -1. Neither
     * stream is closed here; callers close them.
     */
    void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int BUFFER_SIZE = 5 * 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        for (int len = inputStream.read(buffer); len > 0; len = inputStream.read(buffer)) {
            outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Moves sourceFilePath into a fixed subfolder of the first location where that folder exists
     * or can be made. The order is: the external storage root while it is mounted, then the system
     * root directory, then the public Documents directory. It returns the destination path on
     * success. If the copy throws IOException, it returns sourceFilePath and the source file
     * stays. If no folder was available, it returns only the bare file name.
     */
    String saveFileToPublicFolder(String sourceFilePath) {
        int pos = sourceFilePath.lastIndexOf("/");

        String fileName = sourceFilePath.substring(pos + 1);
        String destinationFile = "";

        boolean status = false;

        if (isExternalStorageWritable()) {
            File root = new File(Environment.getExternalStorageDirectory() + "/Optimum");

            boolean rootCreated = true;

            if (!root.exists()) {
                // mkdir creates only the last path element, so a missing parent makes it fail and
                // the next location is tried.
                rootCreated = root.mkdir();
            }

            if (rootCreated) {
                destinationFile = root.getPath() + File.separator + fileName;
                status = true;
            }
        }

        if (!status) {
            File root = new File(Environment.getRootDirectory() + "/Optimum");

            boolean rootCreated = true;

            if (!root.exists()) {
                rootCreated = root.mkdir();
            }

            if (rootCreated) {
                destinationFile = root.getPath() + File.separator + fileName;
                status = true;
            }
        }

        if (!status) {
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Optimum");

            boolean rootCreated = true;

            if (!root.exists()) {
                rootCreated = root.mkdir();
            }

            if (rootCreated) {
                destinationFile = root.getPath() + File.separator + fileName;
                status = true;
            }
        }

        if (status) {
            int num = 1;
            try {
                // Append a counter to the name until it no longer clashes with an existing file
                while (true) {
                    File file = new File(destinationFile);
                    if (!file.exists()) {
                        break;
                    }

                    AppLog.writeToLog("myLog", "destinationFile_" + destinationFile);

                    String path = "";

                    // Each pass rebuilds the name from the original fileName, not from the
                    // previous candidate. So report.pdf is tried as report1.pdf, then report2.pdf,
                    // and never as report12.pdf.
                    pos = destinationFile.lastIndexOf("/");
                    if (pos > 0) {
                        path = destinationFile.substring(0, pos);
                    }

                    String name = "";

                    pos = fileName.lastIndexOf(".");
                    if (pos > 0) {
                        name = fileName.substring(0, pos);
                    }

                    // ext keeps its dot, for example .pdf, so no separator is added between the
                    // counter and the extension.
                    String ext = sourceFilePath.substring(sourceFilePath.lastIndexOf("."));

                    destinationFile = path + File.separator + name + String.format(Locale.getDefault(), "%d", num++) + "" + ext;
                }
                InputStream inputStream = new FileInputStream(sourceFilePath);
                // Passing false for append overwrites the file, though the loop above has already
                // picked a path that did not exist.
                FileOutputStream outputStream = new FileOutputStream(destinationFile, false);

                copyStream(inputStream, outputStream);

                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return sourceFilePath;
            } finally {
                Log.d("myLogs", "TaskManager.saveFileToPublicFolder_finally");
            }

            // The source file is deleted only after the copy above has completed; when the copy
            // fails, the source file is kept and its path is returned.
            File file = new File(sourceFilePath);
            boolean deleted = file.delete();

            // A failed delete is only logged; the path of the copy is still returned.
            if (deleted) {
                Log.d(TAG, "Файл удален");
            } else {
                Log.e(TAG, "Ошибка при удалении файла");
            }

            return destinationFile;
        }

        return fileName;
    }

    /**
     * Sets Status 3 and DateTaskEnd to now on the local task once every assignment row has Status
     * 1. Trade point rows take precedence: if any exist, only they are checked and user rows are
     * ignored. With no trade points the user rows decide, and with neither the task is left
     * unchanged. For example, trade point statuses 1, 1, 0 leave the task as it is, while 1, 1, 1
     * close it.
     */
    void finishTask(int projectId, int taskId) {
        Vector<DBBase> users =
                Components.sharedProject().getDatabase().find("ProjectTaskUser",
                        String.format(Locale.US, "project_id=%d and task_id=%d",
                                projectId,
                                taskId
                        ), null
                );

        Vector<DBBase> tradePoints =
                Components.sharedProject().getDatabase().find("ProjectTaskTradePoint",
                        String.format(Locale.US, "project_id=%d and task_id=%d",
                                projectId,
                                taskId
                        ), null
                );

        if (!tradePoints.isEmpty()) {
            boolean isReady = true;
            for (int i = 0; i < tradePoints.size(); i++) {
                ProjectTaskTradePoint obj = (ProjectTaskTradePoint) tradePoints.get(i);
                int state = obj.getIntValue("Status");
                if (state != 1) {
                    isReady = false;
                }
            }
            // The task is looked up after the scan; if no local row matches, nothing is saved.
            ProjectTask projectTask = Components.sharedProject().getDatabaseHelper().findTaskByTaskId(projectId, taskId);
            if (isReady && projectTask != null) {
                projectTask.setIntValue("Status", 3);
                projectTask.setDateValue("DateTaskEnd", new Date());

                projectTask.save();
            }
        } else {
            if (!users.isEmpty()) {
                boolean isReady = true;
                for (int i = 0; i < users.size(); i++) {
                    ProjectTaskUser obj = (ProjectTaskUser) users.get(i);
                    int state = obj.getIntValue("Status");
                    if (state != 1) {
                        isReady = false;
                    }
                }

                if (isReady) {
                    ProjectTask taskLocal = Components.sharedProject().getDatabaseHelper().findTaskByTaskId(projectId, taskId);
                    if (taskLocal != null) {
                        taskLocal.setIntValue("Status", 3);
                        taskLocal.setDateValue("DateTaskEnd", new Date());

                        taskLocal.save();
                    }
                }
            }
        }
    }

    /**
     * Creates a local ProjectTask with a negative temporary Id taken from the tmp_task_id
     * preference counter. An unset counter reads as 0 and is treated as 1, and the counter is
     * incremented before the row is saved. The first call gives Id -1 and stores 2; the next gives
     * -2. The detail-loading loops skip these rows through their taskId > 0 checks.
     */
    public ProjectTask createTask() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");

        int tmpTaskId = Components.sharedProject().getPreferences().getInt("tmp_task_id");
        if (tmpTaskId == 0) {
            tmpTaskId = 1;
        }

        Components.sharedProject().getPreferences().putInt("tmp_task_id", tmpTaskId + 1);

        ProjectTask task = (ProjectTask) Components.sharedProject().getDatabase().addItem("ProjectTask");

        task.setStringValue("UserCreate", Components.sharedProject().getUserManager().getActiveUser().getStringValue("name"));
        task.setIntValue("creating", 1);
        task.setIntValue("project_id", projectId);
        task.setIntValue("Id", -tmpTaskId);
        task.setIntValue("type", 0);
        task.save();

        Log.d("myLogs", "createTask_" + (-tmpTaskId));
        return task;
    }

    /**
     * Applies an answer's outcome to the assignment row given, preferring the trade point row; the
     * user row is ignored when a trade point row is present. With a server response, AnswerId is
     * read from the JSONObject, and getInt throws JSONException if it is missing. With a null
     * response, as on the offline path, only Status is saved. finishTask then re-checks the task
     * in every case, even when both rows are null.
     */
    void saveAnswerResult(int projectId, int taskId, int status, ProjectTaskTradePoint pttpRow, ProjectTaskUser ptuRow, Object response) throws JSONException {
        if (pttpRow != null) {
            pttpRow.setIntValue("Status", status);

            if (response != null) {
                int answerId = ((JSONObject) response).getInt("AnswerId");
                pttpRow.setIntValue("AnswerId", answerId);
            }

            pttpRow.save();
        } else if (ptuRow != null) {
            ptuRow.setIntValue("Status", status);

            if (response != null) {
                int answerId = ((JSONObject) response).getInt("AnswerId");
                ptuRow.setIntValue("AnswerId", answerId);
            }

            ptuRow.save();
        }

        finishTask(projectId, taskId);
    }

    /**
     * Looks up both assignment rows by id and sends the answer straight to the server with no
     * local path, without the connectivity check the nine-argument overload makes.
     */
    public void addAnswerForTask(int projectId, int answerId, int answerType, int taskId, int status, int tradePointId, int userId, final CommandSender.Result rootResult) {
        ProjectTaskTradePoint pttpRow = Components.sharedProject().getDatabaseHelper().findProjectTaskTradePoint(projectId, taskId, tradePointId);
        ProjectTaskUser ptuRow = Components.sharedProject().getDatabaseHelper().findProjectTaskUser(projectId, taskId, userId);

        addAnswerForTaskToServer(projectId, answerId, answerType, taskId, status, pttpRow, ptuRow, null, rootResult);
    }

    /**
     * Uploads pending files for the given rows first, passing a null task and an id of -1, then
     * submits the answer. On success it saves the row status and AnswerId and re-checks task
     * completion before postAction. An interrupted upload skips submission and goes straight to
     * postAction. m_exception is not cleared here; the nine-argument addAnswerForTask clears it
     * before calling.
     */
    public void addAnswerForTaskToServer(
            final int project_id,
            final int answerId,
            final int answerType,
            final int task_id,
            final int status,
            final ProjectTaskTradePoint tradePoint,
            final ProjectTaskUser user,
            String localPath,
            final CommandSender.Result rootResult) {

        Log.d("myLogs", "addAnswerForTaskToServer");
        Components.startThread(() -> {
            try {
                uploadFiles(tradePoint, user, null, -1);
            } catch (InterruptedException e) {
                m_exception = e;

                postAction(rootResult);

                return;
            }

            addAnswerForTaskExecute(project_id, answerId, answerType, task_id, status, tradePoint, user, localPath, new CommandSender.Result() {

                @Override
                public void OnResult(Object response) throws Exception {
                    saveAnswerResult(project_id, task_id, status, tradePoint, user, response);

                    postAction(rootResult);
                }

                @Override
                public void OnError(Exception e) {
                    m_exception = e;

                    postAction(rootResult);
                }

            });
        });
    }

    /**
     * Picks offline or online submission from isInternetAvailable. Offline, the answer goes to the
     * query manager's addTaskAnswer using the rows' Id values, or 0 for a null row, and the local
     * row is updated with a null response, so only Status changes. A failure in addTaskAnswer is
     * recorded, but the local save still runs. Online, the work passes to addAnswerForTaskToServer
     * along with localPath.
     */
    public void addAnswerForTask(final int projectId,
                                 final int answerId,
                                 final int answerType,
                                 final int taskId,
                                 final int status,
                                 final ProjectTaskTradePoint pttpRow,
                                 final ProjectTaskUser ptuRow,
                                 String localPath,
                                 final CommandSender.Result rootResult) {

        m_exception = null;

        Log.d("myLogs", "addAnswerForTask");
        if (!Components.sharedProject().getServerManager().isInternetAvailable()) {
            Components.startThread(() -> {
                int pointId = 0;

                if (pttpRow != null) {
                    pointId = pttpRow.getIntValue("Id");
                }

                int userId = 0;
                if (ptuRow != null) {
                    userId = ptuRow.getIntValue("Id");
                }

                try {
                    Components.sharedProject().getQueryManager().addTaskAnswer(projectId, answerId, answerType, taskId, status, pointId, userId);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);

                    m_exception = e;
                }

                try {
                    saveAnswerResult(projectId, taskId, status, pttpRow, ptuRow, null);
                } catch (JSONException e) {
                    // The catch is needed only because saveAnswerResult declares JSONException;
                    // with a null response it reads no JSON.
                    m_exception = e;
                }

                postAction(rootResult);
            });
        } else {
            addAnswerForTaskToServer(projectId, answerId, answerType, taskId, status, pttpRow, ptuRow, localPath, rootResult);
        }
    }

}
