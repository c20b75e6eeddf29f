/*
 * Builds map-point data from ProjectForm. There is one row for each distinct coordinate where
 * neither latitude nor longitude is 0. Each row carries a title, a count of forms at that
 * coordinate with StatusId 1 or 4, and a count of projects whose current period has a form there.
 * countClients totals, for one coordinate, the forms that belong to each project's current period.
 * Both methods run raw SQL on the shared project database.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;
import android.util.Log;

import com.teltaren.client.main.Components;

import java.util.Locale;

public class PointCursorGenerator {
    public static Cursor pointsCursor(String search) {

        String select = String.format("f.id _id, f.Title, f.base_latitude, f.base_longitude, count(distinct f1.id), %s ",

                "(select count(p.id) from Project p inner join ProjectForm f2 on p.project_id=f2.project_id and p.current_period_id=f2.period_id and " +
                        "f2.base_latitude=f.base_latitude and f2.base_longitude=f.base_longitude group by f2.base_latitude, f2.base_longitude)");



        String from = String.format(Locale.US, "ProjectForm f left join ProjectForm f1 on f.base_latitude = f1.base_latitude and f.base_longitude = f1.base_longitude and (f1.StatusId=%d or f1.StatusId=%d)", 1, 4);

        // Search text is lowercased and has its quotes doubled before it goes into the like
        // pattern.
        String query = String.format("select %s from %s where f.base_latitude != 0 and f.base_longitude != 0 %s group by f.base_latitude, f.base_longitude", select, from,
                search != null ? String.format(" and f.search_key like '%%%s%%'", search.toLowerCase().replace("'", "''")) : "");

        Cursor cursor = Components.sharedProject().getDatabase().getCursor(query);
        Log.i("SQL21", query);
        return cursor;
    }

    public static int countClients(double lat, double lon) {

        // decimal commas from the default locale are turned into dots for SQL
        String q = String.format("select count(*) from ProjectForm f where f.project_id=p.project_id and f.period_id=p.current_period_id and %s",
                String.format(Locale.US, "f.base_latitude=%f and f.base_longitude=%f", lat, lon).replace(",", "."));

        // The result is column 1, the sum of the per-project counts. When there is no row it
        // returns 0, and the finally block closes the cursor on every path.
        String query = String.format("select (%s) as n, sum( (%s) ) from Project p where n > 0", q, q);
        Cursor c = null;

        try {
            c = Components.sharedProject().getDatabase().getCursor(query);

            if (c.moveToFirst()) {
                return c.getInt(1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }
}
