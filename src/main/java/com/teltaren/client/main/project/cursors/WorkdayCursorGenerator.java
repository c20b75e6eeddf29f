/*
 * Returns a cursor of the user's work-day intervals. While a work day is active, it holds the
 * user's open WorkDay rows plus the pauses of the current day. Otherwise it holds the rows and
 * pauses of the last work day. It returns null when the work manager has no such day.
 */
package com.teltaren.client.main.project.cursors;

import android.database.Cursor;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.WorkDay;

import java.util.Locale;

public class WorkdayCursorGenerator {
    public static Cursor cursor(String user_id) {

        Cursor cursor = null;

        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
            WorkDay workDay = Components.sharedProject().getWorkManager().getWorkDay();
            if (workDay != null) {
                int workDayId = workDay.getIntValue("workDayId");
                // The constant sort column puts work-day rows (0) ahead of pauses (1), and each
                // group is ordered by start.
                String query = String.format("%s union %s order by sort, start",
                                String.format("select id _id, start, end, 0 as sort from WorkDay where userId='%s' and end is null", user_id),
                                String.format(Locale.US, "select id _id, start, end, 1 as sort from WorkDayPause where userId='%s' and workDayId=%d", user_id, workDayId));
                cursor = Components.sharedProject().getDatabase().getCursor(query);
            }
        } else {
            WorkDay workDay = Components.sharedProject().getWorkManager().getLastWorkDay();
            if (workDay != null) {
                int workDayId = workDay.getIntValue("workDayId");
                // The third part repeats the WorkDay select tagged sort 2. Union drops only
                // identical rows, and the sort values differ, so those rows appear both before and
                // after the pauses.
                String query = String.format("%s union %s union %s order by sort, start",
                                String.format(Locale.US, "select id _id, start, end, 0 as sort from WorkDay where userId='%s' and workDayId=%d", user_id, workDayId),
                                String.format(Locale.US, "select id _id, start, end, 1 as sort from WorkDayPause where userId='%s' and workDayId=%d", user_id, workDayId),
                                String.format(Locale.US, "select id _id, start, end, 2 as sort from WorkDay where userId='%s' and workDayId=%d", user_id, workDayId));
                cursor = Components.sharedProject().getDatabase().getCursor(query);
            }
        }
        return cursor;
    }
}
