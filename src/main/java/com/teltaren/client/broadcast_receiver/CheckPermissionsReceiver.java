package com.teltaren.client.broadcast_receiver;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.util.ContextUtilKt;
import com.teltaren.client.util.Function1;

/**
 * Extends BatteryReceiver only to be a receiver; onReceive is fully replaced, so battery level is
 * not stored here.
 */
public class CheckPermissionsReceiver extends BatteryReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("myLogs", "CheckPermissionsReceiver_onReceive");
        checkReminder(context, this::savePermissionLog);
    }

    /**
     * Builds one log line: SDK level, each checklisted permission's grant state (with the
     * "android.permission." prefix stripped), then whether the GPS provider is on.
     */
    private void savePermissionLog(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("SDK: ").append(Build.VERSION.SDK_INT).append(", ");
        Constants.permissionChecklist(permission -> savePermissionState(builder, context, permission));
        builder.append("GPS module is enable: ").append(isGPSEnable(context));
        AppLog.writeToLog("permission", builder.toString());
    }

    private void savePermissionState(StringBuilder builder, Context context, String permission) {
        builder.append(permission.replace("android.permission.", ""))
                .append(" is granted: ")
                .append(isGranted(context, permission))
                .append(", ");
    }

    private boolean isGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isGPSEnable(Context context) {
        return ContextUtilKt
                .getLocationManager(context)
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * With an active work day the permission log is written. Otherwise LocationUpdatesService is
     * started with the "stopTimerPermissionLog" action, and only if it is not already running.
     */
    private void checkReminder(Context context, Function1<Context> callback) {
        if (context == null)
            return;

        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
            callback.invoke(context);
        } else {
            Intent intent = new Intent(context, LocationUpdatesService.class);
            intent.setAction("stopTimerPermissionLog");
            if (!isMyServiceRunning(LocationUpdatesService.class, context)) {
                // Android O and later require startForegroundService for starting services from
                // the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!isGPSEnable(context)) {
                            AppLog.writeToLog("myLogs", "GPS_выключен");
                        }
                        // On Android R and later the service is not started without background
                        // location permission; GPS being off is only logged and does not stop the
                        // start.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            AppLog.writeToLog("myLogs","нет_прав_на_работу_в_фоне");
                            return;
                        } else {
                            AppLog.writeToLog("myLogs", "CheckPermissionsReceiver_checkReminder");
                            context.startForegroundService(intent);
                        }
                    } else {
                        context.startForegroundService(intent);
                    }
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is limited on newer Android to the caller's own services, which is
        // enough for this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
