package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Preferences;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.ProjectManager;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.project.ProjectAnalyticsActivityNew;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.List;

/** J2-J7, J17: resuming, browsing, syncing the projects and switching the server. */
public class SyncJobsTest extends AppTestBase {
    static final String DAIRY = "Выкладка молочной продукции";
    static final String PROMO = "Промо-акция «Зима»";
    static final String MAIN = "Локальный сервер";
    static final String SPARE = "Резервный сервер";

    @Test
    public void relaunchReopensTheLastProjectScreen() throws Exception {
        Activity projects = login("merch", "merch123");
        Activity forms = openProject(projects, 14);
        assertTrue(forms instanceof ProjectFormsActivity);

        Activity again = relaunch();
        assertTrue(again instanceof ProjectsActivity);
        Activity reopened = followNext(5000);
        assertTrue(reopened instanceof ProjectFormsActivity);
        assertEquals(14, reopened.getIntent().getIntExtra("project_id", 0));
        assertTrue(idleUntil(() -> texts(reopened).contains(PROMO), 5000));
    }

    @Test
    public void projectRowsOpenByRoleAndTheMenuSwitchesProject() throws Exception {
        JsonObject promo = backendProject(14);
        promo.getAsJsonObject("Members").addProperty(backendUser("merch").get("UserId").getAsString(), 1);
        try {
            Activity projects = login("merch", "merch123");
            Activity analytics = openProject(projects, 14);
            assertTrue(analytics instanceof ProjectAnalyticsActivityNew);
            analytics.finish();

            Activity forms = openProject(projects, 12);
            assertTrue(forms instanceof ProjectFormsActivity);
            assertTrue(idleUntil(() -> texts(forms).contains(DAIRY), 5000));
            forms.findViewById(R.id.rightMenuButton).performClick();
            idleUntil(() -> forms.findViewById(R.id.projectMenuButton) != null, 3000);
            forms.findViewById(R.id.projectMenuButton).performClick();
            assertTrue(idleUntil(() -> view(forms, PROMO) != null, 5000));
            view(forms, PROMO).performClick();
            Activity switched = followNext(5000);
            assertTrue(switched instanceof ProjectFormsActivity);
            assertTrue(forms.isFinishing());
            assertEquals(14, prefs().getInt("active_project_id"));
            assertTrue(idleUntil(() -> texts(switched).contains(PROMO), 5000));
        } finally {
            promo.getAsJsonObject("Members").addProperty(backendUser("merch").get("UserId").getAsString(), 6);
        }
    }

    @Test
    public void sendAndReceiveStoresTheServersFormsAndOffersTheNewVersion() throws Exception {
        Activity projects = login("merch", "merch123");
        JsonObject form = backendForm(12, 777);
        form.addProperty("StatusId", 2);
        backend().state().addProperty("MobileAppHasNewVersion", true);
        try {
            sendAndReceive(projects);
            assertTrue(idleUntil(() -> texts(projects).contains(projects.getString(R.string.new_version_app_available)), 30000));
            show(projects);
            assertEquals(2, localForm(777).getIntValue("StatusId"));
            assertFalse(OApplication.isSyncProcess());
            view(projects, "Отмена").performClick();
            idleUntil(() -> false, 300);
            assertFalse(texts(projects).contains(projects.getString(R.string.new_version_app_available)));
        } finally {
            form.addProperty("StatusId", 1);
            backend().state().addProperty("MobileAppHasNewVersion", false);
        }
    }

    @Test
    public void theFirstStartOfANewDayRequiresAFullSync() throws Exception {
        Activity projects = login("merch", "merch123");
        openProject(projects, 12).finish();
        prefs().putDate("sync_date", new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));

        Activity again = relaunch();
        String required = again.getString(R.string.sync_every_morning);
        assertTrue(idleUntil(() -> view(again, required) != null, 5000));
        show(again);
        view(again, again.getString(R.string.full_sync)).performClick();
        assertTrue(idleUntil(() -> !OApplication.isSyncInProgress() && view(again, required) == null, 30000));

        Activity next = relaunch();
        idleUntil(() -> false, 1000);
        assertNull(view(next, required));
    }

    @Test
    public void aSyncCutByTheNetworkIsOfferedAgainAtTheNextStart() throws Exception {
        Activity projects = login("merch", "merch123");
        sendAndReceive(projects);
        assertTrue(idleUntil(() -> Components.sharedProject().getProjectManager().threadUpdateProject != null, 3000));
        ConnectivityManager cm = (ConnectivityManager) projects.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(cm.getActiveNetwork());
        assertTrue(idleUntil(() -> !OApplication.isSyncProcess(), 10000));
        assertTrue(prefs().getBoolean("is_start_sync"));

        Activity again = relaunch();
        String restore = again.getString(R.string.restore_sync);
        assertTrue(idleUntil(() -> view(again, restore) != null, 5000));
        show(again);
        view(again, again.getString(R.string.ok)).performClick();
        assertTrue(idleUntil(() -> !prefs().getBoolean("is_start_sync") && !OApplication.isSyncProcess(), 30000));
        assertNotNull(localForm(777));
    }

    @Test
    public void theRowRefreshFetchesTheProjectsCounters() throws Exception {
        Activity projects = login("manager", "manager123");
        ListView list = projects.findViewById(R.id.projectsListView);
        assertTrue(idleUntil(() -> "2".equals(notFilled(list)), 10000));

        JsonObject form = backendForm(12, 777);
        form.addProperty("StatusId", 2);
        JsonObject added = backendProject(14).deepCopy();
        added.addProperty("Id", 16);
        try {
            list.getChildAt(rowOf(list, 12)).findViewById(R.id.imageButton3).performClick();
            assertTrue(idleUntil(() -> "1".equals(notFilled(list)), 10000));
            show(projects);
            assertEquals(1, Components.sharedProject().getDatabase().getCountRow(
                    "select Count from ProjectFormCount where project_id=12 and StatusId=1"));

            // the row of a project the server adds fetches its counters after a full sync
            backend().state().getAsJsonArray("projects").add(added);
            // while a sync still runs, the button only hints at it
            assertTrue(idleUntil(() -> !OApplication.isSyncProcess(), 10000));
            projects.findViewById(R.id.refreshButton).performClick();
            assertTrue(idleUntil(() -> lastUpdate(list, 16).startsWith("Последнее обновление"), 30000));
        } finally {
            form.addProperty("StatusId", 1);
            backend().state().getAsJsonArray("projects").remove(added);
        }
    }

    @Test
    public void theRowOfAProjectASyncRemovedLetsTheOtherRowsRefresh() throws Exception {
        Activity projects = login("manager", "manager123");
        ListView list = projects.findViewById(R.id.projectsListView);
        ProjectManager manager = Components.sharedProject().getProjectManager();
        Project dairy = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(12);
        // project 14's row listens for the end of the rows' updates
        assertTrue(idleUntil(() -> rowOf(list, 14) >= 0, 10000));
        list.getChildAt(rowOf(list, 14)).findViewById(R.id.imageButton3).performClick();
        assertTrue(idleUntil(() -> !manager.isProjectUpdating(Components.sharedProject().getDatabaseHelper().findProjectByProjectId(14)), 10000));

        JsonObject members = backendProject(14).getAsJsonObject("Members");
        String userId = backendUser("manager").get("UserId").getAsString();
        members.remove(userId);
        try {
            projects.findViewById(R.id.refreshButton).performClick();
            assertTrue(idleUntil(() -> !OApplication.isSyncProcess() && rowOf(list, 14) < 0, 30000));
            // row 12 refreshed again as soon as it is done: the end of the first reaches the removed row while the second runs
            View refresh = list.getChildAt(rowOf(list, 12)).findViewById(R.id.imageButton3);
            refresh.performClick();
            for (long end = System.currentTimeMillis() + 10000; manager.isProjectUpdating(dairy) && System.currentTimeMillis() < end; ) Thread.sleep(10);
            refresh.performClick();
            assertTrue(idleUntil(() -> !manager.isProjectUpdating(dairy) && lastUpdate(list, 12).startsWith("Последнее обновление"), 10000));
            show(projects);
        } finally {
            members.addProperty(userId, 1);
        }
    }

    @Test
    public void switchingTheServerReLogsInThereAndAnInterruptedSwitchIsResumed() throws Exception {
        JsonObject merch = backendUser("merch");
        backend().state().getAsJsonArray("servers").add(JsonParser.parseString(
                "{\"ServerId\": 2, \"ServerName\": \"" + SPARE + "\", \"ServerAddress\": \"API/\", \"LogoUrl\": \"\"}"));
        merch.getAsJsonArray("Servers").add(2);
        try {
            Activity login = launch();
            submitLogin(login, "merch", "merch123");
            assertTrue(idleUntil(() -> view(login, SPARE) != null, 30000));
            view(login, MAIN).performClick();
            Activity forms = openProject(followNext(60000), 12);
            forms.findViewById(R.id.rightMenuButton).performClick();
            assertTrue(idleUntil(() -> forms.findViewById(R.id.serverImageButton) != null, 3000));
            forms.findViewById(R.id.serverImageButton).performClick();
            assertTrue(idleUntil(() -> view(forms, SPARE) != null, 3000));
            merch.addProperty("Password", "changed");
            view(forms, SPARE).performClick();
            assertTrue(idleUntil(() -> view(forms, "Неверное имя пользователя или пароль.") != null, 30000));
            assertEquals(2, prefs().getInt("edit_server_id", -1));

            merch.addProperty("Password", "merch123");
            Activity launcher = launcher();
            assertTrue(idleUntil(() -> view(launcher, launcher.getString(R.string.restore_sync)) != null, 5000));
            view(launcher, launcher.getString(R.string.ok)).performClick();
            Activity switched = followNext(60000);
            assertTrue(switched instanceof ProjectsActivity);
            assertEquals(SPARE, ((TextView) switched.findViewById(R.id.serverTextView)).getText().toString());
            assertEquals(SPARE, Components.sharedProject().getUserManager().getActiveServer().getStringValue("name"));
            assertEquals(0, Components.sharedProject().getDatabase().find("Project", null, null).size());
            assertEquals(2, Components.sharedProject().getDatabase().find("Server", null, null).size());
            assertEquals(-1, prefs().getInt("edit_server_id", -1));

            // after a password change in the settings, switching back logs in with the new password
            switched.findViewById(R.id.settingsButton).performClick();
            Activity settings = followNext(5000);
            ProjectScreensJobsTest.changePassword(settings, "merch123", "changed");
            TasksJobsTest.closeAlert(settings, settings.getString(R.string.settings_password_changed));
            settings.finish();
            switched.findViewById(R.id.serverImageButton).performClick();
            assertTrue(idleUntil(() -> view(switched, MAIN) != null, 3000));
            view(switched, MAIN).performClick();
            assertTrue(followNext(60000) instanceof ProjectsActivity);
            assertEquals(MAIN, Components.sharedProject().getUserManager().getActiveServer().getStringValue("name"));
        } finally {
            merch.addProperty("Password", "merch123");
            merch.getAsJsonArray("Servers").remove(1);
            backend().state().getAsJsonArray("servers").remove(1);
        }
    }

    @Test
    public void aRefusedSyncIsReportedAndAnEmptyProjectListShowsTheWelcomePane() throws Exception {
        Activity projects = login("merch", "merch123");
        String token = prefs().getString("token");
        prefs().putString("token", "expired");
        sendAndReceive(projects);
        assertTrue(idleUntil(() -> view(projects, "Недействительный токен. Войдите заново.") != null, 30000));
        assertTrue(prefs().getBoolean("is_start_sync"));
        assertFalse(OApplication.isSyncProcess());
        assertEquals(2, Components.sharedProject().getDatabase().find("Project", null, null).size());
        view(projects, "OK").performClick();

        prefs().putString("token", token);
        String merch = backendUser("merch").get("UserId").getAsString();
        backendProject(12).getAsJsonObject("Members").remove(merch);
        backendProject(14).getAsJsonObject("Members").remove(merch);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the user tries again a moment later
            sendAndReceive(projects);
            View welcome = projects.findViewById(R.id.welcomePaneLayout);
            assertTrue(idleUntil(() -> welcome.isShown(), 30000));
            show(projects);
            assertEquals(MAIN, ((TextView) projects.findViewById(R.id.serverTextView)).getText().toString());
            assertEquals(0, Components.sharedProject().getDatabase().find("Project", null, null).size());
            assertFalse(prefs().getBoolean("is_start_sync"));
        } finally {
            backendProject(12).getAsJsonObject("Members").addProperty(merch, 6);
            backendProject(14).getAsJsonObject("Members").addProperty(merch, 6);
        }
    }

    /** The "not filled" counter of project 12's row. */
    private static String notFilled(ListView list) {
        int position = rowOf(list, 12);
        return position < 0 ? null : ((TextView) list.getChildAt(position).findViewById(R.id.status1TextView)).getText().toString();
    }

    /** The last-update line of the project's row, or "" while the list shows none. */
    private static String lastUpdate(ListView list, int projectId) {
        int position = rowOf(list, projectId);
        View row = position < 0 ? null : list.getChildAt(position);
        return row == null ? "" : ((TextView) row.findViewById(R.id.lastUpdateTextView)).getText().toString();
    }

    // ---- helpers ----

    /** The refresh button, then "send and receive" in the dialog it opens. */
    static void sendAndReceive(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.refreshButton).performClick();
        String both = screen.getString(R.string.send_and_receive_data);
        assertTrue(idleUntil(() -> view(screen, both) != null, 3000));
        view(screen, both).performClick();
    }

    static Preferences prefs() {
        return Components.sharedProject().getPreferences();
    }

    /** Starts the app again from its launcher, as after the process was killed, and follows it past the splash. */
    static Activity relaunch() throws Exception {
        launcher();
        return followNext(10000);
    }

    /** The launcher screen started again (nothing left of the screens started before). */
    static Activity launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return show(Robolectric.buildActivity(LauncheActivity.class, intent).setup().get());
    }

    /** Taps the project's row in the list and follows the screen it opens. */
    static Activity openProject(Activity projects, int projectId) throws Exception {
        ListView list = projects.findViewById(R.id.projectsListView);
        assertTrue(idleUntil(() -> rowOf(list, projectId) >= 0, 10000));
        int position = rowOf(list, projectId);
        list.performItemClick(list.getChildAt(position), position, 0);
        return followNext(5000);
    }

    static int rowOf(ListView list, int projectId) {
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (((Cursor) list.getAdapter().getItem(i)).getInt(11) == projectId) return i;
        }
        return -1;
    }

    /** The shown view whose text is the given one, on the latest dialog that has one, else on the screen; or null. */
    static View view(Activity activity, String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        View found = null;
        for (int i = shown.size() - 1; found == null && i >= 0; i--) {
            if (shown.get(i).isShowing()) found = find(shown.get(i).getWindow().getDecorView(), text);
        }
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static DBBase localForm(int formId) {
        return Components.sharedProject().getDatabaseHelper().findFormByFormId(12, formId);
    }

    static JsonObject backendProject(int id) {
        for (JsonElement p : backend().state().getAsJsonArray("projects")) {
            if (p.getAsJsonObject().get("Id").getAsInt() == id) return p.getAsJsonObject();
        }
        throw new AssertionError("no project " + id);
    }

    static JsonObject backendForm(int projectId, int formId) {
        for (JsonElement f : backendProject(projectId).getAsJsonArray("Forms")) {
            if (f.getAsJsonObject().get("FormId").getAsInt() == formId) return f.getAsJsonObject();
        }
        throw new AssertionError("no form " + formId);
    }

    static JsonObject backendUser(String userName) {
        for (JsonElement u : backend().state().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("UserName").getAsString().equals(userName)) return u.getAsJsonObject();
        }
        throw new AssertionError("no user " + userName);
    }
}
