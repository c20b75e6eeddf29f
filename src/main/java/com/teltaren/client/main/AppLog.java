package com.teltaren.client.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.teltaren.client.OApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's file logger. Lines go to Logcat and to the current file in the "log" folder of the app
 * files (external when present), or "logNaimix" while the naimixData preference is set. FileSender
 * uploads and deletes those files; after that a new file is started.
 */
public final class AppLog {

    private static final String TAG = AppLog.class.getSimpleName();

    private static String s_fileName = null;

    private AppLog() {
    }

    public static String getLogPath(Context ctx) {
        return path(ctx, "log");
    }

    public static String getNaimixLogPath(Context ctx) {
        return path(ctx, "logNaimix");
    }

    private static synchronized String path(Context ctx, String folder) {
        File base = ctx.getExternalFilesDir(null);
        File dir = new File(base != null ? base : ctx.getFilesDir(), folder);
        dir.mkdirs();
        if (s_fileName == null) {
            s_fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".txt";
        }
        return new File(dir, s_fileName).getPath();
    }

    /** The sent file is gone; the next line starts a new file. */
    public static synchronized void notifyLogSent() {
        s_fileName = null;
    }

    public static void writeToLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        write(tag + ": " + message);
    }

    public static void writeToLogE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        write("ERROR " + tag + ": " + message);
    }

    public static void writeErrorToLog(Throwable e) {
        writeErrorToLog(TAG, e);
    }

    public static void writeErrorToLog(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
        write("ERROR " + tag + ": " + Log.getStackTraceString(e));
    }

    public static void writeErrorToLog(String tag, String message) {
        writeToLogE(tag, message);
    }

    public static void writeTextToLog(String text) {
        Log.d(TAG, String.valueOf(text));
        write(text);
    }

    /** Writes the app version, the device and the Android version. */
    public static void writeSpecialInfo() {
        String version = "";
        try {
            Context ctx = OApplication.getAppContext();
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        writeToLog("INFO", "App " + version + ", device " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
    }

    /** Appends one time-stamped line; never throws, as it is called from catch blocks and threads. */
    private static synchronized void write(String line) {
        Context ctx = OApplication.getAppContext();
        if (ctx == null) {
            return;
        }
        try {
            boolean naimix = !PreferenceManager.getDefaultSharedPreferences(ctx).getString("naimixData", "").isEmpty();
            try (FileWriter writer = new FileWriter(naimix ? getNaimixLogPath(ctx) : getLogPath(ctx), true)) {
                writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                        .append(' ').append(line).append('\n');
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
