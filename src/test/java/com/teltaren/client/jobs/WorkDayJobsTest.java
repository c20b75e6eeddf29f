package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.WorkManager;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.main.services.WorkService;
import com.teltaren.client.ui.components.PreferencesData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/** J13: the work day started, paused and ended from the work-day button of the project screens. */
public class WorkDayJobsTest extends AppTestBase {
    static final String MERCH_ID = "5f0c2d7e-0201";

    /** Opens a day for merch on the backend, as if started on another phone startedMsAgo ago; its WorkDayId. */
    static int openDayOnServer(long startedMsAgo) {
        JsonObject state = backend().state();
        synchronized (state) {
            int id = state.get("nextId").getAsInt() + 1;
            state.addProperty("nextId", id);
            JsonObject day = new JsonObject();
            day.addProperty("WorkDayId", id);
            day.addProperty("UserId", MERCH_ID);
            day.addProperty("StartedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - startedMsAgo)));
            day.add("EndedAt", JsonNull.INSTANCE);
            state.getAsJsonArray("workDays").add(day);
            return id;
        }
    }

    /** A copy of the backend's day, null if it has none of that id. */
    static JsonObject serverDay(int workDayId) {
        JsonObject state = backend().state();
        synchronized (state) {
            for (JsonElement e : state.getAsJsonArray("workDays")) {
                if (e.getAsJsonObject().get("WorkDayId").getAsInt() == workDayId) return e.getAsJsonObject().deepCopy();
            }
            return null;
        }
    }

    static void endDayOnServer(int workDayId) {
        JsonObject state = backend().state();
        synchronized (state) {
            for (JsonElement e : state.getAsJsonArray("workDays")) {
                if (e.getAsJsonObject().get("WorkDayId").getAsInt() == workDayId) e.getAsJsonObject().addProperty("EndedAt", "2024-12-12T18:00:00");
            }
        }
    }

    static boolean icon(Activity screen, int drawable) {
        Drawable shown = ((ImageButton) screen.findViewById(R.id.workdayButton)).getDrawable();
        return shown != null && shown.getConstantState() == ContextCompat.getDrawable(screen, drawable).getConstantState();
    }

    /** Waits for a shown view with this text on the screen's dialogs and taps the topmost one. */
    static void press(Activity screen, String text) throws Exception {
        View[] hit = new View[1];
        assertTrue("no \"" + text + "\" in " + texts(screen), idleUntil(() -> {
            hit[0] = null;
            for (Dialog d : dialogs(screen)) {
                View v = find(d.getWindow().getDecorView(), text);
                if (v != null) hit[0] = v;
            }
            return hit[0] != null;
        }, 10000));
        hit[0].performClick();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static int serverDayCount() {
        synchronized (backend().state()) {
            return backend().state().getAsJsonArray("workDays").size();
        }
    }

    @Test
    public void startPauseAndEndTheDayFromTheWorkdayButton() throws Exception {
        Activity projects = login("merch", "merch123");
        WorkManager work = Components.sharedProject().getWorkManager();
        View button = projects.findViewById(R.id.workdayButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(icon(projects, R.drawable.workday_not_started_bt));

        button.performClick();
        press(projects, "Начать рабочий день");
        press(projects, "Да");
        assertTrue(idleUntil(() -> work.isWorkDayActive() && icon(projects, R.drawable.workday_started_bt), 20000));
        int dayId = work.getWorkDay().getIntValue("workDayId");
        JsonObject day = serverDay(dayId);
        assertNotNull(day);
        assertTrue(day.get("EndedAt").isJsonNull());
        assertEquals(MERCH_ID, day.get("UserId").getAsString());
        assertTrue(startedServices().contains(LocationUpdatesService.class.getName()));

        button.performClick();
        press(projects, "Перерыв");
        assertTrue(idleUntil(() -> work.isWorkDayPaused() && icon(projects, R.drawable.workday_paused_bt), 20000));
        JsonArray breaks = serverDay(dayId).getAsJsonArray("Breaks");
        Vector<DBBase> pauses = Components.sharedProject().getDatabase().find("WorkDayPause", null, null);
        assertEquals(1, pauses.size());
        assertEquals(breaks.get(0).getAsJsonObject().get("WorkDayBreakId").getAsInt(), pauses.get(0).getIntValue("workDayBreakId"));
        assertEquals(dayId, pauses.get(0).getIntValue("workDayId"));

        button.performClick();
        press(projects, "Завершить перерыв");
        assertTrue(idleUntil(() -> !work.isWorkDayPaused() && icon(projects, R.drawable.workday_started_bt), 20000));
        assertFalse(serverDay(dayId).getAsJsonArray("Breaks").get(0).getAsJsonObject().get("EndedAt").isJsonNull());

        button.performClick();
        assertTrue(idleUntil(() -> texts(projects).contains("Завершить рабочий день"), 5000));
        show(projects);
        press(projects, "Завершить рабочий день");
        assertTrue(idleUntil(() -> texts(projects).stream().anyMatch(t -> t.startsWith("Рабочий день длится") && t.endsWith("Завершить рабочий день?")), 5000));
        press(projects, "Да");
        assertTrue(idleUntil(() -> !work.isWorkDayActive() && icon(projects, R.drawable.workday_not_started_bt), 20000));
        assertFalse(serverDay(dayId).get("EndedAt").isJsonNull());
        DBBase row = Components.sharedProject().getDatabase().find("WorkDay", "workDayId=?", new String[]{String.valueOf(dayId)}).get(0);
        assertEquals(0, row.getIntValue("active"));
        assertNotNull(row.getDateValue("end"));

        // the end starts WorkService: its notification stays while it waits for a last fix (the intent's
        // "interval", 300 s by default; 2 s here), then goes
        Intent last;
        while (!WorkService.class.getName().equals((last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName())) ;
        Robolectric.buildService(WorkService.class, last.putExtra("interval", 2)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) projects.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(projects.getString(R.string.workday_started), shadowOf(notifications).getNotification(18928921).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(18928921) == null, 20000));
    }

    /** A day open on the server resumes at login; once the server closed it, a break is refused but ending still ends it here. */
    @Test
    public void aServerDayResumesAtLoginAndEndsHereAfterTheServerClosedIt() throws Exception {
        int dayId = openDayOnServer(3 * 3600000L);
        Activity projects = login("merch", "merch123");
        WorkManager work = Components.sharedProject().getWorkManager();
        assertTrue(idleUntil(() -> work.isWorkDayActive() && icon(projects, R.drawable.workday_started_bt), 20000));
        assertEquals(dayId, work.getWorkDay().getIntValue("workDayId"));
        assertEquals(3 * 3600, work.workDayDuration(), 60);

        endDayOnServer(dayId);
        projects.findViewById(R.id.workdayButton).performClick();
        press(projects, "Перерыв");
        assertTrue(idleUntil(() -> texts(projects).contains("Рабочий день не начат."), 10000));
        press(projects, "OK");
        assertTrue(Components.sharedProject().getDatabase().find("WorkDayPause", null, null).isEmpty());
        projects.findViewById(R.id.workdayButton).performClick();
        press(projects, "Завершить рабочий день");
        assertTrue(idleUntil(() -> texts(projects).contains("Рабочий день длится 3 ч 0 мин. Завершить рабочий день?"), 5000));
        press(projects, "Да");
        assertTrue(idleUntil(() -> !work.isWorkDayActive() && icon(projects, R.drawable.workday_not_started_bt), 20000));
        assertFalse(texts(projects).contains(projects.getString(R.string.error)));
        assertNull(work.getWorkDay());
    }

    /** A sync that finds no project with the work-day setting any more ends the running day here, without sending it. */
    @Test
    public void aRunningDayEndsHereOnceNoProjectHasTheWorkDaySetting() throws Exception {
        int dayId = openDayOnServer(3600000L);
        Activity projects = login("merch", "merch123");
        assertTrue(idleUntil(() -> Components.sharedProject().getWorkManager().isWorkDayActive(), 20000));
        assertTrue(idleUntil(() -> !OApplication.isSyncProcess(), 20000));
        JsonObject dairySettings = FormJobsBase.serverProject(12).getAsJsonObject("Settings");
        dairySettings.addProperty("WorkDaySettingIsActive", false);
        try {
            SyncJobsTest.sendAndReceive(projects);
            String[] day = {String.valueOf(dayId)};
            assertTrue(idleUntil(() -> !PreferencesData.isWorkDayStarted()
                    && Components.sharedProject().getDatabase().find("WorkDay", "workDayId=? and active=0", day).size() == 1, 20000));
            assertTrue(serverDay(dayId).get("EndedAt").isJsonNull());
        } finally {
            dairySettings.addProperty("WorkDaySettingIsActive", true);
            endDayOnServer(dayId);
        }
    }

    /** Cancel sends nothing; with no connection the app says so and sends nothing. */
    @Test
    public void refusedOrOfflineStartSendsNothing() throws Exception {
        Activity projects = login("merch", "merch123");
        int days = serverDayCount();
        projects.findViewById(R.id.workdayButton).performClick();
        press(projects, "Начать рабочий день");
        press(projects, projects.getString(R.string.cancel));

        shadowOf((ConnectivityManager) projects.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(projects, "Начать рабочий день");
        press(projects, "Да");
        assertTrue(idleUntil(() -> texts(projects).contains(projects.getString(R.string.no_connection_server)), 5000));
        idleUntil(() -> false, 1000);
        assertEquals(days, serverDayCount());
        assertFalse(Components.sharedProject().getWorkManager().isWorkDayActive());
        assertTrue(icon(projects, R.drawable.workday_not_started_bt));
    }
}
