package com.teltaren.client.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.dialogs.PopupDialog;

import java.util.ArrayList;

/**
 * Knows whether the app is in the foreground. Callbacks and alerts produced while it is in the
 * background are queued and replayed when an activity starts again.
 */
public class BackgroundManager {
    private static final String TAG = "BackgroundManager";

    public static class AlertRegItem {
        public String header;
        public String message;
        public String bt1;
        public String bt2;
        public String bt3;
        public PopupDialog.PopupDialogResult result;
    }

    private volatile boolean m_active = false;
    private int m_startedActivities = 0;
    private final ArrayList<Runnable> m_queue = new ArrayList<>();
    private AlertRegItem m_alertItem = null;

    public BackgroundManager() {
        // Nothing else calls setActive(false): the app goes to the background when no activity is
        // started any more.
        ((Application) OApplication.getAppContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                m_startedActivities++;
            }

            public void onActivityStopped(Activity activity) {
                m_startedActivities = Math.max(0, m_startedActivities - 1);
                if (m_startedActivities == 0) {
                    m_active = false;
                    AppLog.writeToLog(TAG, "app went to background");
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Returns true when the app has just become active or an alert is waiting, so the caller shows
     * the queued alert. Queued callbacks run on the main thread.
     */
    public synchronized boolean setActive(boolean active) {
        boolean changed = active && !m_active;
        m_active = active;
        if (active && !m_queue.isEmpty()) {
            final ArrayList<Runnable> items = new ArrayList<>(m_queue);
            m_queue.clear();
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Runnable item : items) {
                    item.run();
                }
            });
        }
        return changed || (active && m_alertItem != null);
    }

    public boolean getActive() {
        return m_active;
    }

    public synchronized void regAction(final CommandSender.Result result) {
        m_queue.add(() -> {
            try {
                result.OnResult(null);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                result.OnError(e);
            }
        });
    }

    public synchronized void regError(final Exception e, final CommandSender.Result result) {
        m_queue.add(() -> result.OnError(e));
    }

    /**
     * Only the last alert is kept.
     */
    public synchronized void regAlert(String header, String message, String bt1, String bt2, String bt3, PopupDialog.PopupDialogResult result) {
        AlertRegItem item = new AlertRegItem();
        item.header = header;
        item.message = message;
        item.bt1 = bt1;
        item.bt2 = bt2;
        item.bt3 = bt3;
        item.result = result;
        m_alertItem = item;
    }

    public synchronized AlertRegItem getAlertItem() {
        return m_alertItem;
    }

    public synchronized void clearAlertItem() {
        m_alertItem = null;
    }
}
