/*
 * While a work day is active, this class stores an incoming coordinate as a user location and
 * uploads the newest stored location, at most once per work-day interval. Outside a work day it
 * removes location updates and stops the location service instead. execute validates the input,
 * checkReminder decides by work-day state, and readResult applies the interval against the newest
 * UserLocation row before saving and sending. After a successful upload, the item is marked sent
 * and the server manager is asked to send the remaining saved locations.
 */
package com.teltaren.client.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.teltaren.client.broadcast_receiver.PostLocationReceiver;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.data.LocationInfo;
import com.teltaren.client.main.db.coredata.UserLocation;
import com.teltaren.client.main.db.coredata.WorkDay;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.main.services.LocationUpdatesService;

public class LocationUpdateSender {

    public void execute(double lat, double lng, Context ctx) {
        Log.d("myLogs", "execute");
        // A zero in either coordinate counts as no fix and is dropped, so points exactly on the
        // equator or prime meridian are dropped too.
        if (lat == 0 || lng == 0)
            return;
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        checkReminder(ctx, () -> {
            readResult(ctx, location);
        });
    }

    private void readResult(Context ctx, Location location) {
        Log.d("myLogs", "readResult_" + Constants.isLocationNotGranted(ctx) + "_" + location);
        if (location == null) {
            return;
        }
        String token = Components.sharedProject().getUserManager().token();
        // Without a session token, nothing is saved or sent.
        if (token.equals(""))
            return;
        // Reads the timestamp of the row with the highest id; with no rows, timestamp stays 0, so
        // the interval check passes.
        Cursor cursor = Components.sharedProject().getDatabase().getCursor("select timestamp\n" +
                "from UserLocation\n" +
                "where id=(select Max(id) from UserLocation)");
        long timestamp = 0;
        if (cursor.moveToFirst())
            timestamp = cursor.getLong(0);
        cursor.close();
        // The interval is multiplied by 1000; for example, 300 gives 300,000, so a new fix is
        // stored only when five minutes have passed since the newest saved row. The absolute value
        // also lets a stored timestamp far in the future pass.
        int workDayInterval = Components.sharedProject().getDatabaseHelper().workDayInterval() * 1000;
        if (Math.abs(System.currentTimeMillis() - timestamp) >= workDayInterval) {
            saveLocation(location);
            sendLocations();
        } else {
            Log.d("myLog", "Частые_координаты_Стоп_отправка");
        }
    }

    private void saveLocation(Location location) {
        if (location == null)
            return;
        Components.sharedProject().getWorkManager().setLocation(location);
        // The battery level is taken from the value kept in preferences, not measured here.
        LocationInfo locationInfo = new LocationInfo(location.getLatitude(), location.getLongitude(), butteryLevel());
        AppLog.writeToLog("service", String.format("fetchLocation %f - %f", locationInfo.getLat(), locationInfo.getLon()));
        WorkDay workDay = Components.sharedProject().getWorkManager().getWorkDay();
        // The work-day id is attached only when a work day exists and holds that value.
        Integer workDayId = null;
        if (workDay != null)
            workDayId = workDay.getIntValue("workDayId");
        if (workDayId != null)
            locationInfo.setWorkDayId(workDayId);
        UserLocation.addLocation(locationInfo);
    }

    public void sendLocations() {
        AppLog.writeToLog("INFO", "Отправим последнюю полученную координату");
        // Only the newest row is sent here; older unsent rows go through the server manager after
        // a success.
        UserLocation item = UserLocation.getLastLocation();
        if (item != null) {
            sendLocation(item);
        }
    }

    private void sendLocation(UserLocation item) {
        if (Components.sharedProject().getServerManager() == null)
            return;
        saveLocation(item, new CommandSender.Result() {
            @Override
            public void OnResult(Object results) {
                // A row is marked sent only after the server accepts it, so after a failed upload
                // it stays unsent.
                item.setSendLocation();
                AppLog.writeToLog("INFO", "Проверим есть ли еще неотправленные координаты в БД");
                Components.sharedProject().getServerManager().saveLocations(false, "", null);
            }

            @Override
            public void OnError(Exception e) {
                // Errors are only logged; nothing here retries.
                if (e.getMessage() != null)
                    AppLog.writeErrorToLog("save_location", e.getMessage());
                else
                    AppLog.writeErrorToLog("save_location", e);
            }
        });
    }

    private void saveLocation(UserLocation location, CommandSender.Result result) {
        Components.sharedProject().getServerManager().saveLocation(Components.sharedProject().getUserManager().token(), location, result);
    }

    /**
     * A null context drops both the action and the stop path.
     */
    private void checkReminder(Context ctx, Function function) {
        if (ctx == null)
            return;
        if (isWorkDayActive()) {
            function.invoke();
        } else {
            stopLocationUpdates(ctx);
        }
    }

    private void stopLocationUpdates(Context ctx) {
        final FusedLocationProviderClient locationProviderClient; // класс чтения местоположения
        locationProviderClient = LocationServices.getFusedLocationProviderClient(ctx);
        // Removal matches by PendingIntent equality, so it affects only updates registered with an
        // equal broadcast intent to PostLocationReceiver.
        locationProviderClient.removeLocationUpdates(broadcast(ctx));
        ctx.stopService(new Intent(ctx, LocationUpdatesService.class));
    }

    private PendingIntent broadcast(Context ctx) {
        int flags;
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
        // there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(ctx, 0, receiverIntent(ctx), flags);
    }

    private Intent receiverIntent(Context ctx) {
        return new Intent(ctx, PostLocationReceiver.class);
    }

    private boolean isWorkDayActive() {
        return Components.sharedProject().getWorkManager().isWorkDayActive();
    }

    private int butteryLevel() {
        return Components.sharedProject().getPreferences().getInt("buttery_level");
    }
}
