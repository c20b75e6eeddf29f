/*
 * Keeps a foreground service alive during an active work day, streaming high-accuracy fused
 * location fixes to LocationUpdateSender and answering one-off location requests tied to a form.
 * Each start command enters the foreground, handles the "requestSingleUpdate" or
 * "stopTimerPermissionLog" action, then calls startLocationUpdatesService. That method stops the
 * service when no work day is active; otherwise it registers the location callback once and starts
 * an hourly permission-log timer and a work-day check alarm. Binding a client drops the foreground
 * state, and when the last client unbinds outside a configuration change the updates are removed
 * and the service restarts itself. Fixes flagged as mock are never sent; they open the
 * FakeLocationBlock screen instead.
 */
package com.teltaren.client.main.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.broadcast_receiver.BatteryReceiver;
import com.teltaren.client.broadcast_receiver.CheckWorkDayReceiver;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.data.LocationInfo;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.UserLocation;
import com.teltaren.client.main.db.coredata.WorkDay;
import com.teltaren.client.ui.activities.NotificationAlertActivity;
import com.teltaren.client.util.ContextUtilKt;
import com.teltaren.client.util.FakeLocationBlock;
import com.teltaren.client.util.LocationUpdateSender;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound and started service; bound clients reach the instance through LocalBinder, and started use
 * goes through onStartCommand with START_STICKY.
 */
public class LocationUpdatesService extends Service {
    /**
     * Raised by every onStartCommand and lowered in onDestroy.
     */
    public boolean isStart = false;
    /**
     * Guards startAlarms so the hourly timer and the work-day alarm are set up at most once per
     * instance until stopAlarms clears it.
     */
    public boolean isStartAlarms = false;
    public static final String ACTION_BROADCAST = "com.teltaren.client.main.services.broadcast";
    private static final String PACKAGE_NAME = "com.teltaren.client.main.services";
    private static final String TAG = "LocationUpdatesService";
    /**
     * One hour in milliseconds (3,600,000), used as both the first delay and the period of the
     * permission-log timer.
     */
    private static final long INTERVAL_HOUR = 3600000L;
    /**
     * 30,600,000 ms, which is 8.5 hours: the delay from now for the one-shot alarm that fires
     * CheckWorkDayReceiver.
     */
    private static final long INTERVAL_WORKDAY_CHECK = 30600000L;

    /**
     * 5 × 60 × 1000 = 300,000 ms, the request interval used when the stored work-day interval is
     * zero or negative.
     */
    private static final int DEFAULT_SEND_INTERVAL = 5 * 60 * 1000;

    /**
     * Returned to every binding client; its getService hands back this running instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private Timer mLocationSendTimer;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
     * onDestroy throws for an unknown receiver.
     */
    private BatteryReceiver mBatteryReceiver;

    /**
     * Built once by createLocationRequest; a later call keeps the first interval.
     */
    LocationRequest mLocationRequest;

    /**
     * Fused provider client used both for continuous updates and for getLastLocation in single
     * requests.
     */
    private FusedLocationProviderClient locationTask;
    /**
     * Created by startLocationUpdatesService; stopFusedUpdate must pass this same instance to
     * remove the updates.
     */
    LocationCallback locationCallback;

    /**
     * Set by onConfigurationChanged and cleared on bind or rebind, so an unbind that happens
     * during a configuration change does not restart the service.
     */
    private boolean mChangingConfiguration = false;
    /**
     * True once requestLocationUpdates has been issued; cleared by stopFusedUpdate, by a
     * SecurityException and in onDestroy, so the next start command registers again.
     */
    private boolean isLocationUpdatesStart = false;

    /**
     * Shared by the continuous callback, which calls execute per fix, and by single requests,
     * which call sendLocations.
     */
    LocationUpdateSender locationSender = new LocationUpdateSender();
    /**
     * Replaced on each startPermissionLog; cancelled by stopPermissionLog, the
     * "stopTimerPermissionLog" action and onDestroy.
     */
    Timer timerPermissionLog;
    /**
     * Null until the first startAlarmCheckWorkDay, which then uses it to cancel the earlier alarm
     * before scheduling a new one.
     */
    AlarmManager alarmManagerCheckWorkDay;

    public LocationUpdatesService() {
    }

    /**
     * Prepares state before any start command arrives, so mLocationRequest already exists when
     * startLocationUpdatesService runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.writeToLog("INFO", "LocationUpdatesService_onCreate_" + new Date());
        // The channel must exist on O and later before startForeground posts a notification on
        // "optimum_workday".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        locationTask = LocationServices.getFusedLocationProviderClient(this);
        // The stored interval is multiplied by 1000 into milliseconds: a stored 60 gives 60,000
        // ms, one fix per minute, while 0 yields 0 and falls back to DEFAULT_SEND_INTERVAL.
        long interval = Components.sharedProject().getDatabaseHelper().workDayInterval() * 1000;
        Log.d("myLogs", "sendInterval_" + interval);
        createLocationRequest(interval > 0 ? interval : DEFAULT_SEND_INTERVAL);
        if (mLocationSendTimer == null) {
            mLocationSendTimer = new Timer();
        } else {
            mLocationSendTimer.cancel();
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered.
        mBatteryReceiver = new BatteryReceiver();
        this.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void createNotificationChannel() {
        // Uses the platform NotificationManager; creating a channel that already exists with the
        // same id does not create a second one.
        ContextUtilKt.getNotificationManager(this).createNotificationChannel(notificationChannel());
    }

    private android.app.NotificationChannel notificationChannel() {
        // The id "optimum_workday" must match the channel id used by getNotification and
        // pushWorkdayLocationDeniedNotification.
        return new android.app.NotificationChannel(
                "optimum_workday",
                getString(R.string.chanel_workday),
                NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        Log.d("myLogs", "LUS_onStartCommand");
        AppLog.writeToLog("INFO", "LUS_onStartCommand");
        // From Q on, foreground is entered only when there is an intent. A sticky restart delivers
        // a null intent and skips startForeground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("myLogs", "VERSION_SDK_" + Build.VERSION.SDK_INT);
            if (intent != null) {
                // A disabled GPS provider is only logged; the service still starts.
                LocationManager service = (LocationManager)OApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
                if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AppLog.writeToLog("myLogs", "GPS_выключен");
                }
                // Missing background-location permission is only logged; startForeground below
                // still runs.
                int perm = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (perm != PackageManager.PERMISSION_GRANTED) {
                    AppLog.writeToLog("myLogs", "LUS_onStartCommand_not_permission_ACCESS_BACKGROUND_LOCATION");
                }
                // Passes the location foreground-service type along with the notification, which Q
                // and later accept through this three-argument overload.
                startForeground(Constants.NOTIFICATION_ID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
        } else {
            // Before Q the type argument does not exist, so the two-argument form is used even for
            // a null sticky-restart intent.
            startForeground(Constants.NOTIFICATION_ID, getNotification());
        }
        // isStart is set even when startForeground was skipped.
        isStart = true;
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("requestSingleUpdate")) {
                Log.d("myLogs", "requestSingleUpdate");
                if (intent.getExtras() != null) {
                    // Bundle getters return 0 and false for absent keys, so a request without ids
                    // runs with form and project 0.
                    int formId = intent.getExtras().getInt("FormId");
                    int projectId = intent.getExtras().getInt("project_id");
                    boolean isOpenFormRequest = intent.getExtras().getBoolean("onOpenForm");
                    if (isOpenFormRequest) {
                        AppLog.writeToLog("INFO", "Одноразовое определение локации при Открытии анкеты");
                    } else {
                        AppLog.writeToLog("INFO", "Одноразовое определение локации при Сохранении анкеты");
                    }
                    requestSingleLocationUpdate(formId, projectId, isOpenFormRequest);
                }
            } else if (intent.getAction().equals("stopTimerPermissionLog")) {
                // Only the timer is cancelled; isStartAlarms stays true, so startAlarms will not
                // recreate it in this instance.
                if (timerPermissionLog != null) {
                    timerPermissionLog.cancel();
                }
            }
        }
        // Reached even after a single-update request; outside a work day this stops the service,
        // and if updates already run it returns at once.
        startLocationUpdatesService();
        // Sticky, so the system may recreate the service and call this method again with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks that the next unbind comes from a configuration change, which onUnbind must not
        // treat as the last client leaving.
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        Log.i(TAG, "in onBind()");
        // While a client is bound the service leaves the foreground and its notification is
        // removed.
        stopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(android.content.Intent intent) {
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        Log.i(TAG, "Last client unbound from service");
        if (!mChangingConfiguration) {
            Log.i(TAG, "Starting foreground service");
            // Updates are removed first so that start() sends a start command which, with
            // isLocationUpdatesStart now false, registers a fresh callback.
            stopFusedUpdate();
            start();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d("myLogs", "LUS_onDestroy");
        unregisterReceiver(mBatteryReceiver);
        stopFusedUpdate();
        isLocationUpdatesStart = false;
        isStart = false;
        if (timerPermissionLog != null) {
            timerPermissionLog.cancel();
        }
        super.onDestroy();
    }


    /**
     * For save requests (isOpenFormRequest false) it proceeds only during an active work day and
     * fills battery level, form, project and work-day id; an open-form request leaves info empty
     * and stores nothing unless the last-location lookup fails, so it mainly serves the
     * mock-location check.
     */
    public void requestSingleLocationUpdate(int formId, int projectId, boolean isOpenFormRequest) {
        Log.d("myLogs", "requestSingleLocationUpdate");
        final LocationInfo info = new LocationInfo();
        if (!isOpenFormRequest) {
            if (!Components.sharedProject().getWorkManager().isWorkDayActive()) {
                return;
            }
            WorkDay workDay = Components.sharedProject().getWorkManager().getWorkDay();
            Integer workdayId = null;
            if (workDay != null) {
                // workdayId stays null when there is no WorkDay, and then setWorkDayId is skipped.
                workdayId = workDay.getIntValue("workDayId");
            }
            info.setBatteryLevel(butteryLevel());
            info.setFormId(formId);
            info.setProjectId(projectId);
            if (workdayId != null) {
                info.setWorkDayId(workdayId);
            }
        }
        // Without location permission a save request still records a location row with no
        // coordinates, and no lookup is made.
        if (Constants.isLocationNotGranted(this)) {
            Log.d("myLogs", "requestSingleLocationUpdate11");
            if (!isOpenFormRequest) {
                UserLocation.addLocation(info);
            }
            return;
        }
        // getLastLocation returns the cached fix, which can be null; in that case info is stored
        // with no latitude or longitude.
        locationTask.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                AppLog.writeToLog("INFO", "LUS_requestSingleLocationUpdate_isMock_"+location.isFromMockProvider());
                // A mock fix sets isFakeDialogShow, opens the block screen with project, period
                // and form ids, and returns before anything is stored or sent.
                if (location.isFromMockProvider()) {
                    AppLog.writeToLog("INFO", "LUS_requestSingleLocationUpdate_Обнаружена подмена");
                    AppLog.writeToLog("INFO", "Фейковые координаты.");
                    Components.sharedProject().getPreferences().putBoolean("isFakeDialogShow", true);
                    Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                    Intent dialogIntent = new Intent(OApplication.getAppContext(), FakeLocationBlock.class);
                    dialogIntent.putExtra("projectId", activeProject.getIntValue("project_id"));
                    dialogIntent.putExtra("periodId", activeProject.getIntValue("current_period_id"));
                    dialogIntent.putExtra("formId", formId);
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialogIntent);
                    return;
                }
                info.setLat(location.getLatitude());
                info.setLon(location.getLongitude());
                AppLog.writeToLog("service", String.format("requestSingleLocationUpdate %f - %f",
                        location.getLatitude(), location.getLongitude()));

            }
            if (!isOpenFormRequest) {
                boolean userLocation = UserLocation.isNotExistLocationForm(projectId, formId);
                Log.d("myLogs", "userLocation_" + userLocation);
                // The fix is stored and sent only when no location row exists yet for this project
                // and form pair, so saving the same form twice adds no second row.
                if (UserLocation.isNotExistLocationForm(projectId, formId)) {
                    UserLocation.addLocation(info);
                    AppLog.writeToLog("INFO", "Отправляем координаты при сохранении анкеты только если они не отправлены");
                    locationSender.sendLocations();
                }
            }
        }).addOnFailureListener(e -> {
            Log.d(TAG, "requestSingleLocationUpdate_Exception_" + e);
            // Any failure stores info without coordinates, whichever kind of request it was.
            UserLocation.addLocation(info);
        });
    }

    /**
     * Idempotent entry point: outside a work day the service ends itself, and while updates run a
     * second call does nothing.
     */
    public void startLocationUpdatesService() {
        Log.d("myLogs", "LocationUpdatesService_startLocationUpdatesService" + isLocationUpdatesStart);
        Log.d("myLogs", "isWorkDayActive_" + Components.sharedProject().getWorkManager().isWorkDayActive());
        if (!Components.sharedProject().getWorkManager().isWorkDayActive()) {
            stopSelf();
            return;
        }
        if (isLocationUpdatesStart) {
            return;
        }
        LocationUpdatesService service = this;
        try {
            Log.d("myLogs", "startLocationUpdatesService_locationTask");
            AppLog.writeToLog("INFO", "LocationUpdatesService_стартовал_началась_передача_координат");
            // Called on the main looper for each batch; only the batch's last location is used.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Date date = new Date();
                    Log.d("myLogs", "LUS_locationResult_" + date + "___" + locationResult.getLastLocation());
                    AppLog.writeToLog("INFO", "LUS_locationResult_" + date + "___" +  locationResult.getLastLocation());
                    // A mock fix is not sent and calls fakeDialog, which opens the block screen at
                    // most once while the preference flag stays set.
                    if(locationResult.getLastLocation() != null
                            && locationResult.getLastLocation().isFromMockProvider()) {
                        Log.d("myLogs", "SL_FAKE_GPS");
                        AppLog.writeToLog("INFO", "Фейковые координаты. Команда SaveLocation Отменена.");
                        fakeDialog();
                        return;
                    }
                    locationSender.execute(locationResult.getLastLocation().getLatitude(),
                            locationResult.getLastLocation().getLongitude(),
                            getApplicationContext());
                }
            };
            // Callbacks arrive on the main looper; failures arrive asynchronously, after
            // isLocationUpdatesStart below has already been set.
            locationTask.requestLocationUpdates(mLocationRequest,
                    locationCallback, Looper.getMainLooper())
                    .addOnFailureListener(e -> {
                        // On failure the user gets the location-denied notification and the
                        // service stops itself.
                        AppLog.writeErrorToLog(TAG, "locationTask_Exception_" + e);
                        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.notify(Constants.NOTIFY_WORKDAY_PERMISSION_ERROR, pushWorkdayLocationDeniedNotification(service));
                        stopSelf();
                    });
            // Set as soon as the request is issued, not when the task succeeds.
            isLocationUpdatesStart = true;
            startAlarms();
        } catch (SecurityException unlikely) {
            isLocationUpdatesStart = false;
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    void fakeDialog() {
        // The preference flag is set before the activity starts, so fixes arriving every interval
        // do not stack more block screens.
        boolean isFakeDialogShow = Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", false);
        if (!isFakeDialogShow) {
            Log.d("myLogs", "fakeDialog");
            Components.sharedProject().getPreferences().putBoolean("isFakeDialogShow", true);
            Intent dialogIntent = new Intent(OApplication.getAppContext(), FakeLocationBlock.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        }
    }

    private void startAlarms() {
        // Once isStartAlarms is set, later calls do nothing; stopAlarms first cancels any earlier
        // timer so only one hourly timer runs.
        if(isStartAlarms) return;
        stopAlarms();
        startPermissionLog(); // раз в час
        startAlarmCheckWorkDay();
        isStartAlarms = true;
    }

    private void startPermissionLog() {
        // java.util.Timer runs its tasks on its own background thread, not on the main looper.
        timerPermissionLog = new Timer();
        Context ctx = this;
        TimerTask timerTaskPermissionLog = new TimerTask() {
            public void run() {
                Log.d(TAG, "timerPermissionLog_TICK");
                BatteryManager bm = (BatteryManager) ctx.getSystemService(BATTERY_SERVICE);
                // Stores the battery capacity percentage under "buttery_level", the value
                // butteryLevel reads for single requests.
                int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                Components.sharedProject().getPreferences().putInt("buttery_level", level);
                checkReminder(ctx, () -> {
                    // Produces one log line such as "SDK: 33, ACCESS_FINE_LOCATION is granted:
                    // true, ... GPS module is enable: true".
                    final StringBuilder builder = new StringBuilder()
                            .append("SDK: ").append(Build.VERSION.SDK_INT).append(", ");

                    Constants.permissionChecklist(s -> {
                        savePermissionState(builder, ctx, s);
                    });

                    builder.append("GPS module is enable: ").append(isGPSEnable(ctx));

                    AppLog.writeToLog("permission", builder.toString());
                });
            }
        };
        // The first tick fires one hour after scheduling, then once every hour.
        timerPermissionLog.schedule(timerTaskPermissionLog, INTERVAL_HOUR, INTERVAL_HOUR);
    }

    /**
     * During an active work day it runs the checker; otherwise, when the service is not listed as
     * running, it sends a "stopTimerPermissionLog" start command.
     */
    private void checkReminder(Context ctx, Runnable checker) {
        if(ctx == null) return;
        if(Components.sharedProject().getWorkManager().isWorkDayActive()) {
            checker.run();
        } else {
            Intent i = new Intent(ctx, LocationUpdatesService.class);
            i.setAction("stopTimerPermissionLog");
            if(!isMyServiceRunning(LocationUpdatesService.class, ctx)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On R and later the start command is sent only when background location is
                    // granted; without it only a log line is written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if(!isGPSEnable(ctx)){
                            AppLog.writeToLog(TAG, getString(R.string.applog_gps_disabled));
                        }
                        int perm = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            AppLog.writeToLog("myLogs", "нет_прав_на_работу_в_фоне");
                        } else {
                            AppLog.writeToLog("myLogs", "CheckPermissionsReceiver_checkReminder");
                            // startForegroundService obliges the service to call startForeground
                            // soon; onStartCommand does so because this intent is not null.
                            ctx.startForegroundService(i);
                        }
                    } else {
                        ctx.startForegroundService(i);
                    }
                } else {
                    ctx.startService(i);
                }
            }
        }
    }

    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        // Matches by class name among the services that ActivityManager reports, and returns at
        // the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void savePermissionState(StringBuilder builder, Context ctx, String perm) {
        // Strips the platform prefix: "android.permission.ACCESS_FINE_LOCATION" is written as
        // "ACCESS_FINE_LOCATION is granted: true, ".
        builder.append(perm.replace("android.permission.", ""))
                .append(" is granted: ")
                .append(isGranted(ctx, perm))
                .append(", ");
    }

    private boolean isGranted(Context ctx, String perm) {
        return ActivityCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isGPSEnable(Context ctx) {
        return ContextUtilKt.getLocationManager(ctx).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Schedules a single exact wake-up alarm 8.5 hours from now that broadcasts to
     * CheckWorkDayReceiver; this method sets no repeat.
     */
    public void startAlarmCheckWorkDay() {
        // Same component, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent each
        // time, so cancel matches the earlier alarm.
        PendingIntent operation = broadcast(this, CheckWorkDayReceiver.class);
        if (alarmManagerCheckWorkDay != null) {
            alarmManagerCheckWorkDay.cancel(operation);
        }
        alarmManagerCheckWorkDay = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later, without exact-alarm permission, nothing is scheduled and the case is
            // only logged.
            if (alarmManagerCheckWorkDay.canScheduleExactAlarms()) {
                Log.d("myLogs", "canScheduleExactAlarms_true");
                AppLog.writeToLog("myLogs", "setExactAndAllowWhileIdle_OK");
                alarmManagerCheckWorkDay.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_WORKDAY_CHECK, operation);
            } else {
                Log.d("myLogs", "canScheduleExactAlarms_false");
                AppLog.writeToLog("myLogs", "canScheduleExactAlarms_false");
            }
        } else {
            AppLog.writeToLog("myLogs", "setExactAndAllowWhileIdle_OK");
            alarmManagerCheckWorkDay.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_WORKDAY_CHECK, operation);
        }
    }

    private void stopAlarms() {
        // Only the timer is cancelled here; the alarm is replaced when startAlarmCheckWorkDay
        // cancels and schedules it again.
        stopPermissionLog();
        isStartAlarms = false;
    }

    private void stopPermissionLog() {
        if (timerPermissionLog != null) {
            timerPermissionLog.cancel();
        }
    }

    private void start() {
        // It does nothing outside a work day. When onStartCommand has already run in this
        // instance, it runs again, so the service re-enters the foreground and resumes the
        // location updates that onUnbind removed.
        if (!Components.sharedProject().getWorkManager().isWorkDayActive()) return;
        Intent startIntent = new Intent(this, LocationUpdatesService.class);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(startIntent);
            } else {
                startService(startIntent);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, e.getMessage(), e);
            AppLog.writeErrorToLog("service", e);
        }
    }

    public void stopFusedUpdate() {
        // Does nothing until startLocationUpdatesService has created a callback.
        if (locationCallback != null) {
            Log.d("myLogs", "stopFusedUpdate");
            locationTask.removeLocationUpdates(locationCallback);
            isLocationUpdatesStart = false;
        }
    }

    /**
     * Builds the ongoing notification shown while in the foreground; tapping it opens
     * NotificationAlertActivity with "FROM_FOREGROUND_BUNDLE_KEY" set to true.
     */
    private Notification getNotification() {
        final Intent intent = new Intent(this, NotificationAlertActivity.class);
        intent.putExtra("FROM_FOREGROUND_BUNDLE_KEY", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // S and later require every PendingIntent to declare its mutability, so FLAG_IMMUTABLE is
        // added there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        return new NotificationCompat.Builder(this, "optimum_workday")
                .setContentText(getString(R.string.workday_started))
                .setContentTitle(getString(R.string.work_day2))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.logo_icon)
                .setTicker(getString(R.string.workday_started))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE :
                        NotificationCompat.FOREGROUND_SERVICE_DEFAULT)
                .build();
    }

    private void createLocationRequest(long sendServerInterval) {
        // The first interval given wins; later calls keep the existing request.
        if (mLocationRequest != null) return;
        mLocationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, sendServerInterval).build();
    }

    /**
     * Builds the broadcast PendingIntent for the given receiver class, adding FLAG_IMMUTABLE on S
     * and later as getNotification does.
     */
    private PendingIntent broadcast(Context context, Class<?> clazz) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, receiverIntent(context, clazz), flags);
    }

    private Intent receiverIntent(Context context, Class<?> clazz) {
        return new Intent(context, clazz);
    }

    /**
     * Lets a client in the same process call this service directly once bound.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    private int butteryLevel() {
        // Returns the value stored by the hourly timer tick; before the first tick it is whatever
        // that preference already holds.
        return Components.sharedProject().getPreferences().getInt("buttery_level");
    }

    private Notification pushWorkdayLocationDeniedNotification(Context ctx) {
        // Posted when requestLocationUpdates fails; it cancels itself on tap and has no content
        // intent.
        return new NotificationCompat.Builder(ctx, "optimum_workday")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo_icon)
                .setTicker(getString(R.string.optimum3))
                .setContentTitle(getString(R.string.work_day2))
                .setContentText(getString(R.string.select_never_ask_again_permissions_location2))
                .setPriority(NotificationManager.IMPORTANCE_MAX)
                .build();
    }
}
