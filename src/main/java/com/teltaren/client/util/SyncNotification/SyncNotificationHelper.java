/*
 * Entry points for sync notifications, each using only the application context and keeping no
 * state. sendSyncProcess starts NotificationServiceStop, as a foreground service from API 26,
 * which shows the progress notification. cancelNotification stops that service. sendFinish posts a
 * separate finish notification under its own id, so it is not affected by the service's onDestroy
 * cancels, whichever of the two runs first.
 */
package com.teltaren.client.util.SyncNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;
import com.teltaren.client.util.Const;

public class SyncNotificationHelper {

    //start service and show notification
    public void sendSyncProcess() {

        Log.d("myLogs", "SyncNotificationHelper_sendSyncProcess");
        AppLog.writeToLog("myLogs", "SyncNotificationHelper_sendSyncProcess");

        // Starting with startForegroundService obliges the service to call startForeground shortly
        // after. NotificationServiceStop does that in onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            OApplication.getAppContext().startForegroundService(new Intent(OApplication.getAppContext(), NotificationServiceStop.class));
        } else {
            OApplication.getAppContext().startService(new Intent(OApplication.getAppContext(), NotificationServiceStop.class));
        }


    }

    /**
     * If the service is not running, stopService does nothing.
     */
    public void cancelNotification() {

        // Stopping the service runs its onDestroy, which cancels the sync notifications; the finish
        // notification stays.
        OApplication.getAppContext().stopService(new Intent(OApplication.getAppContext(), NotificationServiceStop.class));

    }

    /**
     * Posts the "sync finished" notification under its own id, NOTIFICATION_SYNC_FINISH_ID, so it is separate from the
     * service's foreground notification. Tapping it opens ProjectsActivity with
     * FROM_FOREGROUND_BUNDLE_KEY set.
     */
    public void sendFinish() {
        String NOTIFICATION_CHANEL_ID = "Optimum_sync_notification";
        int notificationId = Const.Notification.NOTIFICATION_SYNC_FINISH_ID;
        String channelName = OApplication.getAppContext().getString(R.string.chanel_notification_sync);

        Intent resultIntent =  new Intent(OApplication.getAppContext(), ProjectsActivity.class);
        resultIntent.putExtra("FROM_FOREGROUND_BUNDLE_KEY", true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0. From API 31 a mutability flag is required, so FLAG_IMMUTABLE is added.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(OApplication.getAppContext(), 0, resultIntent, flag);

        NotificationManager notificationManager = (NotificationManager) OApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(OApplication.getAppContext(), NOTIFICATION_CHANEL_ID);
        Notification notification = notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo_icon)
                .setTicker(OApplication.string(R.string.optimum3))
                .setContentTitle(OApplication.getAppContext().getString(R.string.finish_sync))
                .setContentIntent(pendingIntent)
                .setPriority(5)
                .build();

        // The fixed id means a new finish notification replaces the previous one instead of
        // stacking. Auto-cancel removes it when tapped.
        notificationManager.notify(notificationId, notification);

    }
}
