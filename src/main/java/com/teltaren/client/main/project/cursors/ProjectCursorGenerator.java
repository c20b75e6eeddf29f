/*
 * Builds the project list for one user and joins six per-status counts from ProjectFormCount. With
 * a nonzero coordinate, it keeps only projects that have a form at that point. It then adds a
 * count of matching forms with StatusId 1 or 4, plus the coordinate itself.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.User;

import java.util.Locale;

public class ProjectCursorGenerator {
    public static Cursor projectCursor(User user, double lat, double lon) {
        String addSelect = "";
        String addGroup = "";
        String from = "";

        // Both coordinates must be nonzero; if either is 0, the Role branch runs. That branch adds
        // three null columns so the cursor has the same number of columns in both cases.
        if (lat != 0 && lon != 0) {
            addSelect = ", count(distinct f1.FormId),  f.base_latitude, f.base_longitude";
            addGroup = " group by p.id";
            // decimal commas from the default locale are turned into dots for SQL
            from = String.format(Locale.US, "(Project p inner join ProjectForm f on f.project_id=p.project_id and f.base_latitude=%f and f.base_longitude=%f ) %s", new Object[]{lat,lon,
                    String.format(Locale.US," left join ProjectForm f1 on f1.project_id=p.project_id and f1.base_latitude=%f and f1.base_longitude=%f and " +
                            "(f1.StatusId=%d or f1.StatusId=%d)",
                            lat, lon, 1, 4)}).replace(",", ".");
        } else {
            from = "(Project p inner join Role r on p.roleId=r.id)";
            addSelect = ", null, null, null";
        }


        // Each step wraps the previous from clause in parentheses and left-joins one more status.
        // The select lists pc1 through pc8 in order, so those count columns hold StatusId 1, 2, 4,
        // 3, 8 and 7. A status with no row leaves its Count null.
        String select_count = String.format(Locale.US,"(%s) left join ProjectFormCount pc1 on p.project_id=pc1.project_id and pc1.StatusId=%d ", from, 1);
                       select_count = String.format(Locale.US,"(%s) left join ProjectFormCount pc2 on p.project_id=pc2.project_id and pc2.StatusId=%d ", select_count, 2);
                       select_count = String.format(Locale.US,"(%s) left join ProjectFormCount pc3 on p.project_id=pc3.project_id and pc3.StatusId=%d ", select_count, 4);
                       select_count = String.format(Locale.US,"(%s) left join ProjectFormCount pc4 on p.project_id=pc4.project_id and pc4.StatusId=%d ", select_count, 3);
                       select_count = String.format(Locale.US,"(%s) left join ProjectFormCount pc7 on p.project_id=pc7.project_id and pc7.StatusId=%d ", select_count, 8);
                       select_count = String.format(Locale.US,"(%s) left join ProjectFormCount pc8 on p.project_id=pc8.project_id and pc8.StatusId=%d ", select_count, 7);


        // user must be non-null. The group by p.id from the coordinate branch collapses the extra
        // rows that the per-form joins produce for one project.
        String query = String.format(Locale.US, "select %s from %s where p.user_id=%d %s",
                "p.id _id, p.name, p.roleName, p.logo_filename, pc1.Count, pc2.Count, pc3.Count, pc4.Count, pc7.Count, pc8.Count, p.last_update, p.project_id, p.roleId, p.current_period_id" + addSelect + ", p.workDaySettingIsActive",

                select_count ,

                user.getIntValue("id"), addGroup);
        return Components.sharedProject().getDatabase().getCursor(query);
    }
}
