package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.activities.project.task.NewTaskActivity;
import com.teltaren.client.ui.activities.project.task.ProjectTaskSubordinatesFilterActivity;
import com.teltaren.client.ui.activities.project.task.TaskActivity;
import com.teltaren.client.ui.activities.project.task.TaskItemDetailActivity;
import com.teltaren.client.ui.activities.project.task.TaskUsersActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Vector;

/**
 * J18–J20: the task list, its subordinates filter, the tasks a login stores, a new task, answers to a task (online and
 * queued offline).
 */
public class TasksJobsTest extends AppTestBase {

    /** Logs in and taps the project row (0: the dairy project 12). */
    static Activity openProject(String user, String password, int row) throws Exception {
        Activity projects = login(user, password);
        ListView list = projects.findViewById(R.id.projectsListView);
        // The list fills in the background, so wait for the row first; otherwise getChildAt
        // returns null. The row number is used both as the child index and as the adapter
        // position, which only holds while the list is scrolled to the top.
        assertTrue(idleUntil(() -> list.getCount() > row, 10000));
        list.performItemClick(list.getChildAt(row), row, 0);
        return followNext(5000);
    }

    /** Opens the side menu and taps one of its entries; returns the screen it starts. */
    static Activity menu(Activity screen, int button) throws Exception {
        screen.findViewById(R.id.rightMenuButton).performClick();
        // The condition is never true, so this only runs the main looper for 200 ms. That gives
        // the side menu time to open before one of its entries is tapped.
        idleUntil(() -> false, 200);
        screen.findViewById(button).performClick();
        return followNext(5000);
    }

    /** Taps the visible view (on a dialog over the screen, else on the screen) that shows the text. */
    static void tap(Activity activity, String text) throws InterruptedException {
        // The wait result is not asserted here. The null check below fails instead, and its
        // message lists the texts on the screen.
        idleUntil(() -> shown(activity, text) != null, 5000);
        View view = shown(activity, text);
        assertNotNull("no view shows " + text + " in " + texts(activity), view);
        view.performClick();
    }

    private static View shown(Activity activity, String text) {
        View view = null;
        // Dialogs are searched before the screen, so a dialog's view wins over one with the same
        // text underneath. If several dialogs match, the first one in dialogs() order is used.
        for (android.app.Dialog d : dialogs(activity)) if (view == null) view = find(d.getWindow().getDecorView(), text);
        return view != null ? view : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // A hidden view ends the search of its whole subtree, so text in a hidden layout never
        // matches.
        if (!v.isShown()) return null;
        // The whole text must match exactly; a view whose text only contains it does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the list row whose cursor holds the text in the column. */
    static void clickRow(ListView list, int column, String text) throws Exception {
        assertTrue(idleUntil(() -> row(list, column, text) >= 0, 10000));
        int i = row(list, column, text);
        // performItemClick takes the child among the visible rows but the adapter position.
        // Subtracting the first visible position maps one to the other; a row scrolled off the
        // screen gives a null child.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
    }

    private static int row(ListView list, int column, String text) {
        // A list with no adapter yet counts as not found (-1). Each item is read as a Cursor, and
        // the column is a cursor column index.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (text.equals(((Cursor) list.getAdapter().getItem(i)).getString(column))) return i;
        }
        return -1;
    }

    static JsonObject task(int id) {
        // Only the first project in the backend state is searched. The object returned is the live
        // one in the state, not a copy, so later reads see the server's changes.
        for (JsonElement e : backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("Tasks")) {
            if (e.getAsJsonObject().get("Id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static Activity tasks(String user, String password) throws Exception {
        return menu(openProject(user, password, 0), R.id.projectTasksButton);
    }

    @Test
    public void taskListShowsTheTasksAndOpensOneWithItsTradePoints() throws Exception {
        Activity tasks = tasks("manager", "manager123");
        // nothing is set to the manager: the first tab says so
        assertTrue(idleUntil(() -> tasks.findViewById(R.id.messageTextView).isShown(), 10000));
        tasks.findViewById(R.id.myTaskButton).performClick();
        assertTrue(idleUntil(() -> texts(tasks).contains("Сфотографировать промо-стойку") && texts(tasks).contains("Проверить ценники"), 10000));
        // the share of finished points, as the server counts them
        int done = 0;
        // Each finished point (Status 1) adds 50%, which assumes task 4001 has two points. For
        // example, one finished of two shows "50%".
        for (JsonElement p : task(4001).getAsJsonArray("TradePoints")) done += p.getAsJsonObject().get("Status").getAsInt() == 1 ? 1 : 0;
        assertTrue(texts(tasks).contains(done * 50 + "%"));
        show(tasks);

        clickRow(tasks.findViewById(R.id.tasksListView), 1, "Проверить ценники");
        Activity task = followNext(10000);
        assertTrue(task instanceof TaskActivity);
        assertEquals("Проверить ценники", ((TextView) task.findViewById(R.id.captionTextView)).getText().toString());
        task.findViewById(R.id.btmMapMode).performClick();
        assertTrue(idleUntil(() -> texts(task).contains("Гастроном №1, ул. Ленина, 1") && texts(task).contains("Продукты у дома, пр. Мира, 15")
                && texts(task).contains(task.getString(R.string.state_completed)), 5000));
        show(task);
        // system Back closes the task screen
        ((TaskActivity) task).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(task.isFinishing());
    }

    @Test
    public void subordinatesFilterCountsTheTasksTheServerFindsForTheRoleAndTheUser() throws Exception {
        // a second merchandiser, set no task
        JsonObject idle = SyncJobsTest.backendUser("merch").deepCopy();
        idle.addProperty("UserId", "5f0c2d7e-0203");
        idle.addProperty("UserIntId", 203);
        idle.addProperty("UserName", "merch2");
        idle.addProperty("FullName", "Кузнецов Иван Сергеевич");
        JsonObject members = SyncJobsTest.backendProject(12).getAsJsonObject("Members");
        backend().state().getAsJsonArray("users").add(idle);
        // This is the same 6 that the new-task test reads back as RoleId after picking
        // Мерчендайзер.
        members.addProperty("5f0c2d7e-0203", 6);
        try {
            Activity tasks = tasks("manager", "manager123");
            tasks.findViewById(R.id.subordinatesButton).performClick();
            DatabaseManager db = Components.sharedProject().getDatabase();
            // Wait until the roles are stored locally; otherwise the role list opened below would
            // still be empty.
            assertTrue(idleUntil(() -> !db.find("TaskRole", null, null).isEmpty(), 10000));
            tasks.findViewById(R.id.filterImageButton).performClick();
            Activity filter = followNext(5000);
            assertTrue(filter instanceof ProjectTaskSubordinatesFilterActivity);
            filter.findViewById(R.id.roleListButton).performClick();
            tap(filter, "Мерчендайзер");
            // as many as the server found for the role, stored from its reply
            TextView found = filter.findViewById(R.id.foundTasksTextView);
            // The count sits in an array so the lambda can write it.
            int[] n = {0};
            assertTrue(idleUntil(() -> {
                // Id>0 leaves out local rows that have no server id yet. Only rows stored from the
                // server's reply are counted.
                n[0] = db.find("ProjectTask", "type=2 and Id>0", null).size();
                // The count must be above 0, so the later check against 0 for the idle
                // merchandiser really tells the two users apart.
                return n[0] > 0 && found.getText().toString().equals(filter.getString(R.string.found, n[0]));
            }, 10000));
            // a merchandiser with no task finds none, the one set all the role's tasks finds them all
            filter.findViewById(R.id.subordinateButton).performClick();
            tap(filter, "Кузнецов Иван Сергеевич");
            assertTrue(idleUntil(() -> found.getText().toString().equals(filter.getString(R.string.found, 0)), 10000));
            filter.findViewById(R.id.subordinateButton).performClick();
            tap(filter, "Петров Пётр Петрович");
            assertTrue(idleUntil(() -> found.getText().toString().equals(filter.getString(R.string.found, n[0])), 10000));
            show(filter);
        } finally {
            // The backend state is shared between tests, so the added user and membership are
            // removed even if an assertion fails.
            backend().state().getAsJsonArray("users").remove(idle);
            members.remove("5f0c2d7e-0203");
        }
    }

    @Test
    public void merchandiserGetsTheTasksOfTheProjectWindowAtLogin() throws Exception {
        JsonArray all = backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("Tasks");
        JsonObject later = task(4002).deepCopy();
        later.addProperty("Id", 4003);
        // The window lies wholly in the future (today+2 to today+5), yet the task is still
        // expected to be stored at login.
        later.addProperty("DateBegin", LocalDate.now().plusDays(2) + "T00:00:00");
        later.addProperty("DateEnd", LocalDate.now().plusDays(5) + "T23:59:00");
        all.add(later);
        try {
            login("merch", "merch123");
            // stored at login, not only by a refresh inside the project
            assertTrue(idleUntil(() -> Components.sharedProject().getDatabase().find("ProjectTask", "Id=4003", null).size() == 1, 10000));
        } finally {
            // Removing the task keeps the task lists in the other tests unchanged.
            all.remove(later);
        }
    }

    @Test
    public void newTaskIsRefusedUntilItsRulesHoldThenAddedOnTheServerWithItsFile() throws Exception {
        Activity tasks = tasks("manager", "manager123");
        tasks.findViewById(R.id.newTaskImageButton).performClick();
        Activity form = followNext(10000);
        assertTrue(form instanceof NewTaskActivity);
        View done = form.findViewById(R.id.doneImageButton);
        // An empty form is refused first, for the missing name.
        done.performClick();
        closeAlert(form, form.getString(R.string.specify_name_task));

        ((EditText) form.findViewById(R.id.nameEditText)).setText("T1");
        ((EditText) form.findViewById(R.id.detailEditText)).setText("Проверить остатки");
        // Worked dates: the first begin is today, and OK sets 00:00, which is already past, so the
        // start-date rule refuses it. After the later -1 the begin is today+1 and the end today+2.
        Calendar day = Calendar.getInstance();
        pickDate(form, R.id.dateBeginImageButton, day);
        day.add(Calendar.DAY_OF_YEAR, 2);
        pickDate(form, R.id.dateEndImageButton, day);
        done.performClick();
        closeAlert(form, form.getString(R.string.startDate_cannot_less_than_todayDate));
        day.add(Calendar.DAY_OF_YEAR, -1);
        pickDate(form, R.id.dateBeginImageButton, day);
        done.performClick();
        closeAlert(form, form.getString(R.string.user_role_must_be_set));

        form.findViewById(R.id.clUserRole).performClick();
        // This only runs the looper so the role list can appear before the tap, and the choice can
        // apply before Done.
        idleUntil(() -> false, 300);
        tap(form, "Мерчендайзер");
        idleUntil(() -> false, 500);
        done.performClick();
        closeAlert(form, form.getString(R.string.not_specified_tradePoint_or_user));

        form.findViewById(R.id.usersImageButton).performClick();
        Activity users = followNext(5000);
        assertTrue(users instanceof TaskUsersActivity);
        // Column 2 of the users cursor holds the full name.
        clickRow(users.findViewById(R.id.tradePointsListView), 2, "Петров Пётр Петрович");
        // This button ends the picker, and the picked user carries back to the form.
        users.findViewById(R.id.rightMenuImageButton).performClick();
        assertTrue(users.isFinishing());

        File picked = new File(form.getCacheDir(), "plan.txt");
        Files.write(picked.toPath(), "план выкладки".getBytes(StandardCharsets.UTF_8));
        form.findViewById(R.id.addFileButton).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file is handed back as the result of the ACTION_GET_CONTENT picker.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // back from another screen (as from the users picker) onStart runs again: the file stays attached once
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // This replays a full pause-to-resume cycle. onStart must not attach the picked file a
        // second time, so exactly one file row is expected.
        i.callActivityOnPause(form);
        i.callActivityOnStop(form);
        i.callActivityOnRestart(form);
        i.callActivityOnStart(form);
        i.callActivityOnResume(form);
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.filesLinearLayout)).getChildCount());
        show(form);

        done.performClick();
        // The wait is long because saving sends both the task and its file.
        assertTrue(idleUntil(form::isFinishing, 20000));
        JsonObject added = null;
        for (JsonElement e : backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("Tasks")) {
            // The last task named T1 wins, so the name must be unique in the backend.
            if (e.getAsJsonObject().get("TaskName").getAsString().equals("T1")) added = e.getAsJsonObject();
        }
        assertNotNull(added);
        assertEquals(6, added.get("RoleId").getAsInt());
        // This is the id of the user picked above.
        assertEquals("5f0c2d7e-0201", added.getAsJsonArray("Users").get(0).getAsJsonObject().get("UserId").getAsString());
        assertEquals(1, added.getAsJsonArray("Links").size());
        String url = added.getAsJsonArray("Links").get(0).getAsJsonObject().get("Path").getAsString();
        JsonObject file = null;
        for (JsonElement e : backend().state().getAsJsonArray("files")) {
            // The link path must end in /files/ followed by the file's Id.
            if (url.endsWith("/files/" + e.getAsJsonObject().get("Id").getAsInt())) file = e.getAsJsonObject();
        }
        // The backend keeps file data as Base64.
        assertEquals("план выкладки", new String(Base64.getDecoder().decode(file.get("Data").getAsString()), StandardCharsets.UTF_8));
        // the local task took the server's id
        DatabaseManager db = Components.sharedProject().getDatabase();
        assertEquals(1, db.find("ProjectTask", "Id=?", new String[]{added.get("Id").getAsString()}).size());
        // No local row with a temporary negative id may remain unless it is still being created.
        assertEquals(0, db.find("ProjectTask", "Id<0 and creating=0", null).size());
    }

    /** Waits for the alert with the text over the screen and closes it with its first button. */
    static void closeAlert(Activity activity, String text) throws InterruptedException {
        assertTrue(text + " not in " + texts(activity), idleUntil(() -> texts(activity).contains(text), 5000));
        // Every open dialog that has bt1Button is closed, not only the one showing the text.
        for (android.app.Dialog d : dialogs(activity)) if (d.findViewById(R.id.bt1Button) != null) d.findViewById(R.id.bt1Button).performClick();
        idleUntil(() -> false, 200);
    }

    /** Taps the date button and sets the day in the picker it shows (OK: 00:00). */
    private static void pickDate(Activity form, int button, Calendar day) {
        form.findViewById(button).performClick();
        // This assumes the newest dialog is the picker the button opened; the cast fails
        // otherwise.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the picked date lands in the form before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void answersAreSentOnlineAndQueuedOfflineUntilTheNextRefresh() throws Exception {
        Activity tasks = tasks("merch", "merch123");
        assertTrue(tasks instanceof ProjectTasksActivity);
        tasks.findViewById(R.id.tradePointTaskButton).performClick();
        clickRow(tasks.findViewById(R.id.tasksListView), 1, "Проверить ценники");
        Activity task = followNext(5000);
        task.findViewById(R.id.btmMapMode).performClick();
        clickRow(task.findViewById(R.id.shopPointsListView), 1, "Гастроном №1, ул. Ленина, 1");
        Activity point = followNext(5000);
        assertTrue(point instanceof TaskItemDetailActivity);
        EditText answer = point.findViewById(R.id.detailEditText);
        answer.setText("ok");
        // The short comment "ok" is refused with comment_required before anything is sent.
        point.findViewById(R.id.finishTaskButton).performClick();
        closeAlert(point, point.getString(R.string.comment_required));
        answer.setText("Ценники проверены");
        // a photo from the gallery goes with the answer
        File photo = new File(point.getCacheDir(), "shelf.jpg");
        // The bytes do not matter; the answer only needs a file to attach.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        point.findViewById(R.id.addFileButton).performClick();
        tap(point, point.getString(R.string.gallery));
        Intent pick = shadowOf(point).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(point).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        point.findViewById(R.id.finishTaskButton).performClick();
        // the other point was finished before: the task is done on the server and here
        JsonObject row = task(4001).getAsJsonArray("TradePoints").get(0).getAsJsonObject();
        assertTrue(idleUntil(() -> row.get("Status").getAsInt() == 1, 10000));
        assertEquals("Ценники проверены", row.get("Comment").getAsString());
        // Once both points are finished, the whole task is expected at Status 3.
        assertEquals(3, task(4001).get("Status").getAsInt());
        JsonObject link = task(4001).getAsJsonArray("Links").get(0).getAsJsonObject();
        assertEquals(301, link.get("TradePointId").getAsInt());
        // The link and the point's answer share one AnswerId, which ties the photo to this answer.
        assertEquals(row.get("AnswerId"), link.get("AnswerId"));
        DatabaseManager db = Components.sharedProject().getDatabase();
        assertTrue(idleUntil(() -> db.find("ProjectTask", "Id=4001 and Status=3", null).size() == 1, 5000));

        // the private task, answered without a connection
        tasks.findViewById(R.id.privateTaskButton).performClick();
        clickRow(tasks.findViewById(R.id.tasksListView), 1, "Сфотографировать промо-стойку");
        Activity second = followNext(5000);
        second.findViewById(R.id.btmMapMode).performClick();
        ((EditText) second.findViewById(R.id.detailEditText)).setText("Стойка сфотографирована");
        // Dropping the connection before finishing sends the answer to the queue instead of the
        // server.
        Components.sharedProject().getServerManager().disconnect();
        second.findViewById(R.id.finishTaskButton).performClick();
        assertTrue(idleUntil(() -> db.find("QueryTaskAnswer", "task_id=4002", null).size() == 1, 15000));
        Vector<DBBase> users = db.find("ProjectTaskUser", "task_id=4002", null);
        // The local user row is already 1, while the server still has 0 until the queue is sent.
        assertEquals(1, users.get(0).getIntValue("Status"));
        JsonObject user = task(4002).getAsJsonArray("Users").get(0).getAsJsonObject();
        assertEquals(0, user.get("Status").getAsInt());

        // back online, the next refresh of the list sends it
        Components.sharedProject().getServerManager().connectToMainSoket(Components.sharedProject().getUserManager().getActiveServer(), false);
        tasks.findViewById(R.id.refreshButton).performClick();
        assertTrue(idleUntil(() -> user.get("Status").getAsInt() == 1, 20000));
        assertEquals("Стойка сфотографирована", user.get("Comment").getAsString());
        // Once sent, the queue is emptied.
        assertTrue(idleUntil(() -> db.find("QueryTaskAnswer", null, null).isEmpty(), 5000));
    }
}
