package com.teltaren.client.broadcast_receiver;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.LocationServices;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.data.LocationInfo;
import com.teltaren.client.main.db.coredata.UserLocation;
import com.teltaren.client.main.db.coredata.WorkDay;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.util.Function;

/**
 * onReceive only logs the intent; the other methods are not called from it.
 */
public class PostLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("myLogs", "PostLocationReceiver_onReceive_" + intent);
    }

    private void readResult(Context context, Location mCurrentLocation) {
        Log.d("myLogs","readResult_" + Constants.isLocationNotGranted(context) + "_" + mCurrentLocation);
        if (mCurrentLocation == null) {
            return;
        }
        // Nothing is stored or sent while there is no user token.
        if (Components.sharedProject().getUserManager().token().equals("")) {
            return;
        }

        long max_timestamp = 0;
        // Reads the timestamp of the newest row by id; an empty table leaves it at 0, so the first
        // location always passes.
        Cursor cur = Components.sharedProject().getDatabase().getCursor("select timestamp\n" +
                "from UserLocation\n" +
                "where id=(select Max(id) from UserLocation)");
        if (cur.moveToFirst())
            max_timestamp = cur.getLong(0);
        cur.close();

        // Skips fixes that arrive within one second of the last stored one; abs also lets through
        // a stored time that is ahead of the clock.
        if (Math.abs(System.currentTimeMillis() - max_timestamp) > 1000) {
            saveLocation(mCurrentLocation);
            sendLocations();
        } else {
            Log.d("myLog", "Частые_координаты_Стоп_отправка");
        }
    }

    private void saveLocation(Location location) {
        if (location == null) {
            return;
        }
        Components.sharedProject().getWorkManager().setLocation(location);
        LocationInfo locationInfo = new LocationInfo(location.getLatitude(), location.getLongitude(), butteryLevel());
        AppLog.writeToLog("service", String.format("fetchLocation %f - %f", locationInfo.getLat(), locationInfo.getLon()));
        WorkDay workDay = Components.sharedProject().getWorkManager().getWorkDay();
        // The work day id is attached only when a work day exists and has a value.
        Integer workDayId = workDay != null ? workDay.getIntValue("workDayId") : null;
        if (workDayId != null) {
            locationInfo.setWorkDayId(workDayId);
        }
        UserLocation.addLocation(locationInfo);
    }


    private void sendLocations() {
        AppLog.writeToLog("INFO", "Отправим последнюю полученную координату");
        UserLocation location = UserLocation.getLastLocation();
        if (location != null) {
            sendLocation(location);
        }
    }

    private void sendLocation(final UserLocation item) {
        if (Components.sharedProject().getServerManager() == null) {
            return;
        }
        saveLocation(item, new CommandSender.Result() {
            @Override
            public void OnResult(final Object object) {
                // The row is marked sent only after the server accepts it, then any remaining
                // unsent rows are pushed.
                item.setSendLocation();
                AppLog.writeToLog("INFO", "Проверим есть ли еще неотправленные координаты в БД");
                Components.sharedProject().getServerManager().saveLocations(false,"",null);
            }

            @Override
            public void OnError(Exception e) {
                AppLog.writeErrorToLog("save_location",e);
            }
        });
    }

    private void saveLocation(UserLocation item, CommandSender.Result result) {
        Components.sharedProject().getServerManager().saveLocation(
                Components.sharedProject().getUserManager().token(),
                item,
                result);
    }


    private void checkReminder(Context context,Function callback) {
        if (context == null)
            return;

        if (isWorkDayActive()) {
            callback.invoke();
        } else {
            stopLocationUpdates(context);
        }
    }
    @SuppressLint("RestrictedApi")
    private void stopLocationUpdates(Context context) {
        LocationServices
                .getFusedLocationProviderClient(context)
                .removeLocationUpdates(broadcast(context));
        context.stopService(new Intent(context, LocationUpdatesService.class));
    }

    /**
     * The PendingIntent must match the one used to request updates (same target, request code 0)
     * or removeLocationUpdates will not find it.
     */
    private PendingIntent broadcast(Context context) {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, receiverIntent(context), flag);
    }

    private Intent receiverIntent(Context context) {
        return new Intent(context, PostLocationReceiver.class);
    }

    private boolean isWorkDayActive() {
        return Components.sharedProject().getWorkManager().isWorkDayActive();
    }

    private int butteryLevel() {
        return Components.sharedProject().getPreferences().getInt("buttery_level");
    }
}
