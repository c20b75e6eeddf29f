/*
 * Builds the cursors behind the task screens of one project. The main one is the task list,
 * filtered by tab type and sorted by a stored preference. Others feed trade-point and user
 * pickers, and list a task's trade points and users, each with an optional substring search.
 * Search text has its single quotes doubled before it goes into a like '%...%' pattern. Every
 * query runs on the shared project database.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;

import java.util.Locale;

public class TaskCursorGenerator {
    public static Cursor taskCursor(Project currentProject, ProjectTasksActivity.TaskType taskType) {

        int project_id;
        // A null project yields a null cursor and no query. The other methods call getIntValue
        // directly, so they need a non-null project.
        if (currentProject == null)
            return null;
        project_id = currentProject.getIntValue("project_id");

        String order_sql = "";

        // taskSortType 0 sorts by end date then start date, 1 does the reverse, and 2 sorts by
        // name ignoring case. Any other value leaves order_sql empty, so rows come back in no set
        // order.
        switch (Components.sharedProject().getPreferences().getInt("taskSortType")) {
            case(0):
                order_sql = "order by DateEnd, DateBegin";
                break;
            case(1):
                order_sql = "order by DateBegin, DateEnd";
                break;
            case(2):
                order_sql = "order by lower(TaskName), DateBegin";
                break;
        }

        // The where part already starts with "where", so it and the order clause are added after
        // the table name with one space between them.
        String where_sql = getWhereSqlPart(project_id, taskType) + " " + order_sql;

        String query = String.format("select _id, TaskName, DateBegin, DateEnd, Id, Status, Accepted, CountSubTasks, DateTaskEnd, UserCreate, AccUserId from ProjectTask %s", where_sql);

        return Components.sharedProject().getDatabase().getCursor(query);
    }

    private static String getWhereSqlPart(int project_id, ProjectTasksActivity.TaskType taskType) {
        String where_sql = "";
        // Each tab pairs project_id with its own filter. Types 2 and 1 exclude Status 3, type 0
        // keeps every status, and the two NoPoints cases filter on that flag alone. An enum value
        // not handled here leaves where_sql empty, and the task query then has no where clause.
        switch (taskType) {
            case SUBORDINATES:
                // The trailing %s is filled with an empty string, so it adds nothing to the
                // clause.
                where_sql = String.format(Locale.US, "where Status != %d and project_id=%d and creating=0 and type=%d %s", 3, project_id, 2, "");
                break;
            case MY_TASK:
                where_sql = String.format(Locale.US, "where project_id=%d and creating=0 and type=%d", project_id, 0);
                break;
            case TO_ME_TASK:
                where_sql = String.format(Locale.US, "where Status != %d and project_id=%d  and creating=0 and type=%d", 3, project_id, 1);
                break;
            case TRADE_POINT_TASK:
                where_sql = String.format(Locale.US, "where project_id=%d and NoPoints=1", project_id);
                break;
            case PRIVATE_TASK:
                where_sql = String.format(Locale.US, "where project_id=%d and NoPoints=0", project_id);
                break;
        }
        return where_sql;
    }

    public static Cursor tradePointsCursor(Project currentProject, String search) {

        int project_id = currentProject.getIntValue("project_id");

        String query;
        if (search == null)
            query = String.format(Locale.US,"select _id, Id, Name from TradePoint where project_id=%d order by Name", project_id);
        else
            query = String.format(Locale.US,"select _id, Id, Name from TradePoint where project_id=%d and search_string like '%%%s%%' order by Name", project_id, search.replace("'", "''"));

        return Components.sharedProject().getDatabase().getCursor(query);
    }


    /**
     * type is compared with RoleId both with and without a search.
     */
    public static Cursor usersCursor(Project currentProject, int type, String search) {

        int project_id = currentProject.getIntValue("project_id");

        String query;
        if (search == null)
            query = String.format(Locale.US,"select _id, Id, FIO, Email from TaskUser where project_id=%d and RoleId=%d order by FIO", project_id, type);
        else
            query = String.format(Locale.US,"select _id, Id, FIO, Email from TaskUser where project_id=%d and search_string like '%%%s%%' and RoleId=%d order by FIO", project_id, search.replace("'", "''"), type);

        return Components.sharedProject().getDatabase().getCursor(query);
    }

    public static Cursor taskTradePoint2Cursor(Project project, int task_id, String search) {
        int project_id = project.getIntValue("project_id");

        String query;

        if (search == null)
            query = String.format(Locale.US, "select p.id _id, p.Fields, p.Status, p.Id from ProjectTaskTradePoint p where  p.project_id=%d and p.task_id=%d", project_id, task_id);
        else
            query = String.format(Locale.US, "select p.id _id, p.Fields, p.Status, p.Id from ProjectTaskTradePoint p where  p.project_id=%d and p.task_id=%d and p.search_string like '%%%s%%'", project_id, task_id, search.trim().toLowerCase().replace("'", "''"));

        return Components.sharedProject().getDatabase().getCursor(query);
    }

    public static Cursor taskUsers2Cursor(Project project, int task_id, String search) {

        int project_id = project.getIntValue("project_id");

        String query;
        if (search == null)
            query = String.format(Locale.US,"select id _id, FullName, Email, Id, Status from ProjectTaskUser where project_id=%d and task_id=%d", project_id, task_id);
        else
            query = String.format(Locale.US, "select id _id, FullName, Email, Id, Status from ProjectTaskUser where project_id=%d and task_id=%d and search_string like '%%%s%%'", project_id, task_id, search.trim().toLowerCase().replace("'", "''"));

        return Components.sharedProject().getDatabase().getCursor(query);
    }
}
