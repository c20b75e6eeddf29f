package com.teltaren.client.main;

import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.teltaren.client.OApplication;
import com.teltaren.client.main.data.PhotoInfo;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.CatalogFile;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableFieldActivity;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableLinkField;
import com.teltaren.client.main.db.coredata.ProjectFormTableRow;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.ProjectPeriod;
import com.teltaren.client.main.db.coredata.ProjectReport;
import com.teltaren.client.main.db.coredata.ProjectTask;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.main.db.coredata.ProjectTest;
import com.teltaren.client.ui.activities.project.forms.map.MapGenerator;
import com.teltaren.client.util.Models;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Named lookups over the local database. Each runs one query with its values bound as parameters
 * and returns a row (null when none matches), a list, a count or a flag.
 */
public class DatabaseHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /** A form waits for sending while it is local-only (StatusId 9) or changed (dirty). */
    private static final String UNSENT_FORMS = "select count(*) from ProjectForm where (StatusId=9 or dirty=1)";

    /** Base coordinates are compared with this tolerance, as map markers carry them as doubles. */
    private static final String SAME_POINT = "abs(base_latitude-?)<1e-6 and abs(base_longitude-?)<1e-6";

    private DatabaseManager db() {
        return Components.sharedProject().getDatabase();
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private DBBase first(String table, String where, Object... values) {
        Vector<DBBase> rows = db().find(OApplication.getAppContext(), table, where, args(values), null, false, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Vector<DBBase> all(String table, String where, Object... values) {
        return db().find(table, where, args(values));
    }

    /** The first column of every row of the query; empty when it fails. */
    private ArrayList<String> column(String sql, Object... values) {
        ArrayList<String> result = new ArrayList<>();
        try (Cursor cursor = db().findDB().rawQuery(sql, args(values))) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
        return result;
    }

    /** The first column of the first row, or null. */
    private String value(String sql, Object... values) {
        ArrayList<String> result = column(sql, values);
        return result.isEmpty() ? null : result.get(0);
    }

    private int number(String sql, Object... values) {
        String result = value(sql, values);
        return result == null ? 0 : Integer.parseInt(result);
    }

    private Project activeProject() {
        return Components.sharedProject().getUserManager().getActiveProject();
    }

    // Forms

    public boolean hasUnsavingForms() {
        return number(UNSENT_FORMS) > 0;
    }

    public boolean hasUnsavingForms(int projectId) {
        return number(UNSENT_FORMS + " and project_id=?", projectId) > 0;
    }

    public boolean hasUnsavingForms(int projectId, int periodId) {
        return findCountNoSendingForms(projectId, periodId) > 0;
    }

    public int getCountUnSentForm() {
        return number(UNSENT_FORMS);
    }

    public int findCountNoSendingForms(int projectId, int periodId) {
        return number(UNSENT_FORMS + " and project_id=? and period_id=?", projectId, periodId);
    }

    public ProjectForm findFormByFormId(int projectId, int periodId, int formId) {
        return (ProjectForm) first("ProjectForm", "project_id=? and period_id=? and FormId=?", projectId, periodId, formId);
    }

    public ProjectForm findFormByFormId(int projectId, int formId) {
        return (ProjectForm) first("ProjectForm", "project_id=? and FormId=?", projectId, formId);
    }

    public boolean hasForms(int projectId, int periodId) {
        return number("select count(*) from ProjectForm where project_id=? and period_id=?", projectId, periodId) > 0;
    }

    public ProjectForm findFormByBaseLocation(double lat, double lng) {
        return (ProjectForm) first("ProjectForm", SAME_POINT, lat, lng);
    }

    /** The form at that point in a project where the user has the given role. */
    public ProjectForm findFormByBaseLocationCorrect(int formId, double lat, double lng, int roleId) {
        return (ProjectForm) first("ProjectForm", "FormId=? and " + SAME_POINT
                + " and project_id in (select project_id from Project where roleId=?)", formId, lat, lng, roleId);
    }

    /** The project of the first form of the marker. */
    public Project findProjectByFormMarker(MapGenerator.FormMarker marker) {
        LatLng position = marker.getPosition();
        return (Project) first("Project", "project_id in (select project_id from ProjectForm where FormId=? and "
                + SAME_POINT + ")", marker.m_ids[0], position.latitude, position.longitude);
    }

    public boolean hasValuesForForm(int projectId, int formId) {
        return number("select count(*) from ProjectFormValue where project_id=? and FormId=?", projectId, formId) > 0;
    }

    /** True when every one of the forms already has stored values. */
    public boolean hasMerchandiserValueForForm(int projectId, Vector<Integer> formIds) {
        if (formIds.isEmpty()) {
            return true;
        }
        Object[] values = new Object[formIds.size() + 1];
        StringBuilder in = new StringBuilder();
        values[0] = projectId;
        for (int i = 0; i < formIds.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
            values[i + 1] = formIds.get(i);
        }
        return number("select count(distinct FormId) from ProjectFormValue where project_id=? and FormId in (" + in + ")",
                values) == formIds.size();
    }

    /** Full name of the project user whom the form's field of that role names; "" when none. */
    public String getFullNameUserForm(int projectId, int formId, int roleId) {
        String name = value("select u.FullName from ProjectUserRole r "
                + "inner join ProjectFormValue v on v.project_id=r.project_id and lower(v.Field)=lower(r.FieldName) "
                + "inner join ProjectUser u on u.project_id=v.project_id and u.UserIntId=v.ValueInt "
                + "where r.project_id=? and r.RoleId=? and v.FormId=?", projectId, roleId, formId);
        return name == null ? "" : name;
    }

    // Projects and work day

    public Project findProjectByProjectId(int projectId) {
        return (Project) first("Project", "project_id=?", projectId);
    }

    public ProjectPeriod findPeriodById(int projectId, int periodId) {
        return (ProjectPeriod) first("ProjectPeriod", "project_id=? and period_id=?", projectId, periodId);
    }

    /** The user has a merchandiser (role 6) project. */
    public boolean isMerchandaser() {
        return number("select count(*) from Project where roleId=6") > 0;
    }

    /** Some project of the user works with work days. */
    public boolean workDaySettingIsActive() {
        return number("select count(*) from Project where workDaySettingIsActive=1") > 0;
    }

    public boolean workDaySettingIsVideoControl() {
        return findVideoControlProject() != null;
    }

    /** The project whose work-day setting asks for the video (its message and duration); null when none. */
    public Project findVideoControlProject() {
        return (Project) first("Project", "workDaySettingIsActive=1 and workDaySettingIsVideoControl=1");
    }

    /** Seconds between location fixes. */
    public int workDayInterval() {
        return db().getWorkDayInterval();
    }

    // Form structure

    public ProjectFormStructure findFormStructure(int projectId, int periodId, int fieldId) {
        return (ProjectFormStructure) first("ProjectFormStructure", "project_id=? and period_id=? and FieldId=?", projectId, periodId, fieldId);
    }

    public ProjectFormStructure findFormStructure(int projectId, int periodId, String fieldName) {
        return (ProjectFormStructure) first("ProjectFormStructure", "project_id=? and period_id=? and FieldName=?", projectId, periodId, fieldName);
    }

    public ProjectFormStructure findFormStructureByID(int id) {
        return (ProjectFormStructure) first("ProjectFormStructure", "id=?", id);
    }

    /** The field holding the catalog (PDF) file id. */
    public ProjectFormStructure findFormStructureFieldParam3000(int projectId, int periodId) {
        return (ProjectFormStructure) first("ProjectFormStructure", "project_id=? and period_id=? and FieldParam=3000", projectId, periodId);
    }

    public ProjectFormTableStructure findFormTableStructure(int projectId, int periodId, int fieldId, int parentId) {
        return (ProjectFormTableStructure) first("ProjectFormTableStructure", "project_id=? and period_id=? and FieldId=? and parent_id=?",
                projectId, periodId, fieldId, parentId);
    }

    public ProjectFormTableStructure findFormTableStructure(int projectId, int periodId, String fieldName, int parentId) {
        return (ProjectFormTableStructure) first("ProjectFormTableStructure", "project_id=? and period_id=? and FieldName=? and parent_id=?",
                projectId, periodId, fieldName, parentId);
    }

    /** The photo column of a table. */
    public ProjectFormTableStructure findFormTableStructure2000(int projectId, int periodId, int fieldId) {
        return (ProjectFormTableStructure) first("ProjectFormTableStructure", "project_id=? and period_id=? and parent_id=? and FieldParam=2000",
                projectId, periodId, fieldId);
    }

    /** The table's own columns, offered as filters after its activity or link columns. */
    public Vector<DBBase> findAdditionalTableFieldsForFilter(int projectId, int periodId, int fieldId) {
        return db().find("ProjectFormTableStructure", "project_id=? and period_id=? and parent_id=?",
                args(projectId, periodId, fieldId), "FieldOrder");
    }

    /** Photo fields of the active project whose Precision marks them as Ailet fields. */
    public List<Models.AiletField> findAiletFields() {
        List<Models.AiletField> result = new ArrayList<>();
        Project project = activeProject();
        for (DBBase field : all("ProjectFormStructure", "project_id=? and period_id=? and Precision=?",
                project.getIntValue("project_id"), project.getIntValue("current_period_id"), Constants.PRECISION_AILET)) {
            result.add(new Models.AiletField(field.getIntValue("FieldId"), field.getStringValue("AlternativeName")));
        }
        return result;
    }

    public boolean checkAiletFieldExist() {
        return !findAiletFields().isEmpty();
    }

    /**
     * The photo field (FieldTypeId 11, FieldParam 4000) that proves presence at the form's point,
     * or 0.
     */
    public int getFieldConfirmGeoWithPhoto(int projectId, int formId) {
        return number("select s.FieldId from ProjectFormStructure s inner join ProjectForm f on f.project_id=s.project_id "
                + "and f.period_id=s.period_id where f.project_id=? and f.FormId=? and s.FieldTypeId=11 and s.FieldParam=4000",
                projectId, formId);
    }

    public int findCountListItem(int projectId, int listId) {
        return number("select count(*) from ProjectFormListItem where project_id=? and field_id=?", projectId, listId);
    }

    // Tables

    public ProjectFormTableRow findFormTableRow(int projectId, int formId, int parentId, int baseItemId) {
        return (ProjectFormTableRow) first("ProjectFormTableRow", "project_id=? and form_id=? and field_id=? and BaseItem_Id=?",
                projectId, formId, parentId, baseItemId);
    }

    public ProjectFormTableRow findFormTableRowByID(int id) {
        return (ProjectFormTableRow) first("ProjectFormTableRow", "id=?", id);
    }

    public ProjectFormTableFieldActivity findFormTableFieldActivityByID(int id) {
        return (ProjectFormTableFieldActivity) first("ProjectFormTableFieldActivity", "id=?", id);
    }

    public ProjectFormTableLinkField findFormTableLinkFieldByID(int id) {
        return (ProjectFormTableLinkField) first("ProjectFormTableLinkField", "id=?", id);
    }

    /** The "--;--"-joined column names of the table's activities. */
    public String findFormTableFieldActivityFields(int projectId, int periodId, int fieldId) {
        String names = value("select field_names from ProjectFormTableFieldActivity where project_id=? and period_id=? and field_id=?",
                projectId, periodId, fieldId);
        return names == null ? "" : names;
    }

    /** The "--;--"-joined column names of the table's links. */
    public String findFormTableLinkFieldFields(int projectId, int periodId, int fieldId) {
        String names = value("select field_names from ProjectFormTableLinkField where project_id=? and period_id=? and field_id=?",
                projectId, periodId, fieldId);
        return names == null ? "" : names;
    }

    public ProjectFormTableInfo findFormTableInfo(int projectId, int fieldId) {
        return (ProjectFormTableInfo) first("ProjectFormTableInfo", "project_id=? and field_id=?", projectId, fieldId);
    }

    public List<DBBase> findFormTableInfo(int projectId) {
        return all("ProjectFormTableInfo", "project_id=?", projectId);
    }

    // Filters

    public ProjectFormFilter findFormFilterById(int filterId) {
        return (ProjectFormFilter) first("ProjectFormFilter", "id=?", filterId);
    }

    public ProjectFormFilter findFormFilterByProject(int projectId, int periodId) {
        return (ProjectFormFilter) first("ProjectFormFilter", "project_id=? and period_id=?", projectId, periodId);
    }

    public ProjectFormFilter findFormFilterByProjectWithoutCurrent(int projectId, int periodId, int filterId) {
        return (ProjectFormFilter) first("ProjectFormFilter", "project_id=? and period_id=? and id<>?", projectId, periodId, filterId);
    }

    // Files

    public ProjectFormFile findProjectFileByFileId(int projectId, int fileId) {
        return (ProjectFormFile) first("ProjectFormFile", "project_id=? and FileId=?", projectId, fileId);
    }

    /** The files of a form field that are not removed. */
    public Vector<DBBase> findFormFile(int projectId, int formId, int fieldId) {
        return all("ProjectFormFile", "project_id=? and FormId=? and FieldId=? and ifnull(removed,0)!=1", projectId, formId, fieldId);
    }

    public Vector<DBBase> findLocalFileByFileId(int fileId) {
        return all("LocalFile", "file_id=?", fileId);
    }

    public LocalFile findLocalFile(int id) {
        return (LocalFile) first("LocalFile", "id=?", id);
    }

    public void deleteLocalFileByFileId(int projectId, int fileId) {
        try {
            db().findDB().execSQL("delete from LocalFile where project_id=? and file_id=?", new Object[]{projectId, fileId});
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
    }

    public CatalogFile findOptimaFileByID(int fileId) {
        return (CatalogFile) first("CatalogFile", "file_id=?", fileId);
    }

    /**
     * The photos of a field or table cell of the active project that are stored on the device; a
     * plain field's photos are stored with no parent_id and baseitem_id, which match 0 (the bound
     * texts are cast, as ifnull has no column affinity to convert them).
     */
    public ArrayList<PhotoInfo> getExistFileForField(int formId, int parentId, int fieldId, int baseItemId) {
        ArrayList<PhotoInfo> result = new ArrayList<>();
        try (Cursor cursor = db().findDB().rawQuery("select l.path, f.FileId from ProjectFormFile f "
                        + "inner join LocalFile l on l.project_id=f.project_id and l.file_id=f.FileId and l.is_thumbnail=0 "
                        + "where f.project_id=? and f.FormId=? and ifnull(f.parent_id,0)=cast(? as integer) and f.FieldId=? "
                        + "and ifnull(f.baseitem_id,0)=cast(? as integer) "
                        + "and ifnull(f.removed,0)!=1 order by f.id",
                args(activeProject().getIntValue("project_id"), formId, parentId, fieldId, baseItemId))) {
            while (cursor.moveToNext()) {
                result.add(new PhotoInfo(Uri.fromFile(new File(cursor.getString(0))), cursor.getInt(1)));
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
        return result;
    }

    /** True when every local file of the field has been uploaded (none is dirty any more). */
    public boolean checkExistDirtyFileInDB(int projectId, int formId, int fieldId) {
        return number("select count(*) from ProjectFormFile f inner join LocalFile l on l.project_id=f.project_id "
                + "and l.file_id=f.FileId where f.project_id=? and f.FormId=? and f.FieldId=? and l.dirty=1 and l.is_thumbnail=0",
                projectId, formId, fieldId) == 0;
    }

    /** Rotation in degrees of the newest smart-camera photo of the field, 0 when none. */
    public int getOrientationFromSmart(Project project, int formId, int fieldId) {
        return number("select ifnull(degrees,0) from ProjectFormFile where project_id=? and FormId=? and FieldId=? "
                + "and smart_camera_json is not null order by id desc", project.getIntValue("project_id"), formId, fieldId);
    }

    // Users

    public boolean hasUsers(int projectId) {
        return number("select count(*) from ProjectUser where project_id=?", projectId) > 0;
    }

    // Tasks

    public ProjectTask findTaskByTaskId(int projectId, int taskId) {
        return (ProjectTask) first("ProjectTask", "project_id=? and Id=?", projectId, taskId);
    }

    /** The task in the list of that type; for subordinates' tasks also of that user. */
    public ProjectTask findTaskByTaskIdAndType(int projectId, int taskId, int taskType, String accUserId) {
        if (accUserId == null) {
            return (ProjectTask) first("ProjectTask", "project_id=? and Id=? and type=?", projectId, taskId, taskType);
        }
        return (ProjectTask) first("ProjectTask", "project_id=? and Id=? and type=? and AccUserId=?", projectId, taskId, taskType, accUserId);
    }

    /** A merchandiser's lists are split by trade points, not by type, so the task id decides. */
    public ProjectTask findTaskForMerch(int projectId, int taskId, int taskType, String accUserId) {
        return findTaskByTaskId(projectId, taskId);
    }

    public int countTasksForProject(int projectId) {
        return number("select count(*) from ProjectTask where project_id=? and creating=0", projectId);
    }

    public int countUnfinishedTasksForProject(int projectId) {
        return number("select count(*) from ProjectTask where project_id=? and creating=0 and Status!=3", projectId);
    }

    public ProjectTaskTradePoint findProjectTaskTradePoint(int projectId, int taskId, int tradePointId) {
        return (ProjectTaskTradePoint) first("ProjectTaskTradePoint", "project_id=? and task_id=? and Id=?", projectId, taskId, tradePointId);
    }

    /** By trade point id; the caller reads the task from the row. */
    public DBBase findProjectTaskTradePointById(int projectId, int taskId, int id) {
        return first("ProjectTaskTradePoint", "project_id=? and Id=?", projectId, id);
    }

    public int countTradePoints(int projectId, int taskId) {
        return number("select count(*) from ProjectTaskTradePoint where project_id=? and task_id=?", projectId, taskId);
    }

    /** Trade point ids of the task, or null when it has none. */
    public ArrayList<String> findProjectTaskTradePointNew(int projectId, int taskId) {
        ArrayList<String> ids = column("select Id from ProjectTaskTradePoint where project_id=? and task_id=?", projectId, taskId);
        return ids.isEmpty() ? null : ids;
    }

    public ProjectTaskUser findProjectTaskUser(int projectId, int taskId, int userId) {
        return (ProjectTaskUser) first("ProjectTaskUser", "project_id=? and task_id=? and Id=?", projectId, taskId, userId);
    }

    /** By task user id; the caller reads the task from the row. */
    public DBBase findProjectTaskUserById(int projectId, int taskId, int id) {
        return first("ProjectTaskUser", "project_id=? and Id=?", projectId, id);
    }

    public Vector<DBBase> findProjectTaskUsers(int projectId, int taskId) {
        return all("ProjectTaskUser", "project_id=? and task_id=?", projectId, taskId);
    }

    public int countTaskUsers(int projectId, int taskId) {
        return number("select count(*) from ProjectTaskUser where project_id=? and task_id=?", projectId, taskId);
    }

    /** User ids of the task, or null when it has none. */
    public ArrayList<String> findProjectTaskUsersNew(int projectId, int taskId) {
        ArrayList<String> ids = column("select UserId from ProjectTaskUser where project_id=? and task_id=?", projectId, taskId);
        return ids.isEmpty() ? null : ids;
    }

    public ProjectTaskLink findTaskLinkByID(int projectId, int taskId, int linkId) {
        return (ProjectTaskLink) first("ProjectTaskLink", "project_id=? and task_id=? and id=?", projectId, taskId, linkId);
    }

    /** Files of the task itself (0, 0) or of one trade point or user answer. */
    public int countTaskLinks(int projectId, int taskId, int tradePointId, int userId) {
        return number("select count(*) from ProjectTaskLink where project_id=? and task_id=? and trade_point_id=? and user_id=?",
                projectId, taskId, tradePointId, userId);
    }

    // Materials, tests, analytics

    public int countMaterialsForProject(int projectId) {
        return number("select count(*) from ProjectMaterial where project_id=?", projectId);
    }

    public ProjectTest findTest(int testId) {
        return (ProjectTest) first("ProjectTest", "id=?", testId);
    }

    public int countTestsForProject(int projectId) {
        return number("select count(*) from ProjectTest where project_id=?", projectId);
    }

    public ProjectReport findReportById(int reportId) {
        return (ProjectReport) first("ProjectReport", "report_id=?", reportId);
    }

    /** The stored widget list JSON of the project, "" when none. */
    public String getOldWidgetList(int projectId) {
        String list = value("select iframe from ProjectWidgets where project_id=?", projectId);
        return list == null ? "" : list;
    }

    /** The widget's stored data while it is younger than maxAge minutes, else "". */
    public String isNeedUpdateWidget(int projectId, int widgetId, int maxAge) {
        String data = value("select iframe from ProjectReport where project_id=? and report_id=? "
                + "and widget_sync_date>=datetime('now', 'localtime', ?)", projectId, widgetId, "-" + maxAge + " minutes");
        return data == null ? "" : data;
    }

    /** The widget's stored data of any age with its date, or null. */
    public Models.OldestWidgetData getOldestWidgetData(int projectId, int widgetId) {
        ProjectReport report = (ProjectReport) first("ProjectReport", "project_id=? and report_id=?", projectId, widgetId);
        if (report == null) {
            return null;
        }
        return new Models.OldestWidgetData(report.getStringValue("iframe"), DBBase.stringFromDate(report.getDateValue("widget_sync_date")));
    }
}
