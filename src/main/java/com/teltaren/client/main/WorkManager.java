/*
 * Keeps the user's work day and its pauses in step between the server and the local database, and
 * tells the rest of the app when the day starts or stops. Each start, end or pause action first
 * calls the server on a new thread. On success it writes or closes the matching local WorkDay or
 * WorkDayPause row, then passes the caller's callback to runInMain or runInMainError. Every local
 * lookup keys on the active user's userId and on rows with active=1, so nearly every method needs
 * an active user and an active project. checkStartDay rebuilds or closes the local day from the
 * server's answer, and startService and stopService raise the StarterServiceEvent, broadcast
 * signals and WorkService starts that other components react to.
 */
package com.teltaren.client.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.data.StarterServiceEvent;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.db.coredata.UserLocation;
import com.teltaren.client.main.db.coredata.WorkDay;
import com.teltaren.client.main.db.coredata.WorkDayPause;
import com.teltaren.client.main.exceptions.OException;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.main.services.WorkService;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.Function;
import com.teltaren.client.util.UtilKt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Only one active WorkDay per user is expected: every lookup below takes rows.get(0) from the
 * active=1 query and ignores any further rows.
 */
public class WorkManager extends BaseManager {

    private final static String TAG = "WorkManager";

    /**
     * Holds the most recent start, end or pause thread. Each background call replaces it without
     * joining the previous thread, so two quick calls can run side by side.
     */
    Thread m_workHandle = null;
    /**
     * Thread started by checkStartDay for the server's day-state query. It is reassigned on each
     * call.
     */
    Thread m_checkHandle = null;
    Location m_location = null;

    /**
     * Set to true by startService and to false by stopService.
     */
    Boolean m_isActiveService = false;

    public boolean inTransaction() {

        // Reports whether the shared database connection is inside a transaction. Any exception
        // while checking is logged and also reported as true.
        try {
            if (Components.sharedProject().getDatabase().findDB().inTransaction())
                return true;

            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return true;
        }

    }

    /**
     * Returns true only if there is an active user and a local WorkDay row with active=1 for that
     * user. For most roles the server-side work-day setting must also be on.
     */
    public Boolean isWorkDayActive() {

        User u = Components.sharedProject().getUserManager().getActiveUser();
        if (u == null) {
            return false;
        }

        Project p = Components.sharedProject().getUserManager().getActiveProject();
        if (p != null) {
            int roleId = p.getIntValue("roleId");
            // Role 7, and roles for which isRoleNotClientManager is false, skip the setting check
            // and rely on the local row alone. With no active project the setting is not checked
            // either.
            if ((roleId != 7) && Constants.isRoleNotClientManager(roleId)) {
                if (!Components.sharedProject().getDatabaseHelper().workDaySettingIsActive())
                    return false;
            }
        }

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'", u.getStringValue("userId")), null);
        return !rows.isEmpty();
    }

    /**
     * Returns true when the active day has a pause row whose start is set and whose end is still
     * null, which is the same open-pause condition stopPause closes.
     */
    public Boolean isWorkDayPaused() {

        if (isWorkDayActive()) {
            User u = Components.sharedProject().getUserManager().getActiveUser();
            if (u == null) {
                return false;
            }

            Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'",
                    u.getStringValue("userId")), null);
            if (!rows.isEmpty()) {
                int workDayId = rows.get(0).getIntValue("workDayId");
                // Locale.US is passed because %d with some locales can print non-ASCII
                // digits or grouping, which would break the SQL literal.
                Vector<DBBase> pauses = Components.sharedProject().getDatabase().find("WorkDayPause", String.format(Locale.US, "workDayId=%d and start is not null and end is null", workDayId), null);
                return !pauses.isEmpty();
            }
        }
        return false;
    }

    /**
     * Despite the name, this returns true when permissions or location providers are lacking. It
     * is false only when location access is not reported as missing and GPS is on and, in
     * release builds, the network provider is on too.
     */
    public Boolean hasNeedPermissions() {
        // Starts as true so that a missing location grant returns true without touching
        // LocationManager.
        boolean isNoPermission = true;
        if (!Constants.isLocationNotGranted(OApplication.getAppContext())) {
            LocationManager lm = (LocationManager) OApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled;
            boolean network_enabled;

            if (lm != null) {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } else {
                // With no LocationManager both providers count as enabled, so only the permission
                // check can make the result true.
                gps_enabled = true;
                network_enabled = true;
            }

            boolean isDebug = (0 != (OApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            // For example, a debuggable build with network off and GPS on gives (false && ...) ||
            // false = false, while the same state in a release build gives true. GPS off always
            // gives true.
            isNoPermission = (!network_enabled && !isDebug) || !gps_enabled;
        }

        return isNoPermission;
    }

    /**
     * Returns the first finished day for the user from a query ordered by end, or null when there
     * is no user or no finished day.
     */
    public WorkDay getLastWorkDay() {
        User u = Components.sharedProject().getUserManager().getActiveUser();
        if (u == null) {
            return null;
        }

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("end is not null and userId='%s'",
                u.getStringValue("userId")), null, "end", true);
        if (!rows.isEmpty()) {
            return (WorkDay) rows.get(0);
        }
        return null;
    }

    /**
     * Returns the user's active day row, or null, without the role and setting checks that
     * isWorkDayActive applies.
     */
    public WorkDay getWorkDay() {
        User u = Components.sharedProject().getUserManager().getActiveUser();
        if (u == null) {
            return null;
        }

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'",
                u.getStringValue("userId")), null);
        if (!rows.isEmpty()) {
            return (WorkDay) rows.get(0);
        }
        return null;
    }

    /**
     * Returns the active day's start as epoch milliseconds, or -1 when there is no user or no
     * active day.
     */
    public long getWorkDayStartTimestamp() {
        User u = Components.sharedProject().getUserManager().getActiveUser();
        if (u == null) {
            return -1;
        }

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'", u.getStringValue("userId")), null);
        if (!rows.isEmpty()) {
            Date startDate = rows.get(0).getDateValue("start");
            return startDate.getTime();
        }
        return -1;
    }

    /**
     * Returns the seconds elapsed since the active day's start, truncated. For example, a start of
     * 10:00:00.000 with now at 10:01:30.400 gives 90400 ms, then 90. It returns -1 when there is
     * no user or no active day.
     */
    public int workDayDuration() {
        User u = Components.sharedProject().getUserManager().getActiveUser();
        if (u == null) {
            return -1;
        }

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'", u.getStringValue("userId")), null);
        if (!rows.isEmpty()) {
            Date startDate = rows.get(0).getDateValue("start");
            Date now = new Date();

            long diff = now.getTime() - startDate.getTime();
            diff = diff / 1000;

            return (int) diff;
        }
        return -1;
    }

    /**
     * Resumes only when isWorkDayActive passes, so a day blocked by the server-side setting is not
     * resumed even if a local row exists.
     */
    public void tryResume() {
        if (isWorkDayActive()) {
            AppLog.writeToLog(TAG, "tryResume(): startService()");
            startService();
        }
    }

    public void setLocation(Location location) {
        this.m_location = location;
    }

    /**
     * True when either the server-side setting or the local active day says a day is running. It
     * is used to decide whether the server must be asked.
     */
    public boolean isCheckStartDay() {
        boolean isRealStartedDay = Components.sharedProject().getDatabaseHelper().workDaySettingIsActive();
        boolean isLocalStartedDay = Components.sharedProject().getWorkManager().isWorkDayActive();
        return isRealStartedDay || isLocalStartedDay;
    }

    /**
     * When a day may be running, asks the server on a new thread and repairs local state from the
     * answer. Otherwise it goes straight to the permission prompt and startService.
     */
    public void checkStartDay() {

        if (isCheckStartDay()) {
            m_checkHandle = new Thread(() -> checkWorkDay(new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {

                    JSONObject o = (JSONObject) data;
                    try {
                        boolean started = o.getBoolean("Started");
                        // The server's Started flag is stored before any local change, so the
                        // preference follows the server even if the rest of this block throws.
                        PreferencesData.setWorkDayStarted(started);
                        if (started) {
                            // force resume day
                            if (!isWorkDayActive()) {

                                Date startDate = DBBase.dateFromString(o.getString("StartedAt"));

                                User u = Components.sharedProject().getUserManager().getActiveUser();
                                String userId =  u.getStringValue("userId");

                                WorkDay workDay = (WorkDay) Components.sharedProject().getDatabase().addItem("WorkDay");
                                workDay.setDateValue("start", startDate);
                                workDay.setIntValue("active", 1);
                                workDay.setStringValue("userId", userId);
                                workDay.setIntValue("workDayId", o.getInt("WorkDayId"));
                                workDay.save();

                                AppLog.writeToLog(TAG, "checkStartDay(): startService()");
                                // No startService call is made directly here; initLocationUpdate
                                // performs it after asking for location permissions.
                                sendNotificationUpdateState();
                                initLocationUpdate();
                            }
                        } else {
                            // A server answer of not started closes any local active day without
                            // another server call.
                            doLocalFinishWorkDay();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    // The connection is closed after the answer has been handled, whether or not
                    // handling succeeded.
                    if (Constants.CLOSE_CONNECTION) {
                        Components.sharedProject().getServerManager().closeConnect();
                    }
                }

                @Override
                public void OnError(Exception error) {
                }
            }));
            m_checkHandle.start();
        } else {
            initLocationUpdate();
        }
    }

    /**
     * Closes the day locally only: it clears the started flag, posts StarterServiceEvent(false),
     * stamps end with the current time including milliseconds, then stops the service and notifies
     * listeners. It needs an active user.
     */
    public void doLocalFinishWorkDay() {
        Log.d("myLogs", "doLocalFinishWorkDay");
        AppLog.writeToLog("INFO", "doLocalFinishWorkDay");

        PreferencesData.setWorkDayStarted(false);
        EventBus.getDefault().post(new StarterServiceEvent(false));

        User u = Components.sharedProject().getUserManager().getActiveUser();
        String userId = u.getStringValue("userId");

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'",
                userId), null);
        if (!rows.isEmpty()) {
            WorkDay workDay = (WorkDay) rows.get(0);
            workDay.setDateValue("end", new Date());
            workDay.setIntValue("active", 0);
            workDay.save();
        }

        stopService();
        sendNotificationUpdateState();
    }

    /**
     * Broadcasts the permission request before startService, so listeners are asked for location
     * access before the day is flagged as started.
     */
    private void initLocationUpdate() {
        Log.d("myLogs", "initLocationUpdate");
        sendAskLocationPermissions();
        startService();
    }

    private void checkWorkDay(CommandSender.Result result) {
        Components.sharedProject().getServerManager().checkStartDay(Components.sharedProject().getUserManager().token(), result);
    }


    /**
     * Calls OnBeforeStart on the caller's thread before the worker starts. The server call and the
     * local save both run on m_workHandle.
     */
    public void startWorkDayInBackground(String time, CommandSender.ResultEx result) {

        result.OnBeforeStart();
        m_workHandle = new Thread(() -> startWorkDay(time, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                try {
                    // The local row is written only after the server has accepted the start. If
                    // the save throws, the caller gets the error even though the server has
                    // already started the day.
                    startWorkDay(data);

                    if (Constants.CLOSE_CONNECTION) {
                        Components.sharedProject().getServerManager().closeConnect();
                    }

                    runInMain(result);
                } catch (Exception e) {

                    AppLog.writeErrorToLog(e);

                    Log.e(TAG, e.getMessage(), e);
                    runInMainError(e, result);
                }
            }

            @Override
            public void OnError(Exception error) {
                runInMainError(error, result);
            }
        }));
        m_workHandle.start();
    }


    /**
     * Sends the device's time-zone offset from UtilKt with the caller's time value and the user
     * token.
     */
    void startWorkDay(String time, CommandSender.Result result) {
        int offset = UtilKt.getTimeZoneOffset();
        Components.sharedProject().getServerManager().startWorkDay(Components.sharedProject().getUserManager().token(), offset, time, result);
    }

    /**
     * Builds the local day from the server reply. Only WorkDayId is read from the reply; the start
     * time comes from the device clock through getNow.
     */
    void startWorkDay(Object data) throws Exception {

        JSONObject o = (JSONObject) data;

        User u = Components.sharedProject().getUserManager().getActiveUser();
        String userId = u.getStringValue("userId");

        WorkDay workDay = (WorkDay) Components.sharedProject().getDatabase().addItem("WorkDay");

        // The server-assigned id is kept as workDayId so that pauses and locations can later be
        // tied to this day.
        int workDayId = o.getInt("WorkDayId");

        workDay.setDateValue("start", getNow());
        workDay.setIntValue("active", 1);
        workDay.setStringValue("userId", userId);
        workDay.setIntValue("workDayId", workDayId);
        workDay.save();

        // Resets the notification bookkeeping so the new day starts with status 0.
        Components.sharedProject().getPreferences().putInt("notification_date", (int) new Date().getTime());
        Components.sharedProject().getPreferences().putInt("notification_status", 0);

        AppLog.writeToLog(TAG, "startWorkDay(Object data): startService()");

        // очистить локейшены
        UserLocation.cleaningOld(workDayId);
        // The same new workDayId is passed to each cleanup, after the new row has been saved.
        WorkDay.cleaningOld(workDayId);
        WorkDayPause.cleaningOld(workDayId);

        PreferencesData.setWorkDayStarted(true);
        startService();
    }


    /**
     * Formats the current time to whole seconds and parses it back, which drops milliseconds. For
     * example, 12:00:00.750 becomes 12:00:00.000. Any parse failure propagates to the caller.
     */
    Date getNow() throws Exception {
        Log.d("myLogs", "getNow");
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        String result = formatter.format(new Date());
        return formatter.parse(result);
    }

    /**
     * Convenience overload that closes the day locally without a server save. Only success reaches
     * the given Function; errors and the before-start hook are ignored.
     */
    public void endWorkDayInBackground(Function result) {
        endWorkDayInBackground(true, "", new CommandSender.ResultEx() {
            @Override
            public void OnResult(Object data) {
                result.invoke();
            }

            @Override
            public void OnError(Exception error) {

            }

            @Override
            public void OnBeforeStart() {

            }
        });
    }

    /**
     * Overload that always saves to the server, sending the user's comment with the final
     * locations.
     */
    public void endWorkDayInBackground(String comment, CommandSender.ResultEx result) {
        endWorkDayInBackground(false, comment, result);
    }

    /**
     * skipSave=true skips the server call entirely; the day is then closed here only.
     */
    public void endWorkDayInBackground(boolean skipSave, String comment, CommandSender.ResultEx result) {

        // Called on the caller's thread before the worker thread is created.
        result.OnBeforeStart();

        m_workHandle = new Thread(() -> endWorkDay(skipSave, comment, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                try {
                    // Closes the local day only after the save or skip path has reported success.
                    // It throws if no active day row exists.
                    endWorkDay();

                    if (Constants.CLOSE_CONNECTION) {
                        Components.sharedProject().getServerManager().closeConnect();
                    }

                    runInMain(result);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);

                    Log.e(TAG, e.getMessage(), e);
                    runInMainError(e, result);
                }
            }

            @Override
            public void OnError(Exception error) {
                // A server status of work_day_not_started, compared without case, counts as
                // success: the local day is still closed and the caller gets OnResult. Any other
                // error is passed on unchanged.
                if (error instanceof OException && (((OException) error).getStatusCode().equalsIgnoreCase("work_day_not_started"))) {
                    try {
                        endWorkDay();
                        runInMain(result);
                    } catch (Exception e) {
                        runInMainError(e, result);
                    }
                    return;
                }
                runInMainError(error, result);
            }
        }));
        m_workHandle.start();
    }

    /**
     * With skipSave=false, sends the final location batch with the comment and the closing flag
     * set to true. Otherwise it invokes the callback's OnResult directly on this worker thread and
     * routes any exception it throws to OnError.
     */
    void endWorkDay(boolean skipSave, String comment, CommandSender.Result result) {
        if (!skipSave) {
            Components.sharedProject().getServerManager().saveLocations(true, comment, result);
        } else {
            try {
                result.OnResult(null);
            } catch (Exception e) {
                result.OnError(e);
            }
        }
        // stopService runs once the save call or the direct callback returns, whatever the result.
        // This sends WorkService its last-save request even when the day fails to close.
        stopService();
    }

    /**
     * Clears the started flag and posts StarterServiceEvent(false) before looking up the row, so
     * these signals are sent even when the method then throws because no active day exists.
     */
    void endWorkDay() throws Exception {

        PreferencesData.setWorkDayStarted(false);
        EventBus.getDefault().post(new StarterServiceEvent(false));

        User u = Components.sharedProject().getUserManager().getActiveUser();
        String userId = u.getStringValue("userId");

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'", userId), null);
        if (!rows.isEmpty()) {
            WorkDay workDay = (WorkDay) rows.get(0);
            // The end time uses getNow, so it has whole-second precision like the start time set
            // in startWorkDay.
            workDay.setDateValue("end", getNow());
            workDay.setIntValue("active", 0);
            workDay.save();
        } else {
            throw new Exception(OApplication.getAppContext().getString(R.string.working_day_not_found));
        }
    }

    void sendNotificationUpdateState() {
        // Posting through a Handler on the main looper lets worker threads, such as the
        // checkStartDay thread, send the broadcast safely.
        Handler handler = new Handler(OApplication.getAppContext().getMainLooper());
        handler.post(() -> {
            Intent intent = new Intent("didWorkDayUpdatedFromNotification");
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
        });
    }

    /**
     * Sends the askLocationPermissions local broadcast on the main thread, again through a
     * main-looper Handler.
     */
    void sendAskLocationPermissions() {
        Handler handler = new Handler(OApplication.getAppContext().getMainLooper());
        handler.post(() -> {
            Intent intent = new Intent("askLocationPermissions");
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
        });
    }

    /**
     * Does not start WorkService itself: it only sets the started flag, posts
     * StarterServiceEvent(true) and records the service as active.
     */
    private void startService() {
        PreferencesData.setWorkDayStarted(true);
        EventBus.getDefault().post(new StarterServiceEvent(true));
        m_isActiveService = true;
    }

    /**
     * Starts WorkService with lastSaveLocation=true instead of stopping it. From API 26
     * startForegroundService is required for this start, and the service must then call
     * startForeground soon after.
     */
    private void stopService() {
        m_isActiveService = false;
        Intent serviceIntent = new Intent(OApplication.getAppContext(), WorkService.class);
        serviceIntent.putExtra("lastSaveLocation", true);
        if (Build.VERSION.SDK_INT >= 26) {
            OApplication.getAppContext().startForegroundService(serviceIntent);
        } else {
            OApplication.getAppContext().startService(serviceIntent);
        }
    }

    /**
     * Same pattern as startWorkDayInBackground, except that this plain Result has no OnBeforeStart
     * hook.
     */
    public void startPauseInBackground(final CommandSender.Result result) {
        m_workHandle = new Thread(() -> {
            startPause(new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {
                    try {
                        // The pause row is stored locally only after the server has returned its
                        // WorkDayBreakId.
                        startPause(data);

                        if (Constants.CLOSE_CONNECTION) {
                            Components.sharedProject().getServerManager().closeConnect();
                        }

                        runInMain(result);
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(e);

                        Log.e(TAG, e.getMessage(), e);
                        runInMainError(e, result);
                    }
                }

                @Override
                public void OnError(Exception error) {
                    runInMainError(error, result);
                }
            });
        });
        m_workHandle.start();
    }

    /**
     * Closes the pause on the server first, then closes the open local pause row.
     */
    public void stopPauseInBackground(final CommandSender.Result result) {
        m_workHandle = new Thread(() -> {
            stopPause(new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {
                    try {
                        stopPause();

                        if (Constants.CLOSE_CONNECTION) {
                            Components.sharedProject().getServerManager().closeConnect();
                        }

                        runInMain(result);
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(e);

                        Log.e(TAG, e.getMessage(), e);
                        runInMainError(e, result);
                    }
                }

                @Override
                public void OnError(Exception error) {
                    runInMainError(error, result);
                }
            });
        });
        m_workHandle.start();
    }

    /**
     * The pause start and stop requests both send the device's current time-zone offset with the
     * user token.
     */
    public void startPause(final CommandSender.Result result) {
        int offset = UtilKt.getTimeZoneOffset();
        Components.sharedProject().getServerManager().startPause(Components.sharedProject().getUserManager().token(), offset, result);
    }

    public void stopPause(final CommandSender.Result result) {
        int offset = UtilKt.getTimeZoneOffset();
        Components.sharedProject().getServerManager().stopPause(Components.sharedProject().getUserManager().token(), offset, result);
    }

    /**
     * Needs an active user and an active local day, and throws if there is no day. The new pause
     * gets the day's workDayId, the server's WorkDayBreakId and a start time from getNow.
     */
    void startPause(Object data) throws Exception {
        JSONObject o = (JSONObject) data;

        String userId = Components.sharedProject().getUserManager().getActiveUser().getStringValue("userId");

        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'", userId), null);
        if (rows.isEmpty()) {
            throw new Exception(OApplication.getAppContext().getString(R.string.working_day_not_found));
        }

        int workDayId = rows.get(0).getIntValue("workDayId");
        int workDayBreakId = o.getInt("WorkDayBreakId");

        WorkDayPause workDayPause = (WorkDayPause) Components.sharedProject().getDatabase().addItem("WorkDayPause");
        workDayPause.setDateValue("start", getNow());
        workDayPause.setStringValue("userId", userId);
        workDayPause.setIntValue("workDayId", workDayId);
        workDayPause.setIntValue("workDayBreakId", workDayBreakId);
        workDayPause.save();
    }

    /**
     * Closes only the first open pause for the active day. If no open pause exists it returns
     * without error, so a repeated stop is harmless locally.
     */
    void stopPause() throws Exception {
        String userId = Components.sharedProject().getUserManager().getActiveUser().getStringValue("userId");
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("WorkDay", String.format("active=1 and userId='%s'", userId), null);
        if (rows.isEmpty()) {
            throw new Exception(OApplication.getAppContext().getString(R.string.working_day_not_found));
        }

        int workDayId = rows.get(0).getIntValue("workDayId");

        Vector<DBBase> pauseRows = Components.sharedProject().getDatabase().find("WorkDayPause", String.format(Locale.US, "workDayId=%d and start is not null and end is null", workDayId), null);
        if (!pauseRows.isEmpty()) {
            WorkDayPause workDayPause = (WorkDayPause) pauseRows.get(0);
            workDayPause.setDateValue("end", getNow());
            workDayPause.save();
        }
    }
}
