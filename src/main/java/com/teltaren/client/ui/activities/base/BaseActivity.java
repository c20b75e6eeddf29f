package com.teltaren.client.ui.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.instacart.library.truetime.TrueTimeRx;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.BackgroundManager;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.DatabaseHelper;
import com.teltaren.client.main.Preferences;
import com.teltaren.client.main.UpdateType;
import com.teltaren.client.main.UserManager;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.data.RequestCode;
import com.teltaren.client.main.data.api.ApiException;
import com.teltaren.client.main.data.api.ApiStatusCode;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.main.server.EditServer;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.LoginActivity;
import com.teltaren.client.ui.activities.Settings.SettingsActivity;
import com.teltaren.client.ui.activities.dialogs.DataReceivingDialog;
import com.teltaren.client.ui.activities.dialogs.DataSendingDialog;
import com.teltaren.client.ui.activities.dialogs.DataSendingSimpleDialog;
import com.teltaren.client.ui.activities.dialogs.FormPreviewDialog;
import com.teltaren.client.ui.activities.dialogs.PopupDialog;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsMapBaseActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.activities.project.history.HistoryActivity;
import com.teltaren.client.ui.activities.project.material.ProjectMaterialsActivity;
import com.teltaren.client.ui.activities.project.test.ProjectTestsActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.ui.components.date.ExTimePickerDialog;
import com.teltaren.client.ui.exceptions.OExceptionHandle;
import com.teltaren.client.util.AutoSync;
import com.teltaren.client.util.ContextUtilKt;
import com.teltaren.client.util.SyncNotification.SyncNotificationHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Extends BaseLocationUpdatesActivity. Subclasses override hooks such as reloadProjects and
 * isMockSettingsON, and they may read the public dialog fields and workdayButton directly.
 */
public abstract class BaseActivity extends BaseLocationUpdatesActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Holds the uncaught-exception handler that was in place before any OExceptionHandle was
     * installed. Because the field is static, all instances share it, so setContentView in any
     * activity chains to the same original handler instead of wrapping an earlier
     * OExceptionHandle.
     */
    private static Thread.UncaughtExceptionHandler baseUncaughtExceptionHandler = null;
    protected Boolean m_openingDialog = false;

    /**
     * Starts true and is set to false by askPermissions when a location permission for the request
     * code is missing.
     */
    protected Boolean m_canShowLogAlert = true;

    /**
     * Receiver for the local askLocationPermissions broadcast, which runs checkLocationPermission.
     * Each onStart creates a fresh instance, and onStop unregisters it.
     */
    BroadcastReceiver m_askLocationPermissions = null;

    /**
     * m_dialog is the most recent plain popup and is never cleared after the popup closes.
     * m_dialog_lock is the blocking popup from showAlertLock; while it is non-null, every
     * showAlert overload and showDeleteAlert skip their dialog, and a second showAlertLock returns
     * early.
     */
    private PopupDialog m_dialog = null;
    private PopupDialog m_dialog_lock = null;


    /**
     * Progress dialogs for sending, receiving and simple sending. Each field also acts as a guard,
     * so a show call made while one exists returns early; hideDialog dismisses the dialogs and
     * clears the fields.
     */
    private DataSendingDialog m_dialogSending = null;
    private DataReceivingDialog m_dialogReceiving = null;
    private DataSendingSimpleDialog m_dialogSendingSimple = null;
    /**
     * Spinner dialog from showActivityIndicatorDialog. hideActivityIndicatorDialog sets it back to
     * null whether or not it was showing.
     */
    public ProgressDialog m_activityIndicatorDialog = null;

    /**
     * Mock-location dialog, built once by showBlockMockAlertDialog and dropped when that method is
     * called with false.
     */
    private AlertDialog blockMockAlertDialog = null;

    /** диалог полного восстановления синхры */
    private PopupDialog rdRestoreSync = null;

    /**
     * Set to 10 by isAiletInstalled when the installed external app's version code is below
     * Constants.AILET_VERSION_CODE_FIRST.
     */
    public int ailetReportExecuteCounter = 0;


    /**
     * These getters go through Components.sharedProject() on every call, so nothing is cached in
     * the activity and each call returns whatever manager the shared project holds at that moment.
     */
    protected DatabaseHelper getDatabaseHelper() {
        return Components.sharedProject().getDatabaseHelper();
    }

    protected Preferences getPreferences() {
        return Components.sharedProject().getPreferences();
    }

    protected UserManager getUserManager() {
        return Components.sharedProject().getUserManager();
    }

    /**
     * Other methods in this class treat a null active project as a valid case and fall back to
     * defaults.
     */
    protected Project getActiveProject() {
        return getUserManager().getActiveProject();
    }

    /**
     * Form preview dialog assigned from outside this class. hideDialog dismisses it only when it
     * is visible but always clears the field.
     */
    public FormPreviewDialog m_formPreviewDialog = null;


    public void showActivityIndicatorDialog() {
        showActivityIndicatorDialog("Обработка...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables vector drawables that are referenced from resources such as selectors. The
        // switch is static on the delegate, so calling it for each activity only repeats the same
        // setting.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Log.d("myLogs", "BaseActivity_onCreate");

        // The default-network callback stays registered for the life of the activity and is
        // unregistered in onDestroy; its onLost handler interrupts a running background sync.
        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    public void showActivityIndicatorDialog(String text) {
        // Returns early while a spinner is already visible, so repeated calls never stack dialogs;
        // a dialog that exists but is hidden is replaced below.
        if (m_activityIndicatorDialog != null && m_activityIndicatorDialog.isShowing()) {
            return;
        }

        // hideKeyboard acts only when the auto-hide preference is on.
        hideKeyboard();

        if (m_activityIndicatorDialog != null){
            m_activityIndicatorDialog = null;
        }

        // Creating or showing the dialog can throw, for example when the window token is gone
        // because the activity is finishing. The error is only written to the app log.
        try {
            Log.d("myLogs", "CVXYY_"+this);
                m_activityIndicatorDialog = new ProgressDialog(this);
                // The spinner is not cancelable, so the back key cannot close it; it stays until
                // hideActivityIndicatorDialog runs, which onStop also calls.
                m_activityIndicatorDialog.setCancelable(false);
                m_activityIndicatorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_activityIndicatorDialog.setMessage(text);
                m_activityIndicatorDialog.show();

        }catch (Exception e){
            AppLog.writeErrorToLog(e);
        }
    }

    public void hideActivityIndicatorDialog() {
        if (m_activityIndicatorDialog != null && m_activityIndicatorDialog.isShowing()) {
            // Dismissing can throw once the activity state is gone; the error is only logged.
            try {
                m_activityIndicatorDialog.dismiss();
            }catch (Exception e){
                AppLog.writeErrorToLog(e);
            }
        }
        // Cleared unconditionally, so the next showActivityIndicatorDialog always builds a new
        // dialog.
        m_activityIndicatorDialog = null;
    }

    @Override
    public void setContentView(int id) {
        super.setContentView(id);

        // The back and history buttons are wired only when the inflated layout contains views with
        // those ids; findViewById returns null otherwise.
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        ImageButton historyButton = (ImageButton) findViewById(R.id.historyButton);

        if (backButton != null) {
            backButton.setOnClickListener((view) -> {
                finish();
            });
        }

        if (historyButton != null) {
            historyButton.setOnClickListener((view) -> {
                startActivity(new Intent(this, HistoryActivity.class));
            });
        }

        // workdayButton stays null for layouts without this id; the sync success paths check for
        // null before changing its visibility.
        workdayButton = findViewById(R.id.workdayButton);

        // The previous handler is captured before replacing it and passed on so it can still be
        // chained. Each setContentView wraps the handler that preceded this class's handlers.
        Thread.UncaughtExceptionHandler defUncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        // Worked case: on the first call the default handler is not an OExceptionHandle, so it is
        // saved in the static field. On later calls the default is already an OExceptionHandle, so
        // the saved original is passed instead, which keeps a single level of wrapping.
        if (defUncaughtExceptionHandler instanceof OExceptionHandle) {
            defUncaughtExceptionHandler = baseUncaughtExceptionHandler;
        } else {
            baseUncaughtExceptionHandler = defUncaughtExceptionHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(new OExceptionHandle(this, defUncaughtExceptionHandler));

        // The crash extra marks a relaunch after a crash. Worked case: with relaunches at 0 ms and
        // 3000 ms, the second increments countCrash because 3000 is under the 5000 ms window. A
        // relaunch at 9000 ms is 6000 ms after the previous one, so it only updates timeCrash.
        if(getIntent().getBooleanExtra("crash", false)) {
            long timeCrash = System.currentTimeMillis();

            if (timeCrash - Components.sharedProject().getPreferences().getLong("timeCrash") < 5000) {
                int countCrash = Components.sharedProject().getPreferences().getInt("countCrash");
                Components.sharedProject().getPreferences().putInt("countCrash", ++countCrash);
            }

            // timeCrash is written on every crash relaunch, so the 5000 ms window is always
            // measured from the previous relaunch and not from the first one.
            Components.sharedProject().getPreferences().putLong("timeCrash", timeCrash);

            Toast.makeText(this, "Приложение перезапущено после падения.", Toast.LENGTH_SHORT).show();
            AppLog.writeToLog("INFO", "Приложение перезапущено после падения.");
        }

    }

    /**
     * Reads the unsent-form count once and passes it to both the toolbar badge and the launcher
     * notification. Unlike onStart, this posts the notification even when the count has not
     * changed.
     */
    protected void refreshUnsentFormBadge() {
        Log.d("myLogs", "refreshUnsentFormBadge_");
        int count = Components.sharedProject().getDatabaseHelper().getCountUnSentForm();
        setupBadgeNotSentForm(count);
        sendNotification(count);
    }

    /**
     * Only a count above 0 on API 26 or later posts anything; below API 26 a positive count does
     * nothing here. A count of 0 or less cancels the notification on every version and resets
     * OApplication.prevUnsentFormCount.
     */
    private void sendNotification(int count) {
        Log.d("myLogs", "sendNotification_"+count);

        if (count > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Channels need API 26. Creating a channel whose id already exists does not make a
                // duplicate, so this can run on every refresh.
                NotificationChannel notificationChannel = new NotificationChannel("com.teltaren.usent_form", getString(R.string.chanel_notification_unsent_from), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                // setAutoCancel removes the notification when it is tapped; the text resource
                // takes the count as its format argument.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.teltaren.usent_form")
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.unsent_form))
                        .setContentText(getString(R.string.unsent_form_count, count))
                        .setSmallIcon(R.drawable.logo_icon)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setColor(Color.RED);
                Notification notification = builder.build();

                // Launcher badge support depends on the device maker. Makers in this list get a
                // direct badge count through exact match on the lower-cased manufacturer string.
                // The maker in the second branch is matched by substring and needs the count
                // attached to the notification. Any other maker gets no badge call.
                String[] badgeDevices = new String[]{"sony", "samsung", "lge", "htc", "huawei", "oppo", "zte"};
                String currentDeviceManufacturer = Build.MANUFACTURER;

                AppLog.writeToLog("myLogs", "MANUFACTURER_DEVICE: "+currentDeviceManufacturer);

                if (Arrays.asList(badgeDevices).contains(currentDeviceManufacturer.toLowerCase())) {
                    ShortcutBadger.applyCount(this, count);
                } else if (currentDeviceManufacturer.toLowerCase().contains("xiaomi")) {
                    ShortcutBadger.applyNotification(getApplicationContext(), notification, count);
                }
                // The tag together with Constants.NOTIFICATION_UNSENT_COUNT_ID identifies the
                // notification, so each post replaces the previous one, and the cancel calls must
                // use the same pair.
                notificationManager.notify("notification_app_icon", Constants.NOTIFICATION_UNSENT_COUNT_ID, notification);
            }

        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel("notification_app_icon", Constants.NOTIFICATION_UNSENT_COUNT_ID);
            OApplication.prevUnsentFormCount = 0;
        }
    }

    private void setupBadgeNotSentForm(int count) {
        ImageButton refreshButton = findViewById(R.id.refreshButton);
        // Only map screens, and work-day screens other than the tasks, tests and materials
        // screens, get the badge; every other activity leaves the refresh button unchanged.
        if (this instanceof ProjectFormsMapBaseActivity ||
                (this instanceof ProjectFormsWorkDayBaseActivity &&
                        !(this instanceof ProjectTasksActivity) &&
                        !(this instanceof ProjectTestsActivity) &&
                        !(this instanceof ProjectMaterialsActivity))) {
            if (refreshButton != null) {
                // The badge is attached from a global layout listener, so it is positioned against
                // the button's laid-out bounds. The listener removes itself after one pass, so
                // each call attaches at most once.
                ViewTreeObserver viewTreeObserver = refreshButton.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.d("myLogs", "setupBadgeNotSentForm_onGlobalLayout");
                        // badgeDrawable is a field, so the drawable is built on the first pass
                        // only; later calls reuse it and update only the number and visibility.
                        if (badgeDrawable == null) {
                            DisplayMetrics dm = OApplication.getAppContext().getResources().getDisplayMetrics();
                            Log.d("myLogs", "dm_"+dm.density+"_dm_"+dm.densityDpi+"_dm_"+dm.scaledDensity+"_w_"+dm.widthPixels+"_h_"+dm.heightPixels);
                            // Offsets are given in dp and converted to pixels. At density 2.0, 12
                            // dp becomes 24 px and 20 dp becomes 40 px after Math.round.
                            int vOffsetPX = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
                            int hOffsetPX = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
                            Log.d("myLogs", "vOffsetPX_"+vOffsetPX+"_hOffsetPX_"+hOffsetPX);

                            badgeDrawable = BadgeDrawable.create(refreshButton.getContext());
                            badgeDrawable.setBackgroundColor(ContextCompat.getColor(refreshButton.getContext(), R.color.colorBadge));
                            badgeDrawable.setVerticalOffset(vOffsetPX);
                            badgeDrawable.setHorizontalOffset(hOffsetPX);
                            badgeDrawable.setVerticalPadding(14);
                            badgeDrawable.setHorizontalPadding(14);
                            // With a three-character limit the badge shortens larger counts, so a
                            // count of 150 shows as 99+.
                            badgeDrawable.setMaxCharacterCount(3);
                            badgeDrawable.setTextAppearance(android.R.style.TextAppearance_Small);
                            badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);

                        }
                        // A zero count hides the existing badge instead of detaching it.
                        if (count > 0) {

                            badgeDrawable.setNumber(count);
                            badgeDrawable.setVisible(true);
                        } else {
                            badgeDrawable.setVisible(false);
                        }

                        BadgeUtils.attachBadgeDrawable(badgeDrawable, refreshButton);

                        // Removed from the observer it was added to; without this, the listener
                        // would run on every layout pass and attach the badge again each time.
                        refreshButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                });
            }
        }
    }

    /**
     * Work-day toggle button looked up in setContentView; null when the layout lacks it.
     */
    public ImageButton workdayButton;

    @Override
    public void onStart() {
        super.onStart();

        Log.i("STATE", "BaseActivity_onStart");

        // Tags crash reports with the active user's id; skipped when no user is active.
        User user = Components.sharedProject().getUserManager().getActiveUser();
        if (user != null) {
            FirebaseCrashlytics.getInstance().setUserId(user.getStringValue("userId"));
        }

        // Unlike refreshUnsentFormBadge, this reposts the notification only when the count differs
        // from OApplication.prevUnsentFormCount, so returning to a screen with the same count does
        // not alert again. Example: with prev at 3, a count of 3 posts nothing, and a count of 4
        // posts and stores 4.
        int count = Components.sharedProject().getDatabaseHelper().getCountUnSentForm();
        setupBadgeNotSentForm(count);
        if (count > 0) {
            if (count != OApplication.prevUnsentFormCount) {
                sendNotification(count);
                OApplication.prevUnsentFormCount = count;
            }
        } else  {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel("notification_app_icon", Constants.NOTIFICATION_UNSENT_COUNT_ID);
            OApplication.prevUnsentFormCount = 0;
        }

        // Paired with unregisterAskLocationPermissions in onStop.
        registerAskLocationPermissions();
        BackgroundManager backgroundManager = Components.sharedProject().getBackgroundManager();

        // setActive(true) marks the app active. When it returns true, an alert stored through
        // regAlert while the app was inactive is shown now and then cleared, so it appears only
        // once.
        if (backgroundManager != null) {
            if (Components.sharedProject().getBackgroundManager().setActive(true)) {
                BackgroundManager.AlertRegItem alertRegItem = backgroundManager.getAlertItem();
                if (alertRegItem != null) {
                    showAlert(alertRegItem.header, alertRegItem.message, alertRegItem.bt1, alertRegItem.bt2, alertRegItem.bt3, alertRegItem.result);
                    backgroundManager.clearAlertItem();
                }
            }
        }

        // checkPermission shows nothing itself; it only closes the blocking lock dialog once the
        // work day no longer needs permissions.
        checkPermission();

        // Only the projects list and the project forms screens prompt for notification access on
        // start.
        if (this instanceof ProjectsActivity || this instanceof ProjectFormsActivity) {
            askNotificationPermissions();
        }

        // The exact-alarm prompt is offered until the user answers it once. The flag is written in
        // the dialog callback, so while exact alarms are already allowed the check simply repeats
        // on each start.
        if (!Components.sharedProject().getPreferences().getBoolean("alarmPerimissionRequested")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (this instanceof ProjectsActivity || this instanceof ProjectFormsActivity)) {
                checkAlarmPermission();
            }
        }
    }

    private void checkAlarmPermission() {
        // Builds the reason text from two roles. Merchandiser only gives the unsent-form text, and
        // work day only gives the work-day text. Both roles give the unsent-form text plus the
        // second work-day text, joined by a space. Neither role leaves the text empty, and then no
        // prompt is shown.
        String image2 = getString(R.string.receive_notifications_unsent_form);
        String image3 = "";

        boolean isMerchandiser = Components.sharedProject().getDatabaseHelper().isMerchandaser();

        if (isMerchandiser) {
            image3 = image2;
        }

        boolean isWorkDay = Components.sharedProject().getDatabaseHelper().workDaySettingIsActive();

        if (isWorkDay) {
            if (isMerchandiser) {
                image3 += " " + getString(R.string.receive_notifications_work_day2);
            } else {
                image3 = getString(R.string.receive_notifications_work_day);
            }
        }

        if (!image3.isEmpty()) {
            // Build the message string
            String message = String.format(Locale.getDefault(), getString(R.string.provide_access_alarm), image3);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // canScheduleExactAlarms exists only from API 31, hence the second version check;
                // a true result only logs.
                if (alarmManager.canScheduleExactAlarms()) {
                    Log.d("myLogs", "canScheduleExactAlarms_true");
                    AppLog.writeToLog("myLogs", "canScheduleExactAlarms_true");
                } else {
                    Log.d("myLogs", "canScheduleExactAlarms_false");
                    AppLog.writeToLog("myLogs", "canScheduleExactAlarms_false");
                    // Any button records that the prompt was shown. Only which == 1 opens the
                    // exact-alarm settings through settingsAlarmResultLauncher, whose callback
                    // runs when the user comes back.
                    showAlert(null, message, "Настройки", "Отмена", (which) -> {
                        if (which == 1) {
                            settingsAlarmResultLauncher.launch(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                        }

                        Components.sharedProject().getPreferences().putBoolean("alarmPerimissionRequested", true);
                    });
                }
            }
        }
    }

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity is started. On return from the alarm settings, if the work day is both
     * active and started, the location service is bound with BIND_AUTO_CREATE, and mConnection
     * then starts its work-day alarm.
     */
    public ActivityResultLauncher<Intent> settingsAlarmResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        boolean isWorkDay = Components.sharedProject().getWorkManager().isWorkDayActive();
        Log.d("myLogs", "Вернулись_из_настроек_будильника_PД_работает_"+isWorkDay+"__"+PreferencesData.isWorkDayStarted());
        if (isWorkDay && PreferencesData.isWorkDayStarted()) {
            Intent intent = new Intent(this, LocationUpdatesService.class);
            bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
        }
    });

    @Override
    public void onStop() {
        Log.d ("myLogs", "BA_onStop");
        super.onStop();

        // Stopping always removes the spinner, the permission receiver and the static
        // dialog-creation lock, so none of them outlives the visible screen.
        hideActivityIndicatorDialog();

        unregisterAskLocationPermissions();
        unlockDialog();

        // Unbind from the service
        if (mBoundedLUS) {
            unbindService(mConnection);
            mBoundedLUS = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d ("myLogs", "BA_onPause");
        OApplication.activityPaused();

        // onResume recreates m_lockApp each time, so the receiver unregistered here is the one the
        // matching resume registered. The restore-sync dialog is dismissed so it is not left open
        // across the pause.
        LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(m_lockApp);
        if (rdRestoreSync != null) rdRestoreSync.dismiss();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d ("myLogs", "BA_onResume");
        OApplication.activityResumed(this);

        // A lockWorkDay local broadcast reruns the location check chain, which shows a blocking
        // dialog for the first missing item.
        m_lockApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isLocationPermission();
            }
        };
        LocalBroadcastManager.getInstance(OApplication.getAppContext()).registerReceiver(m_lockApp, new IntentFilter("lockWorkDay"));

        // The launcher screen skips the automatic-time warning. Elsewhere it appears only when
        // automatic network time is off and PreferencesData allows another warning. which == 0
        // records the close and any other answer opens date settings; both log the time and zone
        // state as 1 or 0.
        if (!(this instanceof LauncheActivity)) {
            boolean autoDateTime = Utils.isTimeAutomatic(this);
            if (PreferencesData.canTimeAlertShow() && !autoDateTime) {
                showAlert(getString(R.string.warning), getString(R.string.time_and_zone_alert), getString(R.string.settings), getString(R.string.close),
                        (which) -> {
                            boolean isAutoTime = Utils.isTimeAutomatic(this);
                            boolean isAutoTimeZone = Utils.isTimeZoneAutomatic(this);
                            String pressed = which == 0 ? "close" : "settings";
                            AppLog.writeTextToLog(String.format(Locale.getDefault(), "timeAuto: %d, timeZoneAuto: %d, button_press: %s\n", isAutoTime ? 1 : 0, isAutoTimeZone ? 1 : 0, pressed));

                            if (which == 0) {
                                PreferencesData.updateTimeAlertClose();
                            } else {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
                            }
                        });
            }
        }
        


        // The mock check runs on every resume. A positive result shows the blocking mock dialog
        // and skips the location check. A negative result dismisses any earlier mock dialog, and
        // the background location chain then runs only while a work day is active.
        boolean isMockOn = isMockSettingsON();
        showBlockMockAlertDialog(isMockOn);

        if (!isMockOn && Components.sharedProject().getWorkManager().isWorkDayActive()) {
            isLocationPermission(RequestCode.BACKGROUND_LOCATION);
        }
    }


    /**
     * Receiver registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver m_lockApp;

    /**
     * Tries the market scheme first and falls back to the https store page when no app handles it;
     * both use this package's name. If neither resolves, the failure is only logged.
     */
    public void openInPlayStore() {

        try {
            startActivity (intentPlayStore ("market://details?id="));
        }catch (ActivityNotFoundException e){
            try {
                startActivity (intentPlayStore ("https://play.google.com/store/apps/details?id="));
            }catch (ActivityNotFoundException e1){
                Log.d("myLogs", "Нет сервисов гугл плей");
                AppLog.writeErrorToLog("ERROR", "openInPlayStore ActivityNotFoundException Нет google сервисов");
            }
        }
    }

    /**
     * Appends this app's package name to the given store URL prefix.
     */
    private Intent intentPlayStore(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url + getPackageName()));
    }

    /**
     * Matches on the simple class name, so network failures are recognised without referring to
     * their classes. For example, a SocketTimeoutException shows the connection-problem text,
     * while any other exception shows its own message, which may be null.
     */
    public void checkException(Exception e) {
        String message = "";
        switch (e.getClass().getSimpleName()) {
            case "UnknownHostException":
            case "SocketTimeoutException":
            case "OpeningHandshakeException":
                message = getString(R.string.problems_with_connection);
                break;
            default:
                message = e.getMessage();
                break;
        }

        showAlert(getString(R.string.error), message);
    }

    /**
     * Same mapping as checkException, but pressing the first button also closes the progress
     * dialogs through hideDialog.
     */
    public void checkExceptionAndHideDialog(Exception e) {
        String message = "";
        switch (e.getClass().getSimpleName()) {
            case "UnknownHostException":
            case "SocketTimeoutException":
            case "OpeningHandshakeException":
                message = getString(R.string.problems_with_connection);
                break;
            default:
                message = e.getMessage();
        }
        showAlert(getString(R.string.error), message, "OK", null, (which) -> {
            if (which == 0) {
                hideDialog();
            }
        });
    }

    /**
     * Only this overload clears errors held by the shared managers before showing; the longer
     * overloads leave them as they are.
     */
    public void showAlert(String header, String message) {
        clearManagersError();
        showAlert(header, message, "OK", null);
    }

    private void clearManagersError() {
        Components.sharedProject().clearManagersError();
    }

    public void showAlert(String header, String message, String bt1) {
        showAlert(header, message, bt1, null);
    }

    public void showAlert(String header, String message, String bt1, String bt2) {
        // While the background manager is active, the dialog is built on the UI thread through
        // openDialog. If a lock dialog is open or PopupDialog.m_isCreatingDialog is set, the alert
        // is dropped rather than queued. While the manager is inactive, the alert is stored with
        // regAlert, and onStart shows it once setActive(true) succeeds.
        if (Components.sharedProject().getBackgroundManager().getActive()) {
            if (m_dialog_lock == null && !PopupDialog.m_isCreatingDialog) {
                hideKeyboard();

                openDialog(() -> {
                    try {
                        m_dialog = new PopupDialog();
                        m_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                        m_dialog.setParams(header, message, bt1, bt2, null);
                        m_dialog.show(getSupportFragmentManager(), "popup_dialog");
                        // Not cancelable, so back presses and outside taps cannot close the popup;
                        // the user must press a button.
                        m_dialog.setCancelable(false);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        } else {
            Components.sharedProject().getBackgroundManager().regAlert(header, message, bt1, bt2, null, null);
        }
    }

    /**
     * Single-button form of the lock dialog.
     */
    public void showAlertLock(String header, String message, String bt1, PopupDialog.PopupDialogResult result) {
        showAlertLock(header, message, bt1, null, result);
    }

    public void showAlertLock(String header, String message, String bt1, String bt2, PopupDialog.PopupDialogResult result) {
        // Lock dialogs are not deferred: while the app is inactive the call is ignored. Only one
        // lock dialog may exist, so later requests are dropped until the first one is answered.
        if (!Components.sharedProject().getBackgroundManager().getActive()) return;

        hideKeyboard();
        if (m_dialog_lock != null) return;
        openDialog(() -> {
            try {
                m_dialog_lock = new PopupDialog();
                m_dialog_lock.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                // The lock is released before the caller's result runs, so the result can open the
                // next lock dialog, as the location-permission details step does.
                m_dialog_lock.setParams(header, message, bt1, bt2, null, (which -> {
                    if (m_dialog_lock != null) {
                        if (getFragmentManager() != null) m_dialog_lock.dismiss();
                        m_dialog_lock = null;
                    }
                    result.OnResult(which);
                }));

                m_dialog_lock.show(getSupportFragmentManager(), "popup_dialog");
                m_dialog_lock.setCancelable(false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Shows rules text split on Constants.RULES_MESSAGE_SEPARATOR. The first part goes in the main
     * text view, and the second, if present, appears below a separator; any parts after the second
     * are not shown. A null message leaves the layout's default text.
     */
    public void showRulesAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = getLayoutInflater().inflate(R.layout.popup_dialog_rules, null);
        builder.setView(contentView);

        TextView tvMessage = (TextView) contentView.findViewById(R.id.messageTextView);
        View secondMessageSeparator = (View) contentView.findViewById(R.id.secondMessageSeparator);
        TextView tvSecondMessage = (TextView) contentView.findViewById(R.id.secondMessageTextView);

        if (message != null) {
            String[] messages = message.split(Constants.RULES_MESSAGE_SEPARATOR);
            tvMessage.setText(messages[0].trim());
            if (messages.length > 1) {
                secondMessageSeparator.setVisibility(View.VISIBLE);
                tvSecondMessage.setVisibility(View.VISIBLE);
                tvSecondMessage.setText(messages[1].trim());
            }
        }

        AlertDialog alertDialog = builder.create();

        View okButton = (View) contentView.findViewById(R.id.okButton);
        okButton.setOnClickListener((view) -> {
            alertDialog.dismiss();
        });



        // The width is changed after show, starting from a copy of the window's current attributes
        // so only the width differs. Example: a 1080 px wide screen gives a dialog 864 px wide.
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.getWindow().setGravity(Gravity.CENTER);

            alertDialog.show();

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;

            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            int dialogWindowWidth = (int) (screenWidth * 0.80f);

            layoutParams.width = dialogWindowWidth;

            alertDialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * The message shows the stored last project sync date next to the device date. which == 0 asks
     * the time server for network time on an io thread and handles the result on the main thread
     * in checkDate, with showAlertNoCheckGlobal on any error. Any other answer opens date
     * settings.
     */
    public void showAlertTimeSyncProblem() {
        hideKeyboard();
        String lastSyncDate = PreferencesData.getSyncProjectDateString();
        String currentDate = PreferencesData.calendarToStringSimpleFormat(Calendar.getInstance());

        String message = getString(R.string.check_time_error, lastSyncDate, currentDate);

        try {
            PopupDialog dialog = new PopupDialog();
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            // bt1 - change, bt2 - check
            dialog.setParams(getString(R.string.warning), message, getString(R.string.change), getString(R.string.check), null, (which -> {
                dialog.dismiss();
                if (which == 0) {
                    TrueTimeRx.build().initializeRx("time.google.com")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::checkDate, throwable -> showAlertNoCheckGlobal());
                } else {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
                }
            }));
            dialog.show(getSupportFragmentManager(), "popup_dialog");
            dialog.setCancelable(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Worked example: a device 150 s ahead gives 150000 / 60000 = 2 whole minutes, over the
     * 1-minute limit, so the warning shows. A 119 s gap gives 1 minute, which passes and stores
     * the current time as the project sync date. Division truncates before the absolute value is
     * taken, so fractions never round up.
     */
    private void checkDate(Date serverDate) {
        Calendar currentCalendarGlobal = Calendar.getInstance();
        long serverMill = serverDate.getTime();

        final int MINUTES_ALERT = 1;
        long minutes = Math.abs((currentCalendarGlobal.getTimeInMillis()-serverMill)/(1000L *60));
        if (minutes > MINUTES_ALERT) {
            showAlertTimeGlobalProblem(minutes);
        } else {
            PreferencesData.setSyncProjectDate(currentCalendarGlobal);
        }
    }

    /**
     * The only button opens date settings; the minute difference fills the string's format
     * argument.
     */
    public void showAlertTimeGlobalProblem(long minute) {
        hideKeyboard();

        String message = getString(R.string.error_global_time, minute);
        PopupDialog dialog = new PopupDialog();
        try {
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            dialog.setParams(getString(R.string.warning), message, getString(R.string.change), null, null, (which -> {
                dialog.dismiss();
                startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
            }));
            dialog.show(getSupportFragmentManager(), "time_global_problem_dialog");
            dialog.setCancelable(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shown when the network time request fails; its single button only closes it.
     */
    public void showAlertNoCheckGlobal() {
        hideKeyboard();

        String message = getString(R.string.no_check_global_time);
        PopupDialog dialog = new PopupDialog();
        try {
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            dialog.setParams(getString(R.string.warning), message, getString(R.string.ok), null, null, (which -> {
                dialog.dismiss();
            }));
            dialog.show(getSupportFragmentManager(), "no_check_global_dialog");
            dialog.setCancelable(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same routing as the four-argument overload, with a result callback that regAlert also stores
     * for deferred display.
     */
    public void showAlert(String header, String message, String bt1, String bt2, PopupDialog.PopupDialogResult result) {
        if (Components.sharedProject().getBackgroundManager().getActive()) {
            if (m_dialog_lock == null && !PopupDialog.m_isCreatingDialog) {
                hideKeyboard();

                openDialog(() -> {
                    try {
                        m_dialog = new PopupDialog();
                        m_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                        m_dialog.setParams(header, message, bt1, bt2, null, result);

                        m_dialog.show(getSupportFragmentManager(), "popup_dialog");
                        m_dialog.setCancelable(false);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        } else {
            Components.sharedProject().getBackgroundManager().regAlert(header, message, bt1, bt2, null, result);
        }
    }

    /**
     * Three-button variant; onStart uses this overload to replay an alert stored through regAlert.
     */
    public void showAlert(String header, String message, String bt1, String bt2, String bt3, PopupDialog.PopupDialogResult result) {
        if (Components.sharedProject().getBackgroundManager().getActive()) {
            if (m_dialog_lock == null && !PopupDialog.m_isCreatingDialog) {
                hideKeyboard();
                openDialog(() -> {
                    try {
                        m_dialog = new PopupDialog();
                        m_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                        m_dialog.setParams(header, message, bt1, bt2, bt3, result);
                        m_dialog.setCancelable(false);
                        m_dialog.show(getSupportFragmentManager(), "popup_dialog");
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        } else {
            Components.sharedProject().getBackgroundManager().regAlert(header, message, bt1, bt2, bt3, result);
        }
    }

    /**
     * The arguments move one slot right in setParams, leaving the first slot null, and regAlert
     * receives the same shifted order. The delete layout is set on the fragment after show has
     * been requested.
     */
    public void showDeleteAlert(String header, String message, String bt1, PopupDialog.PopupDialogResult result) {
        if (Components.sharedProject().getBackgroundManager().getActive()) {
            if (m_dialog_lock == null && !PopupDialog.m_isCreatingDialog) {
                hideKeyboard();
                openDialog(() -> {
                    try {
                        m_dialog = new PopupDialog();
                        m_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                        m_dialog.setParams(null, header, message, bt1, null, result);
                        m_dialog.show(getSupportFragmentManager(), "popup_dialog");
                        m_dialog.setLayoutID(R.layout.popup_dialog_delete);
                        m_dialog.setCancelable(false);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        } else {
            Components.sharedProject().getBackgroundManager().regAlert(null, header, message, bt1, null, result);
        }
    }

    /**
     * submit loads the bitmap without a target view. Glide may report back on a background thread,
     * so both outcomes are posted with runOnUiThread. Returning false lets Glide finish its normal
     * handling of the result.
     */
    public void getImageFormUrl(String url) {
        Glide.with(this)
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        runOnUiThread(() -> {
                            Toast.makeText(BaseActivity.this, getString(R.string.photo_load_error), Toast.LENGTH_LONG).show();
                        });

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        runOnUiThread(() -> {
                            showPhotoAlert(resource, "");
                        });
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Loads the URL asynchronously and opens the bitmap popup with an empty name when the image is
     * ready.
     */
    public void showPhotoAlert(String url) {
        getImageFormUrl(url);
    }

    public void showPhotoAlert(Bitmap bitmap, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = getLayoutInflater().inflate(R.layout.popup_dialog_photo_sku, null);
        builder.setView(contentView);

        // An empty name keeps the layout's own background; a non-empty one turns the root white
        // behind the caption.
        if(!name.isEmpty()) {
            ConstraintLayout clRoot = ((ConstraintLayout)contentView.findViewById(R.id.clRoot));
            if(clRoot != null) clRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        }

        ImageView imageView = (ImageView) contentView.findViewById(R.id.imageView);
        TextView textView = (TextView) contentView.findViewById(R.id.textView);
        textView.setText(name);
        imageView.setImageBitmap(bitmap);
        AlertDialog alertDialog = builder.create();

        imageView.setOnClickListener((view) -> {
            alertDialog.dismiss();
        });

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setGravity(Gravity.CENTER);
            try {
                alertDialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Sizing example: a 1000 x 2000 px screen gives a 900 px width and a 1600 px height cap. A
        // 400 x 800 bitmap has proportion 2.0, so 900 x 2.0 = 1800, which is clipped to 1600 and
        // set as the image view's minimum height. A proportion of 0, from a zero-height bitmap,
        // uses the height cap directly.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        float height = 0;

        if(alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        screenWidth *= 0.90f;
        screenHeight *= 0.80f;
        float proportion = 0;

        proportion = (float) ((float)bitmap.getHeight() / (float)bitmap.getWidth());
        if (proportion > 0) {
            height = screenWidth * proportion;
        } else {
            height = screenHeight;
        }

        height = Math.min(height, screenHeight);

        imageView.setMinimumHeight((int) height);
    }

    /**
     * Glide loads the file into the view asynchronously, so no size is computed here; the
     * background is made transparent only when the dialog has a window.
     */
    public void showPhotoAlert(File path, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = getLayoutInflater().inflate(R.layout.popup_dialog_photo_sku, null);
        builder.setView(contentView);

        ImageView imageView = (ImageView) contentView.findViewById(R.id.imageView);
        TextView textView = (TextView) contentView.findViewById(R.id.textView);
        textView.setText(name);
        Glide.with(this)
                .load(Uri.fromFile(path))
                .into(imageView);
        AlertDialog alertDialog = builder.create();

        imageView.setOnClickListener((view) -> {
            alertDialog.dismiss();
        });

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setGravity(Gravity.CENTER);
            try {
                alertDialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void showDataSendingDialog() {
        // Returns at once while a sending dialog is held; hideDialog releases it.
        if (m_dialogSending != null) return;
        hideKeyboard();

        openDialog(() -> {
            try {
                m_dialogSending = new DataSendingDialog();
                m_dialogSending.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                m_dialogSending.show(getSupportFragmentManager(), "data_sending");
                m_dialogSending.setCancelable(false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    public void showDataSendingSimpleDialog() {
        // Returns at once while a simple sending dialog is held; the resource-message form uses
        // the same guard field.
        if (m_dialogSendingSimple != null) return;

        hideKeyboard();
        openDialog(() -> {
            try {
                m_dialogSendingSimple = new DataSendingSimpleDialog();
                m_dialogSendingSimple.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                m_dialogSendingSimple.show(getSupportFragmentManager(), "data_sending");
                m_dialogSendingSimple.setCancelable(false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Same as the no-argument form, but the message comes from a string resource. Both forms share
     * one guard field, so only one simple sending dialog exists whichever form opened it.
     */
    public void showDataSendingSimpleDialog(int stringID) {
        if (m_dialogSendingSimple != null) return;
        hideKeyboard();

        openDialog(() -> {
            try {
                m_dialogSendingSimple = new DataSendingSimpleDialog();
                m_dialogSendingSimple.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                m_dialogSendingSimple.setMessage(getString(stringID));
                m_dialogSendingSimple.show(getSupportFragmentManager(), "data_sending");
                m_dialogSendingSimple.setCancelable(false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Defaults to a fixed receiving header and no message.
     */
    public void showDataReceivingDialog() {
        showDataReceivingDialog("Получение данных", null);
    }

    public void showDataReceivingDialog(String header) {
        showDataReceivingDialog(header, null);
    }

    /**
     * Unlike the other progress dialogs, this one is created directly rather than through
     * openDialog, so it is not skipped when the activity is finishing; a failure to show is only
     * logged.
     */
    public void showDataReceivingDialog(String header, String message) {
        if (m_dialogReceiving != null) return;
        hideKeyboard();
        try {
            m_dialogReceiving = new DataReceivingDialog();
            m_dialogReceiving.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            m_dialogReceiving.setMessage(message);
            m_dialogReceiving.setHeader(header);
            m_dialogReceiving.show(getSupportFragmentManager(), "data_receiving");
            m_dialogReceiving.setCancelable(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns at once when the activity is finishing. While the app is active, each held progress
     * dialog releases the screen wake lock through unlockScreen, is dismissed, and has its field
     * cleared so its show method works again. While inactive, the call is stored with regAction,
     * and hideDialog runs again from the stored result; the error callback does nothing.
     */
    public void hideDialog() {
        if (isFinishing()) return;
        Log.d(TAG, "hideDialog");
        if (Components.sharedProject().getBackgroundManager().getActive()) {
            Log.d(TAG, "m_dialogSendingSimple_"+m_dialogSendingSimple);
            if (m_dialogSendingSimple != null) {
                unlockScreen();
                if (getFragmentManager() != null) {
                    m_dialogSendingSimple.dismiss();
                }

                m_dialogSendingSimple = null;
            }

            Log.d(TAG, "m_dialogReceiving_"+m_dialogReceiving);
            if (m_dialogReceiving != null) {
                unlockScreen();
                // The receiving dialog is dismissed only when it is visible, and with state loss
                // allowed, so a dismiss after the activity has saved its state does not throw
                // IllegalStateException.
                if (getFragmentManager() != null && m_dialogReceiving.isVisible()) {
                    Log.d(TAG, "m_dialogReceiving_dismissAllowingStateLoss");
                    m_dialogReceiving.dismissAllowingStateLoss();
                }

                m_dialogReceiving = null;
            }

            Log.d(TAG, "m_dialogSending_"+m_dialogSending);
            if (m_dialogSending != null) {
                unlockScreen();
                if (getFragmentManager() != null) {
                    m_dialogSending.dismiss();
                }

                m_dialogSending = null;
            }

            Log.d(TAG, "m_formPreviewDialog_"+m_formPreviewDialog);
            // No unlockScreen call is made for the preview dialog, only dismissal and clearing.
            if (m_formPreviewDialog != null) {
                if (m_formPreviewDialog.isVisible()) {
                    m_formPreviewDialog.dismiss();
                }

                m_formPreviewDialog = null;
            }
        } else {
            Components.sharedProject().getBackgroundManager().regAction(new CommandSender.Result() {
                @Override
                public void OnResult(Object result) {
                    hideDialog();
                }

                @Override
                public void OnError(Exception e) {

                }
            });
        }
    }

    void registerAskLocationPermissions() {
        // Skipped when the application context is null; unregisterAskLocationPermissions makes the
        // same check and is skipped too.
        if (OApplication.getAppContext() != null){
            m_askLocationPermissions = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkLocationPermission();
                }
            };
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).registerReceiver(m_askLocationPermissions, new IntentFilter("askLocationPermissions"));
        }
    }

    void unregisterAskLocationPermissions() {
        if (OApplication.getAppContext() != null){
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(m_askLocationPermissions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only the immediate in-app update request code: a canceled update sends the user
        // to the store page. Other codes go to the superclass, which passes results on to
        // fragments.
        if (requestCode == UpdateType.IMMEDIATE.requestCode) {
            AppLog.writeToLog("UPDATE", "resultCode "+resultCode);
            if (resultCode == RESULT_CANCELED) {
                openInPlayStore();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }



    }

    /**
     * Returns true when no work day is active. During a work day it returns the notification
     * check's result once the background location chain passes, and false when that chain fails
     * after showing a blocking dialog.
     */
    public Boolean checkLocationPermission() {

        Log.d("myLogs", "checkLocationPermission");
        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
            if (isLocationPermission(RequestCode.BACKGROUND_LOCATION)) {
                return askNotificationPermissions();
            }

            return false;
        }

        return true;
    }

    /**
     * The notification dialog is shown once per denial. The first call with notifications off
     * shows it, stores the flag and returns false. Later calls return true without asking. Once
     * notifications are enabled, the flag is reset, so a later denial asks again.
     */
    boolean askNotificationPermissions() {
        Log.d("myLogs", "askNotificationPermissions");

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(OApplication.getAppContext());
        boolean hasPermission = notificationManagerCompat.areNotificationsEnabled();
        boolean isShownDialog = Components.sharedProject().getPreferences().getBoolean("isShownDialogNotificationPermissions", false);

        boolean isAllow = false;

        if (hasPermission) {
            Components.sharedProject().getPreferences().putBoolean("isShownDialogNotificationPermissions", false);
            isAllow = true;
        } else if (!isShownDialog) {
           showAlert(getString(R.string.error), getString(R.string.request_access_notification), "ОК", null, (which) -> {
                if (which == 0) {
                    startActivityAppSettings();
                }
            });
            Components.sharedProject().getPreferences().putBoolean("isShownDialogNotificationPermissions", true);
        } else {
            isAllow = true;
        }

        return isAllow;
    }

    void checkPermission() {
        // Returns when there is no user manager, or when there is an active project whose work-day
        // setting is off. Otherwise, once a work day is active and the work manager reports no
        // missing permissions, any open lock dialog is dismissed and its field cleared.
        if (Components.sharedProject().getUserManager() == null) return;

        if (Components.sharedProject().getUserManager().getActiveProject() != null
        && !Components.sharedProject().getDatabaseHelper().workDaySettingIsActive()) {
            return;
        }

        if (Components.sharedProject().getWorkManager().isWorkDayActive() && !Components.sharedProject().getWorkManager().hasNeedPermissions()) {
            if (m_dialog_lock != null) {
                if (getFragmentManager() != null) m_dialog_lock.dismiss();
                m_dialog_lock = null;
            }
        }
    }

    public void hideKeyboard() {
        // Does nothing unless the auto-hide preference is on, and needs a focused view to get the
        // window token.
        if (!PreferencesData.isAutoHideKeyboard()) {
            return;
        }
        View view = this.getCurrentFocus();
        if(view != null) {
            softInputFromWindow(view, false);
        }
    }

    public void showKeyboard(View view) {
        softInputFromWindow(view,true);
    }

    private void softInputFromWindow(View view, boolean isShow) {
        // Both directions use the view's window token; a missing input method service makes the
        // call do nothing.
        InputMethodManager imidt = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imidt == null) return;

        if (isShow) {
            imidt.showSoftInputFromInputMethod(view.getWindowToken(), 0);
        } else {
            imidt.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("myLogs", "BA_onRequestPermissionsResult");

        // Location request codes restart tracking. isLocationPermission may itself show dialogs;
        // if it passes, a work day is active and the service is not running, the service is
        // started. From API 26 it is started as a foreground service, where background starts are
        // restricted.
        if (RequestCode.isLocationRequest(requestCode)) {
            if (isLocationPermission() && Components.sharedProject().getWorkManager().isWorkDayActive() && !isMyServiceRunning(LocationUpdatesService.class)) {
                // Serves to start a background service whose work will be to track the location of the user
                Intent service = new Intent(this, LocationUpdatesService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(service);
                } else {
                    this.startService(service);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void unlockDialog() {
        // PopupDialog.m_isCreatingDialog is static and shared by all activities; resetting it in
        // onStop keeps a leftover value from blocking alerts on the next screen.
        PopupDialog.m_isCreatingDialog = false;
    }

    void unlockScreen() {
        // Passes this window to the shared wakelock manager; hideDialog calls this for each
        // progress dialog it closes.
        Components.sharedProject().getWakelockManager().unlockScreen(getWindow());
    }

    protected void openDialog(Runnable action) {
        // Runs the action on the UI thread, directly if already there and posted otherwise, and
        // drops it when the activity is finishing.
        if (!isFinishing()) {
            runOnUiThread(action);
        }
    }

    /** если true, то не надо показывать следующий диалог */
    private boolean isRestoreSyncVisible(){
        // Looks up the same tag that restoreSync uses when it shows the dialog.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("restore_sync_dialog");
        return fragment!=null && fragment.isVisible();
    }

    /** предлагает в диалоге запустить полную синхронизацию */
    protected void restoreSync()
    {
        AppLog.writeToLog("INFO", "isRestoreSyncVisible_ "+isRestoreSyncVisible());
        // Stops before building a second dialog when one is already visible.
        if (isRestoreSyncVisible())
            return;

        // On work-day screens a visible full daily sync alert takes precedence. If the delayed
        // variant is up instead, its delay button is disabled and no restore dialog is added.
        if(this instanceof ProjectFormsWorkDayBaseActivity) {
            ProjectFormsWorkDayBaseActivity workDayActivity = ((ProjectFormsWorkDayBaseActivity) this);

            if (workDayActivity.fullDailySyncAlert!=null && workDayActivity.fullDailySyncAlert.isShowing())
                return;

            if (workDayActivity.fullDailySyncAlertWithDelay!=null && workDayActivity.fullDailySyncAlertWithDelay.isShowing()) {
                TextView delayButton = workDayActivity.fullDailySyncAlertWithDelay.findViewById(R.id.bt2Button);
                delayButton.setEnabled(false);

                return;
            }
        }



        // An edit_server_id of -1 means no pending server edit: the two-button dialog is used, and
        // which == 0 clears is_start_sync and runs refreshAllprojectAndSave. Any other id uses the
        // one-button dialog, and which == 0 runs showEditServer. Other answers sleep 1.5 s on the
        // calling thread and only log.
        final int editServerId = getPreferences().getInt("edit_server_id", -1);
        rdRestoreSync = restoreSyncDialog(editServerId, (which -> {
            Log.d("myLogs", "ОтменаГугла_" + which);
            if (which == 0) {
                if (editServerId == -1) getPreferences().putBoolean("is_start_sync", false);

                AppLog.writeErrorToLog(Constants.errorLastSync(true));

                OApplication.setSyncInProgress(true);

                if (editServerId != -1)
                    showEditServer();
                else
                    refreshAllprojectAndSave("show restoreSync dialog");
            } else {
                Log.d("myLogs", "sleep_");
                SystemClock.sleep(1500);
                AppLog.writeToLog(TAG, "rdRestoreSync_Cancel");
            }
        }));
        // Not cancelable, so only a button closes it. The tag lets isRestoreSyncVisible find it,
        // and onPause dismisses it through rdRestoreSync.
        rdRestoreSync.cancelable(false);
        rdRestoreSync.show(getSupportFragmentManager(), "restore_sync_dialog");
    }

    /** вернет PopupDialog для восстановления синхры */
    private PopupDialog restoreSyncDialog(int edit_server_id, PopupDialog.PopupDialogResult result){
        if (edit_server_id == -1)
            return restoreSyncDialogFirst(result);
        else
            return restoreSyncDialogSecond(result);
    }

    /**
     * Two-button dialog with cancel and OK texts, used when no server edit is pending.
     */
    private PopupDialog restoreSyncDialogFirst(PopupDialog.PopupDialogResult result){
        Log.d("myLogs", "restoreSyncDialogFirst");
        return PopupDialog.builder().params(R.string.warning, R.string.restore_sync
                , R.string.cancel
                , R.string.ok
                , result);
    }

    /**
     * One-button dialog with an OK text, used when a server edit id is stored.
     */
    private PopupDialog restoreSyncDialogSecond(PopupDialog.PopupDialogResult result){
        Log.d("myLogs", "restoreSyncDialogSecond");
        return PopupDialog.builder().params(R.string.warning, R.string.restore_sync
                , R.string.ok
                , result);
    }

    protected void showEditServer(){
        // The builder runs the server edit. Before it starts, sync is marked in progress and the
        // receiving dialog appears. On success, workdayButton follows work_button_active and
        // ProjectsActivity restarts in a cleared task. Errors go to onSyncError, which also closes
        // the dialog.
        EditServer.builder(this)
                .onErrorListener(this::onSyncError)
                .onBeforeStartListener(() -> {
                    AppLog.writeToLog("myLogs", "isSyncProcess_true_showEditServer");
                    OApplication.isSyncProcess(true);

                    showDataReceivingDialog("Получение данных", "Обновление проектов...");
                }).onSuccessListener(() -> {
                    if (workdayButton != null) {
                        if (getPreferences().getBoolean("work_button_active")) {
                            workdayButton.setVisibility(View.VISIBLE);
                        } else {
                            workdayButton.setVisibility(View.GONE);
                        }
                    }
                    startActivity(new Intent(this, ProjectsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }).build();
    }

    /**
     * Defaults withRefresh to true.
     */
    protected void refreshAllprojectAndSave(String callChain) {
        refreshAllprojectAndSave(callChain, true);
    }

    protected void refreshAllprojectAndSave(String callChain, boolean withRefresh) {
        // Without internet, the text is shown in the alert's header slot with no message, and the
        // sync-in-progress flag is cleared. With unsaved forms, they are saved in the background
        // first; then a refresh or reloadProjects runs and the badge is refreshed. With none, it
        // refreshes or only shows a toast. callChain grows at each hop, for example show
        // restoreSync dialog, (false)BaseActivity.refreshAllprojectAndSave,
        // BaseActivity.refreshAllproject.
        if (!OApplication.isInternetAvailable(getApplicationContext())){
            BaseActivity.this.showAlert("Нет соединения с сервером. Проверьте наличие интернета на устройстве и повторите попытку.", null);
            OApplication.setSyncInProgress(false);
            return;
        }

        Log.d("myLogs", "refreshAllprojectAndSave_" + callChain);
        PreferencesData.updateLastSyncTimeInfo();

        if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms()) {
            showDataSendingDialog();
            AppLog.writeToLog("saveAllFormsInBackground_TAG", "refreshAllprojectAndSave");
            Components.sharedProject().getSaverManager().saveAllFormsInBackground(new CommandSender.Result() {
                @Override
                public void OnResult(Object result) {
                    hideDialog();
                    OApplication.isSyncProcess(false);
                    if (withRefresh) {
                        refreshAllproject(callChain + ", (true)BaseActivity.refreshAllprojectAndSave");
                    } else {
                        reloadProjects();
                    }
                    // Refreshing the badge after saving keeps the badge and the launcher
                    // notification in step with the smaller unsent count.
                    refreshUnsentFormBadge();
                }

                @Override
                public void OnError(Exception e) {
                    onSyncError(e);
                }
            });
        } else {
            AppLog.writeToLog("TAG", "Нет форм для сохранения, стартуем получение данных");
            if (withRefresh) {
                refreshAllproject(callChain + ", (false)BaseActivity.refreshAllprojectAndSave");
            } else {
                Toast.makeText(this, getString(R.string.no_data_to_send), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("myLogs", "myLogs_BA_onDestroy");
        // Clears the sync flag, unregisters the receivers added with addReceiver, and removes the
        // network callback registered in onCreate before the superclass tears down.
        OApplication.setSyncInProgress(false);
        removeAllReceivers();

        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        super.onDestroy();
    }

    public void stopSyncBackground(){
        // Called from the network callback's onLost. It acts only while the project update thread
        // is alive: it clears the in-progress flag, sets is_start_sync to true, cancels the sync
        // notification and interrupts the thread. The interrupt only requests a stop, so the
        // thread ends when it next checks.
        Thread thread = Components.sharedProject().getProjectManager().threadUpdateProject;

        if (thread != null && thread.isAlive()){
            Log.d ("myLogs", "Прерывание потока синхронизации ProjectsActivity.onDestroy");
            AppLog.writeErrorToLog(new Exception("Прерывание потока синхронизации ProjectsActivity.onDestroy"));

            AppLog.writeToLog("INFO", "Сбрасываем флаги синхронизации");
            OApplication.setSyncInProgress(false);
            getPreferences().putBoolean("is_start_sync", true);
            syncNotificationHelper.cancelNotification();

            thread.interrupt();
        }
    }

    /**
     * Helper for sync notifications: refreshAllproject posts progress and finish notifications,
     * and stopSyncBackground cancels them.
     */
    SyncNotificationHelper syncNotificationHelper = new SyncNotificationHelper();

    /**
     * Marks sync in progress, shows the receiving dialog and a progress notification, then asks
     * the project manager to update in the background with TAG as the caller.
     */
    protected void refreshAllproject(String callChain) {
        Log.d("myLogs", "refreshAllproject");
        AppLog.writeToLog("myLogs", "isSyncProcess_true_refreshAllproject");
        OApplication.isSyncProcess(true);

        showDataReceivingDialog("Получение данных", "Обновление проектов...");

        syncNotificationHelper.sendSyncProcess();

        Components.sharedProject().getProjectManager().updateProjectsInBackground(callChain + ", BaseActivity.refreshAllproject", new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                // Order on success: clear the sync flags and the delay_sync counter, close the
                // dialogs and the notification, post a finish notification only when no activity
                // is visible, broadcast didReportsUpdated with afterRefresh, then save locations.
                OApplication.isSyncProcess(false);
                getPreferences().putBoolean("is_start_sync", false);
                Components.sharedProject().getPreferences().putInt("delay_sync", 0);
                hideDialog();
                Log.d("myLogs", "BaseActivity_СИНХРА_ЗАВЕРШЕНА");
                AppLog.writeToLog("INFO", "BaseActivity_Закрыли_диалог_синхронизации");
                syncNotificationHelper.cancelNotification();
                if (!OApplication.isActivityVisible()) syncNotificationHelper.sendFinish();

                Log.d("myLogs", "Обновить_виджеты");
                Intent intentRefresh = new Intent("didReportsUpdated");
                intentRefresh.putExtra("afterRefresh", true);
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intentRefresh);

                Components.sharedProject().getServerManager().saveLocations(false, "", null);

                // When a newer version is flagged, continueSync waits for the dialog answer: which
                // == 1 opens the store, and any other button continues. Without a newer version it
                // continues at once. The lines after this block run immediately in both cases.
                if (checkMobileAppHasNewVersion()) {
                    showAlert("Внимание", getString(R.string.new_version_app_available), "Обновить", "Отмена", (which) -> {
                        if (which == 1) {
                            openInPlayStore();
                        } else {
                            continueSync();
                        }

                    });
                } else {
                    continueSync();
                }

                // reloadProjects is an empty hook here; subclasses that list projects override it.
                reloadProjects();
                PreferencesData.updateSyncDate();
                PreferencesData.setNecessarilyNeedSync(false);
                OApplication.setSyncInProgress(false);

                // Triggers the external camera app's sync when any form structure row has
                // Precision=20.
                checkAiletCamera();

                // Shows the work-day button when work_button_active is set and, on work-day
                // screens, runs setupWorkDay again; otherwise hides the button.
                if (workdayButton != null) {
                    if (Components.sharedProject().getPreferences().getBoolean("work_button_active")) {
                        workdayButton.setVisibility(View.VISIBLE);

                        if (BaseActivity.this instanceof ProjectFormsWorkDayBaseActivity) {
                            ((ProjectFormsWorkDayBaseActivity) BaseActivity.this).setupWorkDay();
                        }
                    } else {
                        workdayButton.setVisibility(View.GONE);
                    }
                }

                Log.d("myLogs", "SHOW_VERSION_UP2");
            }

            @Override
            public void OnError(Exception e) {
                onSyncError(e);
            }
        }, TAG);
    }

    protected void continueSync() {
        Log.d("myLog", "continueSync");
        // From LoginActivity the flow moves on to ProjectsActivity and finishes the login screen.
        // Every screen then asks the work manager to check the start of the day.
        if (this instanceof LoginActivity) {
            Log.d("myLog", "continueSync_from_LoginActivity");

            AppLog.writeSpecialInfo();

            startActivity(new Intent(this, ProjectsActivity.class));
            finish();
        }


        Components.sharedProject().getWorkManager().checkStartDay();
    }

    public void showAlertAutoSync() {

        // A single dialog is cached in alertDialogAutoSync and cleared on dismiss. A call made
        // while it exists just shows it again, and the next call after dismissal rebuilds it from
        // the current autoSyncTime preference.
        if (alertDialogAutoSync == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View contentView = getLayoutInflater().inflate(R.layout.popup_dialog_auto_sync_settings, null);
            builder.setView(contentView);
            alertDialogAutoSync = builder.create();
            AlertDialog finalAlertDialog = alertDialogAutoSync;
            alertDialogAutoSync.setOnDismissListener(dialogInterface -> alertDialogAutoSync = null);
            Log.d("myLogs", "act_" + this);

            EditText etTime = (EditText) contentView.findViewById(R.id.etTime);
            Button btnNotConfigure = (Button) contentView.findViewById(R.id.btnNotConfigure);
            Button btnRemindLater = (Button) contentView.findViewById(R.id.btnRemindLater);
            View divider = (View) contentView.findViewById(R.id.view6);
            TextView tvMessage = (TextView) contentView.findViewById(R.id.messageTextView);

            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

            Preferences preferences = Components.sharedProject().getPreferences();
            String autoSyncPref = preferences.getString("autoSyncTime");
            // autoSyncTime holds either a time such as 07:05, an empty string, deny or
            // not_configure. The last three mean no schedule and show the do-not-configure and
            // remind-later buttons.
            if (autoSyncPref.isEmpty() || autoSyncPref.equals("deny") || autoSyncPref.equals("not_configure")) {
                btnNotConfigure.setText(R.string.do_not_configure);
                // Stores deny. Outside SettingsActivity it then shows a follow-up alert whose
                // which == 0 changes the value to not_configure and closes this dialog; inside
                // SettingsActivity it only closes.
                btnNotConfigure.setOnClickListener((view) -> {
                    preferences.putString("autoSyncTime", "deny");
                    if (!(this instanceof SettingsActivity)) {
                        showAlert(null, getResources().getString(R.string.auto_sync_last_message),"Настроить", "Напомнить позже", (which) -> {
                            if (which == 0) {
                                AppLog.writeToLog("AutoSync", "Предложили_настроить_автосинхру_ПОЗЖЕ");
                                Components.sharedProject().getPreferences().putString("autoSyncTime", "not_configure");

                                if (alertDialogAutoSync != null)
                                    alertDialogAutoSync.dismiss();
                            }
                        });
                    } else {
                        finalAlertDialog.dismiss();
                    }
                });


            } else {
                // With a schedule set, the button cancels the queued work, clears the field and
                // stores an empty string; the remind-later button and its divider are hidden.
                etTime.setText(autoSyncPref);
                btnNotConfigure.setText(R.string.cancel_auto_sync);
                btnNotConfigure.setOnClickListener((view) -> {
                    Log.d("myLogs", "Автосинхра_отключена_в_настройках");
                    AppLog.writeToLog("AutoSync", "Автосинхра_отключена_в_настройках");

                    cancelAutoSyncWork();
                    etTime.setText("");
                    preferences.putString("autoSyncTime", "");
                    finalAlertDialog.dismiss();
                });
                btnRemindLater.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            // Remind later stores not_configure and closes the dialog.
            btnRemindLater.setOnClickListener((view) -> {
                AppLog.writeToLog("AutoSync", "Предложили_настроить_автосинхру_ПОЗЖЕ");
                preferences.putString("autoSyncTime", "not_configure");
                finalAlertDialog.dismiss();
            });

            // Single-element arrays act as mutable holders for the lambdas. -1 means no time was
            // picked in this dialog, so confirming without picking keeps the stored schedule and
            // only closes.
            final int[] hourPicked = {-1};
            final int[] minutePicked = {-1};
            // Not focusable in touch mode, so a tap fires the click listener and opens the picker
            // instead of the keyboard.
            etTime.setFocusableInTouchMode(false);
            etTime.setOnClickListener((view) -> {
                Log.d("myLogs", "etTime_CLICK!");
                new ExTimePickerDialog(this, Calendar.getInstance(), (timePicker, hourOfDay, minute) -> {
                    // Zero-padded 24-hour text, so hour 7 and minute 5 become 07:05, the same form
                    // that is later read back into the field.
                    etTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                    hourPicked[0] = hourOfDay;
                    minutePicked[0] = minute;
                }, true).show();
            });

            // Confirm schedules the work and stores the shown text only when both an hour and a
            // minute were picked; it always closes the dialog.
            contentView.findViewById(R.id.bt2Button).setOnClickListener((view) -> {
                if (hourPicked[0] >= 0 && minutePicked[0] >= 0) {
                    Log.d("myLogs", "setAutoSyncTime_" + etTime.getText());
                    AppLog.writeToLog("AutoSync", "Задано_время_автосинхры_" + etTime.getText());
                    configureAutoSync(hourPicked[0], minutePicked[0]);
                    preferences.putString("autoSyncTime", etTime.getText().toString());
                }

                alertDialogAutoSync.dismiss();
            });

            if (alertDialogAutoSync.getWindow() != null)
                alertDialogAutoSync.getWindow().setGravity(Gravity.CENTER);

            Log.d("myLogs", "showAlertAutoSync");
        }

        alertDialogAutoSync.show();
    }

    /**
     * Cached auto-sync dialog, set back to null by its own dismiss listener.
     */
    AlertDialog alertDialogAutoSync;

    protected void cancelAutoSyncWork() {
        // Cancels every WorkManager request tagged auto_sync_periodic, the tag that
        // configureAutoSync uses.
        WorkManager.getInstance(this).cancelAllWorkByTag("auto_sync_periodic");
    }

    protected void configureAutoSync(int hour, int minutes) {
        // Negative values are rejected. The target is today at hour:minutes, or tomorrow when that
        // time is less than about a minute ahead, and the request is queued 30 minutes before it.
        // Example: at 10:00, choosing 12:00 stays today, the delta is 120 minutes, and the worker
        // starts after 90 minutes, at 11:30.
        if (hour < 0 || minutes < 0) return;

        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long delta = 0;
        // Rollover uses the newly chosen time, whatever time was stored before.
        if (calendar.get(Calendar.HOUR_OF_DAY) > hour || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) + 1 >= minutes)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        delta = calendar.getTimeInMillis() - currentTime;

        // toMinutes truncates, so a delta of 119.5 minutes counts as 119.
        long minutesToStart = TimeUnit.MILLISECONDS.toMinutes(delta);
        Log.d("myLogs", "delay_" + minutesToStart);
        Log.d("myLogs", "Следующая_синхра_запланирована_на_"+calendar.getTime());
        AppLog.writeToLog("AutoSync", "Следующая_синхра_запланирована_на_"+calendar.getTime());

        // Cancelling first means this request replaces any request still pending under the tag.
        WorkManager.getInstance(this).cancelAllWorkByTag("auto_sync_periodic");

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AutoSync.class)
                .setInitialDelay((minutesToStart - 30), TimeUnit.MINUTES)
                .addTag("auto_sync_periodic")
                .build();
        WorkManager.getInstance(this).enqueue(workRequest);
    }

    /**
     * Loads into Glide's caches without a target view, so a later load of the same URI can be
     * served from cache; DiskCacheStrategy.ALL keeps both the source and the transformed data.
     * Both listeners return false, so Glide's default handling continues.
     */
    public void preloadImage(Context mContext, Uri url) {
        Log.d("myLogs", "preloadNextImage");
        Glide
                .with(mContext)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        if (e != null) {
                            Log.d("myLogs", "preloadNextImage_" + e.getMessage());
                        } else {
                            Log.d("myLogs", "preloadNextImage_Ошибка_предзагрузки");
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        Log.d("myLogs", "preloadNextImage_OK");
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload();
    }

    /**
     * Set in onCreate and used in onDestroy to unregister networkCallback.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Only onLost acts: losing the default network stops a running background sync, while
     * onAvailable only logs.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            Log.d("myLogs", "onAvailable_");
        }

        @Override
        public void onLost(@NonNull Network network) {
            Log.d ("myLogs", "BaseActivity__ConnectivityManager.NetworkCallback.onLost");
            AppLog.writeToLog("INFO", "При работе с Приложением пропал Интернет");
            stopSyncBackground();
        }

    };

    /**
     * Hook called after a sync or save finishes; empty here, so screens without a project list do
     * nothing.
     */
    public void reloadProjects() {

    }

    /**
     * Reads a flag stored in preferences; refreshAllproject checks it after a successful sync.
     */
    public boolean checkMobileAppHasNewVersion() {
        return Components.sharedProject().getPreferences().getBoolean("MobileAppHasNewVersion");
    }

    /**
     * Binding callback for LocationUpdatesService. On connect it marks the binding so onStop
     * unbinds, casts the binder to the service's LocalBinder and starts the work-day alarm check.
     * On disconnect it clears the mark.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d("myLogs", "Подключились_к_сервису_LUS_Запускаем_будильник");
            mBoundedLUS = true;
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            LocationUpdatesService mService = binder.getService();
            mService.startAlarmCheckWorkDay();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("myLogs", "Отключились_от_сервиса");
            mBoundedLUS = false;
        }
    };


    boolean mBoundedLUS = false;

    public void onSyncError(Throwable throwable) {
        // Resets the sync flags, sets is_start_sync back to true, logs the error and closes the
        // progress dialogs. Errors that are not an ApiException count as UNKNOWN_STATUS.
        // APP_VERSION_ERROR asks for an update, and the listed codes show the message unless the
        // throwable is an InterruptedException. Any other status is only logged.
        OApplication.isSyncProcess(false);
        OApplication.setSyncInProgress(false);
        getPreferences().putBoolean("is_start_sync", true);

        AppLog.writeErrorToLog(throwable);
        hideDialog();
        Log.e(TAG, throwable.getMessage(), throwable);

        Throwable error = throwable;
        ApiStatusCode apiStatusCode;
        apiStatusCode = error instanceof ApiException ? ((ApiException) error).getStatusCode() : ApiStatusCode.UNKNOWN_STATUS;

        switch (apiStatusCode) {
            case APP_VERSION_ERROR:
                updateNeededDialog(throwable.getMessage());
                break;
            case EMAIL_NOT_APPROVED:
            case ACCESS_DENIED:
            case LOCKED_OUT:
            case INVALID_SER:
            case UNKNOWN_STATUS:
            case INVALID_TOKEN:
            case UNKNOWN_COMMAND:
            case PROPERTY_REQUIRED:
            case INTERNET_ERROR:
                Log.d("myLogs", "Unknown_exception_"+throwable.getMessage());

                if (!(throwable instanceof InterruptedException))
                    showAlert(getString(R.string.error), throwable.getMessage());

                break;
        }
    }

    protected void updateNeededDialog(String message) {
        // Non-cancelable update dialog whose only button opens the store page.
        PopupDialog.builder().params(getString(R.string.error), message
                , getString(R.string.update)
                , (which) -> openInPlayStore()
        ).cancelable(false).show(getSupportFragmentManager(), "sync_active_dialog");
    }

    protected void sendDB() {
        sendDB(false, 0);
    }
    protected void sendDB(boolean needSendLog) {
        sendDB(needSendLog, 0);
    }
    protected void sendDB(boolean needSendLog, int attemptNumber) {
        // Retries on failure with 5 s between attempts: attempt numbers 0 to 2 retry, so the
        // fourth failure, at attempt 3, stops and shows an alert. Retries reuse the open simple
        // sending dialog because its guard field is still set. On success the dialog closes and,
        // when requested, sendLog starts.
        showDataSendingSimpleDialog(R.string.sending_db);
        Components.sharedProject().getSaverManager().sendDatabase(new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                hideDialog();
                if (needSendLog) {
                    sendLog();
                }
            }

            @Override
            public void OnError(Exception e) {
                AppLog.writeErrorToLog(e);
                // Without internet the alert shows the no-connection text; otherwise it shows the
                // exception's own message.
                if (attemptNumber > 2) {
                    hideDialog();
                    if (!OApplication.isInternetAvailable(getApplicationContext())){
                        showAlert(getString(R.string.error), getString(R.string.no_connection_server));
                    } else {
                        showAlert(getString(R.string.error), e.getMessage());
                    }

                    Log.e(TAG, e.getMessage(), e);
                } else {
                    try {
                        // Sleeps on whichever thread delivered OnError before the next attempt.
                        Thread.sleep(5000);
                        sendDB(needSendLog, attemptNumber + 1);
                    } catch (Exception ex) {
                        AppLog.writeErrorToLog(e);
                    }
                }
            }
        });
    }

    protected void sendLog() {
        sendLog(0);
    }
    protected void sendLog(final int attemptNumber) {
        // Same retry scheme as sendDB: attempts 0 to 2 retry after 5 s, and attempt 3 reports the
        // error. The simple dialog shows its default message.
        AppLog.writeToLog("SEND FILE LOG", "attemptNumber "+attemptNumber);
        showDataSendingSimpleDialog();
        Components.sharedProject().getSaverManager().sendLog(new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                hideDialog();

            }

            @Override
            public void OnError(Exception e) {
                if (attemptNumber > 2) {
                    hideDialog();
                    if (!OApplication.isInternetAvailable(getApplicationContext())){
                        showAlert(getString(R.string.error), getString(R.string.no_connection_server));
                    }
                    else{
                        showAlert(getString(R.string.error), e.getMessage());
                    }
                    Log.e(TAG, e.getMessage(), e);
                } else {
                    try {
                        Thread.sleep(5000);
                        sendLog(attemptNumber + 1);
                    } catch (Exception ex) {
                        AppLog.writeErrorToLog(e);
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean isMockLocationEnabled() {
        Log.d("myLogs", "isMockLocationEnabled");
        // Checks the mock-location operation for this process uid and a package name given as a
        // literal. MODE_ALLOWED means this package is the selected mock location app. Any
        // exception counts as not enabled.
        boolean canMock = false;

        int myUid;
        try {
            AppOpsManager opsManager = (AppOpsManager) getApplicationContext()
                    .getSystemService(Context.APP_OPS_SERVICE);
            myUid = Process.myUid();
            canMock = opsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION, myUid, "com.teltaren.client") == AppOpsManager.MODE_ALLOWED;
        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

        Log.d("myLogs", "isMockLocationEnabled_"+canMock);
        return canMock;
    }

    protected boolean isMockSettingsON() {
        // Overridable hook; onResume uses it to decide whether to block the screen.
        return isMockLocationEnabled();
    }

    protected void showBlockMockAlertDialog(boolean show) {
        // true shows the cached blocking dialog, creating it on first use. false dismisses it and
        // drops the cache, so the next true builds a new one. Its only button opens system
        // settings, and because the dialog closes on that button, onResume shows it again while
        // mock locations stay allowed.
        Log.d("myLogs", "showBlockMockAlertDialogXXX_"+show);
        if (show) {
            if (blockMockAlertDialog == null) {
                AppLog.writeToLog("BlockAlert", "showBlockMockAlertDialog");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.mock_fake_gps);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.ok,
                        (dialog, id) -> {
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        });

                blockMockAlertDialog = builder.create();
            }

            if (blockMockAlertDialog.getWindow() != null) {
                blockMockAlertDialog.getWindow().setGravity(Gravity.CENTER);
            }

            blockMockAlertDialog.show();
        } else {
            if (blockMockAlertDialog != null) blockMockAlertDialog.dismiss();
            blockMockAlertDialog = null;
        }
    }

    /**
     * Receivers added through addReceiver, kept so onDestroy can unregister all of them. The
     * concurrent queue's iterator tolerates removal during iteration, which removeAllReceivers
     * relies on.
     */
    private final Queue<BroadcastReceiver> broadcastReceivers = new ConcurrentLinkedQueue<>();

    public void addReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registers the receiver with this activity's LocalBroadcastManager and tracks it;
        // removeReceiver undoes both steps.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(receiver, filter);
        broadcastReceivers.add(receiver);
    }
    public void removeReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(receiver);
        broadcastReceivers.remove(receiver);
    }
    public void removeAllReceivers() {
        // Walks the queue and removes each receiver; an exception stops the loop and is logged.
        try {
            for (BroadcastReceiver receiver : broadcastReceivers) {
                removeReceiver(receiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    public void checkAiletCamera() {
        // Runs ACTION_SYNC only when findFirst returns a ProjectFormStructure row with
        // Precision=20.
        if (!Components.sharedProject().getDatabase().findFirst("ProjectFormStructure", "Precision=20", 1).isEmpty()) {
            ailetCamera("ACTION_SYNC");
        }
    }

    public void ailetCamera(String command) {
        ailetCamera(-1, command);
    }

    public void ailetCamera(int form_id, String command) {
        // Collects ids, each -1 when unknown: project and period from the active project, store
        // from the form found for them, and server from the active server. visit_id joins the
        // server, project and form ids, so 3, 12 and 45 give 3_12_45.
        int project_id = -1;
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null) {
            project_id = activeProject.getIntValue("project_id");
        }

        int period_id = -1;
        if (activeProject != null) {
            period_id = activeProject.getIntValue("current_period_id");
        }

        DatabaseHelper dbHelper = Components.sharedProject().getDatabaseHelper();
        ProjectForm form = dbHelper.findFormByFormId(project_id, period_id, form_id);

        int store_id = -1;
        if (form != null) {
            store_id = form.getIntValue("BaseItem_Id");
        }

        String userId = null;
        User user = Components.sharedProject().getUserManager().getActiveUser();
        if (user != null) {
            userId = user.getStringValue("userId");
        }

        int server_id = -1;
        Server server = Components.sharedProject().getUserManager().getActiveServer();
        if (server != null) {
            server_id = server.getIntValue("server_id");
        }
        String visit_id = String.format(Locale.getDefault(), "%d_%d_%d", server_id, project_id, form_id);

        Log.e("TEST", " ------ userId: "+userId+" storeId: "+store_id+" visit_id: "+visit_id);


        // The install prompt is suppressed for ACTION_SYNC, so a background sync never asks the
        // user to install. The action is a fixed prefix plus the command, with fixed login extras
        // and optional user, store and visit extras; visit_id is added only when both the form and
        // project ids are known. ACTION_SUMMARY_REPORT needs a result, so it goes through
        // FormActivity's launcher and requires this to be a FormActivity. Any exception is logged.
        if (isAiletInstalled(getPackageManager(), !command.equals("ACTION_SYNC"))) {

            try {
                Intent intent = new Intent("com.ailet." + command);
                intent.setFlags(0);
                intent.putExtra("login", "<AILET_LOGIN>");
                intent.putExtra("password", "<AILET_PASSWORD>");

                if (userId != null) {
                    intent.putExtra("id", userId);
                }

                if (store_id != -1) intent.putExtra("store_id", String.format(Locale.getDefault(), "%d", store_id));
                if (form_id != -1 && project_id != -1) intent.putExtra("visit_id", visit_id);
                if (command.equals("ACTION_SUMMARY_REPORT")) {
                    ((FormActivity) this).ailetIntegrationResultLauncher.launch(intent);
                } else {
                    Log.d(TAG, "startActivity_AILET");
                    startActivity(intent);
                }
            }

            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    protected boolean isAiletInstalled(PackageManager pm, boolean showAlert) {
        // Returns true only when the package is installed at or above
        // Constants.AILET_VERSION_CODE_FIRST. An older version shows an alert and sets
        // ailetReportExecuteCounter to 10. A missing package returns false and shows the install
        // prompt only when showAlert is true.
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.ailet.russia", 0);
            Log.d("myLogs", String.format(Locale.getDefault(), "AILET_versionName_%s_versionCode_%d", packageInfo.versionName, packageInfo.versionCode));

            if (packageInfo.versionCode < Constants.AILET_VERSION_CODE_FIRST) {
                showAlert("", getString(R.string.ailet_old_version));
                ailetReportExecuteCounter = 10;
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (showAlert) {
                showInstallAlert("com.ailet.russia");
            }
            return false;
        }
    }

    public void showInstallAlert(String packageName) {
        // The only button opens the package's store page with the market scheme, falling back to
        // https when no app handles market links.
        hideKeyboard();
        String message = getString(R.string.need_install_ailet);
        PopupDialog dialog = new PopupDialog();
        try {
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            dialog.setParams(getString(R.string.warning), message, getString(R.string.install), null, null, (which -> {
                dialog.dismiss();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
                }
            }));
            dialog.show(getSupportFragmentManager(), "time_global_problem_dialog");
            dialog.setCancelable(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void requestPermissionsAlert(String[] permissions, int requestCode) {
        // Builds one paragraph for each recognised permission, separated by blank lines, and trims
        // the trailing ones. Example: fine location plus camera gives the location text, a blank
        // line, then the camera text. With no recognised permission the request goes out directly;
        // otherwise a lock dialog explains first, and any button sends the request.
        List<String> permissionsList = Arrays.asList(permissions);
        String message = permissionsList.contains(Manifest.permission.ACCESS_FINE_LOCATION) ? getString(R.string.location_permission)+"\n\n" : "";

        if (permissionsList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            message += getString(R.string.location_background_permission)+"\n\n";
        }

        if (permissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message += getString(R.string.external_storage_permission)+"\n\n";
        }

        if (permissionsList.contains(Manifest.permission.CAMERA)) {
            message += getString(R.string.camera_permission2)+"\n\n";
        }

        if (permissionsList.contains(Manifest.permission.RECORD_AUDIO))  {
            message += getString(R.string.microphone_permission2)+"\n\n";
        }

        if (permissionsList.contains(Manifest.permission.READ_PHONE_STATE)) {
            message += getString(R.string.phone_state_permission)+"\n\n";
        }

        message = message.trim();

        if (message.isEmpty()) {
            requestAppPermissions(permissions, requestCode);
        } else {
            showAlertLock(getString(R.string.warning), message, getString(R.string.apply), (which -> {
                requestAppPermissions(permissions, requestCode);
            }));
        }
    }

    public void requestPermissionsAlertTwo(String[] permissions2, int requestCode) {
        // Each missing permission, camera first and then microphone, gets its own alert whose
        // button requests only that permission with the shared request code; granted ones are
        // skipped.
        List<String> permissionsList2 = Arrays.asList(permissions2);
        String text = null;
        Log.d("myLogs", "requestPermissionsAlertTwo_"+requestCode);

        if (permissionsList2.contains(Manifest.permission.CAMERA) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            text = getString(R.string.camera_permission2);
            showAlert(getString(R.string.attention), text, getString(R.string.apply), null, (which -> {
                requestAppPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            }));
        }

        if (permissionsList2.contains(Manifest.permission.RECORD_AUDIO) && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            text = getString(R.string.microphone_permission2);
            showAlert(getString(R.string.attention), text, "Понятно", null, (which -> {
                requestAppPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            }));
        }
    }

    public void showDialogRequestPermissionsLocation(String[] locationPermissions, RequestCode requestCode) {
        Log.d("myLogs", "showDialogRequestPermissionsLocation");

        // The first request shows the never-ask-again text with details and OK buttons and clears
        // is_first_permission_location on any answer. Later requests show the request code's own
        // text with OK only. which == 0 requests the permissions. which == 1, possible only on the
        // first request, opens the details dialog, which then sends the request.
        final boolean isFirstRequest = Components.sharedProject().getPreferences().getBoolean("is_first_permission_location", true);
        int stringId = isFirstRequest ? R.string.select_never_ask_again_permissions_location2 :
                requestCode.stringId;

        showAlertLock(getString(R.string.warning),getString(stringId),
                getString(isFirstRequest ? R.string.details : R.string.ok),
                isFirstRequest ? getString(R.string.ok) : null, (which) -> {
                    if (isFirstRequest) {
                        Components.sharedProject().getPreferences().putBoolean("is_first_permission_location", false);
                    }

                    if (which == 0) {
                        requestAppPermissions(locationPermissions, requestCode.code);
                    } else if (which == 1) {
                        showDialogDetailsPermissionsLocation(locationPermissions, requestCode);
                    }
        });
    }

    private void showDialogDetailsPermissionsLocation(String[] locationPermissions, RequestCode requestCode) {
        showAlertLock(getString(R.string.warning),
                getString(R.string.detail_request_permissions_location),
                getString(R.string.ok), (which) -> {
                    requestAppPermissions(locationPermissions, requestCode.code);
                });
    }

    private void showDialogPermissionsLocationNeverAskAgain() {
        // Shown when the system will no longer display the permission dialog; which == 0 opens
        // this app's settings page, where access must be granted by hand.
        showAlertLock(getString(R.string.warning),
                getString(R.string.select_never_ask_again_permissions_location2),
                getString(R.string.cancel),
                getString(R.string.settings),
                (which) -> {
                    if (isAlertOk(which)) {
                        startActivityAppSettings();
                    }
        });
    }

    protected void requestAppPermissions(String[] permissions, int requestCode) {
        // On FormActivity, the chronometer and exit time are saved before the system permission
        // dialog comes to the front; then the platform request is made.
        if (BaseActivity.this instanceof FormActivity) {
            ((FormActivity) BaseActivity.this).saveChronometerForForm("timeChronometer");
            ((FormActivity)BaseActivity.this).whenExitActivityTime = SystemClock.elapsedRealtime();
        }
        requestPermissions(permissions, requestCode);
    }

    public static boolean isBlockedBackgroundLocationPermissions() {
        // Before API 29 background location is not a separate permission, so the result is always
        // false there.
        Context context = OApplication.getAppContext();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) /* Android 10 */ &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAlertOk(int which) {
        // The first button reports 0; the settings-style dialogs treat it as the settings action.
        return which == 0;
    }

    protected boolean isLocationPermission() {
        return isLocationPermission(RequestCode.LOCATION);
    }

    protected boolean isLocationPermission(RequestCode requestCode) {
        // Checks in order and stops at the first problem, showing a lock dialog and returning
        // false: location permission, battery saver on, location services off, then the network
        // and GPS providers, which must both be enabled. Example: GPS on with the network provider
        // off still fails with the settings prompt.
        Log.d("myLogs", "isLocationPermission_CCCCZZ1");

        if (!askPermissions(requestCode)) {
            return false;
        }

        if (ContextUtilKt.getPowerManager(this).isPowerSaveMode()) {
            showAlertLock(getString(R.string.error),
                    getString(R.string.enable_power_save_mode),
                    getString(R.string.cancel),
                    getString(R.string.settings),
                    (which) -> {
                        if (isAlertOk(which)) {
                            startActivityPowerSettings();
                        }
            });

            return false;
        }

        if (!ContextUtilKt.isLocationEnabled(this)) {
            showAlertLock(getString(R.string.error),
                    getString(R.string.enable_location_services),
                    getString(R.string.cancel),
                    getString(R.string.settings),
                    (which) -> {
                        if (isAlertOk(which)) {
                            startActivityLocationSettings();
                        }
                    });
            return false;
        }

        final LocationManager locationManager = ContextUtilKt.getLocationManager(this);
        final boolean statusNetworkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final boolean statusGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (statusNetworkProvider && statusGPSProvider) return true;

        showAlertLock(getString(R.string.error),
                getString(R.string.select_never_ask_again_permissions_location2),
                getString(R.string.cancel),
                getString(R.string.settings),
                (which) -> {
                    if (isAlertOk(which)) {
                        startActivityLocationSettings();
                    }
        });

        return false;
    }

    boolean askPermissions(RequestCode requestCode) {
        // On API 29 and later it only logs whether background location is granted;
        // PERMISSION_DENIED is the only off state. When the permission for the request code is
        // missing, it clears m_canShowLogAlert and shows either the settings dialog or the request
        // dialog, returning false in both cases.
        Log.d("myLogs", "askPermissions_" + requestCode.isBackground());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final int permissionState =  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            final boolean locationPermission = permissionState != PackageManager.PERMISSION_DENIED;

            AppLog.writeToLog("ROOT", "GPS TEST - background location permission approved: " +
                    (locationPermission ? "on" : "off"));
        }

        if (Constants.isLocationNotGranted(this, requestCode)) {

            Log.d("myLogs", "xx_ZZ");
            m_canShowLogAlert = false;
            Log.d("myLogs", "xx_"+Constants.isLocationPermissionNeverAskAgain(this, requestCode.isBackground()));
            if (Constants.isLocationPermissionNeverAskAgain(this, requestCode.isBackground())) {
                showDialogPermissionsLocationNeverAskAgain();
                return false;
            } else {
                Log.d("myLogs", "Z2");
                showDialogRequestPermissionsLocation(Constants.locationPermissions(requestCode), requestCode);
            }

            AppLog.writeToLog("ROOT", "askPermissions - false");

            return false;
        }

        return true;
    }

    private void startActivityAppSettings() {
        // Opens this app's details page in system settings using a package URI.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName())));
    }


    private void startActivityPowerSettings() {
        // Tries the battery saver intent with this package first and falls back to the general
        // battery saver settings if it cannot be started; a second failure is only logged.
        Intent intent = new Intent(Settings.ACTION_VOICE_CONTROL_BATTERY_SAVER_MODE, Uri.parse("package:" + this.getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            actionBatterySaverSetting();
        }
    }

    private void  actionBatterySaverSetting(){
        Intent i = new Intent();
        i.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        try {
            startActivity(i);
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void startActivityLocationSettings() {
        // A missing location settings screen is logged and reported with a toast instead of
        // crashing.
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }catch (ActivityNotFoundException e){
            AppLog.writeErrorToLog(new Exception("Не могу открыть настройки локации"));
            Toast.makeText(this, "Не могу открыть настройки локации", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fake-location block dialog, built once by showBlockMockLocationAlertDialogNew and reused
     * afterwards.
     */
    AlertDialog blockDialog = null;

    /**
     * Unsent-forms badge, built on the first layout pass of setupBadgeNotSentForm and reused
     * afterwards.
     */
    BadgeDrawable badgeDrawable = null;

    /**
     * Sets isFakeDialogShow and shows a non-cancelable dialog that closes only after a clean
     * check. The check button needs fine and coarse location granted. It requests high-accuracy
     * updates every 1000 ms on the main looper and collects each result whose location object
     * differs from the previous one, with the first result used only as the reference. After more
     * than five are collected, that is six, updates stop. Any mock location resets the list and
     * re-enables the button; otherwise the dialog closes, the mock notification is cancelled and
     * the flag is cleared.
     */
    @SuppressLint("MissingPermission")
    public void showBlockMockLocationAlertDialogNew() {
        Log.d("myLogs", "showBlockMockLocationAlertDialogNew");
        Components.sharedProject().getPreferences().putBoolean("isFakeDialogShow", true);

        if (blockDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.activity_fake_location_block, null);
            blockDialog = new AlertDialog.Builder(this).create();
            blockDialog.setCancelable(false);
            blockDialog.setView(view);
            Window window = blockDialog.getWindow();

            if (window != null) {
                // -2 is WRAP_CONTENT for both width and height.
                window.setLayout(-2, -2);
            }

            Button buttonCheck = view.findViewById(R.id.button3);
            Button btnCheck = view.findViewById(R.id.btnCheck);

            buttonCheck.setOnClickListener((not) -> {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            });

            btnCheck.setOnClickListener((no) -> {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("myLogs", "CLICK!!");
                    btnCheck.setEnabled(false);

                    FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(1000);

                    ArrayList<Location> locations = new ArrayList<>();


                    // The callback is stored in locationCallback in the same expression, so the
                    // handler can pass it to removeLocationUpdates.
                    locationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            super.onLocationResult(locationResult);

                            Log.d("myLogs", "locationResult_${locationResult.lastLocation}");

                            // Compares object references, not coordinates; oldLocation is a field,
                            // so it carries over between checks.
                            if (oldLocation != null && oldLocation != locationResult.getLastLocation()) {
                                locations.add(locationResult.getLastLocation());
                            }

                            oldLocation = locationResult.getLastLocation();

                            btnCheck.setText(String.format(Locale.getDefault(), "Проверить (%d)", locations.size()));

                            if (locations.size() > 5) {

                                locationClient.removeLocationUpdates(locationCallback);

                                for (Location location : locations) {
                                    if (location.isFromMockProvider()) {
                                        btnCheck.setText("Проверить");

                                        locations.clear();

                                        btnCheck.setEnabled(true);
                                        return;
                                    }
                                }

                                AppLog.writeToLog("INFO", "FakeLocationBlock_close");
                                if (!isDestroyed() && blockDialog != null && blockDialog.isShowing()) {
                                    blockDialog.dismiss();
                                }
                                NotificationManagerCompat notificationManager= NotificationManagerCompat.from(OApplication.getAppContext());
                                notificationManager.cancel(Constants.NOTIFICATION_MOCK_ID);
                                Components.sharedProject().getPreferences().putBoolean("isFakeDialogShow", false);
                            }
                        }
                    }, Looper.getMainLooper());
                }

            });
        }

        // Show is skipped while the activity is finishing; a show that throws is only logged.
        if (!isFinishing()) {
            try {
                blockDialog.show();
            } catch (Exception e) {
                Log.d("myLogs", e.getMessage(), e);
            }
        }


    }

    /**
     * Current update callback started by the check button.
     */
    LocationCallback locationCallback;

    /**
     * Last location seen by the check, kept between callbacks.
     */
    Location oldLocation = null;

}
