package com.teltaren.client.broadcast_receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.ui.activities.NotificationAlertActivity;

public class CheckWorkDayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No reminder is posted unless a work day is active.
        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android O; creating an existing channel again is a no-op, so
            // doing it on each broadcast is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                "optimum_notification_reminders",
                                context.getString(R.string.chanel_notification_reminder),
                                NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Log.d("myLogs", "РД_НАПОМИНАНИЕ");
            // A fixed ID means each reminder replaces the previous one instead of stacking.
            notificationManager.notify(Constants.NOTIFY_END_WORK_DAY_ID, endDayNotification(context));
        } else {
            Log.d("myLogs", "РД_НЕ_ЗАПУЩЕН_НЕТ_УВЕДОМЛЕНИЯ");
        }
    }

    @SuppressLint("RestrictedApi")
    private Notification endDayNotification(Context context) {
        return new NotificationCompat.Builder(context, "optimum_notification_reminders")
                .setAutoCancel(true)
                .setDefaults(-1)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo_icon)
                .setTicker(context.getString(R.string.optimum3))
                .setContentTitle(context.getString(R.string.finish_work_day))
                .setContentText(getWorkDayContinueTitle(context))
                .setPriority(priority())
                .setContentIntent(pendingIntent(context))
                .build();
    }

    private PendingIntent pendingIntent(Context context) {
        Intent notificationIntent = new Intent(context, NotificationAlertActivity.class);
        notificationIntent.putExtra("FROM_FOREGROUND_BUNDLE_KEY", true);
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android S and later require an explicit mutability flag on PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, notificationIntent, intentFlags);
    }

    /**
     * Splits elapsed time into whole hours and leftover minutes, e.g. 9,900,000 ms gives 2 h 45
     * min.
     */
    public String getWorkDayContinueTitle(Context context) {
        long workingHours = workingHours();
        int hours = (int) (workingHours / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) ((workingHours % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        return context.getString(R.string.work_day_continue, hours, minutes);
    }

    private long workingHours() {
        return System.currentTimeMillis() - timeStartWorkDay();
    }


    private long timeStartWorkDay() {
        return Components.sharedProject()
                .getWorkManager()
                .getWorkDayStartTimestamp();
    }

    private int priority() {
        return 5;
    }
}
