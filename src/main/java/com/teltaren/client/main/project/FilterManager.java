/*
 * Keeps the active project's form filters in the local ProjectFormFilter table and turns them,
 * together with the project's status setting, into the filter list sent to the server. Each method
 * reads the active project from Components.sharedProject(), so results follow whichever project
 * and current period are active at call time. Adding, editing, removing or clearing filters ends
 * with FormManager.clearForms(). The three Forms_ key methods track whether forms were loaded for
 * the current combination of project, period, photo filter and status setting.
 * updateProjectFieldValues sends the filters to the server and stores the returned values as
 * ProjectFormFieldValue rows.
 */
package com.teltaren.client.main.project;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormField;
import com.teltaren.client.main.db.coredata.ProjectFormFieldValue;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterManager extends BaseManager {

    private static final String TAG = "FilterManager";

    /**
     * Returns true when no actual-data entry exists for the key built from project id, period id,
     * photo filter and status setting, e.g. "Forms_12_3_0_1". Changing any of the four values
     * yields a new key, so forms read as needing a load again.
     */
    public Boolean isFormsNeedLoad() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int current_project_id = project.getIntValue("project_id");
        int current_period_id = project.getIntValue("current_period_id");

        int currentPhotoFilter = project.getIntValue("current_photo_filter");
        int currentShowStatuses = project.getIntValue("current_show_statuses");
        String key = String.format(Locale.getDefault(), "Forms_%d_%d_%d_%d",
                current_project_id, current_period_id,
                currentPhotoFilter,
                currentShowStatuses);

        return !Components.sharedProject().getPreferences().hasActualDataForKey(key);
    }

    /**
     * Stamps the same key that isFormsNeedLoad checks, so both must keep an identical format
     * string and field order or the check never sees the stamp.
     */
    public void setFormLoaded() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int current_project_id = project.getIntValue("project_id");
        int current_period_id = project.getIntValue("current_period_id");

        int currentPhotoFilter = project.getIntValue("current_photo_filter");
        int currentShowStatuses = project.getIntValue("current_show_statuses");
        String key = String.format(Locale.getDefault(), "Forms_%d_%d_%d_%d",
                current_project_id, current_period_id,
                currentPhotoFilter,
                currentShowStatuses);

        Components.sharedProject().getPreferences().actualDataDateForKey(key);
    }

    /**
     * Removes the key so the next isFormsNeedLoad call returns true for the current combination.
     */
    public void needFormReload() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int current_project_id = project.getIntValue("project_id");
        int current_period_id = project.getIntValue("current_period_id");

        int currentPhotoFilter = project.getIntValue("current_photo_filter");
        int currentShowStatuses = project.getIntValue("current_show_statuses");
        String key = String.format(Locale.getDefault(), "Forms_%d_%d_%d_%d",
                current_project_id, current_period_id,
                currentPhotoFilter,
                currentShowStatuses);
        Components.sharedProject().getPreferences().removeKey(key);
    }

    //Filters
    public void addFormFilter(String fieldName,
                              String alternativeName,
                              String tableName,
                              String fullFieldName,
                              String fieldValue,
                              String textValue) {
        // create filter
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        // The new row is created before its position is computed and is filled in and saved below.
        ProjectFormFilter projectFilter = (ProjectFormFilter)Components.sharedProject().getDatabase().addItem("ProjectFormFilter");
        // Next position is one past the largest position among this project and period's filters,
        // e.g. existing positions 0, 1, 2 give 3; getFilters relies on this order.
        Cursor cursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                "select max(position) + 1 from ProjectFormFilter where %s=%d and %s=%d", "project_id",
                activeProject.getIntValue("project_id"),
                "period_id", activeProject.getIntValue("current_period_id")));
        int position = 0;
        if (cursor.moveToFirst()) {
            position = cursor.getInt(0);
        }
        cursor.close();

        projectFilter.setIntValue("project_id", activeProject.getIntValue("project_id"));
        projectFilter.setIntValue("period_id", activeProject.getIntValue("current_period_id"));
        projectFilter.setStringValue("fieldValue", fieldValue);
        projectFilter.setStringValue("display_value", textValue);
        projectFilter.setStringValue("fieldName", fieldName);
        projectFilter.setStringValue("fullFieldName", fullFieldName);
        projectFilter.setStringValue("tableName", tableName);
        projectFilter.setIntValue("position", position);
        projectFilter.setStringValue("AlternativeName", alternativeName);
        projectFilter.save();

        //updateForms for project
        int roleId = activeProject.getIntValue("roleId");
        // Forms are cleared for every role except 6, matching getFilters, which returns no filters
        // at all for role 6.
        if (roleId != 6) {
            try {
                Components.sharedProject().getFormManager().clearForms();
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Overwrites the fields of an existing filter but keeps its position, so its place in the
     * order sent by getFilters does not change. Does nothing when there is no active project;
     * unlike addFormFilter, it clears forms whatever the role.
     */
    public void saveFormFilter(int filterId,
                              String fieldName,
                              String alternativeName,
                              String tableName,
                              String fullFieldName,
                              String fieldValue,
                              String textValue) {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            ProjectFormFilter projectFilter = Components.sharedProject().getDatabaseHelper().findFormFilterById(filterId);
            projectFilter.setIntValue("project_id", activeProject.getIntValue("project_id"));
            projectFilter.setIntValue("period_id", activeProject.getIntValue("current_period_id"));
            projectFilter.setStringValue("fieldValue", fieldValue);
            projectFilter.setStringValue("display_value", textValue);
            projectFilter.setStringValue("fieldName", fieldName);
            projectFilter.setStringValue("fullFieldName", fullFieldName);
            projectFilter.setStringValue("tableName", tableName);
            projectFilter.setStringValue("AlternativeName", alternativeName);
            projectFilter.save();

            //updateForms for project
            try {
                Components.sharedProject().getFormManager().clearForms();
            }
            catch (Exception e) {
                Log.e("myLogs", e.getMessage(), e);
            }
        }
    }

    /**
     * Resets the project's status and photo-filter settings and saves them before deleting its
     * filter rows, so the Forms_ key changes as well. Forms are cleared even when there is no
     * active project.
     */
    public void clearFilters() {
        Log.d("myLogs","clearFilters");
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            project.setStringValue("selectedStatus", "");
            project.setIntValue("current_show_statuses", 0);
            project.setIntValue("current_photo_filter", 0);

            project.save();
            int current_project_id = project.getIntValue("project_id");
            int current_period_id = project.getIntValue("current_period_id");
            // Only the filters of the current project and period are deleted; other periods keep
            // theirs.
            String sql = String.format(Locale.US, "delete from ProjectFormFilter where project_id=%d and period_id=%d ",
                    current_project_id, current_period_id);
            try {
                Components.sharedProject().getDatabase().executeSQL(sql);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                Log.e(TAG, e.getMessage(), e);
                Log.e(TAG, e.getMessage(), e);
            }
        }
        else {
            AppLog.writeToLog("myLogs", "clearFilters_project==null");
        }

        try {
            Components.sharedProject().getFormManager().clearForms();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void removeFilterById(int id) {
        // Remaining filters are not renumbered, so positions can have gaps; getFilters matches
        // positions by equality, not by index.
        String sql = String.format(Locale.US, "delete from ProjectFormFilter where id=%d ", id);
        try {
            Components.sharedProject().getDatabase().executeSQL(sql);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            Log.e(TAG, e.getMessage(), e);
        }
        try {
            Components.sharedProject().getFormManager().clearForms();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Builds one Bundle per ProjectFormField of the active project and period in FieldOrder order,
     * with "name" and "AlternativeName" both set from the field's AlternativeName.
     */
    public ArrayList<Bundle> fieldsList() {
        ArrayList<Bundle> list = new ArrayList<>();
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        int current_period_id = activeProject.getIntValue("current_period_id");
        int current_project_id = activeProject.getIntValue("project_id");
        Vector<DBBase> fields = Components.sharedProject().getDatabase().find("ProjectFormField", String.format(Locale.US,
                "%s=%d and %s=%d order by FieldOrder", "project_id", current_project_id, "period_id", current_period_id), null);
        for (int index = 0; index < fields.size(); index++) {
            ProjectFormField projectFormField = (ProjectFormField)fields.get(index);
            Bundle item = new Bundle();
            item.putString("name", projectFormField.getStringValue("AlternativeName"));
            String fieldName = projectFormField.getStringValue("FieldName");
            item.putString("fieldName", fieldName);
            String tableName = projectFormField.getStringValue("TableName");
            item.putString("tableName", tableName);
            item.putString("AlternativeName", projectFormField.getStringValue("AlternativeName"));
            list.add(item);
        }
        return list;
    }

    /**
     * Filters are computed once, before the request, with filterId limiting which stored filters
     * are included (see getFilters). Returned values are written under the project and period read
     * when the response arrives, from the project object captured here.
     */
    public void updateProjectFieldValues(String tableName, String valueName, int start, int size, int filterId, CommandSender.Result result) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        ArrayList<Bundle> filters = getFilters(project, filterId);

        Components.sharedProject().getServerManager().updateProjectFieldValues(
                Components.sharedProject().getUserManager().token(),
                project,
                tableName,
                valueName,
                filters,
                start,
                size,
                new CommandSender.Result() {
            @Override
            public void OnResult(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // Each element of "Array" becomes a new saved ProjectFormFieldValue row; the rest
                // of its values are copied from the JSON element by copyObject.
                JSONArray array = json.getJSONArray("Array");
                int current_project_id = project.getIntValue("project_id");
                int current_period_id = project.getIntValue("current_period_id");
                for (int index = 0; index < array.length(); index++) {
                    JSONObject jsonObject = (JSONObject) array.get(index);
                    ProjectFormFieldValue projectFormFieldValue = (ProjectFormFieldValue)Components.sharedProject().getDatabase().addItem("ProjectFormFieldValue");
                    projectFormFieldValue.setIntValue("project_id", current_project_id);
                    projectFormFieldValue.setIntValue("period_id", current_period_id);
                    copyObject(jsonObject, projectFormFieldValue);
                    projectFormFieldValue.save();
                }

                // The caller's result goes through runInMain only on success; OnError below
                // forwards the error directly on the thread that reports it.
                runInMain(result);
            }

            @Override
            public void OnError(Exception exception) {
                result.OnError(exception);
            }
        });
    }

   /**
    * Returns Bundles of FieldName, Operator and Value: an optional Status_id "in" clause first,
    * then one clause per stored filter in position order. Role 6 gets an empty list.
    */
   public ArrayList<Bundle> getFilters(Project project, int filterId) {
       ArrayList<Bundle> list = new ArrayList<Bundle>();

       //current role
       int roleId = project.getIntValue("roleId");
       if (roleId == 6)
           return list;

       int periodId = project.getIntValue("current_period_id");
       int projectId = project.getIntValue("project_id");

       String selectedStatus = project.getStringValue("selectedStatus");
       // The stored status string is ';'-separated with a trailing separator dropped here, e.g.
       // "1;2;" becomes "1,2," and then "1,2".
       if (selectedStatus.isEmpty() == false) {
           String statusIds = selectedStatus.replaceAll(";", ",");
           statusIds = statusIds.substring(0, statusIds.length() - 1);
           selectedStatus = statusIds;
       }
       else
       if (roleId == 7 || roleId == 8) {
           selectedStatus = "1,2,3,4,7,8";
       }

       if (selectedStatus.isEmpty() == false) {
           Bundle item = new Bundle();
           item.putString("FieldName", "Status_id");
           item.putString("Operator", "in");
           item.putString("Value", String.format("(%s)", selectedStatus));
           list.add(item);
       }

       Vector<DBBase> projectFormFilters = Components.sharedProject().getDatabase().find("ProjectFormFilter", String.format(Locale.US,
               "%s=%d and %s=%d", "project_id", projectId, "period_id", periodId), null, "position");
       for (int index = 0; index < projectFormFilters.size(); index++) {
           ProjectFormFilter projectFormFilter = (ProjectFormFilter)projectFormFilters.get(index);
           //check position
           int position = projectFormFilter.getIntValue("position");
           // Stops at the filter whose position equals filterId, so only filters ordered before it
           // are sent, e.g. filterId 2 sends positions 0 and 1. A negative filterId includes every
           // filter.
           if (filterId >= 0 && filterId == position) {
               break;
           }

           Bundle item = new Bundle();
           String fieldName = projectFormFilter.getStringValue("fieldName");
           String fullFieldName = projectFormFilter.getStringValue("fullFieldName");
           String fieldValue = projectFormFilter.getStringValue("fieldValue");
           // Filters without a full field name produce no clause.
           if (fullFieldName != null) {
               if (fieldName.equalsIgnoreCase("DateCreated") ||
                   fieldName.equalsIgnoreCase("DateUpdated")) {
                   // For the two date fields, this quoted marker value is sent as an "is null"
                   // test instead of an "in" list.
                   if (fieldValue.equalsIgnoreCase("'Пустые строки'")) {
                       item.putString("FieldName", fullFieldName);
                       item.putString("Operator", "is");
                       item.putString("Value", "null");
                       list.add(item);
                       continue;
                   }
               }

               item.putString("FieldName", fullFieldName);
               item.putString("Operator", "in");
               // Doubled single quotes in the stored value are collapsed to single ones before
               // wrapping the value in parentheses, e.g. "'a''b'" becomes "('a'b')".
               item.putString("Value", String.format("(%s)", (fieldValue.replaceAll("''", "'"))));
               list.add(item);
           }
       }
       return list;
    }

}
