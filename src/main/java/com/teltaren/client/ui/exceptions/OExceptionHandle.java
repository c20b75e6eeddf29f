/*
 * Handles an uncaught exception on a thread by writing the stack trace to the debug log and the
 * app log. It then schedules the launcher activity to start again about 10 ms later through
 * AlarmManager, with a "crash" extra. After that it finishes the given activity, passes the
 * throwable to the previous handler and exits the process. The alarm has to be set before the
 * previous handler runs, because that handler may end the process and nothing after it would run.
 */
package com.teltaren.client.ui.exceptions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.ui.activities.LauncheActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OExceptionHandle implements Thread.UncaughtExceptionHandler  {
    private final Activity m_activity;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    public OExceptionHandle(Activity activity, Thread.UncaughtExceptionHandler defaultHandler) {
        m_activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        String stacktrace = stackTrace.toString();
        Log.d("myLogs", "custom_uncaughtException_" + stacktrace);
        AppLog.writeToLogE("AppCrashing", String.format("Crash: %s\n", stacktrace));

        Intent intent = new Intent(m_activity, LauncheActivity.class);
        intent.putExtra("crash", true);
        // These flags start the launcher in a fresh task and clear the old activity stack, so the
        // relaunch does not resume the screen that crashed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(OApplication.getAppContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) OApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

        // The alarm is held by the system, not by this process, so it still fires after the exit
        // below and brings the app back.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, pendingIntent);

        m_activity.finish();
        Log.d("myLogs", "defaultHandler_uncaughtException");
        defaultHandler.uncaughtException(thread, e);
        // Exit code 2 is reached only if the previous handler returns.
        System.exit(2);
    }
}
