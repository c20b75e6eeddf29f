/*
 * Synchronizes the active user's projects between the server and the local database.
 * fetchAndUpdateProjects first runs fetchProjects, which clears dependent tables, upserts Project
 * rows from the server list and deletes rows no longer listed; updateProjects then walks the
 * stored projects and refreshes each one's periods, client status permissions and, depending on
 * role, materials, tasks, reports and forms. Server calls are callback-based, so each wrapper
 * creates a zero-permit Semaphore, gives it to the callback path and blocks in acquire, which
 * turns the asynchronous calls into sequential steps on the calling thread. The inherited
 * m_exception field is cleared at each entry point, checked after the waits and rethrown or passed
 * to the result callback.
 */
package com.teltaren.client.main.project.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormAllowStatusClient;
import com.teltaren.client.main.db.coredata.ProjectFormCount;
import com.teltaren.client.main.db.coredata.ProjectPeriod;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.components.PreferencesData;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectManagerImpl extends BaseManager {
    private static final String TAG = ProjectManagerImpl.class.getName();

    /**
     * Holds the projects currently being updated; Vector synchronizes each add, remove and get,
     * and membership is tested by the "id" field rather than by instance.
     */
    Vector<Project> m_activeUpdatingProjects = new Vector<>();

    protected void addUpdatingProject(Project project) {
        m_activeUpdatingProjects.add(project);
    }

    protected void removeUpdatingProject(Project project) {
        m_activeUpdatingProjects.remove(project);
    }

    /**
     * Linear scan that returns true on the first entry whose "id" equals the given project's "id",
     * so a different Project object for the same row still counts as updating.
     */
    public Boolean isProjectUpdating(Project project) {
        for (int index = 0; index < m_activeUpdatingProjects.size(); index++) {
            Project proj2 = m_activeUpdatingProjects.get(index);
            if (project.getIntValue("id") == proj2.getIntValue("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * fetchProjects blocks until the server list has been written, which updateProjects depends on
     * because it iterates the Project rows that loadProjects just saved.
     */
    protected void fetchAndUpdateProjects(String subject) throws Exception {
        m_exception = null;
        sendStatus(OApplication.string(R.string.update_projects));
        fetchProjects(subject + ", ProjectManagerImpl.fetchAndUpdateProjects");
        updateProjects();
    }

    /**
     * Runs the form count refresh synchronously, then reports the exception recorded during the
     * wait if there is one, or success with a null payload. Exceptions thrown directly are logged
     * and also sent to OnError.
     */
    protected void updateProjectNumbersBackground(final Project project, final CommandSender.Result result) {
        m_exception = null;
        try {
            updateProjectFormCounts(project);
            if (m_exception != null) {
                result.OnError(m_exception);
            } else {
                result.OnResult(null);
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            result.OnError(e);
        }
    }

    /**
     * Periods and client status permissions are fetched first, and m_exception is checked before
     * setupDefaultPeriod because that step reads the ProjectPeriod rows the first step writes.
     * Forms come last and only when updateForms is true.
     */
    protected void updateProject(Project project, Boolean updateForms, final CommandSender.Result result) {
        m_exception = null;
        try {
            updateProjectPeriods(project);
            updateProjectFormAllowStatusClient(project);

            int projectRoleId = project.getIntValue("roleId");

            if (m_exception != null) {
                result.OnError(m_exception);
                return;
            }

            // Covers the case where current_period_id is still 0 after the period refresh, for
            // example when the server returned no periods but rows for this project already exist.
            setupDefaultPeriod(project);

            // Only projects whose roleId is 6 also get materials and tasks refreshed.
            if (projectRoleId == 6) {
                Components.sharedProject().getMaterialsManager().updateMaterials(project);
                Components.sharedProject().getTaskManager().updateTasks(project);
            }

            updateForms(project, updateForms);

            if (m_exception != null) {
                result.OnError(m_exception);
            } else {
                result.OnResult(null);
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            result.OnError(e);
        }
    }

    /**
     * Both the status message and the form download are skipped when updateForms is false; a null
     * Boolean would throw at the unboxing in the if.
     */
    private void updateForms(Project project, Boolean updateForms) throws Exception {
        Log.d("myLogs", "updateForms" + updateForms);
        if (updateForms) {
            sendStatus(OApplication.string(R.string.receiving_forms));
            Components.sharedProject().getFormManager().updateForms(project);
        }
    }

    /**
     * For each stored project of the active user: set the current period to the highest stored
     * period id, request reports for role 6, run the per-project update and wait for it. The first
     * recorded error is thrown, so later projects in the list are not processed.
     */
    void updateProjects() throws Exception {
        DatabaseManager db = Components.sharedProject().getDatabase();

        User activeUser = Components.sharedProject().getUserManager().getActiveUser();

        Locale locale = Locale.US;
        // Locale.US keeps the %d digits ASCII, so the SQL filter stays valid on devices whose
        // default locale uses other digit forms.
        String filter = String.format(locale, "user_id=%d", activeUser.getIntValue("id"));

        Vector<DBBase> projects = db.find("Project", filter, null);
        for (int index = 0; index < projects.size(); index++) {
            boolean continueReports = false;
            Project project = (Project) projects.get(index);
            if (project != null) {
                Components.sharedProject().getProjectManager().setLastPeriod(project);
            }
            Semaphore sem = new Semaphore(0);
            if (project != null && project.getIntValue("roleId") == 6) {
                // For role 6, reports are requested and continueReports becomes true; that flag is
                // passed as updateForms, so forms are fetched only for these projects.
                Components.sharedProject().getProjectManager().updateReportsBackground(project);
                continueReports = true;
            }

            updateProject(sem, project, continueReports);


            // Blocks until the success or error callback of updateProject has handled the
            // semaphore.
            sem.acquire();

            if (m_exception != null) {
                throw m_exception;
            }
        }
    }

    /**
     * Adapts the callback form of updateProject to the semaphore pattern: success passes the
     * semaphore to release, and an error passes it with the exception to handleError, both
     * inherited from BaseManager.
     */
    void updateProject(final Semaphore sem, final Project project, final Boolean updateForms) {
        updateProject(project, updateForms, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) throws Exception {
                release(sem, null);
            }

            @Override
            public void OnError(Exception e) {
                handleError(sem, null, e);
            }
        });
    }

    /**
     * The subject is extended with this method's name before being sent, and the calling thread
     * waits in acquire until the server callback has handled the semaphore.
     */
    void fetchProjects(String subject) throws Exception {
        final Semaphore sem = new Semaphore(0);
        Log.d("myLogs", "СТАРТ_СИНХРЫ_fetchProjects");

        String userToken = Components.sharedProject().getUserManager().token();
        Components.sharedProject().getServerManager().fetchProjects(userToken, subject + ", ProjectManagerImpl.fetchProjects", new CommandSender.Result() {
            @Override
            public void OnResult(Object result) throws Exception {
                JSONObject obj = (JSONObject) result;

                // The server's DateNow string is stored unchanged as the project sync date.
                PreferencesData.setSyncProjectDate(obj.getString("DateNow"));
                JSONArray arr = obj.getJSONArray("Projects");
                // Order matters: dependent tables are emptied, then Project rows are upserted (the
                // Project table itself is kept, so local fields such as current_period_id and the
                // task day offsets survive), then rows missing from the list are deleted. release
                // is reached only if all three steps finish without throwing.
                clearDB();
                loadProjects(arr);
                AppLog.writeToLog("INFO", "fetchProjects_loadProjects_OK");
                removeOldProjects(arr);
                AppLog.writeToLog("INFO", "Снимаем блокировку потока fetchProjects_release_semaphore");
                release(sem, null);
            }

            @Override
            public void OnError(Exception e) {
                handleError(sem, null, e);
            }
        });
        AppLog.writeToLog("INFO", "fetchProjects_Блокируем поток синхронизации");
        sem.acquire();
        // An error recorded while waiting is rethrown here, so callers such as
        // fetchAndUpdateProjects stop before updateProjects runs.
        if (m_exception != null) {
            throw m_exception;
        }
    }

    /**
     * Empties the form, task, period, recognition and comment tables for all projects and users in
     * one transaction. If any delete throws, endTransaction runs without setTransactionSuccessful,
     * so SQLite rolls back every delete. The message is logged and not rethrown, and sync goes on
     * with the old rows.
     */
    void clearDB() throws Exception {
        Log.d(TAG, "Чистим_таблицы");
        SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();
        db.beginTransaction();

        try {
            db.execSQL("delete from TradePointField");
            db.execSQL("delete from TradePointForm");

            db.execSQL("delete from ProjectForm");
            db.execSQL("delete from ProjectFormValue");
            db.execSQL("delete from ProjectFormTableValue");

            db.execSQL("delete from ProjectFormStructure");
            db.execSQL("delete from ProjectFormTableStructure");

            db.execSQL("delete from ProjectTaskTradePoint");
            db.execSQL("delete from ProjectTask");
            db.execSQL("delete from ProjectTaskLink");

            db.execSQL("delete from ProjectPeriod");

            db.execSQL("delete from RecognizePanel");

            db.execSQL("delete from ProjectFormComment");

            // Marking the transaction successful before endTransaction is what makes the deletes
            // commit.
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            AppLog.writeToLog(TAG, e.getMessage());
            db.endTransaction();
        }
    }

    /**
     * For each JSON project, reads its fields, finds the Project row by project_id and the active
     * user's id or creates one, copies the fields and saves. It also records whether the list has
     * exactly one project and whether any project has an active work day setting.
     */
    void loadProjects(JSONArray array) throws Exception {
        DatabaseManager db = Components.sharedProject().getDatabase();
        User activeUser = Components.sharedProject().getUserManager().getActiveUser();
        Server activeServer = Components.sharedProject().getUserManager().getActiveServer();
        Components.sharedProject().getPreferences().putBoolean("projects_one", array.length() == 1);
        boolean hasWorkDaySetting = false;

        for (int index = 0; index < array.length(); index++) {
            JSONObject obj = (JSONObject) array.get(index);
            int projectId = obj.getInt("Id");
            int rangeGeolocation = obj.getInt("RangeGeolocation");
            // Booleans are stored as 1 or 0 ints; allowMobAlwaysLocationEnd is the only one kept
            // as a Boolean through setBooleanValue.
            int allowAnketas = obj.getBoolean("AllowAnketas") ? 1 : 0;
            int allowTestings = obj.getBoolean("AllowTestings") ? 1 : 0;
            int allowTasks = obj.getBoolean("AllowTasks") ? 1 : 0;
            int roleId = obj.getInt("RoleId");
            String roleName = obj.getString("RoleName");

            String name = obj.getString("Name");
            String status = obj.getString("Status");
            int allowMobAlwaysLocation = obj.getBoolean("AllowMobAlwaysLocation") ? 1 : 0;
            boolean allowMobAlwaysLocationEnd = obj.getBoolean("AllowMobAlwaysLocationEnd");
            int allowMobBgSync = obj.getBoolean("AllowMobBgSync") ? 1 : 0;
            int allowSuperTakeAnket = obj.getBoolean("AllowSuperTakeAnket") ? 1 : 0;
            int allowMobChangeAnketa = obj.getBoolean("AllowMobChangeAnketa") ? 1 : 0;
            int mobPhotoSize = obj.getInt("MobPhotoSize");
            int allowClientSeesAllStatuses = obj.getBoolean("AllowClientSeesAllStatuses") ? 1 : 0;
            int allowMobAccessGallery = obj.getBoolean("AllowMobAccessGallery") ? 1 : 0;
            int allowLearning = obj.getBoolean("AllowLearning") ? 1 : 0;
            int allowMapPoligon = obj.getBoolean("AllowMapPoligon") ? 1 : 0;

            // MustCommentAnketaWork and FillAnketsOutWorkDay may be absent and then default to 0.
            // The other keys are read with get, getInt, getBoolean or getString, which throw
            // JSONException when a key is missing and abort the whole load.
            int mustCommentAnketaWork = obj.has("MustCommentAnketaWork") ? (obj.getBoolean("MustCommentAnketaWork") ? 1 : 0) : 0;

            int dataPreCompletion = obj.getBoolean("DataPreCompletion") ? 1 : 0;
            int workDaySettingIsActive = obj.getBoolean("WorkDaySettingIsActive") ? 1 : 0;
            int workDaySettingIsVideoControl = obj.getBoolean("WorkDaySettingIsVideoControl") ? 1 : 0;
            int markersSettingsEnabled = obj.getBoolean("MarkersSettingsEnabled") ? 1 : 0;

            // A value that is not an Integer, such as JSON null, yields null, and the stored
            // column is then left unchanged.
            Integer workDaySettingVideoDuration = obj.get("WorkDaySettingVideoDuration") instanceof Integer
                ? obj.getInt("WorkDaySettingVideoDuration")
                : null;

            Integer workDayInterval = obj.get("WorkDayInterval") instanceof Integer
                ? obj.getInt("WorkDayInterval")
                : null;

            int fillAnketsOutWorkDay = obj.has("FillAnketsOutWorkDay") ? (obj.getBoolean("FillAnketsOutWorkDay") ? 1 : 0) : 0;

            String workDaySettingVideoMessage = obj.getString("WorkDaySettingVideoMessage");
            String projectGID = obj.getString("GID");
            // A JSON null logo becomes an empty string, which sends control to the download branch
            // below.
            String logoFileName = obj.isNull("SelectelLogo") ? "" : obj.getString("SelectelLogo");
            // A non-integer value, such as null, becomes a distance of 0.
            int workDayDistanceToStart = (obj.get("WorkDayDistanceToStart") instanceof Integer) ? obj.getInt("WorkDayDistanceToStart") : 0;
            int workDayDistanceToEnd = (obj.get("WorkDayDistanceToEnd") instanceof Integer) ? obj.getInt("WorkDayDistanceToEnd") : 0;
            String rolesSettings = obj.getString("RolesSettings");

            Locale locale = Locale.US;
            // Rows are matched on the server project id and the active user's id; only the first
            // match is updated.
            String filter = String.format(locale, "project_id=%d and user_id=%d", projectId,
                    activeUser.getIntValue("id"));

            Vector<DBBase> projects = db.find("Project", filter, null);
            Project project;
            if (projects.isEmpty()) {
                project = (Project) Components.sharedProject().getDatabase().addItem("Project");

                // Only newly created rows get the default task window of 30 days before to 30 days
                // after; existing rows keep their offsets.
                project.setIntValue("current_task_start_day_offset", -30);
                project.setIntValue("current_task_end_day_offset", 30);
            } else {
                project = (Project) projects.get(0);
            }

            project.setIntValue("project_id", projectId);
            project.setIntValue("user_id", activeUser.getIntValue("id"));
            project.setIntValue("RangeGeolocation", rangeGeolocation);
            project.setIntValue("allowAnketas", allowAnketas);
            project.setIntValue("allowTestings", allowTestings);
            project.setIntValue("allowTasks", allowTasks);
            project.setIntValue("roleId", roleId);
            project.setStringValue("roleName", roleName);
            project.setStringValue("name", name);
            project.setStringValue("status", status);
            project.setIntValue("allowMobAlwaysLocation", allowMobAlwaysLocation);
            project.setBooleanValue("allowMobAlwaysLocationEnd", allowMobAlwaysLocationEnd);
            project.setIntValue("allowMobBgSync", allowMobBgSync);
            project.setIntValue("allowSuperTakeAnket", allowSuperTakeAnket);
            project.setIntValue("allowMobChangeAnketa", allowMobChangeAnketa);
            project.setIntValue("mobPhotoSize", mobPhotoSize);
            project.setIntValue("allowClientSeesAllStatuses", allowClientSeesAllStatuses);
            project.setIntValue("allowMobAccessGallery", allowMobAccessGallery);
            project.setIntValue("aallowLearning", allowLearning);
            project.setIntValue("allowMapPoligon", allowMapPoligon);

            project.setIntValue("mustCommentAnketaWork", mustCommentAnketaWork);

            project.setIntValue("dataPreCompletion", dataPreCompletion);

            project.setIntValue("workDaySettingIsActive", workDaySettingIsActive);
            project.setIntValue("workDaySettingIsVideoControl", workDaySettingIsVideoControl);

            if (workDaySettingIsActive != 0) {
                hasWorkDaySetting = true;
            }
            if (workDaySettingVideoDuration != null) {
                project.setIntValue("workDaySettingVideoDuration", workDaySettingVideoDuration);
            }
            if (workDayInterval != null) {
                project.setIntValue("workDayInterval", workDayInterval);
            }
            project.setStringValue("workDaySettingVideoMessage", workDaySettingVideoMessage);
            // The previous GID is read before it is overwritten, so the download branch can tell
            // whether it changed.
            String currentGID = project.getStringValue("GID");
            project.setStringValue("GID", projectGID);

            // A non-empty logo name from the server is stored directly and nothing is downloaded.
            if (!logoFileName.isEmpty()) {
                Log.d(TAG, "selectelLogo_" + logoFileName);
                project.setStringValue("logo_filename", logoFileName);
            } else {
                try {
                    // the logo is downloaded only when the GID has changed
                    String fileName = null;
                    // The literal text "null" counts as having no GID. The comparison ignores
                    // case, so a stored GID "abc" and a new "ABC" count as equal and nothing is
                    // downloaded. A GID that does not start with "http" is put into a fixed
                    // download URL, and any other GID is used as the URL itself.
                    if (!projectGID.equalsIgnoreCase("null")) {
                        if ((currentGID == null) || (!currentGID.equalsIgnoreCase(projectGID))) {
                            String path = (!projectGID.startsWith("http"))
                                    ? String.format("https://drive.google.com/a/company.example/uc?id=%s", projectGID)
                                    : projectGID;
                            fileName = Components.sharedProject().getFileManager().downloadFileSynchronize(path);
                        }
                    }
                    if (fileName != null) {
                        project.setStringValue("logo_filename", fileName);
                    }
                } catch (SSLHandshakeException e) {
                    throw new Exception(OApplication.string(R.string.ssl_error));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            project.setIntValue("fillAnketsOutWorkDay", fillAnketsOutWorkDay);
            project.setIntValue("workDayDistanceToStart", workDayDistanceToStart);
            project.setIntValue("workDayDistanceToEnd", workDayDistanceToEnd);
            project.setStringValue("rolesSettings",rolesSettings);

            // Set to 1 only when an active server exists and its server_id equals a server id
            // constant from Constants; otherwise 0.
            int disableLocationPermission = (activeServer != null) && (activeServer.getIntValue("server_id") == Constants.GIRLFREND_SERVER_ID) ? 1 : 0;
            project.setIntValue("disableLocationPermission", disableLocationPermission);

            project.setIntValue("markersSettingsEnabled", markersSettingsEnabled);

            project.save();

        }
        // work_button_active is true only if at least one project in this list had
        // WorkDaySettingIsActive set.
        Components.sharedProject().getPreferences().putBoolean("work_button_active", hasWorkDaySetting);

        // If no project allows a work day but one is marked as started, it is ended in the
        // background with a callback that does nothing.
        if (!hasWorkDaySetting && PreferencesData.isWorkDayStarted()) {
            Components.sharedProject().getWorkManager().endWorkDayInBackground(() -> {});
        }

        // Runs after every row has been saved, so the active project is updated against the new
        // data.
        Components.sharedProject().getUserManager().updateActiveProject();

    }

    /**
     * First deletes Project rows that belong to other users; errors there are logged and ignored.
     * Then each row of the active user whose project_id is not among the array's Id values is
     * deleted. Example: array ids 5 and 8 with stored rows 5, 8 and 9 deletes only 9, and an empty
     * array deletes all of the user's projects. JSONException from reading the array propagates.
     */
    void removeOldProjects(JSONArray array) throws JSONException {
        User activeUser = Components.sharedProject().getUserManager().getActiveUser();

        try {
            Log.d("myLogs", "DELETE_FROM_PROJECT");
            // The user id is an int concatenated into the SQL, so it needs no quoting.
            String sqlDel = "delete from Project where user_id<>" + activeUser.getIntValue("id");
            Components.sharedProject().getDatabase().executeSQL(sqlDel);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Vector<DBBase> projects = Components.sharedProject().getDatabase().find("Project",
                "user_id=" + activeUser.getIntValue("id"), null);
        for (int pindex = 0; pindex < projects.size(); pindex++) {
            Project project = (Project) projects.get(pindex);

            boolean found = false;
            for (int index = 0; index < array.length(); index++) {
                JSONObject obj = (JSONObject) array.get(index);
                if (obj.getInt("Id") == project.getIntValue("project_id")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // удаляем если проект пропал из списка активных проектов
                deleteProject(project);
            }
        }
    }

    void deleteProject(Project project) {
        project.delete();
    }

    /**
     * Only when current_period_id is 0, picks the largest period_id stored for the project through
     * the descending order and the first row. Example: periods 3, 7 and 5 give 7. With no rows the
     * project is left unchanged.
     */
    void setupDefaultPeriod(Project project) {
        if (project.getIntValue("current_period_id") == 0) {
            int projectId = project.getIntValue("project_id");
            DatabaseManager db = Components.sharedProject().getDatabase();
            Locale locale = Locale.US;
            Cursor cursor = db.getCursor(String.format(locale,
                    "select period_id from ProjectPeriod where project_id=%d order by period_id desc", projectId));
            if (cursor.moveToFirst()) {
                int top_period_id = cursor.getInt(0);
                project.setIntValue("current_period_id", top_period_id);
                project.save();
            }
            cursor.close();
        }
    }

    /**
     * Runs the same query as setupDefaultPeriod but without the zero check, so any selected period
     * is replaced by the highest stored one. updateProjects calls it for every project before that
     * project's refresh.
     */
    public void setLastPeriod(Project project) {

        int projectId = project.getIntValue("project_id");
        DatabaseManager db = Components.sharedProject().getDatabase();
        Locale locale = Locale.US;
        Cursor cursor = db.getCursor(String.format(locale,
                "select period_id from ProjectPeriod where project_id=%d order by period_id desc", projectId));
        if (cursor.moveToFirst()) {
            int top_period_id = cursor.getInt(0);
            project.setIntValue("current_period_id", top_period_id);
            project.save();
        }
        cursor.close();

    }

    /**
     * Each blocking wrapper starts the server call with a zero-permit semaphore and waits in
     * acquire; none of them reads m_exception, so their callers must.
     */
    private void updateProjectFormCounts(Project project) throws InterruptedException {
        Semaphore sem = new Semaphore(0);
        updateProjectFormCounts(sem, project);
        sem.acquire();
    }

    protected void updateProjectPeriods(Project project) throws InterruptedException {
        Semaphore sem = new Semaphore(0);
        updateProjectPeriods(sem, project);
        sem.acquire();
    }

    /**
     * Returns right away with no server call unless roleId is 7 or Constants.isClientManager
     * accepts it.
     */
    public void updateProjectFormAllowStatusClient(Project project) throws InterruptedException {
        int roleId = project.getIntValue("roleId");
        if (roleId != 7 && !Constants.isClientManager(roleId)) {
            return;
        }
        Semaphore sem = new Semaphore(0);
        updateProjectFormAllowStatusClient(sem, project);
        sem.acquire();
    }

    /**
     * The semaphore goes to the report manager, and this thread waits in acquire for its permit.
     */
    private void updateProjectReports(Project project) throws InterruptedException {
        Semaphore sem = new Semaphore(0);
        Components.sharedProject().getReportManager().updateProjectReportsNew(sem, project);
        sem.acquire();
    }

    /**
     * Runs on a new thread so the caller is not blocked; an interruption is only logged, and
     * postAction(result) runs in both cases afterwards.
     */
    protected void updateReports(final Project project, final CommandSender.Result result) {
        new Thread(() -> {
            try {
                updateProjectReports(project);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(),e);
            }
            postAction(result);
        }).start();
    }

    /**
     * Upserts one ProjectFormCount row for each entry's StatusId, keyed by project_id and
     * StatusId, with the JSON entry passed to copyObject, then stamps the project's last_update
     * with the current time. If parsing or saving throws, release is not reached from here.
     */
    private void updateProjectFormCounts(Semaphore sem, Project project, Object result) throws Exception {
        JSONObject obj = (JSONObject) result;
        JSONArray arr = obj.getJSONArray("Array");
        int projectId = project.getIntValue("project_id");

        for (int index = 0; index < arr.length(); index++) {
            JSONObject jsonFormCount = (JSONObject) arr.get(index);
            int formStatusId = jsonFormCount.getInt("StatusId");

            DatabaseManager db = Components.sharedProject().getDatabase();

            Locale locale = Locale.US;
            String filter = String.format(locale, "project_id=%d and StatusId=%d", projectId, formStatusId);
            Vector<DBBase> projects = db.find("ProjectFormCount", filter, null);

            ProjectFormCount formCount;
            if (!projects.isEmpty()) {
                formCount = (ProjectFormCount) projects.get(0);
            } else {
                formCount = (ProjectFormCount) Components.sharedProject().getDatabase().addItem("ProjectFormCount");
            }

            formCount.setIntValue("project_id", projectId);
            copyObject(jsonFormCount, formCount);

            formCount.save();
        }

        project.setDateValue("last_update", new Date());
        project.save();

        release(sem, null);
    }

    private void updateProjectFormCounts(final Semaphore sem, final Project project) {
        Components.sharedProject().getServerManager().updateProjectFormCounts(Components.sharedProject().getUserManager().token(), project.getIntValue("project_id"),
            new CommandSender.Result() {
                @Override
                public void OnResult(Object result) throws Exception {
                    updateProjectFormCounts(sem, project, result);
                }

                @Override
                public void OnError(Exception e) {
                    handleError(sem, null, e);
                }
            });
    }

    /**
     * Upserts periods by project_id and period_id, tracking the largest id received and whether
     * any row was new. current_period_id becomes that largest id when it was 0 or a new period
     * arrived. Example: current 4 and server ids 4 and 6 (6 new) give 6, while ids 4 and 2, both
     * already stored, leave 4.
     */
    private void updateProjectPeriods(Semaphore sem, Project project, Object result) throws Exception {
        JSONObject obj = (JSONObject) result;
        JSONArray arr = obj.getJSONArray("Array");
        int projectId = project.getIntValue("project_id");
        int maxAddedPeriodId = 0;
        boolean addedNewPeriod = false;

        for (int index = 0; index < arr.length(); index++) {
            JSONObject jsonProjectPeriod = (JSONObject) arr.get(index);
            int periodId = jsonProjectPeriod.getInt("Id");
            String name = jsonProjectPeriod.getString("Name");

            DatabaseManager db = Components.sharedProject().getDatabase();

            Locale locale = Locale.US;
            String filter = String.format(locale, "project_id=%d and period_id=%d", projectId, periodId);
            Vector<DBBase> projectPeriods = db.find("ProjectPeriod", filter, null);

            ProjectPeriod projectPeriod;
            if (!projectPeriods.isEmpty()) {
                projectPeriod = (ProjectPeriod) projectPeriods.get(0);
            } else {
                projectPeriod = (ProjectPeriod) Components.sharedProject().getDatabase().addItem("ProjectPeriod");

                addedNewPeriod = true;
            }

            projectPeriod.setIntValue("period_id", periodId);
            projectPeriod.setIntValue("project_id", projectId);
            projectPeriod.setStringValue("name", name);
            // The maximum covers every period received, not only the ones added in this call.
            if(maxAddedPeriodId<periodId){
                maxAddedPeriodId = periodId;
            }
            projectPeriod.save();
        }
        // With an empty array and current_period_id 0, the project is saved again with 0, and
        // setupDefaultPeriod later fills it from the stored rows.
        if(project.getIntValue("current_period_id")==0||addedNewPeriod){
            project.setIntValue("current_period_id", maxAddedPeriodId);
            project.save();
        }
        release(sem, null);
    }

    private void updateProjectFormAllowStatusClient(Semaphore sem, Project project, Object result) throws Exception {
        JSONObject obj = (JSONObject) result;
        JSONArray arr = obj.getJSONArray("Array");
        int projectId = project.getIntValue("project_id");
        int projectRoleId = project.getIntValue("roleId");

        DatabaseManager db = Components.sharedProject().getDatabase();
        Locale locale = Locale.US;
        // Removes all rows for this project and role before inserting, so statuses the server no
        // longer sends disappear. Because of this the find below usually returns nothing, and it
        // matches only when the array repeats a StatusId, in which case the earlier row is
        // updated.
        db.executeSQL(String.format(locale,
            "delete from ProjectFormAllowStatusClient where project_id=%d and UserRole=%d", projectId, projectRoleId));

        for (int index = 0; index < arr.length(); index++) {
            JSONObject jsonProjectFormAllowStatusClient = (JSONObject) arr.get(index);
            int formStatusId = jsonProjectFormAllowStatusClient.getInt("StatusId");

            db = Components.sharedProject().getDatabase();
            locale = Locale.US;
            String filter = String.format(locale, "project_id=%d and UserRole=%d and StatusId=%d", projectId,
                projectRoleId, formStatusId);
            Vector<DBBase> projects = db.find("ProjectFormAllowStatusClient", filter);

            ProjectFormAllowStatusClient formAllow;
            if (!projects.isEmpty()) {
                formAllow = (ProjectFormAllowStatusClient) projects.get(0);
            } else {
                formAllow = (ProjectFormAllowStatusClient) Components.sharedProject().getDatabase()
                    .addItem("ProjectFormAllowStatusClient");
            }

            formAllow.setIntValue("project_id", projectId);
            formAllow.setIntValue("UserRole", projectRoleId);
            copyObject(jsonProjectFormAllowStatusClient, formAllow);

            formAllow.save();
        }

        release(sem, null);
    }

    /**
     * Both the project id and the role id are sent, matching the project_id and UserRole key used
     * when the rows are stored.
     */
    private void updateProjectFormAllowStatusClient(final Semaphore sem, final Project project) {
        int projectId = project.getIntValue("project_id");
        int projectRoleId = project.getIntValue("roleId");

        Components.sharedProject().getServerManager().updateProjectFormAllowStatusClient(Components.sharedProject().getUserManager().token(), projectId,
            projectRoleId, new CommandSender.Result() {
                @Override
                public void OnResult(Object result) throws Exception {
                    updateProjectFormAllowStatusClient(sem, project, result);
                }

                @Override
                public void OnError(Exception e) {
                    handleError(sem, null, e);
                }
            });
    }

    /**
     * Same callback pattern as the other server wrappers: OnResult stores the periods, and OnError
     * passes the semaphore and the exception to handleError.
     */
    private void updateProjectPeriods(final Semaphore sem, final Project project) {
        Components.sharedProject().getServerManager().updateProjectPeriods(Components.sharedProject().getUserManager().token(), project.getIntValue("project_id"),
            new CommandSender.Result() {
                @Override
                public void OnResult(Object result) throws Exception {
                    updateProjectPeriods(sem, project, result);
                }

                @Override
                public void OnError(Exception e) {
                    handleError(sem, null, e);
                }
            });
    }



    public interface OnUpdateStatusListener {
        void onUpdateStatus(String status);
    }

}
