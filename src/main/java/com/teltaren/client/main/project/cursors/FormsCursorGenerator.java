/*
 * Builds SQL text for lists and counts of ProjectForm rows, mostly for the active project and its
 * current period, and runs it on the shared project database. Role 6 sees only statuses 1, 4 and
 * 9, further narrowed by the project's selectedStatus setting. In formsCursor, other roles get no
 * status filter and may get status columns joined from ProjectFormAllowStatusClient. Attribute
 * filters from ProjectFormFilter become one subquery each, inner-joined on formId so a form must
 * match all of them. Numbers are formatted under Locale.US, so decimals use a dot.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;
import android.text.TextUtils;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.UtilKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormsCursorGenerator {

    /**
     * Turns the semicolon-separated selectedStatus into an OR clause over statuses 4, 1 and 9 in
     * input order and ignores any other entry. For example, "1;4;" gives "StatusId=1 or
     * StatusId=4", because split drops the trailing empty piece. If none of the three appears it
     * returns an empty string, which callers treat as no extra status restriction.
     */
    public static String getWhereForMerchandiser(Project project) {
        String[] statuses = project.getStringValue("selectedStatus").split(";");
        StringBuilder StatusString = new StringBuilder();
        for (String status : statuses) {
            if (status.equals("4")) {
                if (!StatusString.toString().equalsIgnoreCase("")) {
                    StatusString.append(" or StatusId=4");
                } else {
                    StatusString = new StringBuilder("StatusId=4");
                }
            }
            if (status.equals("1")) {
                if (!StatusString.toString().equalsIgnoreCase("")) {
                    StatusString.append(" or StatusId=1");
                } else {
                    StatusString = new StringBuilder("StatusId=1");
                }
            }
            if (status.equals("9")) {
                if (!StatusString.toString().equalsIgnoreCase("")) {
                    StatusString.append(" or StatusId=9");
                } else {
                    StatusString = new StringBuilder("StatusId=9");
                }
            }
        }
        return StatusString.toString();
    }

    /**
     * Not limited to one project or period: it covers statuses 1, 4 and 9 and orders by location.
     */
    public static Cursor formsCursor() {
        String formsSQL = "select id _id, FormId, Title, StatusId, Users, base_latitude, base_longitude from ProjectForm where StatusId in (1,4,9)" +
                " order by base_latitude, base_longitude";
        return Components.sharedProject().getDatabase().getCursor(formsSQL);
    }

    /**
     * Returns null without an active project. A point filter is added only when both coordinates
     * are non-zero, formatted with six decimals, for example 55.75 becomes 55.750000. Role 6 gets
     * the search text and the merchandiser status rules. Other roles get the optional
     * allowed-status join.
     */
    public static Cursor formsCursor(Project activeProject2, String filterValue, Boolean filter2, double latitude, double longitude) {
        if (activeProject2 == null)
            return null;

        int project_id = activeProject2.getIntValue("project_id");
        int currentPeriod = activeProject2.getIntValue("current_period_id");
        int projectRoleId = activeProject2.getIntValue("roleId");

        String fieldsAdd = "";
        String joinsAdd = "";
        // The extra status columns and inner join are used only by the non-6 branch. They are
        // added when the role has allowed-status rows, is role 7, or is a client manager. The
        // inner join then drops forms whose status has no row for this role.
        List<DBBase> listFormAllowClient = Components.sharedProject().getDatabase().find("ProjectFormAllowStatusClient", String.format(Locale.US, "project_id=%s and UserRole=%d", project_id, projectRoleId));
        if (!listFormAllowClient.isEmpty() || projectRoleId == 7 || Constants.isClientManager(projectRoleId)) {
            fieldsAdd = ", form.ButtonStatus, allowStatus.StatusName, allowStatus.ShortName, allowStatus.Access";
            joinsAdd = String.format(Locale.US, "inner join ProjectFormAllowStatusClient allowStatus on allowStatus.project_id=form.project_id and allowStatus.StatusId=form.StatusId and allowStatus.UserRole=%d", projectRoleId);
        }

        String orderBy = " order by form.BaseItem_Id, form.FormId ";
        String whereAdd = "";
        // filter2 keeps only forms with both coordinates set and sorts them by position instead of
        // by BaseItem_Id and FormId.
        if (filter2) {
            whereAdd = " and form.base_latitude is not null and form.base_longitude is not null";
            orderBy = " order by  form.base_latitude, form.base_longitude ";
        }
        // check parameters
        if (latitude != 0 && longitude != 0)
            whereAdd += String.format(Locale.US, " and form.base_latitude=%f and form.base_longitude=%f", latitude, longitude).replace(",", ".");


        if (projectRoleId == 6) {
            String whereValue = "1=1";
            // The search needs at least three characters, so "Ab" is ignored. Single quotes are
            // doubled and %% yields a literal %, so "Abc'd" becomes like '%abc''d%'.
            if (filterValue != null && filterValue.length() > 2) {
                whereValue = String.format("form.search_key like '%%%s%%'", filterValue.toLowerCase().replace("'", "''"));
            }

            // An empty merchandiser clause means the "(...) and" part is left out, rather than
            // producing empty parentheses.
            String whereMerchData = getWhereForMerchandiser(activeProject2);
            String formsSQL;
            if (whereMerchData.equalsIgnoreCase("")) {
                formsSQL = String.format(Locale.US, "select form.id _id, form.FormId, form.Title, form.StatusId, form.Users, form.base_latitude, form.base_longitude" + " " +
                                " from ProjectForm form where form.project_id=%d and form.period_id=%d and %s and (form.StatusId=%d or form.StatusId=%d or form.StatusId=%d) %s %s",
                        project_id, currentPeriod, whereValue, 1, 4, 9, whereAdd, orderBy);
            } else {
                formsSQL = String.format(Locale.US, "select form.id _id, form.FormId, form.Title, form.StatusId, form.Users, form.base_latitude, form.base_longitude from ProjectForm form" +
                                " where form.project_id=%d and form.period_id=%d and (%s) and %s and (form.StatusId=%d or form.StatusId=%d or form.StatusId=%d) %s %s",
                        project_id, currentPeriod, whereMerchData, whereValue, 1, 4, 9, whereAdd, orderBy);
            }
            return Components.sharedProject().getDatabase().getCursor(formsSQL);
        } else {
            // Non-6 roles are not filtered by status or search text. fieldsAdd and joinsAdd stay
            // empty unless the allowed-status condition above held.
            String formsSQL2 = String.format(Locale.US, "select form.id _id, form.FormId, form.Title, form.StatusId, form.Users, form.base_latitude, form.base_longitude %s" +
                            " from ProjectForm form %s where form.project_id=%d and form.period_id=%d %s %s",
                    fieldsAdd, joinsAdd, project_id, currentPeriod, whereAdd, orderBy);
            return Components.sharedProject().getDatabase().getCursor(formsSQL2);
        }
    }

    public static Cursor formsCursorWithFilterField(Project activeProject) {

        // Passing -1 as filterId means the id<> condition leaves out only a filter row with id -1.
        String sql = generateSQLForCursorWithFilterField(activeProject, -1);
        return Components.sharedProject().getDatabase().getCursor(sql);
    }

    /**
     * Each ProjectFormFilter of the current period whose id differs from filterId becomes a
     * subquery f0, f1, and so on. Each subquery selects the ProjectFormValue rows of that field
     * whose text value is in the filter's fieldValue list. The subqueries are inner-joined to f0
     * on formId, so only forms matching every filter remain. With no filters, the query lists all
     * forms of the project and period in the chosen statuses.
     */
    public static String generateSQLForCursorWithFilterField(Project activeProject, int filterId) {
        int project_id = activeProject.getIntValue("project_id");
        int currentPeriod = activeProject.getIntValue("current_period_id");

        ArrayList<String> selectSQLList = new ArrayList<String>();
        List<DBBase> filters = Components.sharedProject().getDatabase().find("ProjectFormFilter", String.format(Locale.US, "project_id=%d and period_id=%d and id<>%d", project_id, currentPeriod, filterId), null);
        for (DBBase rec : filters) {
            ProjectFormFilter val = (ProjectFormFilter) rec;
            String fieldName = val.getStringValue("AlternativeName");
            // Two display names are mapped to the DateCreated and DateUpdated field names before
            // being matched against pfv.Field.
            if (fieldName.equals("Дата создания")) {
                fieldName = "DateCreated";
            } else if (fieldName.equals("Дата обновления")) {
                fieldName = "DateUpdated";
            }
            // ValueToString renders each value type as text so it can be compared with fieldValue,
            // and rows flagged is_empty get a fixed label instead. The first %s receives
            // "%d.%m.%Y" as the strftime pattern, so dates compare as DD.MM.YYYY text. fieldValue
            // is inserted as-is into IN (...), so it must already be SQL list items such as
            // 'x','y'. The alias number is the list size before the add, so the first subquery is
            // f0.
            String sql = String.format(Locale.US, "(Select *," +
                    "\n\t" +
                    "case pfv.fieldTypeId \n\t" +
                    "when 1 then case is_empty when 1 then 'Пустые строки' else pfv.ValueString end \n\t" +
                    "when 3 then case is_empty when 1 then 'Пустые строки' else cast(pfv.ValueInt as text) end\n\t" +
                    "when 4 then case is_empty when 1 then 'Пустые строки' else cast(pfv.ValueFloat as text) end\n\t" +
                    "when 6 then case is_empty when 1 then 'Пустые строки' else strftime('%s', pfv.ValueDate) end\n\t" +
                    "end ValueToString\n\t" +
                    "from ProjectFormValue pfv\n\t" +
                    "left join ProjectFormFilter pff on pff.project_id=pfv.project_id and pfv.Field=pff.AlternativeName\n\t" +
                    "where pfv.project_id=%d and pfv.Field='%s' and ValueToString in (%s)) as f%d", "%d.%m.%Y", project_id,
                    fieldName, val.getStringValue("fieldValue"), selectSQLList.size()
            );

            selectSQLList.add(sql);
        }

        // The first subquery becomes the FROM source and each later one is joined to it. For
        // example, three filters give f0 inner join f1 on f0.formId=f1.formId inner join f2 on
        // f0.formId=f2.formId.
        StringBuilder joiningSQL = new StringBuilder();
        if (!selectSQLList.isEmpty()) {
            joiningSQL.append("select * from \n").append(selectSQLList.get(0));
            for (int i = 1; i < selectSQLList.size(); i++) {
                joiningSQL.append("\n inner join \n").append(selectSQLList.get(i))
                        .append(String.format(Locale.US, "\n on f0.formId=f%d.formId", i));
            }
        }

        // A non-empty selectedStatus must end with a semicolon: "1;4;" becomes "1,4," and the
        // substring cuts it to "1,4". A null or empty value falls back to 1,4,9.
        String selectedStatus = activeProject.getStringValue("selectedStatus");
        String indexes;
        if (selectedStatus != null && !selectedStatus.isEmpty()) {
            indexes = selectedStatus.replaceAll(";", ",");
            indexes = indexes.substring(0, indexes.length() - 1);
        } else {
            indexes = "1,4,9";
        }
        String sql;
        // With filters, forms come from the joined subqueries and are matched back to ProjectForm
        // by FormId. distinct collapses forms that appear through several value rows.
        if (!joiningSQL.toString().isEmpty()) {
            sql = String.format(Locale.US, "select distinct pf.id _id, pf.FormId, pf.Title, pf.StatusId, pf.Users, pf.base_latitude, pf.base_longitude, p.name as project, " +
                            "/*s.name as server,*/ pf.project_id, pf.period_id, p.roleId\n" +
                            "from (%s) as data\n" +
                            "left join ProjectForm pf on pf.FormId=data.FormId\n" +
                            "left join Project p on p.project_id=pf.project_id\n" +
                            "/*left join Server s on s.server_id=p.server_id*/\n" +
                            "where p.project_id=%d and p.current_period_id=%d and pf.StatusId in (%s)",
                    joiningSQL, project_id, currentPeriod, indexes);
        } else {
            sql = String.format(Locale.US, "select distinct pf.id _id, pf.FormId, pf.Title, pf.StatusId, pf.Users, pf.base_latitude, pf.base_longitude, " +
                            "p.name as project, pf.project_id, pf.period_id, p.roleId\n" +
                            "from ProjectForm pf \n" +
                            "left join Project p on p.project_id=pf.project_id\n" +
                            "where p.project_id=%d and p.current_period_id=%d and pf.StatusId in (%s) \n",
                    project_id, currentPeriod, indexes);
        }

        return sql;
    }

    /**
     * Zero coordinates mean no point filter.
     */
    public static int countForms(Project activeProject) {
        return countForms(activeProject, 0, 0);
    }

    /**
     * The coordinates are formatted at double precision, so the point filter here matches the one
     * in formsCursor.
     */
    public static int countForms(Project activeProject, double latitude, double longitude) {
        // check parameters
        String whereAdd = "";
        // The point filter applies only when both coordinates are non-zero, and each is written
        // with six decimals.
        if (latitude != 0 && longitude != 0)
            whereAdd = String.format(Locale.US, " and base_latitude=%f and base_longitude=%f", latitude, longitude).replace(",", ".");


        // Without a project the count is 0, and the clause built above is unused.
        if (activeProject == null) {
            return 0;
        }
        int project_id = activeProject.getIntValue("project_id");
        int currentPeriod = activeProject.getIntValue("current_period_id");
        int projectRoleId = activeProject.getIntValue("roleId");
        // Role 6 counts with the same status rules as the role 6 branch of formsCursor, but
        // without search text.
        if (projectRoleId == 6) {
            String whereMerchData = getWhereForMerchandiser(activeProject);
            String formsSQL;
            if (whereMerchData.equalsIgnoreCase("")) {
                formsSQL = String.format(Locale.US, "select count(id) from ProjectForm where project_id=%d and period_id=%d and (StatusId=%d or StatusId=%d or StatusId=%d) %s",
                        project_id, currentPeriod, 1, 4, 9, whereAdd);
            } else {
                formsSQL = String.format(Locale.US, "select count(id) from ProjectForm where project_id=%d and period_id=%d and (%s) and (StatusId=%d or StatusId=%d or StatusId=%d) %s",
                        project_id, currentPeriod, whereMerchData, 1, 4, 9, whereAdd);
            }
            return Components.sharedProject().getDatabase().getCountRow(formsSQL);
        } else {
            String formsSQL = String.format(Locale.US, "select count(id) from ProjectForm where project_id=%d and period_id=%d %s",
                    project_id, currentPeriod, whereAdd);
            return Components.sharedProject().getDatabase().getCountRow(formsSQL);
        }
    }

    /**
     * Counts every form in the project and period, whatever the role or status. The coordinates
     * are narrowed to float before being formatted with six decimals.
     */
    public static int totalForms(Project activeProject, double latitude, double longitude) {
        // check parameters
        if (activeProject == null) {
            return 0;
        }
        int project_id = activeProject.getIntValue("project_id");
        int currentPeriod = activeProject.getIntValue("current_period_id");

        String formsSQL;

        if (latitude != 0 && longitude != 0) {
            String whereAdd = String.format(Locale.US, " and base_latitude=%f and base_longitude=%f", (float) latitude, (float) longitude).replace(",", ".");

            formsSQL = String.format(Locale.US, "select count(id) from ProjectForm where project_id=%d and period_id=%d %s",
                    project_id, currentPeriod, whereAdd);
        } else {
            formsSQL = String.format(Locale.US, "select count(id) from ProjectForm where project_id=%d and period_id=%d",
                    project_id, currentPeriod);
        }
        return Components.sharedProject().getDatabase().getCountRow(formsSQL);
    }

    /**
     * status is spliced into IN (...) as-is, so it should be a comma-separated list such as "1,4".
     * Returns 0 when the cursor is null or has no row.
     */
    public static int countFormsByStatus(Project activeProject, String status) {
        int project_id = activeProject.getIntValue("project_id");
        int currentPeriod = activeProject.getIntValue("current_period_id");

        String formsSQL = String.format(Locale.US, "Select count(*)\n" +
                "from ProjectForm\n" +
                "where project_id=%d and period_id=%d and StatusId in (%s)", project_id, currentPeriod, status);
        Cursor cursor = Components.sharedProject().getDatabase().getCursor(formsSQL);
        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Starts from the form ids in layerFilterValues. When fillterWithProjectFields is set, it
     * keeps only ids also returned by the project-field filter query, whose column 1 is FormId.
     * For example, layers {3,5,8} and filter {5,8,9} leave {5,8}. The CASE expression from
     * getLayerFilterCaseByFormId is added to the selected columns. Rows are limited only by
     * project_id, not by period or status.
     */
    public static Cursor formsCursorWithLayerById(Project activeProject, List<Models.LayerFilterItemValues> layerFilterValues, boolean fillterWithProjectFields) {
        int project_id = activeProject.getIntValue("project_id");

        List<Integer> formIds = UtilKt.getFormIdsList(layerFilterValues);

        if (fillterWithProjectFields) {
            List<Integer> favoritesFormsId = new ArrayList<>();
            Cursor filterFormsCursor = formsCursorWithFilterField(activeProject);
            if (filterFormsCursor != null) {
                if (filterFormsCursor.moveToFirst()) {
                    do {
                        Integer formIdCell = filterFormsCursor.getInt(1);
                        favoritesFormsId.add(formIdCell);
                    } while (filterFormsCursor.moveToNext());
                    filterFormsCursor.close();
                }
            }
            formIds.retainAll(favoritesFormsId);
        }

        String favoritesFormsIdList = TextUtils.join(", ", formIds);

        String formsSQL = String.format(Locale.US, "select form.id _id, form.FormId, form.Title, form.StatusId, form.Users, form.base_latitude, form.base_longitude,\n" +
                        "%s\n" +
                        "from ProjectForm form\n" +
                        "where\n" +
                        "project_id=%d and\n" +
                        "formId in (%s)\n" +
                        "ORDER by form.BaseItem_Id, form.FormId\n",
                UtilKt.getLayerFilterCaseByFormId(layerFilterValues),
                project_id, favoritesFormsIdList);

        return Components.sharedProject().getDatabase().getCursor(formsSQL);
    }


}
