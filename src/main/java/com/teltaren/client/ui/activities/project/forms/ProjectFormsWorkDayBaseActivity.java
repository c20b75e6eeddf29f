/*
 * Drives the work-day flow for the project forms screens: starting, pausing and ending the day,
 * recording a confirmation video when the project setting requires it, and opening forms through a
 * preview dialog. Start and end requests follow the same chain. The request asks for confirmation,
 * then checks connectivity and location permission, then records a video if needed through
 * checkIfNeedRecordVideo, and then calls the work manager in the background. The pending video
 * callback is kept in m_recordVideoResult until the camera activity or the permission result
 * delivers it. The file also shows the daily full-sync prompts, which can be postponed by a
 * one-hour timer, and clears table filters before a form preview opens.
 */
package com.teltaren.client.ui.activities.project.forms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.data.RequestCode;
import com.teltaren.client.main.data.StarterServiceEvent;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.db.coredata.WorkDay;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.DailySyncInfoActivity;
import com.teltaren.client.ui.activities.dialogs.FormPreviewDialog;
import com.teltaren.client.ui.activities.dialogs.WorkdayDialog;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.LocationWaitActivity;
import com.teltaren.client.ui.activities.project.form.NaimixActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.Models;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

public abstract class ProjectFormsWorkDayBaseActivity extends ProjectFormsBaseActivity {
    private final static String TAG = ProjectFormsWorkDayBaseActivity.class.getSimpleName();
    /**
     * Overlay made visible while a form is being opened, so the list cannot be tapped during the
     * switch; it stays null when the layout has no blackoutView.
     */
    protected View blackoutView;
    /**
     * When false, the next endDayCheck skips its callback once and resets this to true;
     * workdayVideoResultLauncher clears it after a video has been recorded.
     */
    protected Boolean m_checkEndDay = true;
    /**
     * Pending-action flags set when location permission is missing: start the day, and whether a
     * form should be opened after it.
     */
    protected Boolean m_bNeedToStartDay = false;
    protected Boolean m_bNeedToOpenForm = false;
    /**
     * Callback waiting for a recorded video reference; set by checkIfNeedRecordVideo and consumed
     * once by workdayVideoResultLauncher.
     */
    protected CommandSender.Result m_recordVideoResult = null;
    /**
     * Currently shown start/pause dialog; callbacks check it for null before dismissing because
     * some paths reset it.
     */
    WorkdayDialog m_workdayDialog = null;
    /**
     * Kept as fields so onStop can dismiss them and the check methods can avoid stacking a second
     * copy while one is showing.
     */
    public AlertDialog fullDailySyncAlert = null, fullDailySyncAlertWithDelay = null;
    /**
     * Postponement length in minutes; multiplied by 60 * 1000, the 60 here gives 3,600,000 ms, one
     * hour.
     */
    long DELAY_SYNC_MINUTE = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up on each start and may be null on layouts without the overlay, which is why
        // every use checks it.
        blackoutView = findViewById(R.id.blackoutView);
        // Re-evaluated on every start so the button follows changes to the role or the work-day
        // setting made while the screen was hidden.
        setupWorkDay();
    }

    private boolean isStartSync() {
        return getPreferences().getBoolean("is_start_sync");
    }

    @Override
    public void onResume() {
        // Set before super.onResume so the delayed sync timer, which reads currentActivity from a
        // background thread, sees this screen as the foreground one.
        currentActivity = this;
        Log.d("myLogs", "PFWDBA_onResume_" + currentActivity);
        super.onResume();
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        Log.d("myLogs", "project_" + project);
        // The daily sync prompt with the info button is only offered to role id 6, the role
        // openFormPreviewDialog treats as merchandiser, and only on the projects list or project
        // forms screens.
        if (project != null && project.getIntValue("roleId") == 6 && (this instanceof ProjectsActivity || this instanceof ProjectFormsActivity)) {
            checkSynchronizationWithInfo();
        }
        // Resumes an interrupted sync when the stored flag says one was started and no sync
        // process is running now.
        if (isStartSync() && !OApplication.isSyncProcess()) {
            restoreSync();
        }
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the dialogs from outliving the stopped window; nulling them lets
        // the next check build fresh ones.
        if (fullDailySyncAlert != null) {
            fullDailySyncAlert.dismiss();
            fullDailySyncAlert = null;
        }
        if (fullDailySyncAlertWithDelay != null) {
            fullDailySyncAlertWithDelay.dismiss();
            fullDailySyncAlertWithDelay = null;
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 400 is the request code that checkIfNeedRecordVideo and this method pass to
        // requestPermissionsAlertTwo for camera and microphone.
        if (requestCode == 400) {
            Log.d("myLogs", "grantResults_" + Arrays.toString(grantResults));
            // If request is cancelled, the result arrays are empty.
            boolean granted = grantResults.length > 0;
            // The arrays alone are not trusted: the live permission state is rechecked, so a grant
            // of only one of the two permissions still counts as denied.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                granted = false;
            }

            boolean rationale1 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            boolean rationale2 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
            // Logs whether each permission is in the "don't ask again" state, which is the case
            // when the rationale call returns false after a denial.
            AppLog.writeToLog("RecordVideo", "don't ask Camera Permission: " + !rationale1);
            AppLog.writeToLog("RecordVideo", "don't ask Audio Permission: " + !rationale2);

            Log.d("myLogs", "granted_" + granted);
            // On denial the request is raised again; on success the video activity is launched,
            // and its result is handed to the callback already stored in m_recordVideoResult.
            if (!granted) {
                requestPermissionsAlertTwo(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 400);
            } else {
                Intent intent = new Intent(ProjectFormsWorkDayBaseActivity.this, RecordVideoActivity3.class);
                intent.putExtra("mode", "workday");
                workdayVideoResultLauncher.launch(intent);
            }
        }
    }

    public void setupWorkDay() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int roleId = 0;
        if (project != null) {
            roleId = project.getIntValue("roleId");
        }
        ImageButton workdayButton = findViewById(R.id.workdayButton);
        if (workdayButton == null) {
            return;
        }

        // The button shows only when the role id is not 7, the role is not a client manager, and
        // the work-day setting is active; otherwise it is hidden and no listener is attached.
        if (roleId != 7 && !Constants.isClientManager(roleId) && Components.sharedProject().getDatabaseHelper().workDaySettingIsActive()) {
            workdayButton.setVisibility(View.VISIBLE);
            updateWorkButton();
            // openDialog wraps the click; without location permission no dialog is built and only
            // the pending flags are set, with no form to open afterwards.
            workdayButton.setOnClickListener(view -> openDialog(() -> {
                Log.d("myLogs", "workdayButton_openDialog");
                if (isLocationPermission(RequestCode.FORM_LOCATION)) {
                    m_workdayDialog = new WorkdayDialog();
                    m_workdayDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                    m_workdayDialog.setCancelable(false);
                    // Showing a fragment on a finishing activity can throw, so it is skipped then,
                    // and any other show failure is logged rather than crashing the click.
                    if (!isFinishing()) {
                        try {
                            m_workdayDialog.show(getSupportFragmentManager(), "popup_dialog");
                        } catch (Exception ex) {
                            Log.e("myLogs", ex.getMessage(), ex);
                        }
                    }
                    // The delegate is attached after show; the dialog buttons route to
                    // toggleWorkday and togglePause.
                    m_workdayDialog.setDelegate(new WorkdayDialog.WorkdayDialogDelegate() {
                        @Override
                        public void OnStartWorkDay() {
                            toggleWorkday();
                        }

                        @Override
                        public void OnStartWorkDayBreak() {
                            togglePause();
                        }
                    });
                } else {
                    m_bNeedToStartDay = true;
                    m_bNeedToOpenForm = false;
                }
            }));
        } else {
            workdayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the direction from the current paused state: a paused day gets its pause stopped, a
     * running day gets one started; both show the sending dialog and refresh the button icon on
     * success.
     */
    void togglePause() {
        if (Components.sharedProject().getWorkManager().isWorkDayPaused()) {
            showDataSendingDialog();
            Components.sharedProject().getWorkManager().stopPauseInBackground(new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {
                    hideDialog();
                    if (getFragmentManager() != null) {
                        m_workdayDialog.dismiss();
                    }
                    updateWorkButton();
                }

                @Override
                public void OnError(Exception ex) {
                    hideDialog();
                    if (getFragmentManager() != null && m_workdayDialog != null) {
                        m_workdayDialog.dismiss();
                    }
                    checkException(ex);
                    AppLog.writeErrorToLog(ex);
                }
            });
        } else {
            showDataSendingDialog();
            Components.sharedProject().getWorkManager().startPauseInBackground(new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {
                    hideDialog();
                    if (getFragmentManager() != null && m_workdayDialog != null) {
                        m_workdayDialog.dismiss();
                    }
                    updateWorkButton();
                }

                @Override
                public void OnError(Exception ex) {
                    hideDialog();
                    if (getFragmentManager() != null && m_workdayDialog != null) {
                        m_workdayDialog.dismiss();
                    }
                    checkException(ex);
                    AppLog.writeErrorToLog(ex);
                }
            });
        }
    }

    void toggleWorkday() {
        Log.d("myLogs", "toggleWorkday");
        // Day not active: ask to start it, adding the video notice to the question when video
        // control is on. Day active: offer to send unsaved forms before ending.
        if (!Components.sharedProject().getWorkManager().isWorkDayActive()) {
            String question = getString(R.string.do_you_want_start_working_day);
            if (Components.sharedProject().getDatabaseHelper().workDaySettingIsVideoControl()) {
                question += getString(R.string.you_will_need_record_video);
            }
            showAlert(question, null, getString(R.string.cancel), "Да", code -> {
                // Code 0 starts the day; any other code closes the prompt with no action. Starting
                // needs internet and background-location permission, otherwise an alert is shown
                // or the pending flags are set.
                if (code == 0) {
                    AppLog.writeToLog("tag", "btn start work day click");
                    if (!OApplication.isInternetAvailable(getApplicationContext())) {
                        showAlert(getString(R.string.no_connection_server), null);
                    } else {
                        if (isLocationPermission(RequestCode.BACKGROUND_LOCATION)) {
                            startDay();
                        } else {
                            m_bNeedToStartDay = true;
                            m_bNeedToOpenForm = false;
                        }
                    }
                }
            });
        } else {
            if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms()) {
                showAlert(getString(R.string.send_forms_all_project_now), null, getString(R.string.send), getString(R.string.later), code -> {
                    // Code 1 sends all forms first; after a successful send the day ends through
                    // endWorkDayMake and the forms list is refreshed. A failed send stops here
                    // without ending the day, unlike endWorkDay.
                    if (code == 1) {
                        showDataSendingDialog();
                        AppLog.writeToLog("saveAllFormsInBackground_TAG", "toggleWorkday");
                        Components.sharedProject().getSaverManager().saveAllFormsInBackground(new CommandSender.Result() {
                            @Override
                            public void OnResult(Object data) {
                                hideDialog();
                                refreshUnsentFormBadge();
                                endWorkDayMake(() -> refreshForms("toggleWorkday", true));
                            }

                            @Override
                            public void OnError(Exception ex) {
                                hideDialog();
                                checkException(ex);
                                AppLog.writeErrorToLog(ex);
                            }
                        });
                    } else {
                        endWorkday();
                    }
                });
            } else {
                endWorkday();
            }
        }
    }

    /**
     * Confirms ending the day with the elapsed time, then records a video if required and ends the
     * day with its reference.
     */
    void endWorkday() {
        String m;
        final int duration = Components.sharedProject().getWorkManager().workDayDuration();
        // Splits seconds into hours, minutes and seconds; 3725 gives hour 1, min 2, sec 5 and the
        // hour-and-minute message, 125 gives the minute message, 45 the seconds message.
        int hour = duration / 3600;
        int min = (duration - hour * 3600) / 60;
        int sec = (duration - hour * 3600 - min * 60);
        if (hour != 0) {
            m = getString(R.string.confirmation_WD_finish, hour, min);
        } else if (min != 0) {
            m = getString(R.string.confirmation_WD_finish_min, min);
        } else {
            m = getString(R.string.confirmation_WD_finish_sec, sec);
        }
        if (Components.sharedProject().getDatabaseHelper().workDaySettingIsVideoControl()) {
            m += getString(R.string.you_will_need_record_video);
        }
        showAlert(m, null, getString(R.string.cancel), "Да", code -> {
            if (code == 0) {
                AppLog.writeToLog("tag", "btn stop work day click");
                if (!OApplication.isInternetAvailable(getApplicationContext())) {
                    showAlert(getString(R.string.no_connection_server), null);
                } else {
                    // Without location permission the confirmation ends silently; the day is not
                    // ended.
                    if (isLocationPermission()) {
                        checkIfNeedRecordVideo(new CommandSender.Result() {
                            @Override
                            public void OnResult(Object data) {
                                // The video reference is null when video control is off, because
                                // checkIfNeedRecordVideo then calls back with null.
                                endDayWithVideoRef((String) data, null);
                            }

                            @Override
                            public void OnError(Exception ex) {
                                AppLog.writeToLog("tag", "endWorkday record video OnError");
                                checkException(ex);
                                AppLog.writeErrorToLog(ex);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Ends the day on the server side in the background; result, when given, is told once the user
     * either succeeds or gives up after an error.
     */
    void endDayWithVideoRef(String videoRef, @Nullable EndDayCheckDelegate result) {
        Log.d("myLogs", "PFWDBA_endDayWithVideoRef");
        Components.sharedProject().getWorkManager().endWorkDayInBackground(false, videoRef, new CommandSender.ResultEx() {
            @Override
            public void OnBeforeStart() {
                showActivityIndicatorDialog();
            }

            @Override
            public void OnResult(Object data) {
                // Resetting the stored start time to 0 marks that no day is running;
                // startDayWithVideoRef writes the real start time.
                Components.sharedProject().getPreferences().putLong("day_start_work", 0L);
                AppLog.writeToLog("tag", "endDayWithVideoRef OnResult");
                hideActivityIndicatorDialog();
                if (m_workdayDialog != null) {
                    if (m_workdayDialog.isVisible() && getFragmentManager() != null) {
                        m_workdayDialog.dismiss();
                    }
                }
                updateWorkButton();
                if (result != null) {
                    result.OnDone();
                }
            }

            @Override
            public void OnError(Exception ex) {
                AppLog.writeToLog("tag", "endDayWithVideoRef OnError");
                hideActivityIndicatorDialog();
                // Code 0 retries with the same video reference and delegate, so one recorded video
                // can serve repeated attempts; any other code dismisses the dialog and reports
                // done.
                showAlert(getString(R.string.error), ex.getLocalizedMessage(), getString(R.string.cancel), getString(R.string.repeat), code -> {
                    if (code == 0) {
                        endDayWithVideoRef(videoRef, result);
                    } else {
                        if (m_workdayDialog != null && getFragmentManager() != null) {
                            m_workdayDialog.dismiss();
                        }
                        if (result != null) {
                            result.OnDone();
                        }
                    }
                });
                AppLog.writeErrorToLog(ex);
            }
        });
    }

    /**
     * Entry point after confirmation and permission checks: record a video when required, then
     * start the day with its reference and no follow-up callback.
     */
    void startDay() {
        checkIfNeedRecordVideo(new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                startDayWithVideoRef((String) data, null);
            }

            @Override
            public void OnError(Exception ex) {
                checkException(ex);
                AppLog.writeErrorToLog(ex);
            }
        });
    }

    /**
     * Starts the day in the background; the optional result is called only after success, which is
     * how startDayAndOpenForm opens a form once the day is running.
     */
    void startDayWithVideoRef(String videoRef, CommandSender.Result result) {
        Components.sharedProject().getWorkManager().startWorkDayInBackground(videoRef, new CommandSender.ResultEx() {
            @Override
            public void OnBeforeStart() {
                showActivityIndicatorDialog();
            }

            @Override
            public void OnResult(Object data) throws Exception {
                // Stores the start moment in epoch milliseconds, then posts
                // StarterServiceEvent(true) on the default EventBus for any subscriber that reacts
                // to the day starting.
                Components.sharedProject().getPreferences().putLong("day_start_work", Calendar.getInstance().getTimeInMillis());
                hideActivityIndicatorDialog();
                EventBus.getDefault().post(new StarterServiceEvent(true));
                if (m_workdayDialog != null) {
                    if (getFragmentManager() != null) {
                        m_workdayDialog.dismiss();
                    }
                    // The dialog field is cleared so the next button click builds a new dialog
                    // instead of reusing a dismissed one.
                    m_workdayDialog = null;
                }
                updateWorkButton();
                if (result != null) {
                    result.OnResult(data);
                }
            }

            @Override
            public void OnError(Exception ex) {
                hideActivityIndicatorDialog();
                // Code 0 repeats the start with the same reference; any other code abandons it and
                // drops the dialog. The follow-up result is not called when the user gives up.
                showAlert(getString(R.string.error), ex.getLocalizedMessage(), getString(R.string.cancel), getString(R.string.repeat), code -> {
                    AppLog.writeToLog("SEND FILE", "showAlert code " + code);

                    if (code == 0) {
                        startDayWithVideoRef(videoRef, result);
                    } else {
                        if (m_workdayDialog != null) {
                            if (getFragmentManager() != null) {
                                m_workdayDialog.dismiss();
                            }
                            m_workdayDialog = null;
                        }
                    }
                });
                AppLog.writeErrorToLog(ex);
            }
        });
    }

    /**
     * With the work-day button visible, the request is routed through a simulated click, which
     * opens the work-day dialog and does not open a form afterwards. Otherwise the day is started
     * directly and the form at m_activeFormIndex opens when that succeeds.
     */
    protected void startDayAndOpenForm() {
        Log.d("myLogs", "startDayAndOpenForm");
        ImageButton workdayButton = findViewById(R.id.workdayButton);
        if (workdayButton != null && workdayButton.getVisibility() == View.VISIBLE) {
            workdayButton.performClick();
        } else {
            checkIfNeedRecordVideo(new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {
                    startDayWithVideoRef((String) data, new CommandSender.Result() {
                        @Override
                        public void OnResult(Object data) {
                            // Opens only when a form index was remembered and still lies inside
                            // the adapter, for example index 3 needs a count of at least 4; column
                            // 1 of the row cursor holds the form id.
                            if (m_activeFormIndex != -1) {
                                if (m_formsAdapter.getCount() > m_activeFormIndex) {
                                    Cursor cursor = (Cursor) m_formsAdapter.getItem(m_activeFormIndex);
                                    if (cursor != null) {
                                        int formId = cursor.getInt(1);
                                        openForm(formId);
                                    }
                                }
                            }
                        }

                        @Override
                        public void OnError(Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            AppLog.writeErrorToLog(ex);
                        }
                    });
                }

                @Override
                public void OnError(Exception ex) {
                    checkException(ex);
                    AppLog.writeErrorToLog(ex);
                }
            });
        }
    }

    void beforeOpenAction() {
        // Reloads the forms unless a video was just recorded, in which case endDayCheck skips
        // once.
        endDayCheck(this::reloadForms);
    }

    protected void updateWorkButton() {
        Log.d("myLogs", "updateWorkButton");
        ImageButton install = findViewById(R.id.workdayButton);
        // While the work manager is in a transaction the icon is left unchanged, since the state
        // may be mid-update.
        if (Components.sharedProject().getWorkManager().inTransaction()) {
            return;
        }
        // Three icons: paused, started, and not started, chosen from the active and paused flags
        // in that order.
        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
            if (Components.sharedProject().getWorkManager().isWorkDayPaused()) {
                install.setImageDrawable(ContextCompat.getDrawable(OApplication.getAppContext(), R.drawable.workday_paused_bt));
            } else {
                install.setImageDrawable(ContextCompat.getDrawable(OApplication.getAppContext(), R.drawable.workday_started_bt));
            }
        } else {
            install.setImageDrawable(ContextCompat.getDrawable(OApplication.getAppContext(), R.drawable.workday_not_started_bt));
        }
    }

    /**
     * Registered as a field initializer because Activity Result launchers must be registered
     * before the activity reaches the started state.
     */
    public ActivityResultLauncher<Intent> workdayVideoResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Log.d("myLogs", "workdayVideoResultLauncher");
                Intent data = result.getData();
                // Handle the Intent
                if (data != null) {
                    String videoIdRef = data.getStringExtra("videoIdRef");
                    // A result without a videoIdRef extra, or with no callback waiting, is
                    // ignored. The callback is cleared after use so a later result cannot fire it
                    // twice.
                    if (videoIdRef != null && m_recordVideoResult != null) {
                        try {
                            // Set before the callback so the reload triggered by returning to this
                            // screen through beforeOpenAction is skipped once.
                            m_checkEndDay = false;
                            m_recordVideoResult.OnResult(videoIdRef);
                            m_recordVideoResult = null;
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
    );

    public void openForm(int form_id) {
        Log.d("myLogs", "openForm_" + form_id);
        Cursor tc = null;
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            // Reads the form status for the active project and its current period; when there is
            // no active project the cursor stays null and the not-found alert is shown.
            String sql = String.format(Locale.US, "Select StatusId from ProjectForm\n" + "where project_id=%d and period_id=%d and FormId=%d\n", project.getIntValue("project_id"), project.getIntValue("current_period_id"), form_id);
            tc = Components.sharedProject().getDatabase().getCursor(sql);
        }
        if (tc != null && tc.moveToFirst()) {
            int alwaysLocation = project.getIntValue("allowMobAlwaysLocation");
            int status_id = tc.getInt(0);
            int roleId = project.getIntValue("roleId");
            // Status ids 1 and 9 are the ones that can require waiting for a location before the
            // form opens.
            List<Integer> cred = Arrays.asList(1, 9);
            // An empty naimixData preference selects the role rule: only status 1 or 9 with
            // allowMobAlwaysLocation 1 and role id 6 goes to the location wait screen; for example
            // status 9, flag 1, role 6 waits, status 2 opens directly.
            if (Components.sharedProject().getPreferences().getString("naimixData").isEmpty()) {
                if (!cred.contains(status_id) || alwaysLocation != 1 || roleId != 6) {
                    openFormHandle(form_id);
                } else {
                    openLocationWaitingForm(form_id);
                }
            } else {
                String getNaimixJson = Components.sharedProject().getPreferences().getString("naimixData");
                Gson gson = new Gson();
                Models.NaimixData naimixData = gson.fromJson(getNaimixJson, Models.NaimixData.class);
                int naimixState = 0;
                if (naimixData != null) {
                    naimixState = naimixData.getState();
                }
                // With naimixData stored, the role test is replaced by the stored state: a state
                // equal to NAIMIX_STATE_FORM_OPENED, or an unparsable value leaving state 0, is
                // checked against that constant. Opening the form here also casts this activity to
                // NaimixActivity to record the opened status.
                if (!cred.contains(status_id) || alwaysLocation != 1 || naimixState == Constants.NAIMIX_STATE_FORM_OPENED) {
                    openFormHandle(form_id);
                    ((NaimixActivity) this).updateFormStatus(form_id, Constants.NAIMIX_FORM_STATE_OPENED);
                } else {
                    openLocationWaitingForm(form_id);
                }
            }
            // Closed only on the found branch; when moveToFirst fails the cursor is not closed
            // here.
            tc.close();
        } else {
            showAlert(getString(R.string.error), getString(R.string.not_found_form_update_project));
        }
    }

    /**
     * Hands the form id to the location wait screen, which takes over opening it.
     */
    void openLocationWaitingForm(int form_id) {
        Intent intent = new Intent(ProjectFormsWorkDayBaseActivity.this, LocationWaitActivity.class);
        intent.putExtra("form_id", form_id);
        startActivity(intent);
    }

    /**
     * Prepares the form for the active project before FormActivity starts, always on page 0. The
     * active project is not null-checked here; openForm only reaches this method after finding
     * one.
     */
    void openFormHandle(int form_id) {
        AppLog.writeToLog("myLogs", "openFormHandle");
        Log.d("myLogs", "openFormHandle");
        if (blackoutView != null) {
            blackoutView.setVisibility(View.VISIBLE);
        }
        Components.sharedProject().getFormManager().preparyOpenForm(Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"), form_id);

        Intent intent = new Intent(ProjectFormsWorkDayBaseActivity.this, FormActivity.class);
        intent.putExtra("form_id", form_id);
        intent.putExtra("page", 0);
        startActivity(intent);
    }

    /**
     * Marks the work day with check2 = 1 and saves it before asking, so the mark stays whatever
     * the user chooses. Code 0 ends the day when online; any other code just reports done.
     */
    void endWorkDay2(WorkDay workDay, int duration, EndDayCheckDelegate result) {
        workDay.setIntValue("check2", 1);
        workDay.save();
        String message;
        // Same time split as endWorkday, for example 7260 seconds gives 2 hours 1 minute and the
        // hour message.
        int hour = duration / 3600;
        int min = (duration - hour * 3600) / 60;
        int sec = (duration - hour * 3600 - min * 60);
        if (hour != 0) {
            message = getString(R.string.wd_message1, hour, min);
        } else if (min != 0) {
            message = getString(R.string.wd_message_min, min);
        } else {
            message = getString(R.string.wd_message_sec, sec);
        }
        showAlert(null, message, getString(R.string.continue_work), getString(R.string.complete), code -> {
            if (code == 0) {
                if (!OApplication.isInternetAvailable(getApplicationContext())) {
                    showAlert(getString(R.string.no_connection_server), null);
                } else {
                    endWorkDay(result);
                }
            } else {
                result.OnDone();
            }
        });
    }

    /**
     * Like endWorkDay2 but without marking the work day, and with a single complete button; code 0
     * ends the day when online.
     */
    void endWorkDay3(int duration, EndDayCheckDelegate result) {
        String message;
        int hour = duration / 3600;
        int min = (duration - hour * 3600) / 60;
        int sec = (duration - hour * 3600 - min * 60);
        if (hour != 0) {
            message = getString(R.string.wd_message2, hour, min);
        } else if (min != 0) {
            message = getString(R.string.wd_message2_min, min);
        } else {
            message = getString(R.string.wd_message2_sec, sec);
        }
        showAlert(message, null, getString(R.string.complete), null, code -> {
            if (code == 0) {
                if (!OApplication.isInternetAvailable(getApplicationContext())) {
                    showAlert(getString(R.string.no_connection_server), null);
                } else {
                    endWorkDay(result);
                }
            } else {
                result.OnDone();
            }
        });
    }

    void endDayCheck(EndDayCheckDelegate result) {
        // One-shot skip: with the flag false the callback is dropped this time and the flag is
        // restored, so the next check runs normally.
        if (m_checkEndDay) {
            result.OnDone();
        } else {
            m_checkEndDay = true;
        }
    }

    private static void endDayCheckDone(EndDayCheckDelegate result, int code) {
        result.OnDone();
    }

    /**
     * Offers to send unsaved forms before ending; whether the send succeeds or fails, and when the
     * user declines, the day still ends through endWorkDayMake.
     */
    void endWorkDay(EndDayCheckDelegate result) {
        if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms()) {
            showAlert(getString(R.string.send_forms_all_project_now), null, getString(R.string.send), getString(R.string.later), code -> {
                if (code == 1) {
                    showDataSendingDialog();
                    AppLog.writeToLog("saveAllFormsInBackground_TAG", "endWorkDay");
                    Components.sharedProject().getSaverManager().saveAllFormsInBackground(new CommandSender.Result() {
                        @Override
                        public void OnResult(Object data) {
                            hideDialog();
                            refreshUnsentFormBadge();
                            endWorkDayMake(result);
                        }

                        @Override
                        public void OnError(Exception ex) {
                            hideDialog();
                            checkException(ex);
                            AppLog.writeErrorToLog(ex);
                            endWorkDayMake(result);
                        }
                    });
                } else {
                    endWorkDayMake(result);
                }
            });
        } else {
            endWorkDayMake(result);
        }
    }

    /**
     * Records a video if required, then ends the day and passes the caller's delegate along. A
     * recording error is shown and then reported as done, so callers waiting on the delegate are
     * not left hanging.
     */
    void endWorkDayMake(EndDayCheckDelegate result) {
        checkIfNeedRecordVideo(new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                AppLog.writeToLog("tag", "endWorkDayMake record video OnResult");
                endDayWithVideoRef((String) data, result);
            }

            @Override
            public void OnError(Exception ex) {
                AppLog.writeToLog("tag", "endWorkDayMake record video OnError");
                showAlert(getString(R.string.error), ex.getLocalizedMessage(), "OK", null, code -> {
                    result.OnDone();
                });
            }
        });
    }

    /**
     * With video control on, the callback is stored and either permissions are requested or the
     * recorder is launched; the answer arrives later through onRequestPermissionsResult or
     * workdayVideoResultLauncher.
     */
    void checkIfNeedRecordVideo(CommandSender.Result recordVideoResult) {
        Log.d("myLogs", "checkIfNeedRecordVideo");
        if (Components.sharedProject().getDatabaseHelper().workDaySettingIsVideoControl()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                m_recordVideoResult = recordVideoResult;
                requestPermissionsAlertTwo(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 400);
            } else {
                m_recordVideoResult = recordVideoResult;
                Intent intent = new Intent(ProjectFormsWorkDayBaseActivity.this, RecordVideoActivity3.class);
                intent.putExtra("mode", "workday");
                workdayVideoResultLauncher.launch(intent);

            }
        } else {
            // Video control off: the callback runs at once with a null reference, and an exception
            // it throws is routed to its own OnError.
            try {
                recordVideoResult.OnResult(null);
            } catch (Exception e) {
                recordVideoResult.OnError(e);
            }
        }
    }

    protected void checkSynchronization() {
        // Shown only when a sync is due, none is running, and this dialog is not already showing;
        // the necessary-sync flag is set before the dialog appears.
        if (PreferencesData.checkNeedSync() && !OApplication.isSyncInProgress() && (fullDailySyncAlert == null || !fullDailySyncAlert.isShowing())) {
            PreferencesData.setNecessarilyNeedSync(true);
            fullDailySyncAlert = new AlertDialog.Builder(this).create();
            if (fullDailySyncAlert.getWindow() != null)
                fullDailySyncAlert.getWindow().setGravity(Gravity.CENTER);
            // Not cancelable, so the only way out is the full sync button.
            fullDailySyncAlert.setCancelable(false);
            View v = getLayoutInflater().inflate(R.layout.popup_dialog, null);
            fullDailySyncAlert.setView(v);
            TextView dialogText = v.findViewById(R.id.messageTextView);
            TextView bt1 = v.findViewById(R.id.bt1Button);
            dialogText.setText(R.string.sync_every_morning);
            bt1.setText(R.string.full_sync);
            v.findViewById(R.id.bt1Button).setOnClickListener(v1 -> {
                doFullDailySync();
                fullDailySyncAlert.dismiss();
            });
            if (!isFinishing())
                fullDailySyncAlert.show();
        }
    }

    /**
     * Same prompt as checkSynchronization with an extra button that opens DailySyncInfoActivity
     * without closing the dialog. It is only shown on the projects or project forms screens,
     * though the flag and dialog are created on any screen.
     */
    protected void checkSynchronizationWithInfo() {
        if (PreferencesData.checkNeedSync() && !OApplication.isSyncInProgress() && (fullDailySyncAlert == null || !fullDailySyncAlert.isShowing())) {
            PreferencesData.setNecessarilyNeedSync(true);
            fullDailySyncAlert = new AlertDialog.Builder(this).create();
            if (fullDailySyncAlert.getWindow() != null)
                fullDailySyncAlert.getWindow().setGravity(Gravity.CENTER);
            fullDailySyncAlert.setCancelable(false);
            View v = getLayoutInflater().inflate(R.layout.popup_dialog2_with_info, null);
            fullDailySyncAlert.setView(v);
            TextView dialogText = v.findViewById(R.id.messageTextView);
            TextView bt2 = v.findViewById(R.id.bt2Button);
            dialogText.setText(R.string.sync_every_morning);
            bt2.setText(R.string.full_sync);
            bt2.setOnClickListener(v1 -> {
                doFullDailySync();
                fullDailySyncAlert.dismiss();
            });
            TextView bt1 = v.findViewById(R.id.bt1Button);
            bt1.setText(R.string.more);
            bt1.setOnClickListener(v1 -> {
                startActivity(new Intent(OApplication.getAppContext(), DailySyncInfoActivity.class));
            });
            if (this instanceof ProjectsActivity) {
                if (!isFinishing())
                    fullDailySyncAlert.show();
            } else if (this instanceof ProjectFormsActivity) {
                if (!isFinishing())
                    fullDailySyncAlert.show();
            }
        }
    }

    /**
     * Marks the sync as in progress before refreshing, so the check methods will not raise another
     * prompt meanwhile.
     */
    private void doFullDailySync() {
        Log.d("myLogs", "doFullDailySync");

        AppLog.writeToLog("TAG", "sync");

        OApplication.setSyncInProgress(true);
        refreshForms("show dialog checkSync", true);
    }

    /**
     * Prompt that also allows postponing. The delay_sync preference moves from 1 when shown, to 3
     * when postponed, to 2 when the timer fires.
     */
    protected void checkSynchronizationWithDelay() {
        Log.d("myLogs", "checkSynchronizationWithDelay_" + OApplication.isSyncInProgress());
        if (PreferencesData.checkNeedSync() && !OApplication.isSyncInProgress() && (fullDailySyncAlertWithDelay == null || !fullDailySyncAlertWithDelay.isShowing())) {
            PreferencesData.setNecessarilyNeedSync(true);
            Components.sharedProject().getPreferences().putInt("delay_sync", 1);
            fullDailySyncAlertWithDelay = new AlertDialog.Builder(this).create();
            if (fullDailySyncAlertWithDelay.getWindow() != null)
                fullDailySyncAlertWithDelay.getWindow().setGravity(Gravity.CENTER);
            fullDailySyncAlertWithDelay.setCancelable(false);
            View v = getLayoutInflater().inflate(R.layout.popup_dialog2_with_delay, null);
            fullDailySyncAlertWithDelay.setView(v);
            TextView dialogText = v.findViewById(R.id.messageTextView);
            TextView bt2 = v.findViewById(R.id.bt1Button);
            dialogText.setText(R.string.sync_every_morning);
            bt2.setText(R.string.full_sync);
            bt2.setOnClickListener(v1 -> {
                doFullDailySync();
                fullDailySyncAlertWithDelay.dismiss();
            });
            TextView bt1 = v.findViewById(R.id.bt2Button);
            bt1.setText(R.string.delay);
            bt1.setOnClickListener(v1 -> {
                AppLog.writeToLog("INFO", "ОТЛОЖИМ_Синхру_" + new Date());
                Components.sharedProject().getPreferences().putInt("delay_sync", 3);
                // Stores the due time as now plus one hour in epoch milliseconds.
                Components.sharedProject().getPreferences().putLong("delay_sync_time", System.currentTimeMillis() + DELAY_SYNC_MINUTE * 60 * 1000);
                showAlert(getString(R.string.warning), getString(R.string.delay_sync), "OK");
                // java.util.Timer runs the task on its own background thread, so the dialog is
                // raised through runOnUiThread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "ВРЕМЯ_СИНХРЫ_" + new Date());
                        AppLog.writeToLog("INFO", "ВРЕМЯ_СИНХРЫ_" + new Date());
                        // The timer acts only if the postponement is still pending, which the
                        // value 3 marks, and only when the foreground screen is a projects or
                        // project forms screen with no sync process running.
                        if (Components.sharedProject().getPreferences().getInt("delay_sync") == 3) {
                            Components.sharedProject().getPreferences().putInt("delay_sync", 2);
                            Log.d("myLogs", "currentActivity_" + currentActivity);
                            if ((currentActivity instanceof ProjectsActivity || currentActivity instanceof ProjectFormsActivity) && !OApplication.isSyncProcess()) {
                                runOnUiThread(() -> {
                                    checkSynchronization();
                                });
                            }
                        }
                    }
                }, DELAY_SYNC_MINUTE * 60 * 1000);
                fullDailySyncAlertWithDelay.dismiss();
            });
            fullDailySyncAlertWithDelay.show();
        }
    }

    /**
     * Clears stored filter values for every table filter of the active project, then the filter
     * and scanner values on each form table info row. An SQL failure is logged and the row
     * clearing still runs.
     */
    protected void removeFilters() {
        Log.d("myLogs", "removeFilters");
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            int projectId = project.getIntValue("project_id");
            // The project id is formatted as an integer with Locale.US so the digits stay ASCII.
            String q = String.format(Locale.US, "Update ProjectFormTableFilter set FieldValue=null, child_field_id=null\n" +
                    "where project_id=%d", projectId);
            try {
                Components.sharedProject().getDatabase().executeSQL(q);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            cleatTableInfoFiltersAndScanner(projectId);
        }
    }

    /**
     * Each row is saved twice, once after clearing FilterValues and once after clearing
     * ScannerValue.
     */
    private void cleatTableInfoFiltersAndScanner(int projectId) {
        List<DBBase> listFormTableInfo = Components.sharedProject().getDatabaseHelper().findFormTableInfo(projectId);
        for (DBBase formTableInfo : listFormTableInfo) {
            cleatFilterAndScanner(formTableInfo);
        }
    }

    private void cleatFilterAndScanner(DBBase formTableInfo) {
        cleatTableInfoFilter(formTableInfo);
        cleatTableInfoScanner(formTableInfo);
    }

    private void cleatTableInfoFilter(DBBase formTableInfo) {
        formTableInfo.setStringValue("FilterValues", null);
        formTableInfo.save();
    }

    private void cleatTableInfoScanner(DBBase formTableInfo) {
        formTableInfo.setStringValue("ScannerValue", null);
        formTableInfo.save();
    }

    /**
     * Resets filters and the row-highlight preferences before loading the preview.
     */
    protected void openFormPreviewDialog(final int form_id, final int StatusId) {
        Log.d("myLogs", "openFormPreviewDialog");
        removeFilters();
        PreferencesData.setCheckAllRowsCompletionTask(false);
        PreferencesData.setShowAllRowsHighlight(false);
        // The lock and the null check on m_formPreviewDialog keep a second tap from starting a
        // second preview while one is loading or showing; every error path sets the field back to
        // null so a later tap can proceed.
        synchronized (this) {
            if (m_formPreviewDialog == null) {
                m_formPreviewDialog = new FormPreviewDialog();
                final Project project = Components.sharedProject().getUserManager().getActiveProject();

                if (project == null) return;
                // Role id 6 is treated as merchandiser here; such a user viewing a status 9 form
                // in a project with allowMobChangeAnketa 0 gets a view-only preview.
                m_isMerchandiser = project.getIntValue("roleId") == 6;
                if (m_isMerchandiser) {
                    ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), form_id);
                    if (form != null && form.getIntValue("StatusId") == 9 && Components.sharedProject().getUserManager().getActiveProject().getIntValue("allowMobChangeAnketa") == 0) {
                        m_formPreviewDialog.setOnlyShow(true);
                    }
                }
                final boolean updateFormPreview = FormCursorGenerator.isUpdateFormPreview(form_id);
                // Merchandisers open the preview straight from local data. Other roles, and any
                // role whose form lacks local data, first reload data behind the receiving dialog.
                if (isOpenForm(project, form_id, updateFormPreview)) {
                    Log.d("myLogs", "openFormPreviewDialog_1");
                    if (m_isMerchandiser) {
                        openFormPreviewDialogDirect(form_id, StatusId);
                    } else {
                        showDataReceivingDialog();
                        loadFormPreview(form_id, StatusId, updateFormPreview);
                    }
                } else {
                    Log.d("myLogs", "openFormPreviewDialog_2");
                    showDataReceivingDialog();
                    loadFormPreview(form_id, StatusId, updateFormPreview);
                }
            }
        }

    }

    /**
     * Merchandisers always pass. Other roles pass only when the form manager reports a field list
     * and the database already holds values for this form.
     */
    private boolean isOpenForm(Project project, int form_id, boolean updateFormPreview) {
        if (m_isMerchandiser) {
            return true;
        }
        Log.d("myLogs", "isOpenForm_not_merch_" + updateFormPreview);
        if (Components.sharedProject().getFormManager().hasFieldList(updateFormPreview, project)) {
            if (Components.sharedProject().getDatabaseHelper().hasValuesForForm(project.getIntValue("project_id"), form_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A preview that needs updating refreshes the form definitions first; otherwise only the
     * form's values are fetched.
     */
    private void loadFormPreview(int form_id, int StatusId, boolean updateFormPreview) {
        Log.d("myLogs", "PFWDBA_loadFormPreview");
        if (updateFormPreview) {
            refresh(form_id, StatusId);
        } else {
            updateValuesForFormInBackground(form_id, StatusId);
        }
    }

    public void refresh(int form_id, int StatusId) {
        Log.d("myLogs", "PFWDBA_refresh");
        // After the forms are updated, values are fetched with updateFormPreview true. On error
        // the dialog field is cleared so another preview can be requested.
        Components.sharedProject().getFormManager().updateFormsInBackground(true, true, new CommandSender.Result() {
            @Override
            public void OnResult(Object o) {
                updateValuesForFormInBackground(true, form_id, StatusId);
            }

            @Override
            public void OnError(Exception e) {
                hideDialog();
                Log.e(TAG, e.getMessage(), e);
                checkException(e);
                AppLog.writeErrorToLog(e);
                m_formPreviewDialog = null;
            }
        });
    }

    private void updateValuesForFormInBackground(int form_id, int statusId) {
        updateValuesForFormInBackground(false, form_id, statusId);
    }

    private void updateValuesForFormInBackground(boolean updateFormPreview, int form_id, int statusId) {
        Log.d(TAG, "ProjectFormsWorkDayBaseActivity_updateValuesForFormInBackground");
        Components.sharedProject().getFormManager().updateValuesForFormInBackground(updateFormPreview, form_id, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                hideDialog();
                // Non-merchandiser users send logs first when they are due; the preview opens only
                // if that succeeds.
                if (!Components.sharedProject().getDatabaseHelper().isMerchandaser()) {
                    sendLogsOnlineIfNeed(new CommandSender.Result() {
                        @Override
                        public void OnResult(Object data) {
                            openFormPreviewDialogDirect(form_id, statusId);
                        }

                        @Override
                        public void OnError(Exception ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                            m_formPreviewDialog = null;
                            checkException(ex);
                        }
                    });
                } else {
                    openFormPreviewDialogDirect(form_id, statusId);
                }
            }

            @Override
            public void OnError(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                Log.d(TAG, "ERROR_THIS_HANDLE");
                checkExceptionAndHideDialog(ex);
                AppLog.writeErrorToLog(ex);
                m_formPreviewDialog = null;
            }

        });
    }

    private void sendLogsOnlineIfNeed(CommandSender.Result result) {
        final User user = Components.sharedProject().getUserManager().getActiveUser();
        // Elapsed time since the last log upload is turned into whole hours by integer division;
        // 90,000,000 ms gives 25. A stored value of 0 yields a very large count, so logs are sent.
        long last_sync = user.getLongValue("lastSyncLogFile");
        long diff = System.currentTimeMillis() - last_sync;
        Log.d(TAG, "diff_" + diff / 1000 / 60 / 60);
        long hours = diff / 1000 / 60 / 60;
        if (hours > Constants.INTERVAL_SENDING_ONLINE_ROLE_LOGS_HOURS) {
            showDataReceivingDialog(getString(R.string.sending_data), getString(R.string.sending_logs));

            // The upload runs on a new single-thread executor; results and UI work go back to the
            // main thread through a Handler on the main looper.
            ExecutorService executors = Executors.newSingleThreadExecutor();
            // подключаем Handler
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

            executors.execute(() -> {
                try {
                    Components.sharedProject().getServerManager().sendLog();
                    handler.post(() -> {
                        hideDialog();
                        // The upload time is recorded only after a successful send, so a failure
                        // leaves the logs due next time.
                        user.setLongValue("lastSyncLogFile", System.currentTimeMillis());
                        user.save();
                        try {
                            result.OnResult(true);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    handler.post(() -> {
                        hideDialog();
                        result.OnError(e);
                    });
                }
            });
        } else {
            try {
                result.OnResult(true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private boolean isOpeningFormAllowed(int StatusId) {
        Project project = getActiveProject();
        if (project == null) {
            return false;
        }

        // The work-day rule passes when the day is active, the status id is not 1, the setting is
        // off, the project allows filling out of the work day, or the project's work-day setting
        // is 0. Location permission is also required unless disableLocationPermission is 1.
        boolean fillOut = project.getIntValue("fillAnketsOutWorkDay") == 1;
        boolean workDayNotActive = project.getIntValue("workDaySettingIsActive") == 0;
        boolean disable = project.getIntValue("disableLocationPermission") == 1;
        boolean settingIsActive = Components.sharedProject().getDatabaseHelper().workDaySettingIsActive();
        // For example status 1 with the day not started and every setting requiring a day fails,
        // and the caller offers to start the day instead.
        return (!disable ?
                ((Components.sharedProject().getWorkManager().isWorkDayActive() || StatusId != 1 || !settingIsActive || fillOut || workDayNotActive) && isLocationPermission())
                :
                ((Components.sharedProject().getWorkManager().isWorkDayActive() || StatusId != 1 || !settingIsActive || fillOut || workDayNotActive))
        );
    }

    void openFormPreviewDialogDirect(final int form_id, final int StatusId) {
        openDialog(() -> {
            // Reuses the dialog created by openFormPreviewDialog, which may carry the view-only
            // flag.
            if (m_formPreviewDialog == null)
                m_formPreviewDialog = new FormPreviewDialog();

            m_formPreviewDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            m_formPreviewDialog.setDelegate(new FormPreviewDialog.FormPreviewDialogDelegate() {
                @Override
                public void OnOpenForm() {
                    Log.d(TAG, "XCV_" + PreferencesData.getSyncProjectDate());
                    // Blocks opening when the phone time disagrees with the project sync date; the
                    // allowed tolerance passed is 12 for merchandisers and 2 for other roles.
                    if (m_isMerchandiser) {
                        if (PreferencesData.localPhoneTimeInvalid(PreferencesData.getSyncProjectDate(), 12)) {
                            m_formPreviewDialog = null;
                            showAlertTimeSyncProblem();
                            return;
                        }
                    } else {
                        if (PreferencesData.localPhoneTimeInvalid(PreferencesData.getSyncProjectDate(), 2)) {
                            m_formPreviewDialog = null;
                            showAlertTimeSyncProblem();
                            return;
                        }
                    }


                    if (blackoutView != null) {
                        blackoutView.setVisibility(View.VISIBLE);
                    }
                    PreferencesData.clearOpenedRows();
                    // Temporary tables are filled and the dialog field cleared before the
                    // permission checks, so a new preview can be opened even when this form does
                    // not open.
                    fillTempTables(form_id);
                    m_formPreviewDialog = null;

                    if (isOpeningFormAllowed(StatusId)) {
                        // Opens the form only when checkLocationPermission allows it.
                        if (checkLocationPermission()) {
                            openForm(form_id);
                        }
                    } else {
                        startWorkDayAlert();
                    }
                    // Hidden again right after openForm returns; openFormHandle shows the overlay
                    // while the form activity starts.
                    if (blackoutView != null) {
                        blackoutView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void OnClose() {
                    m_formPreviewDialog = null;
                }
            });
            m_formPreviewDialog.setFormId(form_id);
            try {
                m_formPreviewDialog.show(getSupportFragmentManager(), "popup_dialog");
                // Any failure in showing is ignored, so m_formPreviewDialog can stay set without a
                // visible dialog.
                m_formPreviewDialog.setCancelable(false);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Code 0 starts the day and then opens the remembered form; without location permission both
     * pending flags are set instead. Any other code does nothing.
     */
    private void startWorkDayAlert() {
        showAlert(getString(R.string.start_working_day_question), null, getString(R.string.cancel), getString(R.string.yes), code -> {
            if (code == 0) {
                if (isLocationPermission(RequestCode.FORM_LOCATION)) {
                    startDayAndOpenForm();
                } else {
                    m_bNeedToStartDay = true;
                    m_bNeedToOpenForm = true;
                }
            }
        });
    }

    /**
     * Left empty: this screen has no map to update.
     */
    @Override
    void updateMap() {

    }
}
