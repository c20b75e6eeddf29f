package com.teltaren.client.jobs;

import static com.teltaren.client.jobs.SyncJobsTest.backendForm;
import static com.teltaren.client.jobs.SyncJobsTest.localForm;
import static com.teltaren.client.jobs.SyncJobsTest.openProject;
import static com.teltaren.client.jobs.SyncJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.Settings.SettingsActivity;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** J30 (the AutoSync worker) and J34 (the crash handler): the app's host-started sync and restart. */
public class HostSyncJobsTest extends AppTestBase {

    /**
     * The sync is set for 31 minutes ahead, so the run half an hour earlier is due about a minute
     * from now while the settings screen is stopped.
     */
    @Test
    public void autoSyncRunsHalfAnHourBeforeTheChosenTimeWhileTheAppIsAway() throws Exception {
        // the app runs in its main process, where the manifest's start-up provider sets WorkManager up
        String main = RuntimeEnvironment.getApplication().getPackageName();
        // Both the application info and the shadow are set to the package name, so the app sees
        // itself in its main process.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = main;
        ShadowApplication.setProcessName(main);
        // WorkManager can be set up only once per process, so the provider runs only if an earlier
        // test has not already done it.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider.class);
        Activity projects = login("merch", "merch123");
        projects.findViewById(R.id.settingsButton).performClick();
        Intent intent = startedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Activity settings = show(controller.get());
        settings.findViewById(R.id.autoSyncLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.etTime).performClick();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 31);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        show(settings);

        // the last sync was this morning; meanwhile the server changed a form
        prefs().putDate("sync_date", new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        // This mutates the shared backend form. The finally block puts StatusId back to 1, so
        // later tests see the data file's value.
        JsonObject form = backendForm(12, 777);
        form.addProperty("StatusId", 2);
        String token = prefs().getString("token");
        try {
            dialog.findViewById(R.id.bt2Button).performClick();
            // The activity is paused and stopped, so the worker runs with no screen of the app in
            // front.
            controller.pause().stop();
            NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
            String finished = settings.getString(R.string.finish_sync);
            // A notification titled with finish_sync marks the end of the run. The wait is capped
            // at 30 s.
            assertTrue(idleUntil(() -> notified(nm, finished), 30000));
            assertEquals(2, localForm(777).getIntValue("StatusId"));
            // the run cancelled itself with its tag and put the next one 90 min ahead
            List<WorkInfo> work = WorkManager.getInstance(settings).getWorkInfosByTag("auto_sync_periodic").get();
            // Exactly one run stays enqueued under the tag. Any others are finished or cancelled.
            assertEquals(1, work.stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count());
            // 90 * 60000L = 5,400,000 ms, the delay of the next run.
            assertTrue(work.stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getInitialDelayMillis() == 90 * 60000L));

            // a later run the server refuses (the token expired) still ends the sync
            prefs().putString("token", "expired");
            ((OApplication) settings.getApplication()).doFullDailySync();
            // Both flags must clear even when the server refuses the request. Otherwise no later
            // sync could start.
            assertTrue(idleUntil(() -> !OApplication.isSyncInProgress() && !OApplication.isSyncProcess(), 30000));
        } finally {
            // The token and the server form are restored even when an assertion fails, because
            // both are shared with other tests.
            prefs().putString("token", token);
            form.addProperty("StatusId", 1);
        }
    }

    @Test
    public void aCrashRestartsTheAppAndACrashLoopStopsReopeningTheForm() throws Exception {
        // the platform's handler, last in the chain: the process dies (this stops the chain before its System.exit)
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // The handler throws instead of exiting, so the test thread survives. crash() treats
            // this Error, and only this one, as the process dying.
            throw new ProcessDied();
        });
        Activity form = openForm(login("merch", "merch123"), 779);
        assertTrue(form instanceof FormActivity);

        // a crash in the form: the app restarts by itself and goes back to the form
        crash();
        // This restart must go through the alarm. restartByAlarm fails if the crash handler
        // scheduled no intent carrying the "crash" extra.
        restartByAlarm();
        assertEquals("Приложение перезапущено после падения.", ShadowToast.getTextOfLatestToast());
        toForms();
        assertEquals(FormActivity.class.getName(), startedActivity().getComponent().getClassName());
        // The restarted app reopens the same form by its id.
        assertEquals(779, startedActivity().getIntExtra("form_id", 0));

        // then it crashes at each start, the crashes less than 5 s apart: after more than 3 the form is let go
        for (int i = 0; i < 5; i++) {
            crash();
            restartByAlarm();
        }
        Activity forms = toForms();
        assertEquals(forms.getString(R.string.error_has_occurred), ShadowToast.getTextOfLatestToast());
        // open_form_id is reset to 0, so the form is no longer reopened on start.
        assertEquals(0, prefs().getInt("open_form_id"));
        assertTrue(startedActivity() == null || !FormActivity.class.getName().equals(startedActivity().getComponent().getClassName()));
    }

    /** An uncaught exception, handed to the handler the app installed, as the runtime does. */
    private static void crash() {
        try {
            // The handler the app installed is called the way the runtime would call it. If it
            // returns normally, the app swallowed the crash, and the test fails below.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (ProcessDied expected) {
            return;
        }
        throw new AssertionError("the process survived the crash");
    }

    /** From the restarted launcher, past the splash, to the screen the projects list reopens. */
    private static Activity toForms() throws Exception {
        // One second of main-looper time takes the launcher past its splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent projects = startedActivity();
        // the launchers of the crashed processes asked for it too (a device drops those with the process)
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(start(projects) instanceof ProjectsActivity);
        Activity forms = start(startedActivity());
        assertTrue(forms instanceof ProjectFormsActivity);
        return show(forms);
    }

    private static class ProcessDied extends Error {
    }

    /** Fires the restart alarm the crash handler set, as the alarm manager would, and starts the screen it names. */
    private static void restartByAlarm() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Only the alarm whose intent has the "crash" extra is the restart. Other scheduled
            // alarms are skipped.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("crash", false)) {
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
                shadowOf(am).fireAlarm(alarm);
                assertTrue(start(startedActivity()) instanceof LauncheActivity);
                return;
            }
        }
        throw new AssertionError("no restart alarm");
    }

    /** Starts the activity of a started intent at once, without the screenshot and the wait follow() takes. */
    private static Activity start(Intent intent) throws Exception {
        // The intent is removed only when it is the head of the queue. The comparison is by
        // identity, so an equal but separate intent stays queued.
        if (intent == startedActivity()) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the form from the project's forms list through its preview. */
    private static Activity openForm(Activity projects, int formId) throws Exception {
        Activity forms = openProject(projects, 12);
        ListView list = forms.findViewById(R.id.anketsListView);
        assertTrue(idleUntil(() -> list.getCount() > 0, 10000));
        for (int i = 0; i < list.getCount(); i++) {
            // Column 1 of the list's cursor holds the form id. Every matching row is clicked; the
            // loop does not break.
            if (((Cursor) list.getAdapter().getItem(i)).getInt(1) == formId) list.performItemClick(list.getChildAt(i), i, 0);
        }
        FragmentActivity fa = (FragmentActivity) forms;
        assertTrue(idleUntil(() -> fa.getSupportFragmentManager().findFragmentByTag("popup_dialog") != null, 10000));
        // This waits 500 ms with no condition, so the preview's dialog is built before its button
        // is read.
        idleUntil(() -> false, 500);
        DialogFragment preview = (DialogFragment) fa.getSupportFragmentManager().findFragmentByTag("popup_dialog");
        preview.getDialog().findViewById(R.id.okButton).performClick();
        return followNext(10000);
    }

    private static boolean notified(NotificationManager nm, String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so an untitled notification never
            // matches a real title.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }
}
