/*
 * Rebuilds two temporary tables, Temp_ProjectFormStructure and Temp_ProjectFormTableStructure,
 * with the field rows that apply to one form of the active project in its current period. It first
 * collects the ids of fields hidden by branch settings and turns them into NOT IN filters. It then
 * reads the form's status to get a day-of-week value and formats two INSERT ... SELECT statements.
 * A new thread clears both tables and runs the inserts inside one transaction on the database
 * handle. The call returns before that work is done, and nothing tells the caller when the tables
 * are ready or whether the inserts failed.
 */
package com.teltaren.client.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The interface declares no abstract members, so any class can take on fillTempTables without
 * writing code.
 */
public interface ModifyTempTables {
    /**
     * Does nothing when there is no active project. Otherwise it builds all SQL on the caller's
     * thread and hands only execution to the worker thread.
     */
    default void fillTempTables(int formId) {
        Log.d("myLogs", "fillTempTables");
        Project project = Components.sharedProject().getUserManager().getActiveProject();

        if (project != null) {
            int projectId = project.getIntValue("project_id");
            int periodId = project.getIntValue("current_period_id");
            // This is either empty or a comma list of field ids, for example "12,15".
            String whereConditionVisibleFields = getWhereConditionVisibleFields(project, formId);
            String conditionByBranches = "";
            String permitBaseItems = "";

            // When no field is hidden, both clauses stay empty and the trailing %s placeholders
            // add nothing. Form rows are filtered by their own fieldId and table rows by
            // parent_id, so table columns under a hidden field also drop out. For example, "12,15"
            // yields "and s.parent_id not in (12,15)".
            if (!whereConditionVisibleFields.isEmpty()) {
                conditionByBranches = "and s.fieldId not in (" + whereConditionVisibleFields + ")";
                permitBaseItems = "and s.parent_id not in (" + whereConditionVisibleFields + ")";
            }

            ProjectForm projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, formId);
            // If the form row is not found, getDayOfWeek receives status 0.
            int statusId = 0;
            if (projectForm != null) {
                statusId = projectForm.getIntValue("StatusId");
            }

            // The value is matched with LIKE '%value%' against DaysActivity, where the doubled %%
            // in the format string is the escaped literal %. Rows with a null DaysActivity always
            // pass. If getDayOfWeek returned 3, a row with DaysActivity "1,3,5" would be kept.
            String dayOfWeek = String.valueOf(FormCursorGenerator.getDayOfWeek(formId, statusId));

            // The format arguments in order are formId twice (the join and the link subquery),
            // projectId, periodId, dayOfWeek and the branch clause. tab_rows counts activity rows
            // per structure Id, plus link rows whose value matches a value stored for this form.
            // Type 9 fields are kept only when such a count is above zero. The union can give one
            // Id two rows, and the trade point joins can multiply rows, so DISTINCT collapses the
            // duplicated s columns. Certain FieldParam/FieldTypeId pairs are dropped when the form
            // status is 1 or 9, and type 13 is dropped when FieldParam is -1.
            String sqlSettingsForms = String.format(Locale.US, "INSERT INTO Temp_ProjectFormStructure ( id, project_id, period_id, display_id, page_number, ReadOnlyField, FieldOrder, ValueTo, ForeignFieldName, ValueFrom, AlternativeName, FieldRequired, FieldRequiredRules, MaxLength, ShownInTarget, FieldName, Precision, FieldTypeId, TableName, FieldParam, FieldId, HasActivities, HasLinks, LinksFieldName, LinksFieldNameLower, VisitDateFieldId, DaysActivity )\n" +
                    "SELECT distinct s.id, s.project_id, s.period_id, s.display_id, s.page_number, s.ReadOnlyField, s.FieldOrder, s.ValueTo, s.ForeignFieldName, s.ValueFrom, s.AlternativeName, s.FieldRequired, s.FieldRequiredRules, s.MaxLength, s.ShownInTarget, s.FieldName, s.Precision, s.FieldTypeId, s.TableName, s.FieldParam, s.FieldId, \t\t " +
                    "s.HasActivities, s.HasLinks, s.LinksFieldName, s.LinksFieldNameLower, s.VisitDateFieldId, s.DaysActivity\n" +
                    "FROM ProjectFormStructure s \n" +
                    "\tinner join\n" +
                    "\tProjectForm f on f.project_id=s.project_id and f.period_id=s.period_id and f.FormId=%d \n" +
                    "\tleft join \n" +
                    "\tTradePointField tab1 on tab1.project_id=s.project_id and tab1.FieldId=s.FieldId \n" +
                    "\tleft join\n" +
                    "\tTradePointForm tab2 on tab2.project_id=s.project_id and tab2.FieldId=s.FieldId\n" +
                    "\tleft join\n" +
                    "\t(\n" +
                    "\t\tselect f.Id, count(*) f_count\n" +
                    "\t\tfrom ProjectFormStructure f \n" +
                    "\t\t\tinner join\n" +
                    "\t\t\tProjectFormTableFieldActivity a on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id \n" +
                    "\t\tgroup by f.Id\n" +
                    "\t\tunion\n" +
                    "\t\tselect f.Id, count(*)\n" +
                    "\t\tfrom ProjectFormStructure f \n" +
                    "\t\t\tinner join\n" +
                    "\t\t\tProjectFormTableLinkField a on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id \n" +
                    "\t\t\tinner join\n" +
                    "\t\t\tProjectFormValue v on v.project_id=a.project_id and lower(v.Field)=lower(f.LinksFieldName) and (v.ValueStringLower=a.valueLower or lower(v.ValueString)=lower(a.value)) and v.FormId=%d  \n" +
                    "\t\tgroup by f.Id\n" +
                    "\t) tab_rows on s.Id = tab_rows.Id\n" +
                    "where s.project_id=%d\n" +
                    "\tand s.period_id=%d \n" +
                    "\tand s.display_id != 0 \n" +
                    "    and (s.ShownInTarget=0 or s.ShownInTarget is NULL)\n" +
                    "\tand (s.DaysActivity is NULL or s.DaysActivity like '%%%s%%')\n" +
                    "\tand (tab1.FieldId is NULL or tab2.BaseItem_Id=f.BaseItem_Id)\n" +
                    "\tand not (\n" +
                    "\t\t(s.FieldParam=1 and s.FieldTypeId=6  or s.FieldParam=1 and s.FieldTypeId=7 or s.FieldParam=2 and s.FieldTypeId=7) \n" +
                    "\t\tand ( f.StatusId=1 or f.StatusId=9) \n" +
                    "\t\tand s.FieldParam is not null\n" +
                    "\t) \n" +
                    "\tand (s.FieldTypeId=13 and \n" +
                    "\t\t(s.FieldParam!=-1 or s.FieldParam is null) \n" +
                    "\t\tor s.FieldTypeId != 13\n" +
                    "\t)\n" +
                    "\tand ((s.FieldTypeId=9 and ifnull(tab_rows.f_count,0) > 0) or s.FieldTypeId != 9)\n" +
                    "\t%s\n", formId, formId, projectId, periodId, dayOfWeek, conditionByBranches);

            // This applies the same project, period, display_id, day and base-item filters as the
            // form query, without the form-only status and type rules. The arguments are formId,
            // projectId, periodId, dayOfWeek and the parent_id clause. No DISTINCT is used.
            String sqlSettingsTables = String.format(Locale.US, "INSERT INTO Temp_ProjectFormTableStructure ( id, project_id, period_id, parent_id, display_id, ReadOnly, FieldOrder, ValueTo, OrdersColumns, ValueFrom, FullFieldName, ForeignFieldId, MaxLength, FieldName, Precision, FieldTypeId, ForeignTableName, TableName, FieldId, FieldParam, VisitDateFieldId, DaysActivity, MobPhotoSize)\n" +
                    "SELECT s.id, s.project_id, s.period_id, s.parent_id, s.display_id, s.ReadOnly, s.FieldOrder, s.ValueTo, s.OrdersColumns, s.ValueFrom, s.FullFieldName, s.ForeignFieldId, s.MaxLength, s.FieldName, s.Precision, s.FieldTypeId, s.ForeignTableName, s.TableName, s.FieldId, s.FieldParam, s.VisitDateFieldId, s.DaysActivity, s.MobPhotoSize\n" +
                    "from ProjectFormTableStructure s inner join\n " +
                    "ProjectForm f " +
                    "on f.project_id=s.project_id " +
                    "and f.period_id=s.period_id " +
                    "and f.FormId=%d " +
                    "left join\n " +
                    "TradePointField tab1 " +
                    "on tab1.project_id=s.project_id " +
                    "and tab1.FieldId=s.FieldId " +
                    "left join\n " +
                    "TradePointForm tab2 " +
                    "on tab2.project_id=s.project_id " +
                    "and tab2.FieldId=s.FieldId\n" +
                    " where s.project_id=%d\n" +
                    " and s.period_id=%d\n" +
                    " and s.display_id != 0\n" +
                    " and (s.DaysActivity is null or s.DaysActivity like '%%%s%%')\n" +
                    " and (tab1.FieldId is NULL or tab2.BaseItem_Id=f.BaseItem_Id)\n" +
                    " %s\n", formId, projectId, periodId, dayOfWeek, permitBaseItems);

            // The database work runs off the caller's thread. The captured SQL strings are its
            // only input.
            new Thread(() -> {
                try {
                    SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();
                    db.beginTransaction();

                    try {
                        // The deletes run before the inserts so rows from a previously filled form
                        // do not mix with the new ones.
                        Components.sharedProject().getDatabase().executeSQL("delete from Temp_ProjectFormStructure");
                        Components.sharedProject().getDatabase().executeSQL("delete from Temp_ProjectFormTableStructure");
                        Components.sharedProject().getDatabase().executeSQL(sqlSettingsForms);
                        Components.sharedProject().getDatabase().executeSQL(sqlSettingsTables);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    } catch (Exception e) {
                        // Any failing statement lands here. The transaction ends without
                        // setTransactionSuccessful, so it is rolled back and the exception is not
                        // logged.
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    // This catches failures from findDB or beginTransaction, and from an
                    // endTransaction that throws.
                    Log.e("ModifyTempTables", e.getMessage(), e);

                }
            }).start();


        }

    }

    /**
     * Reads every field of the project and period that has BranchSettings JSON, together with the
     * ValueInt stored for that field in this form. It asks UtilKt.getBranchesByValue for the
     * branch matching that value and gathers the field ids of each matched branch. It returns them
     * comma-joined, for example [12, 15] gives "12,15", or "" when nothing matched or the cursor
     * is null. Ids are not deduplicated, which does not change a NOT IN list.
     */
    private String getWhereConditionVisibleFields(Project activeProject, int formId) {
        Cursor cursor;
        int projectId = activeProject.getIntValue("project_id");
        int periodId = activeProject.getIntValue("current_period_id");

        String sql = String.format(Locale.US, "select s.fieldId, s.BranchSettings, v.ValueInt\n" +
                "from ProjectFormStructure s\n" +
                "left join ProjectFormValue v on s.project_id=v.project_id and s.FieldId=v.FieldId and v.FormId=%d\n" +
                "where s.BranchSettings is not null and s.project_id=%d and s.period_id=%d\n", formId, projectId, periodId);
        cursor = Components.sharedProject().getDatabase().getCursor(sql);

        List<Integer> allFields = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The index is pre-incremented, so column 0 (fieldId) is skipped. The reads take
                // column 1 (BranchSettings) and column 2 (ValueInt).
                int index = 0;
                String branchSettingJson = cursor.getString(++index);
                int valueDropDown = cursor.getInt(++index);
                Type listType = new TypeToken<List<Models.BranchSetting>>() {
                }.getType();
                // Malformed JSON makes Gson throw. That exception leaves fillTempTables on the
                // caller's thread before any thread is started.
                List<Models.BranchSetting> branchSettingList = new Gson().fromJson(branchSettingJson, listType);
                Log.d("ModifyTempTables", "branchSettingList_" + branchSettingList);
                Models.BranchSetting branch = UtilKt.getBranchesByValue(branchSettingList, valueDropDown);
                if (branch != null) {
                    allFields.addAll(branch.getFields());
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return !allFields.isEmpty() ? StringUtils.join(allFields, ",") : "";
    }
}
