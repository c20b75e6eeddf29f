package com.teltaren.client.main.project.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectTask;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.components.PreferencesData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server side of the tasks. The requests block the calling thread (TaskManager starts the
 * threads) and store what the server answers:
 * GetTaskList {"Array":[task]}, GetTaskInfo {"TradePoints":[…], "Users":[…], "Links":[{LinkName,
 * Path, IsAnketa, TradePointId, UserId}]}, GetUsersForTask and GetTradePointsForTask
 * {"Array":[…]}, AddTask {"Id"}.
 */
public class TaskManagerImpl extends BaseManager {
    private static final String TAG = "TaskManagerImpl";

    /**
     * Server references of the files sent by the last uploadFiles, for the request that follows.
     */
    final ArrayList<String> m_uploadedLinks = new ArrayList<>();

    String token() {
        return Components.sharedProject().getUserManager().token();
    }

    SQLiteDatabase db() throws Exception {
        return Components.sharedProject().getDatabase().findDB();
    }

    /**
     * "GetTaskList" of one type (0 mine, 1 to me, 2 subordinates, filtered by the chosen role and
     * user) within the date filter; replaces the stored server tasks of that type.
     */
    protected void updateTasks(final Project project, final int taskType, final CommandSender.Result result) {
        resetError();
        final int projectId = project.getIntValue("project_id");
        boolean subordinates = taskType == Constants.TASK_TYPE_SUB;
        // The semaphore has no permits, so acquire below blocks until a callback releases it.
        // Every callback path ends in sem.release or handleError(sem, …).
        final Semaphore sem = new Semaphore(0);
        // The dates come from the project passed in, not the active one. Role and user filters are
        // -1 unless the type is subordinates.
        Components.sharedProject().getServerManager().updateProjectTasks(token(), projectId, String.valueOf(taskType), null,
                dayWithOffset(project, "current_task_start_day_offset", false),
                dayWithOffset(project, "current_task_end_day_offset", true), null,
                subordinates ? PreferencesData.getFilterTaskUserRole() : -1,
                subordinates ? PreferencesData.getFilterTaskUserId() : -1,
                new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) throws Exception {
                        try {
                            storeTasks(projectId, taskType, ((JSONObject) data).getJSONArray("Array"));
                        } catch (Exception e) {
                            handleError(sem, result, e);
                            return;
                        }
                        // the caller gets the server's reply, e.g. the subordinates filter counts its tasks
                        sem.release();
                        // The semaphore is released before OnResult runs, so the thread blocked in
                        // updateTasks may continue while the caller's OnResult is still running.
                        if (result != null) result.OnResult(data);
                    }

                    @Override
                    public void OnError(Exception e) {
                        handleError(sem, result, e);
                    }
                });
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            // The interruption is stored rather than rethrown. The thrown InterruptedException has
            // already cleared the thread's interrupt flag.
            m_exception = e;
        }
    }

    void storeTasks(int projectId, int taskType, JSONArray array) throws Exception {
        // Only server tasks (Id > 0) of this type are deleted. Local tasks with a negative Id
        // survive a refresh.
        db().execSQL("delete from ProjectTask where project_id=? and type=? and Id>0", new Object[]{projectId, taskType});
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            ProjectTask task = (ProjectTask) Components.sharedProject().getDatabase().addItem("ProjectTask");
            // copyObject runs first, so the fields set after it override anything the server item
            // carried under the same names. A missing Required becomes false.
            copyObject(item, task);
            task.setIntValue("project_id", projectId);
            task.setIntValue("type", taskType);
            task.setIntValue("creating", 0);
            task.setBooleanValue("Required", item.optBoolean("Required"));
            task.save();
        }
    }

    protected void updateTasksDetailsForMerchandiser(Project project, int taskId, CommandSender.Result result) {
        try {
            // accUserId is null here. The caller's OnResult is wrapped separately so that its
            // exception goes to its own OnError.
            fetchTaskInfo(project.getIntValue("project_id"), taskId, null);
        } catch (Exception e) {
            result.OnError(e);
            return;
        }
        try {
            result.OnResult(null);
        } catch (Exception e) {
            result.OnError(e);
        }
    }

    /**
     * Loads the details of the first task; the list tab's type and the answering user come in the
     * status and comment arguments. An error is left in m_exception.
     */
    protected void updateTaskDetails(int projectId, ArrayList<Integer> taskIds, int status, String comment) throws InterruptedException {
        // taskIds must not be empty, because get(0) throws outside the try. Only the first id is
        // fetched.
        AppLog.writeToLog(TAG, String.format(Locale.getDefault(), "updateTaskDetails task: %d, type: %d", taskIds.get(0), status));
        try {
            fetchTaskInfo(projectId, taskIds.get(0), comment);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            m_exception = e;
        }
    }

    /**
     * "GetTaskInfo": replaces the task's trade points, users and server links. Attachments not yet
     * uploaded stay.
     */
    void fetchTaskInfo(final int projectId, final int taskId, String accUserId) throws Exception {
        // Anonymous classes can only capture effectively final locals, so a one-element array
        // carries the error back. Writes made before release are visible after acquire returns.
        final Exception[] error = new Exception[1];
        final Semaphore sem = new Semaphore(0);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(taskId);
        Components.sharedProject().getServerManager().updateTaskDetails(token(), projectId, ids, accUserId, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                try {
                    storeTaskInfo(projectId, taskId, (JSONObject) data);
                } catch (Exception e) {
                    error[0] = e;
                }
                // The release happens even when storing failed, so acquire never waits forever on
                // that path.
                sem.release();
            }

            @Override
            public void OnError(Exception e) {
                error[0] = e;
                sem.release();
            }
        });
        sem.acquire();
        if (error[0] != null) {
            throw error[0];
        }
    }

    void storeTaskInfo(int projectId, int taskId, JSONObject data) throws Exception {
        Object[] key = new Object[]{projectId, taskId};
        db().execSQL("delete from ProjectTaskTradePoint where project_id=? and task_id=?", key);
        db().execSQL("delete from ProjectTaskUser where project_id=? and task_id=?", key);
        // Only server links are deleted. Attachments still waiting to upload (is_local_file=1) are
        // kept.
        db().execSQL("delete from ProjectTaskLink where project_id=? and task_id=? and is_local_file=0", key);
        JSONArray points = data.optJSONArray("TradePoints");
        // optJSONArray gives null for a missing key, and the null check in the loop condition
        // treats that as an empty list.
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject item = points.getJSONObject(i);
            ProjectTaskTradePoint point = (ProjectTaskTradePoint) Components.sharedProject().getDatabase().addItem("ProjectTaskTradePoint");
            copyObject(item, point);
            point.setIntValue("project_id", projectId);
            point.setIntValue("task_id", taskId);
            // A missing Fields becomes "" through optString.
            point.setStringValue("search_string", item.optString("Fields").toLowerCase());
            point.save();
        }
        JSONArray users = data.optJSONArray("Users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject item = users.getJSONObject(i);
            ProjectTaskUser user = (ProjectTaskUser) Components.sharedProject().getDatabase().addItem("ProjectTaskUser");
            copyObject(item, user);
            user.setIntValue("project_id", projectId);
            user.setIntValue("task_id", taskId);
            user.setStringValue("UserId", item.optString("UserId"));
            user.setStringValue("search_string", (item.optString("FullName") + " " + item.optString("Email")).toLowerCase());
            user.save();
        }
        JSONArray links = data.optJSONArray("Links");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject item = links.getJSONObject(i);
            ProjectTaskLink link = (ProjectTaskLink) Components.sharedProject().getDatabase().addItem("ProjectTaskLink");
            link.setIntValue("project_id", projectId);
            link.setIntValue("task_id", taskId);
            link.setIntValue("trade_point_id", item.optInt("TradePointId"));
            // A missing id becomes 0 through optInt. 0 is also the value uploadFiles uses for "no
            // trade point" or "no user".
            link.setIntValue("user_id", item.optInt("UserId"));
            link.setStringValue("LinkName", item.optString("LinkName"));
            link.setStringValue("Path", item.optString("Path"));
            link.setIntValue("IsAnketa", item.optInt("IsAnketa"));
            link.setIntValue("is_local_file", 0);
            link.save();
        }
    }

    /**
     * Uploads the attachments not yet sent, of the task itself (task given) or of the answer row
     * (tradePoint or user given). The server references are kept for the following request; a
     * failed upload is left in m_exception and stops the loop.
     */
    protected void uploadFiles(ProjectTaskTradePoint tradePoint, ProjectTaskUser user, ProjectTask task, int taskId) throws InterruptedException {
        resetError();
        m_uploadedLinks.clear();
        // The row only decides the project and task id. The link filter uses the trade point and
        // user ids whenever they are given, and 0 otherwise.
        DBBase row = task != null ? task : (tradePoint != null ? tradePoint : user);
        if (row == null) {
            return;
        }
        int projectId = row.getIntValue("project_id");
        // A task row carries its own Id. An answer row points to its task through task_id.
        int linkTaskId = task != null ? task.getIntValue("Id") : row.getIntValue("task_id");
        Vector<DBBase> links = Components.sharedProject().getDatabase().find("ProjectTaskLink",
                "project_id=? and task_id=? and trade_point_id=? and user_id=? and is_local_file=1", new String[]{
                        String.valueOf(projectId), String.valueOf(linkTaskId),
                        String.valueOf(tradePoint != null ? tradePoint.getIntValue("Id") : 0),
                        String.valueOf(user != null ? user.getIntValue("Id") : 0)});
        // HTTP uploads are authorised by the user id, not by the socket token.
        String userId = Components.sharedProject().getUserManager().getActiveUser().getStringValue("userId");
        for (DBBase item : links) {
            final ProjectTaskLink link = (ProjectTaskLink) item;
            final String path = link.getStringValue("Path");
            // An empty LinkName falls back to the file name of Path. That name is saved on the
            // link after a successful upload.
            final String name = link.getStringValue("LinkName").isEmpty() ? new File(path).getName() : link.getStringValue("LinkName");
            final Semaphore sem = new Semaphore(0);
            Components.sharedProject().getServerManager().uploadLink(userId, projectId, linkTaskId, path, name,
                    link.getIntValue("IsAnketa"), "Task", new CommandSender.Result() {
                        @Override
                        public void OnResult(Object data) throws Exception {
                            // References are appended in the order the links were found.
                            m_uploadedLinks.add(String.valueOf(data));
                            link.setStringValue("LinkName", name);
                            // Each link is marked as uploaded as soon as it succeeds. A retry then
                            // skips it, and the next storeTaskInfo may replace it.
                            link.setIntValue("is_local_file", 0);
                            link.save();
                            release(sem, null);
                        }

                        @Override
                        public void OnError(Exception e) {
                            handleError(sem, null, e);
                        }
                    });
            sem.acquire();
            // The loop stops at the first failure. Links sent before it stay marked, and their
            // references stay in m_uploadedLinks.
            if (m_exception != null) {
                return;
            }
        }
    }

    /**
     * "AddTask" with the chosen trade point or user ids (files) and the uploaded attachments. The
     * local task (negative Id) and its rows then take the id the server returns.
     */
    protected void saveTask(int taskId, ProjectTask task, ArrayList<String> files) throws Exception {
        // A failure left by uploadFiles is thrown here before AddTask is sent.
        if (m_exception != null) {
            throw m_exception;
        }
        final int projectId = task.getIntValue("project_id");
        final int localId = task.getIntValue("Id");
        final Semaphore sem = new Semaphore(0);
        Components.sharedProject().getServerManager().addTask(token(), projectId, task.getStringValue("TaskName"), task.getStringValue("TaskSubject"),
                task.getDateValue("DateBegin"), task.getDateValue("DateEnd"), task.getDateValue("DateTaskEnd"),
                task.getIntValue("NoPoints") == 1, task.getIntValue("RoleId"), files, new ArrayList<>(m_uploadedLinks),
                task.getBooleanValue("Required"), new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) throws Exception {
                        int serverId = ((JSONObject) data).getInt("Id");
                        Object[] args = new Object[]{serverId, projectId, localId};
                        // The task and its child rows are all matched by the old negative Id, so
                        // the rows stay attached to the task under the server id. project_id
                        // limits the change to this project.
                        db().execSQL("update ProjectTask set Id=? where project_id=? and Id=?", args);
                        db().execSQL("update ProjectTaskTradePoint set task_id=? where project_id=? and task_id=?", args);
                        db().execSQL("update ProjectTaskUser set task_id=? where project_id=? and task_id=?", args);
                        db().execSQL("update ProjectTaskLink set task_id=? where project_id=? and task_id=?", args);
                        release(sem, null);
                    }

                    @Override
                    public void OnError(Exception e) {
                        handleError(sem, null, e);
                    }
                });
        sem.acquire();
        if (m_exception != null) {
            throw m_exception;
        }
    }

    /**
     * "GetUsersForTask": the first page of users of a role (passed as projectId), stored as
     * TaskUser rows of the active project.
     */
    protected void fetchUsers(Project project, int projectId, int taskId, String filter, final CommandSender.Result result) {
        final int project_id = project.getIntValue("project_id");
        // The caller passes the role id in the projectId parameter. The project id itself comes
        // from the project object.
        final int roleId = projectId;
        Components.sharedProject().getServerManager().fetchUsers(token(), project_id, roleId, taskId, filter, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) throws Exception {
                JSONArray array = ((JSONObject) data).getJSONArray("Array");
                // Only the users of this role are replaced. RoleId falls back to the requested
                // role when the item has none.
                db().execSQL("delete from TaskUser where project_id=? and RoleId=?", new Object[]{project_id, roleId});
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    db().execSQL("insert into TaskUser (project_id, Id, FIO, Email, RoleId, search_string) values (?, ?, ?, ?, ?, ?)",
                            new Object[]{project_id, item.getString("Id"), item.optString("FIO"), item.optString("Email"), item.optInt("RoleId", roleId),
                                    (item.optString("FIO") + " " + item.optString("Email")).toLowerCase()});
                }
                result.OnResult(null);
            }

            @Override
            public void OnError(Exception e) {
                result.OnError(e);
            }
        });
    }

    /**
     * "GetTradePointsForTask" for a role (passed as taskId), stored as TradePoint rows.
     */
    protected void fetchShopPoints(Project project, int taskId, final CommandSender.Result result) {
        final int projectId = project.getIntValue("project_id");
        Components.sharedProject().getServerManager().updateShopPoints(token(), projectId, taskId, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) throws Exception {
                JSONArray array = ((JSONObject) data).getJSONArray("Array");
                // All trade points of the project are replaced, whatever the role.
                db().execSQL("delete from TradePoint where project_id=?", new Object[]{projectId});
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    db().execSQL("insert into TradePoint (project_id, Id, Name, search_string) values (?, ?, ?, ?)",
                            new Object[]{projectId, item.getInt("Id"), item.optString("Name"), item.optString("Name").toLowerCase()});
                }
                result.OnResult(null);
            }

            @Override
            public void OnError(Exception e) {
                result.OnError(e);
            }
        });
    }

    /**
     * "AnswerTask" for the trade point or user row, with its comment, its last AnswerId and the
     * files uploaded just before; localPath carries the user the answer is for.
     */
    protected void addAnswerForTaskExecute(int projectId, int answerId, int answerType, int taskId, int status,
                                           ProjectTaskTradePoint tp, ProjectTaskUser user, String localPath, CommandSender.Result result) {
        // An earlier upload failure is reported without sending the answer.
        if (m_exception != null) {
            result.OnError(m_exception);
            return;
        }
        // The trade point takes precedence over the user, and the flag sent is 1 only for a trade
        // point. With neither given, an empty comment, id 0 and the answerId argument are sent.
        DBBase row = tp != null ? tp : user;
        ArrayList<Bundle> links = new ArrayList<>();
        for (String reference : m_uploadedLinks) {
            Bundle link = new Bundle();
            link.putString("Path", reference);
            links.add(link);
        }
        AppLog.writeToLog(TAG, String.format(Locale.getDefault(), "AnswerTask task: %d, status: %d, type: %d", taskId, status, answerType));
        Components.sharedProject().getServerManager().addTaskAnswer(token(), projectId, taskId,
                row != null ? row.getStringValue("Comment") : "", row != null ? row.getIntValue("Id") : 0, status,
                row != null ? row.getIntValue("AnswerId") : answerId, tp != null ? 1 : 0, links, localPath, result);
    }

    public Date findStartDate() {
        return dayWithOffset("current_task_start_day_offset", false);
    }

    public Date findEndDate() {
        return dayWithOffset("current_task_end_day_offset", true);
    }

    public void setStartDate(Date date) {
        setDayOffset("current_task_start_day_offset", date);
    }

    public void setEndDate(Date date) {
        setDayOffset("current_task_end_day_offset", date);
    }

    /**
     * The filter is kept on the active project as a day offset from today; the end date is the
     * last second of its day.
     */
    Date dayWithOffset(String column, boolean endOfDay) {
        return dayWithOffset(Components.sharedProject().getUserManager().getActiveProject(), column, endOfDay);
    }

    /** The filter's day of the given project: at login the project being synced is not yet the active one. */
    Date dayWithOffset(Project project, String column, boolean endOfDay) {
        Calendar calendar = startOfDay(new Date());
        // A null project gives offset 0, which is today.
        calendar.add(Calendar.DAY_OF_YEAR, project != null ? project.getIntValue(column) : 0);
        if (endOfDay) {
            // The result is start of day plus 86399 seconds. For example, offset 2 gives the day
            // after tomorrow at 23:59:59.
            calendar.add(Calendar.SECOND, 24 * 60 * 60 - 1);
        }
        return calendar.getTime();
    }

    void setDayOffset(String column, Date date) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        // Without an active project, the date is dropped.
        if (project == null) {
            return;
        }
        // Rounding absorbs days of 23 or 25 hours. For example, three days across a
        // daylight-saving change is 255600000 ms, which is 2.958 days and rounds to 3.
        long days = Math.round((startOfDay(date).getTimeInMillis() - startOfDay(new Date()).getTimeInMillis()) / 86400000.0);
        project.setIntValue(column, (int) days);
        project.save();
    }

    static Calendar startOfDay(Date date) {
        // This uses the default time zone and locale, so "today" is the device's local day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
