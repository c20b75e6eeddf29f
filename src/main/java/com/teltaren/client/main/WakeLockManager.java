/*
 * Keeps at most one partial CPU wake lock and tracks whether this object has set the window
 * keep-screen-on flag. lock is a no-op while a lock is held, and unlock releases the lock and
 * forgets it, so lock and unlock work as a pair. unlockScreen clears the flag later, on the main
 * looper, so m_flagKeepScreenOn stays true until that posted task runs.
 */
package com.teltaren.client.main;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.teltaren.client.OApplication;

public class WakeLockManager {
    /**
     * Non-null only between lock and unlock.
     */
    PowerManager.WakeLock wakeLock = null;
    Boolean m_flagKeepScreenOn = false;

    public void lock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) OApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "optimum_3_wakelock:");
            // The timeout releases the CPU lock after 5 minutes even if unlock is never called.
            wakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
        }
    }

    public void unlock() {
        if (wakeLock != null) {
            try {
                // Release can throw once the timeout has already freed the lock; the exception is
                // printed, and the field is cleared either way.
                wakeLock.release();
            }catch (Exception e){
                e.printStackTrace();
            }
            wakeLock = null;
        }
    }

    public void lockScreen(Window window) {
        // addFlags runs on the calling thread, which must own the window.
        if (!m_flagKeepScreenOn) {
            m_flagKeepScreenOn = true;
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void unlockScreen(Window window) {
        if (m_flagKeepScreenOn) {
            if (window != null) {
                try{
                    // The flag and the field are both cleared inside the posted task, so a
                    // lockScreen call made before the task runs sees the field still true and does
                    // nothing.
                    new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                        try {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            m_flagKeepScreenOn = false;
                        } catch (Exception e){
                            AppLog.writeErrorToLog(e);
                        }
                    }
                    );
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
