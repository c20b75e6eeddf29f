/*
 * A started foreground service whose only job is to show an ongoing sync notification with an
 * indeterminate progress bar while a sync runs. SyncNotificationHelper starts and stops it. On
 * creation and on every start command it builds the notification and promotes itself to the
 * foreground, passing the data-sync type on API levels above 33. When it is destroyed it cancels
 * the sync notifications. When the app's task is removed it clears all of the app's notifications
 * and stops itself.
 */
package com.teltaren.client.util.SyncNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Constants;
import com.teltaren.client.util.Const;

public class NotificationServiceStop extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start and stop.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // After startForegroundService on API 26+, the service must call startForeground promptly.
        // It does so here and again in onStartCommand, and the repeat with the same id only
        // replaces the notification.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = notificationNewForeground();
            // From API 34 the foreground service type must be passed and must match a type
            // declared for the service.
            if (Build.VERSION.SDK_INT > 33) {
                startForeground(Constants.NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(Constants.NOTIFICATION_SERVICE_ID, notification);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("myLogs", "NotificationServiceStop_onStartCommand");


        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = notificationNewForeground();
            if (Build.VERSION.SDK_INT > 33) {
                startForeground(Constants.NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(Constants.NOTIFICATION_SERVICE_ID, notification);
            }

        }

        // If the process is killed, the system does not recreate the service, so the progress
        // notification does not come back by itself.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("myLogs", "NotificationServiceStop_onDestroy");
        NotificationManager notificationManager = (NotificationManager) OApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the sync notifications are removed. The finish notification (NOTIFICATION_SYNC_FINISH_ID) posted
        // by SyncNotificationHelper stays visible.
        notificationManager.cancel(Const.Notification.NOTIFICATION_SYNC_PROSECC_ID);
        notificationManager.cancel(Constants.NOTIFICATION_SERVICE_ID);
    }



    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("myLogs", "NotificationServiceStop_onTaskRemoved");
        NotificationManager notificationManager = (NotificationManager) OApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike onDestroy, cancelAll also removes the finish notification. stopSelf then runs
        // onDestroy, whose cancels find nothing left.
        notificationManager.cancelAll();
        stopSelf();
    }


    /**
     * Uses the same channel id and name as SyncNotificationHelper.sendFinish, so both
     * notifications share one low-importance channel. Creating an existing channel again does not
     * add a second one. setProgress(0, 0, true) shows an indeterminate bar.
     */
    private Notification notificationNewForeground() {
        String NOTIFICATION_CHANEL_ID = "Optimum_sync_notification";
        String channelName = OApplication.getAppContext().getString(R.string.chanel_notification_sync);

        NotificationManager notificationManager = (NotificationManager) OApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(OApplication.getAppContext(), NOTIFICATION_CHANEL_ID);
        return notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo_icon)
                .setTicker(OApplication.string(R.string.optimum3))
                .setContentTitle(OApplication.string(R.string.sync))
                .setPriority(5)
                .setProgress(0, 0, true)
                .build();
    }


}
