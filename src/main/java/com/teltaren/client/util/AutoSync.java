/*
 * A WorkManager job that starts a full daily sync when more than one hour has passed since the
 * later of two times: the stored last-sync time and the database's last-active time. Either way,
 * it then cancels pending runs tagged "auto_sync_periodic" and enqueues one new one-time run 90
 * minutes later. Because each run schedules the next, the job repeats.
 */
package com.teltaren.client.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class AutoSync extends Worker {
    private static final String TAG = "AutoSync";
    public AutoSync(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppLog.writeToLog("AutoSync", "doWork_" + Calendar.getInstance().getTime());
        Calendar currentTime = Calendar.getInstance();
        String syncDateString = Components.sharedProject().getPreferences().getString("sync_date");
        Calendar lastSyncDate = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // If the stored string fails to parse, lastSyncDate keeps the current time, which
            // makes the elapsed time near zero and defers the sync.
            lastSyncDate.setTime(Objects.requireNonNull(dateFormat.parse(syncDateString)));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Calendar activeDate = Calendar.getInstance();
        String activeDateString = Components.sharedProject().getDatabase().getLastDateActive();
        if (!activeDateString.isEmpty()) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                activeDate.setTime(Objects.requireNonNull(dateFormat.parse(activeDateString)));
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else
            activeDate = lastSyncDate;

        // The later of the two moments is used, so a recent sync or recent activity postpones the
        // next sync.
        Calendar lastDate = (activeDate.getTime().getTime() > lastSyncDate.getTime().getTime()) ? activeDate : lastSyncDate;
        Date firstDate = currentTime.getTime();
        Date secondDate = lastDate.getTime();
        long diff = Math.abs(firstDate.getTime() - secondDate.getTime());
        // For example, a last date of 10:00 and a current time of 11:30 give 5,400,000 ms, or 1.5
        // hours, so the sync runs; at 10:45 the result is 0.75 and the sync is deferred. Because
        // of the absolute value, a date in the future also counts as elapsed time.
        double hours = ((double) diff) / 3600000.0;
        if (hours > 1.0) {
            Log.d("AutoSync", "Автосинхра_стартовала_" + Calendar.getInstance().getTime());
            AppLog.writeToLog("AutoSync", "Автосинхра_стартовала_" + Calendar.getInstance().getTime());
            ((OApplication) getApplicationContext()).doFullDailySync();
        } else
            AppLog.writeToLog("AutoSync", "Автосинхра_отложена_прошло_мало_времени");
        // Cancelling by tag before enqueuing drops earlier pending runs with this tag, so the
        // chain does not multiply.
        WorkManager.getInstance(OApplication.getAppContext()).cancelAllWorkByTag("auto_sync_periodic");
        Calendar callNext = Calendar.getInstance();
        // callNext is used only for logging; the real delay is set on the request below.
        callNext.add(Calendar.MINUTE, 90);
        Log.d("myLogs", "Следующая_синхра_запланирована_на_" + callNext.getTime());
        AppLog.writeToLog("AutoSync", "Следующая_синхра_запланирована_на_" + callNext.getTime());
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(AutoSync.class)
                .setInitialDelay(90, TimeUnit.MINUTES)
                .addTag("auto_sync_periodic")
                .build();
        // Enqueue the work request
        WorkManager.getInstance(OApplication.getAppContext()).enqueue(workRequest);
        // Success is returned whether or not the sync ran.
        return ListenableWorker.Result.success();
    }

}
