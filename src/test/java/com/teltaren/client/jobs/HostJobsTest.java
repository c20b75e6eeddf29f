package com.teltaren.client.jobs;

import static com.teltaren.client.jobs.WorkDayJobsTest.endDayOnServer;
import static com.teltaren.client.jobs.WorkDayJobsTest.openDayOnServer;
import static com.teltaren.client.jobs.WorkDayJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.broadcast_receiver.CheckWorkDayReceiver;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.main.services.messages.OFirebaseMessagingService;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.LoginActivity;
import com.teltaren.client.ui.activities.NotificationAlertActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.project.task.TaskActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;
import com.teltaren.client.ui.activities.push.PushProcessActivity;
import com.teltaren.client.util.FakeLocationBlock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J14 location tracking, J15 end-of-day reminder, J28 fake GPS block, J29 push messages: started as Android starts them. */
public class HostJobsTest extends AppTestBase {

    /** Logs merch in with a day open on the server and starts the location service from the intent the app sent. */
    private static ServiceController<LocationUpdatesService> trackingDay(long startedMsAgo, int[] dayId) throws Exception {
        // The day starts startedMsAgo before now on the server; its id goes back through dayId[0].
        dayId[0] = openDayOnServer(startedMsAgo);
        OApplication.listRN.clear(); // a new process: no row number sent yet
        login("merch", "merch123");
        Intent[] started = new Intent[1];
        // Started services are read in order until the location service shows up; any others
        // started before it are used up here.
        assertTrue(idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(LocationUpdatesService.class.getName())) started[0] = i;
            return started[0] != null;
        }, 20000));
        // The service is built from the intent the app itself sent, with start id 1.
        return Robolectric.buildService(LocationUpdatesService.class, started[0]).create().startCommand(0, 1);
    }

    /** The fused provider's callback the service registered. */
    private static LocationCallback fused(LocationUpdatesService service) throws Exception {
        // The callback is private, so it is read by its field name; renaming the field breaks
        // these tests.
        Field f = LocationUpdatesService.class.getDeclaredField("locationCallback");
        f.setAccessible(true);
        return (LocationCallback) f.get(service);
    }

    private static LocationResult fix(double lat, double lon, boolean mock) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // Each reading carries the current time; a mock flag of true marks it as coming from a
        // mock provider.
        l.setMock(mock);
        return LocationResult.create(Collections.singletonList(l));
    }

    private static List<JsonObject> serverPoints(int dayId) {
        List<JsonObject> points = new ArrayList<>();
        // Points are read under the state's lock and deep-copied, so the returned list does not
        // change with later server writes.
        synchronized (backend().state()) {
            for (JsonElement e : backend().state().getAsJsonArray("locations")) {
                if (e.getAsJsonObject().get("WorkDayId").getAsInt() == dayId) points.add(e.getAsJsonObject().deepCopy());
            }
        }
        return points;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is taken to be the end-of-day reminder.
        return shadowOf(am).getNextScheduledAlarm();
    }

    @Test
    public void fixesOfTheDayAreStoredAndSentToTheServer() throws Exception {
        int[] day = new int[1];
        ServiceController<LocationUpdatesService> controller = trackingDay(60000, day);
        LocationUpdatesService service = controller.get();
        // The service runs in the foreground under this id, with the day's title and text.
        assertEquals(54736455, shadowOf(service).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Рабочий день", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Рабочий день начат", ongoing.extras.getString(Notification.EXTRA_TEXT));

        LocationCallback fused = fused(service);
        fused.onLocationResult(fix(55.75, 37.625, false));
        // The first reading goes to the server straight away.
        assertTrue(idleUntil(() -> serverPoints(day[0]).size() == 1, 10000));
        // a form's save asks for one fix; with no Play services here its point is kept unsent, without coordinates
        controller.withIntent(new Intent(service, LocationUpdatesService.class).setAction("requestSingleUpdate")
                .putExtra("FormId", 777).putExtra("project_id", 12).putExtra("onOpenForm", false)).startCommand(0, 2);
        assertTrue(idleUntil(() -> Components.sharedProject().getDatabase().find("UserLocation", "is_send=0", null).size() == 1, 5000));
        // the project's interval is 15 s: a fix sooner is dropped, one after it is kept, sent, and the unsent rest follows in bulk
        fused.onLocationResult(fix(55.76, 37.5, false));
        // Every stored timestamp moves back 15000 ms, so the next reading counts as coming after
        // the 15 s interval without waiting. The reading just before this came inside the interval
        // and was dropped.
        Components.sharedProject().getDatabase().findDB().execSQL("update UserLocation set timestamp=timestamp-?", new Object[]{15000});
        fused.onLocationResult(fix(55.5, 37.25, false));
        // Three points: the first reading, the one after the shift, and the form's point, which
        // goes with the unsent rest.
        assertTrue(idleUntil(() -> serverPoints(day[0]).size() == 3, 10000));
        List<JsonObject> points = serverPoints(day[0]);
        assertEquals(55.75, points.get(0).get("Lat").getAsDouble(), 1e-4);
        assertEquals(37.625, points.get(0).get("Lon").getAsDouble(), 1e-4);
        assertEquals(55.5, points.get(1).get("Lat").getAsDouble(), 1e-4);
        assertEquals(37.25, points.get(1).get("Lon").getAsDouble(), 1e-4);
        // The form's point comes last, after both readings.
        assertEquals(777, points.get(2).get("FormId").getAsInt());
        assertEquals(12, points.get(2).get("ProjectId").getAsInt());
        List<DBBase> rows = Components.sharedProject().getDatabase().find("UserLocation", null, null);
        assertEquals(3, rows.size());
        // Every row is marked sent and tied to the day.
        for (DBBase row : rows) {
            assertEquals(1, row.getIntValue("is_send"));
            assertEquals(day[0], row.getIntValue("work_day_id"));
        }
        // Ending the day keeps it from staying open on the server for the next test.
        endDayOnServer(day[0]);
    }

    /** A zero fix is dropped; a day the server ended ends here, the next fix stops tracking and no reminder comes. */
    @Test
    public void trackingStopsWhenTheServerEndedTheDay() throws Exception {
        int[] day = new int[1];
        LocationUpdatesService service = trackingDay(60000, day).get();
        LocationCallback fused = fused(service);
        // A latitude of 0 is dropped, and nothing is stored.
        fused.onLocationResult(fix(0, 37.625, false));
        idleUntil(() -> false, 500);
        assertTrue(Components.sharedProject().getDatabase().find("UserLocation", null, null).isEmpty());

        endDayOnServer(day[0]);
        fused.onLocationResult(fix(55.75, 37.625, false));
        // The first reading after the server ended the day ends it here too, but that reading is
        // still sent: one point.
        assertTrue(idleUntil(() -> !Components.sharedProject().getWorkManager().isWorkDayActive(), 10000));
        assertEquals(1, serverPoints(day[0]).size());
        assertNull(Components.sharedProject().getWorkManager().getWorkDay());

        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStoppedService() != null) ;
        fused.onLocationResult(fix(55.5, 37.25, false));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LocationUpdatesService.class.getName(), stopped.getComponent().getClassName());
        // The reading that stops tracking is not stored, and the count stays at 1.
        assertEquals(1, Components.sharedProject().getDatabase().find("UserLocation", null, null).size());

        // Firing the reminder with no day active posts nothing.
        reminderAlarm().operation.send();
        idleUntil(() -> false, 500);
        assertNull(shadowOf(notifications()).getNotification(54736457));
    }

    @Test
    public void theReminderToEndTheDayComesEightAndAHalfHoursAfterTrackingStarts() throws Exception {
        int[] day = new int[1];
        // The day started 8 h 30 min ago: 8 × 3 600 000 + 30 × 60 000 = 30 600 000 ms.
        trackingDay(8 * 3600000L + 30 * 60000L, day);
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        // The alarm counts from when tracking starts, not from the day's start: 30 600 000 ms
        // after now, within a minute.
        assertEquals(System.currentTimeMillis() + 30600000L, alarm.getTriggerAtMs(), 60000);
        assertEquals(CheckWorkDayReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarm.operation.send();
        assertTrue(idleUntil(() -> shadowOf(notifications()).getNotification(54736457) != null, 5000));
        Notification reminder = shadowOf(notifications()).getNotification(54736457);
        assertEquals("Завершите рабочий день", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The text gives the day's length from its start on the server.
        assertEquals("Рабочий день длится 8 ч 30 мин", reminder.extras.getString(Notification.EXTRA_TEXT));

        // Activities started earlier are drained, so the next one read is the one the tap starts.
        drainStarted();
        reminder.contentIntent.send();
        assertEquals(NotificationAlertActivity.class.getName(), startedActivity().getComponent().getClassName());
        Activity alert = follow();
        // The alert finishes at once and passes on to the launcher.
        assertTrue(alert.isFinishing());
        assertEquals(LauncheActivity.class.getName(), startedActivity().getComponent().getClassName());
        endDayOnServer(day[0]);
    }

    @Test
    public void mockLocationIsBlockedAndNeverSent() throws Exception {
        int[] day = new int[1];
        LocationUpdatesService service = trackingDay(60000, day).get();
        LocationCallback fused = fused(service);
        drainStarted();
        fused.onLocationResult(fix(55.75, 37.625, true));
        // The first mock reading opens the block screen.
        Intent block = startedActivity();
        assertEquals(FakeLocationBlock.class.getName(), block.getComponent().getClassName());
        Activity blockScreen = follow();
        assertTrue(texts(blockScreen).contains(blockScreen.getString(R.string.mock_fake_gps)));
        fused.onLocationResult(fix(55.75, 37.625, true));
        // A second mock reading opens no second screen while the first is up.
        assertNull(startedActivity());
        idleUntil(() -> false, 500);
        assertTrue(Components.sharedProject().getDatabase().find("UserLocation", null, null).isEmpty());
        assertTrue(serverPoints(day[0]).isEmpty());

        // "Check": a batch of fixes with a mock one keeps the screen; an all-real batch closes it and clears the flag
        blockScreen.findViewById(R.id.btnCheck).performClick();
        LocationCallback check = ((FakeLocationBlock) blockScreen).getLocationCallback();
        // Seven readings with the fourth one mock keep the screen open; the six real readings
        // after them close it.
        for (int i = 0; i < 7; i++) check.onLocationResult(fix(55.75 + i / 1000.0, 37.625, i == 3));
        assertFalse(blockScreen.isFinishing());
        for (int i = 0; i < 6; i++) check.onLocationResult(fix(55.8 + i / 1000.0, 37.625, false));
        assertTrue(blockScreen.isFinishing());
        // The default given is true, so false shows the flag was actually written.
        assertFalse(Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", true));

        // a mock-location app turned on: the next screen opened is blocked
        Application app = RuntimeEnvironment.getApplication();
        // The mode is set for this app's own uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Any screen set up after this shows the blocking dialog.
        Activity screen = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        AlertDialog blocking = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(blocking.isShowing());
        assertEquals(screen.getString(R.string.mock_fake_gps), shadowOf(blocking).getMessage().toString());
        // The dialog cannot be cancelled, so back does not dismiss it.
        assertFalse(shadowOf(blocking).isCancelable());
        endDayOnServer(day[0]);
    }

    @Test
    public void aPushShowsItsNotificationAndItsDataOpensAnAlertBeforeTheProjects() throws Exception {
        // with no one logged in the alert stays until OK, then the login screen opens
        Application app = RuntimeEnvironment.getApplication();
        // This is the launch intent the tray uses, with the push's data as an extra.
        Intent tray = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        tray.putExtra("TypeMessage", "{\"Header\":\"H\",\"Message\":\"M\"}");
        // A copy is passed, so the tray intent is reused unchanged for the logged-in run further
        // on.
        Activity loggedOut = Robolectric.buildActivity(LauncheActivity.class, new Intent(tray)).setup().get();
        assertTrue(idleUntil(() -> texts(loggedOut).containsAll(List.of("H", "M")), 5000));
        // Nothing else starts until OK is pressed.
        assertNull(startedActivity());
        press(loggedOut, "OK");
        assertEquals(LoginActivity.class.getName(), startedActivity().getComponent().getClassName());
        drainStarted();

        login("merch", "merch123");
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hi");
        message.putString("gcm.n.body", "Новое задание");
        message.putString("TypeMessage", "{\"Header\":\"H\",\"Message\":\"M\"}");
        Robolectric.buildService(OFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // With the notification keys set, the service posts the notification under id 1, with the
        // push's title and body.
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertNotNull(shown);
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новое задание", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("push.com.optimum3.client", shown.getChannelId());
        // tapping it opens the launcher with the push's data
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap leads to the launcher, carrying the same data extra as the push.
        assertEquals(new ComponentName(app, LauncheActivity.class), tap.getComponent());
        assertEquals("{\"Header\":\"H\",\"Message\":\"M\"}", tap.getStringExtra("TypeMessage"));

        // with the app in the background the system tray opens the launcher with the data as extras
        drainStarted();
        Activity launcher = Robolectric.buildActivity(LauncheActivity.class, tray).setup().get();
        assertTrue(idleUntil(() -> texts(launcher).containsAll(List.of("H", "M")), 5000));
        show(launcher);
        assertNull(startedActivity());
        press(launcher, "OK");
        // Logged in, OK leads on to the projects instead of the login screen.
        assertEquals(ProjectsActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    /** PushProcessActivity's routes by TypeId: task, work day (merch), help desk, unknown, and an unreadable or missing message. */
    @Test
    public void pushRoutesOpenTheScreenOfTheirType() throws Exception {
        login("merch", "merch123");
        // Type 3 opens the task, type 8 a merchandiser's forms, type 5 the help desk in a browser,
        // and an unknown type the launcher. An unreadable or missing message starts nothing.
        assertEquals(TaskActivity.class.getName(), route("{\"TypeId\":3,\"ProjectId\":12,\"TaskId\":4001}").getComponent().getClassName());
        assertEquals(ProjectFormsActivity.class.getName(), route("{\"TypeId\":8,\"ProjectId\":12}").getComponent().getClassName());
        Intent help = route("{\"TypeId\":5,\"RequestId\":\"R7\"}");
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The host is left open; only the path, the request id and a word-character token are
        // checked. The data string doubles as the failure message.
        assertTrue(help.getDataString(), help.getDataString().matches("https://[^/]+/help/helpdesc\\.aspx\\?req=R7&token=\\w+"));
        assertEquals(LauncheActivity.class.getName(), route("{\"TypeId\":42}").getComponent().getClassName());
        assertNull(route("not json"));
        assertNull(route(null));
    }

    private static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Opens the activity a push's click action names, found through the manifest, with the push's data as extras. */
    private static Intent route(String json) throws Exception {
        drainStarted();
        Application app = RuntimeEnvironment.getApplication();
        // The action is resolved through the manifest and kept to this app's package, so the test
        // fails if the action stops leading to PushProcessActivity.
        Intent intent = new Intent("com.teltaren.client.OPEN_PUSH").setPackage(app.getPackageName());
        intent.putExtra(PushProcessActivity.PUSH_MESSAGE_BUNDLE_KEY, json);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(target);
        assertEquals(PushProcessActivity.class.getName(), target.activityInfo.name);
        Activity push = Robolectric.buildActivity(PushProcessActivity.class, intent.setClassName(app, target.activityInfo.name)).setup().get();
        // The push screen only routes and finishes. The returned intent is whatever it started, or
        // null when it started nothing.
        idleUntil(() -> push.isFinishing(), 10000);
        assertTrue(push.isFinishing());
        return startedActivity();
    }
}
