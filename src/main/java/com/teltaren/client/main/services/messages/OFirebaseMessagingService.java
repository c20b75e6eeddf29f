/*
 * Receives Firebase push messages and turns those with a notification payload into a local
 * notification that opens the app. onMessageReceived logs the sender and data, and only when a
 * notification part is present passes its title, body and data map to sendNotification. That
 * method makes a high-importance channel on API 26 and up, copies every data entry into the app's
 * launch intent as extras, and posts the notification. onNewToken only stores the token through
 * PreferencesData.
 */
package com.teltaren.client.main.services.messages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.ui.components.PreferencesData;

import java.util.Map;

public class OFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging_PUSH";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Отображаем в логе информацию о том, от кого пришло сообщение
        AppLog.writeToLog(TAG,"From: " + remoteMessage.getFrom());

        //Проверяем, содержит ли сообщение данные
        if (remoteMessage.getData().size() > 0) {
            // Data-only messages are just logged here; without a notification part nothing is
            // shown.
            AppLog.writeToLog(TAG, "Message data payload: " + remoteMessage.getData());
        }

        //Проверяем, содержит ли сообщение уведомление
        if (remoteMessage.getNotification() != null) {
            AppLog.writeToLog(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            AppLog.writeToLog(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The data map goes along so its entries reach the launched activity as intent extras.
            sendNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(final String token) {

        Log.d("myLogs", "onNewToken_" + token);

        PreferencesData.setFcmToken(token);
    }

    /**
     * Every data pair is logged first, then the same pairs are put on the launch intent.
     */
    private void sendNotification(String title, String messageBody, Map<String, String> msg) {

        for (String key : msg.keySet()) {
            AppLog.writeToLog(TAG, String.format("key: %s value: %s", key, msg.get(key)));
        }
        Context appContext = OApplication.getAppContext();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A null or empty title falls back to the app-name string so the notification always has a
        // heading.
        if (title == null || title.equalsIgnoreCase("")) {
            title = appContext.getString(R.string.optimum3);
        }
        // A separate channel from the one WorkService uses, so push messages get their own
        // importance, lights and vibration.
        String CHANNEL_ID = "push.com.optimum3.client";// The id of the channel.
        CharSequence name = appContext.getString(R.string.optimum3);// The user-visible name of the channel.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; older versions skip this and use the builder settings
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

        // API 31 (S) and above need an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added there.
        int mPendingFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            mPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // When the package has no launch intent an empty Intent is used, which still carries the
        // extras but names no activity.
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        // Copies each data pair as a string extra; LauncheActivity reads keys such as
        // "TypeMessage" from its intent.
        for (Map.Entry<String, String> entry : msg.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the newest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0,
                intent, mPendingFlags);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo_icon)
                .setTicker(appContext.getString(R.string.optimum3))
                .setContentTitle(title)
                .setSound(defaultSoundUri)
                .setContentText(messageBody)
                .setContentInfo("Info")
                .setContentIntent(pendingIntent);

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        Notification notification = notificationBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // A constant id, so each new push replaces the one still shown.
        notificationManager.notify(1 , notification);
    }
}
