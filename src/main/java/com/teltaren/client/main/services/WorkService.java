/*
 * Runs a foreground service that stays alive while a work day is active and posts reminders about
 * how long the day has run. onCreate moves the service to the foreground. Each onStartCommand
 * reads the interval and lastSaveLocation extras, then startThread starts a worker thread. That
 * thread hands sendNotification to DoAsync once, then counts seconds until m_running is cleared,
 * the work day ends (ignored while lastSaveLocation is set) or the wait limit is reached. With
 * lastSaveLocation set, the finished thread posts StopServiceRunnable to a Handler made on the
 * calling thread, which stops the service four seconds later.
 */
package com.teltaren.client.main.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.DoAsync;
import com.teltaren.client.ui.activities.LauncheActivity;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

public class WorkService extends Service {

    /**
     * Loop flag for the worker thread; onStartCommand sets it, and onDestroy and onTaskRemoved
     * clear it so the loop exits at its next check.
     */
    Boolean m_running;
    Location m_location = null;
    Thread m_thread = null;
    Boolean m_hasLocation = false;
    /**
     * Wait limit in seconds, because the worker loop adds one to its counter per one-second sleep;
     * 300 gives five minutes.
     */
    int m_waitInterval = 300;
    /**
     * When true, the worker loop keeps running even with no active work day, and the service stops
     * itself after the loop ends.
     */
    Boolean m_lastSaveLocation = false;

    public WorkService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command resets the flags and starts a fresh worker thread, so a repeated
        // start runs another loop with the new extras.
        m_running = true;
        m_hasLocation = false;
        // A null intent leaves m_waitInterval and m_lastSaveLocation at their previous values.
        if (intent != null) {
            m_waitInterval = intent.getIntExtra("interval", 300);
            m_lastSaveLocation = intent.getBooleanExtra("lastSaveLocation", false);
        }
        // Copies the version code that LauncheActivity saved under "version" into the shared
        // project, which matters when the service runs without the activity.
        int version = Components.sharedProject().getPreferences().getInt("version");
        Components.sharedProject().setVersion(version);
        startThread();

        AppLog.writeToLog("SERVICE", "ON START COMMAND");

        // Restart the service and redeliver the last intent if the process is killed
        return START_NOT_STICKY | START_REDELIVER_INTENT;
    }

    private void stop() {

        // From API 26 the foreground notification is removed before stopping; older versions only
        // call stopSelf.
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
            stopSelf();
        }
        else {
            stopSelf();
        }
        AppLog.writeToLog("SERVICE", "STOP SELF");
    }

    @Override
    public void onDestroy() {

        m_running = false;

        AppLog.writeToLog("SERVICE", "ON DESTROY");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't use binding here so just return null
        return null;
    }


    @Override
    public void onCreate() {

        AppLog.writeToLog("SERVICE", "ON CREATE");

        if (Build.VERSION.SDK_INT >= 26) {
            // The same id is used on both branches, so the notification shown is whichever builder
            // matches the platform.
            startForeground(18928921, notificationNewForeground());
        }
        else {
            startForeground(18928921, new Notification.Builder(this)
                    .setSmallIcon(R.drawable.logo_icon)
                    .setContentTitle(getString(R.string.workday_started)).build());
        }
    }

    /**
     * Only called from API 26 up, where a foreground notification needs a channel; the channel id
     * here matches the one sendNotification builds its reminders with.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification notificationNewForeground() {

        String name = getString(R.string.workday_started);
        String channelId = "com.teltaren.client";

        NotificationChannel mChannel = new NotificationChannel(channelId ,
                name, NotificationManager.IMPORTANCE_DEFAULT);

        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering the channel before building the notification lets the builder refer to
        // channelId.
        mNotificationManager.createNotificationChannel(mChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.logo_icon)
                .setContentTitle(getString(R.string.workday_started))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        m_running = false;
        AppLog.writeToLog("SERVICE", "onTaskRemoved");

        super.onTaskRemoved(rootIntent);
    }

    void startThread() {

        // Created on the thread that calls startThread, so the delayed stop later runs on that
        // thread's looper rather than on the worker thread.
        final Handler handler = new Handler();

        m_thread = new Thread(() -> {
            AppLog.writeToLog("SERVICE", "startThread");

            new DoAsync(v -> sendNotification());

            int sec = 0;
            // The condition is checked again after every one-second sleep, so clearing m_running
            // or ending the work day stops the loop within about a second.
            while (m_running &&
                    (m_lastSaveLocation || Components.sharedProject().getWorkManager().isWorkDayActive())) {

                try {
                    // While no location is held the loop waits m_waitInterval seconds; with one it
                    // waits only 5 seconds, since sec counts from the thread's start in both
                    // cases.
                    if (m_location == null) {
                        Thread.sleep(1000);
                        sec = sec + 1;

                        if (sec < m_waitInterval) {
                            continue;
                        }
                    } else {
                        Thread.sleep(1000);
                        sec = sec + 1;

                        if (sec < 5) {
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and goes on to the stop steps.
                    break;
                }
                // Reached once sec hits its limit, which ends the loop.
                break;
            }
            AppLog.writeToLog("SERVICE", "stopThread");

            // Cleared before the delayed stop is posted, so StopServiceRunnable finds m_thread
            // null.
            m_thread = null;
            if (m_lastSaveLocation) {
                // Holds the service only weakly, so the pending callback does nothing if the
                // service has already been collected.
                handler.postDelayed(new StopServiceRunnable(WorkService.this), 4000);
            }
        });
        m_thread.start();
    }

    /**
     * Shows a reminder once the work day reaches 6 hours, once at 7, and from 8 hours on every 15
     * minutes, using notification_status (1, 2, 3) to remember which stage was already shown.
     */
    private void sendNotification() {
        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {

            int interval = Components.sharedProject().getWorkManager().workDayDuration();
            int status = Components.sharedProject().getPreferences().getInt("notification_status");
            // Time in milliseconds of the last reminder, stored by the last line of this method; 0
            // when none has been stored.
            int date = Components.sharedProject().getPreferences().getInt("notification_date");
            // Stays 0 when no date is stored, so at the 8-hour stage with status already 3 the
            // reminder waits.
            int second = 0;
            if (date != 0) {
                second = ((int) new Date().getTime() - date) / 1000;
            }

            // Whole hours of the work day; for example 27000 seconds gives h = 7, so status 2 is
            // stored and the text shows 7 hours and 30 minutes.
            int h = interval / 3600;
            if (h == 6) {
                if (status == 1)
                    return;
                else
                    Components.sharedProject().getPreferences().putInt("notification_status", 1);

            } else if (h == 7) {
                if (status == 2) {
                    return;
                }
                else
                    Components.sharedProject().getPreferences().putInt("notification_status", 2);
            } else if (h >= 8) {
                // On first reaching 8 hours the status becomes 3 and the reminder is shown at
                // once; after that it repeats only when 900 or more seconds have passed since
                // notification_date.
                if (status != 3)
                    Components.sharedProject().getPreferences().putInt("notification_status", 3);
                else {
                    if (second < 900) { // повторить через 15 минут
                        return;
                    }
                }
            } else {
                // Under 6 hours no reminder is shown.
                return;
            }

            Context appContext = OApplication.getAppContext();

            int mPendingFlags;
            // From API 31 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                mPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            Intent intent = new Intent(appContext, LauncheActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, mPendingFlags);
            NotificationCompat.Builder notificationBuider = new NotificationCompat.Builder(appContext, "com.teltaren.client");
            // Minutes left after the whole hours, e.g. (27000 - 7 * 3600) / 60 = 30.
            int sec = (interval - h * 3600) / 60;
            String s = String.format(Locale.getDefault(), "Ваш рабочий день составил %d ч. %d м.", h, sec);
            notificationBuider.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.logo_icon)
                    .setTicker(appContext.getString(R.string.optimum3))
                    .setContentTitle(getString(R.string.not_forget_finish_workday))
                    .setContentText(s)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentIntent(contentIntent)
                    .setContentInfo("Info");

            notificationBuider.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, so each reminder replaces the previous one rather than stacking.
            manager.notify(2423, notificationBuider.build());

            // Saved after posting, which restarts the 15-minute repeat timer for the 8-hour stage.
            Components.sharedProject().getPreferences().putInt("notification_date", (int) new Date().getTime());
        }
    }

    /**
     * Stops the service from the Handler's thread; static with a weak reference so the delayed
     * message does not keep the service object reachable.
     */
    static class StopServiceRunnable implements Runnable {

        private WeakReference<WorkService> mWorkService;

        StopServiceRunnable(WorkService workService) {
            this.mWorkService = new WeakReference<WorkService>(workService);
        }

        @Override
        public void run() {
            WorkService workService = mWorkService.get();
            if (workService != null) {
                workService.stop();

                // Only drops the reference to a still-running thread; it does not interrupt it.
                if (workService.m_thread != null && workService.m_thread.isAlive()) {
                    workService.m_thread = null;
                }
            }
        }
    }
}
