package com.teltaren.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.instacart.library.truetime.TrueTime;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.SyncNotification.SyncNotificationHelper;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OApplication extends Application {
    /**
     * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10800000.
     */
    public static final long INTERVAL_PUSH_TIME = 10800000L;
    private static final String TAG = "OApplication";
    public static AlarmManager alarmManagerPushUnsentForm;
    public static boolean isStartWorkDayRequest;
    public static int prevUnsentFormCount;
    private static boolean isSyncProcess = false;
    private static boolean isBackgroundSync = false;
    public static boolean isSyncProcess() {
        return isSyncProcess;
    }

    /**
     * Clearing the sync flag also clears the background-sync flag, so a finished sync never leaves
     * a stale background marker; setting it leaves isBackgroundSync unchanged.
     */
    public static void isSyncProcess(boolean syncProcess) {
        if (!syncProcess)
            isBackgroundSync = false;

        isSyncProcess = syncProcess;
    }

    public final static ArrayList<Integer> listRN = new ArrayList<>();
    private static Context context;

    public static boolean isBackgroundSync() {
        return isBackgroundSync;
    }

    public static void isBackgroundSync(boolean backgroundSync) {
        isBackgroundSync = backgroundSync;
    }
    public static String string(int id) {
        return getAppContext().getString(id);
    }

    public static String string(int id, Object... args) {
        return getAppContext().getString(id, args);
    }

    /**
     * Order matters: context is stored before anything else so getAppContext() and string() work
     * for code started by Components init and start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        syncInProgress = false;
        context = this;
        createNomediaFiles();

        Components.sharedProject().init();
        // If start() throws, onCreate returns early and TrueTime, the GNSS callback and the RxJava
        // error handler are never set up.
        try {
            Components.sharedProject().start();
        } catch (Exception unused) {
            return;
        }

        // TrueTime initialization does network I/O, so it runs off the main thread; a failure is
        // only logged and the app keeps going.
        AsyncTask.execute(() -> {
            try {
                TrueTime.build().initialize();
                Log.e("TrueTime", "Truetime has been initialized");
            }catch (IOException e) {
                Log.e("TrueTime", "error" + e.getMessage());
            }
        });
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The GNSS status callback is registered only when fine location is already granted; it is
        // not retried here if permission arrives later.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLog.writeToLog(TAG, "Нет разрешения ACCESS_FINE_LOCATION");

        } else {
            locationManager.registerGnssStatusCallback(gnssStatus);
        }

        // A global RxJava handler logs errors that would otherwise reach RxJava's default handler
        // with no subscriber to receive them.
        RxJavaPlugins.setErrorHandler(throwable -> {
            Log.e(TAG, throwable.getMessage(), throwable);
        });
    }

    /**
     * Creates <external files dir>/data and a .nomedia file inside it so media scanners skip those
     * files. A failed mkdirs is only logged, and createNewFile then fails with an IOException that
     * is logged too.
     */
    private void createNomediaFiles() {
        String path = getExternalFilesDir(null) + File.separator + "data";
        File temp = new File(path);
        if (!temp.exists()) {
            if (temp.mkdirs()) {
                Log.d(TAG, "createNomediaFiles_Папки_созданы");
            } else {
                Log.d(TAG, "createNomediaFiles_Ошибка_при_создании_папок");
            }
        }

        File file = new File(path + File.separator + ".nomedia");
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    AppLog.writeToLog("INFO", "Скрыли файлы приложения из Галереи");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            AppLog.writeToLog("INFO", "Файлы приложения уже скрыты из Галереи");
        }
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise reports
     * connected or connecting, not verified reachability.
     */
    public static boolean isInternetAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    public static Context getAppContext() {
        return OApplication.context;
    }

    public static boolean isSyncInProgress() {
        return syncInProgress;
    }
    public static void setSyncInProgress(boolean syncInProgress) {
        Log.d(TAG, "OApplication_syncInProgress_" + syncInProgress);

        OApplication.syncInProgress = syncInProgress;
    }
    private static boolean syncInProgress = false;
    LocationManager locationManager;
    GnssStatus.Callback gnssStatus = new GnssStatus.Callback() {
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onStarted() {
            super.onStarted();
            AppLog.writeToLog(TAG, "GPS_Changed_onStarted");
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onStopped() {
            super.onStopped();
            AppLog.writeToLog(TAG, "GPS_Changed_onStopped");
        }
    };

    private static boolean activityVisible = false;
    private static BaseActivity baseActivity;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Only the most recently resumed activity is kept; sync callbacks use it to show or hide
     * dialogs while it is visible.
     */
    public static void activityResumed(BaseActivity activity) {
        activityVisible = true;
        baseActivity = activity;
    }

    public static void activityPaused() {
        activityVisible = false;
        baseActivity = null;
    }

    /**
     * Posting with zero delay runs the sync on the main thread at the next loop pass, even when
     * called from a background thread.
     */
    public void doFullDailySync() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            AppLog.writeToLog("AutoSync","start_doFullDailySync_" + new Date());
            Components.sharedProject().getBackgroundManager().setActive(true);
            setSyncInProgress(true);
            refreshAllprojectAndSave();
        }, 0);
    }

    /**
     * Обычноая синхронизация с сервером
     * 1. Запускаем проверку и выгрузку форм, если такие имеются
     * 2. Запускаем обновление данных с сервера
     */
    protected void refreshAllprojectAndSave() {
        Log.d(TAG, "refreshAllprojectAndSave_show dialog checkSync");
        PreferencesData.updateLastSyncTimeInfo();
        // Unsaved forms are uploaded first and the project refresh starts only from the upload's
        // success callback; OnError hides the dialog and ends the sync, so a failed upload never
        // reaches refreshAllproject.
        if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms()) {
            if (isActivityVisible()){
                if(baseActivity != null)
                    baseActivity.showDataSendingDialog();
            }
            AppLog.writeToLog("saveAllFormsInBackground_TAG","refreshAllprojectAndSave");
            Components.sharedProject().getSaverManager().saveAllFormsInBackground(new CommandSender.Result() {
                @Override
                public void OnResult(Object object) {
                    if (isActivityVisible()){
                        if(baseActivity != null)
                            baseActivity.hideDialog();
                    }
                    // Clears the sync flag between the upload and the refresh; refreshAllproject
                    // sets it again.
                    isSyncProcess(false);
                    refreshAllproject("show dialog checkSync, (true)BaseActivity.refreshAllprojectAndSave");
                }

                @Override
                public void OnError(Exception e) {
                    AppLog.writeToLog(TAG, "saveAllFormsInBackground_error_" + e);
                    if (isActivityVisible()){
                        if(baseActivity != null)
                            baseActivity.hideDialog();
                    }
                    isSyncProcess(false);
                    setSyncInProgress(false);
                }
            });
        } else {
            AppLog.writeToLog("TAG", "Нет форм для сохранения, стартуем получение данных");
            refreshAllproject("show dialog checkSync, (false)BaseActivity.refreshAllprojectAndSave");
        }
    }


    protected void refreshAllproject(String tag) {
        Log.d(TAG, "refreshAllproject");
        AppLog.writeToLog("AutoSync","OApplication_refreshAllproject");
        isSyncProcess(true);
        if (isActivityVisible()){
            if(baseActivity != null)
                baseActivity.showDataReceivingDialog(getString(R.string.loading_data), getString(R.string.update_projects));
        }
        SyncNotificationHelper syncNotification = new SyncNotificationHelper();
        syncNotification.sendSyncProcess();
        // On success the sync flags and stored "is_start_sync" / "delay_sync" values are reset.
        // OnError clears isSyncProcess and syncInProgress, hides the dialog and cancels the notification.
        Components.sharedProject().getProjectManager().updateProjectsInBackground(tag + ", BaseActivity.refreshAllproject",new CommandSender.Result() {
            @Override
            public void OnResult(Object object) {
                isSyncProcess(false);
                Components.sharedProject().getPreferences().putBoolean("is_start_sync",false);
                Components.sharedProject().getPreferences().putInt("delay_sync",0);

                if (isActivityVisible()){
                    if(baseActivity != null)
                        baseActivity.hideDialog();
                }
                AppLog.writeToLog("INFO", "Автосинхра_завершена_" + Calendar.getInstance().getTime());
                SyncNotificationHelper syncNotificationHelper = new SyncNotificationHelper();
                syncNotificationHelper.cancelNotification();

                // The finish notification is shown only when no activity is visible; a visible
                // activity has its dialog hidden instead.
                if (!isActivityVisible())
                    syncNotificationHelper.sendFinish();


                Log.d(TAG, "Обновить_виджеты");
                // Local broadcast so widgets reload reports after the refresh.
                Intent widgetsIntent = new Intent("didReportsUpdated");
                widgetsIntent.putExtra("afterRefresh", true);
                LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(widgetsIntent);

                Components.sharedProject().getServerManager().saveLocations(false, "", null);
                PreferencesData.updateSyncDate();
                PreferencesData.setNecessarilyNeedSync(false);
                setSyncInProgress(false);
                if (isActivityVisible()){
                    if(baseActivity != null) {
                        baseActivity.checkAiletCamera();
                        if (baseActivity.workdayButton != null){
                            if (Components.sharedProject().getPreferences().getBoolean("work_button_active"))
                                baseActivity.workdayButton.setVisibility(View.VISIBLE);
                            else
                                baseActivity.workdayButton.setVisibility(View.GONE);
                        }

                    }
                }
                Log.d(TAG, "SHOW_VERSION_UP2");
            }

            @Override
            public void OnError(Exception e) {
                AppLog.writeToLog(TAG, "updateProjectsInBackground_error_" + e);
                isSyncProcess(false);
                setSyncInProgress(false);
                if (isActivityVisible()){
                    if(baseActivity != null)
                        baseActivity.hideDialog();
                }
                new SyncNotificationHelper().cancelNotification();
            }
        }, "AutoSync");
    }

}
