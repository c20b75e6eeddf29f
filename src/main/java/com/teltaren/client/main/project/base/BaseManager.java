/*
 * Shared helpers for manager classes: posting status broadcasts to the UI, copying JSON fields
 * into DBBase records, and delivering results or errors to CommandSender.Result callbacks. The
 * m_exception field links the error paths. handleError stores a failure, and while it is set,
 * postAction and postActionInBackground send that stored error instead of the result. Callers must
 * clear it with resetError or clearException before reusing the manager. runInMain and
 * runInMainError post callbacks to the main looper when the background manager reports active, and
 * otherwise hand them to that manager.
 */
package com.teltaren.client.main.project.base;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.server.CommandSender;

import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseManager {

    private static final String TAG = BaseManager.class.getSimpleName();

    /**
     * Last error recorded by handleError, where null means no failure is pending. Nothing here
     * clears it automatically, so it stays set across later calls until resetError or
     * clearException runs.
     */
    protected Exception m_exception = null;

    protected void resetError() {
        m_exception = null;
    }

    public void clearException() {
        m_exception = null;
    }

    /**
     * The intent is built inside a runnable posted to the main looper, so this may be called from
     * any thread. The broadcast carries only the "status" extra, and an exception while sending is
     * logged rather than thrown to the caller.
     */
    public void sendStatus(String text) {
        Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
        Runnable myRunnable = () -> {
            try {
                Intent intent = new Intent("updateTextMessage");
                intent.putExtra("status", text);
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Also sends the steps, duration and index extras, so a receiver can show progress such as
     * index 2 of 5 steps.
     */
    public void sendStatus(String text, int duration, int index, int steps) {
        Log.i("TAG", "sendStatus: " + text + " duration: " + duration + " index: " + index + " steps: " + steps);
        Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
        Runnable myRunnable = () -> {
            try {
                Intent intent = new Intent("updateTextMessage");
                intent.putExtra("status", text);
                intent.putExtra("steps", steps);
                intent.putExtra("duration", duration);
                intent.putExtra("index", index);
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Copies every key of data into object, choosing a setter from the JSON value's runtime type.
     * Boolean becomes 1 or 0, Integer is stored as an int, and a String is parsed according to
     * object.getType(key). Values of any other type are skipped, as are strings whose type code
     * has no case below. A string that the chosen getter cannot parse throws JSONException, which
     * stops the copy with the earlier keys already set.
     */
    protected void copyObject(JSONObject data, DBBase object) throws JSONException {
        Iterator<String> iter = data.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = data.get(key);
            if (value instanceof Boolean) {
                object.setIntValue(key, data.getBoolean(key) ? 1 : 0);
            } else if (value instanceof Integer) {
                object.setIntValue(key, data.getInt(key));
            } else if (value instanceof String) {
                // string values are converted according to the field type of the target object
                switch (object.getType(key)) {
                    // Codes 1 and 4 both store an int, and getInt turns a numeric string such as
                    // "42" into 42.
                    case 1: {
                        object.setIntValue(key, data.getInt(key));
                        break;
                    }
                    case 4: {
                        object.setIntValue(key, data.getInt(key));
                        break;
                    }
                    case 2: {
                        object.setStringValue(key, data.getString(key));
                        break;
                    }
                    // The string is read as a double and narrowed to float, so "1.5" is stored as
                    // 1.5f.
                    case 5: {
                        object.setFloatValue(key, (float) data.getDouble(key));
                        break;
                    }
                    // Parsed with getLong, so a value beyond the int range is read in full.
                    case 8: {
                        object.setLongValue(key, data.getLong(key));
                        break;
                    }
                    case 3: {
                        object.setDateValue(key, DBBase.dateFromString(data.getString(key)));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores ex before notifying, so later postAction calls on this manager also report it. The
     * semaphore is released first so a thread blocked on it resumes, and then OnError runs on the
     * calling thread.
     */
    protected void handleError(final Semaphore sem, final CommandSender.Result runAfterWork, Exception ex) {
        m_exception = ex;
        if (sem != null)
            sem.release();
        if (runAfterWork != null)
            runAfterWork.OnError(ex);
    }


    /**
     * Success counterpart of handleError: it wakes the waiting thread, then calls OnResult with
     * null and leaves m_exception as it is. An exception from OnResult propagates to the caller.
     */
    protected void release(final Semaphore sem, final CommandSender.Result runAfterWork) throws Exception {
        if (sem != null)
            sem.release();
        if (runAfterWork != null)
            runAfterWork.OnResult(null);
    }

    /**
     * Delivers on the current thread, not the main looper, and a pending m_exception wins over
     * JSON. If OnResult throws, the error is logged and passed to OnError of the same callback.
     * runAfterWork is dereferenced without a null check.
     */
    protected void postActionInBackground(final String JSON, final CommandSender.Result runAfterWork) {
        if (m_exception != null) {
            runAfterWork.OnError(m_exception);
            return;
        }
        try {
            runAfterWork.OnResult(JSON);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            runAfterWork.OnError(e);
        }
    }

    protected void postAction(CommandSender.Result runAfterWork) {
        postAction(runAfterWork, null);
    }

    /**
     * Routes a pending error through runInMainError, and otherwise passes obj as the result
     * through runInMain.
     */
    protected void postAction(CommandSender.Result runAfterWork, Object obj) {
        if (m_exception != null) {
            runInMainError(m_exception, runAfterWork);
            return;
        }
        try {
            runInMain(runAfterWork, obj);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            runInMainError(m_exception, runAfterWork);
        }
    }

    protected void runInMain(final CommandSender.Result result) {
        runInMain(result, null);
    }

    /**
     * When the background manager is active, OnResult(obj) is posted to the main looper, and an
     * exception it throws is logged and passed to OnError. Otherwise the callback goes to
     * regAction, which receives no obj. A failure while reaching the background manager is
     * reported through OnError on the calling thread.
     */
    protected void runInMain(final CommandSender.Result result, final Object obj) {
        try {
            if (Components.sharedProject().getBackgroundManager().getActive()) {
                Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
                Runnable myRunnable = () -> {
                    try {
                        result.OnResult(obj);
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(e);
                        Log.e(TAG, e.getMessage(), e);
                        result.OnError(e);
                    }
                };
                mainHandler.post(myRunnable);
            } else
                Components.sharedProject().getBackgroundManager().regAction(result);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            result.OnError(e);
        }
    }

    /**
     * A throw from OnError inside the posted runnable is only logged, because there is no other
     * callback left to report it to.
     */
    protected void runInMainError(final Exception e, final CommandSender.Result result) {
        try {
            if (Components.sharedProject().getBackgroundManager().getActive()) {
                Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
                Runnable myRunnable = () -> {
                    try {
                        result.OnError(e);
                    } catch (Exception ex) {
                        AppLog.writeErrorToLog(ex);
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                };
                mainHandler.post(myRunnable);
            } else
                Components.sharedProject().getBackgroundManager().regError(e, result);
        } catch (Exception ex) {
            AppLog.writeErrorToLog(ex);
            result.OnError(ex);
        }
    }

    /**
     * The thread is started before it is returned, so callers can join it. The finally block logs
     * even when the runnable throws.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        //Создаем новый поток
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    //Выполняем переданный Runnable
                    runnable.run();
                } finally {
                    Log.d("myLogs", "performOnBackgroundThread");
                }
            }
        };
        //Запускаем
        t.start();
        //И возвращаем результат
        return t;
    }
}
