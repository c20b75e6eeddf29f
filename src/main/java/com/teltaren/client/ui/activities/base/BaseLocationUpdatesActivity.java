/*
 * Keeps the location-tracking service in step with the work day. It starts or stops that service
 * when a StarterServiceEvent arrives on the event bus. When a work-day form activity starts, it
 * also launches the service if the day is active but the service is not running. While resumed,
 * the activity is subscribed to the event bus and to a local broadcast action, and onPause drops
 * both, so events and broadcasts are handled only between onResume and onPause. Whether the
 * service runs is decided each time by scanning the system's running-service list by class name.
 */
package com.teltaren.client.ui.activities.base;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.data.StarterServiceEvent;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.components.PreferencesData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

public abstract class BaseLocationUpdatesActivity extends FragmentActivity {
    // The BroadcastReceiver used to listen from broadcasts from the service.
    private OptimaLocationReceiver mOptimaLocationReceiver;

    // A reference to the service used to get location updates.
    protected LocationUpdatesService mService = null;

    // Tracks the bound state of the service.
    private boolean isBound = false;
    // Monitors the state of the connection to the service.
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("myLogs", "BaseLocationUpdatesActivity_onServiceConnected");

            // The cast to the service's local binder means this connection only works for an
            // in-process bind to LocationUpdatesService; the service is told to begin updates as
            // soon as its reference is obtained.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mService.startLocationUpdatesService();

            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost unexpectedly; clearing the
            // reference keeps subclasses from using a dead service through mService.
            mService = null;
            isBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One receiver instance per activity, because unregisterReceiver in onPause must be given
        // the same object that onResume registered.
        mOptimaLocationReceiver=new OptimaLocationReceiver();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("myLogs", "BLUA_onResume");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mOptimaLocationReceiver,
                new IntentFilter("com.teltaren.client.main.services.broadcast"));
        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when this activity is already subscribed.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOptimaLocationReceiver);
        super.onPause();
    }

    //Пришёл запрос на запуск сервиса или уничтожения сервиса
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void starterServiceEvent(StarterServiceEvent event) {
        Log.d("myLogs", "starterServiceEvent_"+event.isStart());
        if (event.isStart()) { //сервис запускаем

                // A start request is ignored unless the work manager reports an active work day.
                if (!Components.sharedProject().getWorkManager().isWorkDayActive()) {
                    return;
                }

                // The service is started only when it is not already listed as running, so
                // repeated start events do not issue repeated start calls.
                if (! isMyServiceRunning(LocationUpdatesService.class)  ) {
                    AppLog.writeToLog("INFO","Стартуем_LocationUpdatesService_starterServiceEvent");
                    // From API 26 a service started from the app must be started as a foreground
                    // service, which requires the service itself to call startForeground shortly
                    // after.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, LocationUpdatesService.class));
                    }else{
                        startService(new Intent(this, LocationUpdatesService.class));
                    }
                }else{
                    AppLog.writeToLog("INFO","LocationUpdatesService_уже_запущен_starterServiceEvent");
                }

        }else{
            Log.d("myLogs", "isMyServiceRunning_"+isMyServiceRunning(LocationUpdatesService.class));
            // A stop request does nothing if the service is not listed as running.
            if ( isMyServiceRunning(LocationUpdatesService.class)){ //проверяем что он запущен
                stopService(new Intent(this, LocationUpdatesService.class));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("myLogs", "BaseLocationUpdatesActivity_onStart_");
        //если получаем Activity формы и смену начали. отсчёт пройденной дистанции
            //Если смена уже идёт, когда мы запущены
            if (this instanceof ProjectFormsWorkDayBaseActivity) {
                    Log.d("myLogs", "BaseLocationUpdatesActivity_instanceof_"+this);
                    // Three conditions must all hold before starting here: the work manager's day
                    // is active, the stored preference says the day was started, and the service
                    // is not running.
                    if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
                      Log.d("myLogs", "LocationUpdatesService_is_Running_"+ isMyServiceRunning(LocationUpdatesService.class));
                      if( PreferencesData.isWorkDayStarted() && ! isMyServiceRunning(LocationUpdatesService.class) ){
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                  // On API 30 and later the service starts only if background
                                  // location is granted; otherwise the refusal is logged and
                                  // nothing starts.
                                  if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                      AppLog.writeToLog("myLogs", "нет_прав_на_работу_в_фоне");
                                  }else{
                                      AppLog.writeToLog("myLogs", "BaseLocationUpdatesActivity_onStart_startForegroundService");
                                      startForegroundService(new Intent(this, LocationUpdatesService.class));
                                  }

                              } else{
                                  // On API 26 to 29 no background-location check is made before
                                  // the foreground start.
                                  startForegroundService(new Intent(this, LocationUpdatesService.class));
                              }
                          }else{
                              startService(new Intent(this, LocationUpdatesService.class));
                          }
                      }

                    }
            }

    }

    @Override
    public void onStop() {
             super.onStop();
    }

    private class OptimaLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the local broadcast action registered in onResume; the intent's extras are
            // not read.
            Log.d("myLogs", "BLUA_OptimaLocationReceiver_onReceive");
        }
    }

    /**
     * Checks to see if service is already running, does not care if service is running from in this app or another
     * @param serviceClass Class of service to be checked
     * @return true if running, false otherwise
     */
    public boolean isMyServiceRunning( Class<?> serviceClass ) {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report.
        List<ActivityManager.RunningServiceInfo> runningServiceInfo = manager.getRunningServices(Integer.MAX_VALUE);
        for ( ActivityManager.RunningServiceInfo service : runningServiceInfo)
        {
             // Matches on the fully qualified class name, so only that exact class counts, not a
             // subclass or another service with the same simple name.
             if ( serviceClass.getName().equals(service.service.getClassName()) )
             {
                return true;
             }
        }
        return false;
    }
}
