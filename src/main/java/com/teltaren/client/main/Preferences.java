/*
 * Typed get and put helpers over the app's default SharedPreferences, where every call fetches the
 * preferences from the application context afresh and each write is committed with apply(). Dates
 * are stored as strings through DBBase and doubles as decimal strings. A timestamp saved by
 * actualDataDateForKey is later compared with the current time by hasActualDataForKey to decide
 * whether cached data is still fresh. removePreferences wipes everything except a fixed set of
 * login, sync and push-token keys.
 */
package com.teltaren.client.main;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.db.DBBase;

import java.util.Date;

public class Preferences {

    public Preferences() {

    }

    /**
     * Wipes all preferences but carries six keys across the wipe. A key that was absent comes back
     * with its read default: for example, a missing edit_server_id is written as -1, and a missing
     * string key is written as "".
     */
    public void removePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        // The values must be read before clear(), because the same editor then empties the whole
        // store.
        String defaultLogin = pref.getString("default_login", "");
        int editServerId = pref.getInt("edit_server_id", -1);
        String userLogin = pref.getString("user_login", "");
        String userPassword = pref.getString("user_password", "");
        boolean isStartSync = pref.getBoolean("is_start_sync", false);
        String savedFcmToken = pref.getString("fcm_token", "");

        // SharedPreferences applies an editor's clear() before its puts, so the puts below survive
        // into the wiped store.
        editor.clear();
        editor.putString("fcm_token", savedFcmToken);
        editor.putString("default_login", defaultLogin);
        editor.putInt("edit_server_id", editServerId);
        editor.putString("user_login", userLogin);
        editor.putString("user_password", userPassword);
        editor.putBoolean("is_start_sync", isStartSync);
        editor.apply();
    }


    /**
     * The date is written as a string in DBBase's format, so only getDate (through
     * DBBase.dateFromString) can read it back as a Date.
     */
    public void putDate(String key, Date date) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, DBBase.stringFromDate(date));
        editor.apply();
    }

    public Date getDate(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        String dt = pref.getString(key, "");
        // A missing key and a stored empty string both yield null instead of a parse attempt.
        if (dt.equalsIgnoreCase(""))
            return null;
        return DBBase.dateFromString(dt);
    }

    public void putString(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key yields "" rather than null.
     */
    public String getString(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        return pref.getString(key, "");
    }

    public void putBoolean(String key, Boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as false.
     */
    public Boolean getBoolean(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        return pref.getBoolean(key, false);
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as 0, which hasActualDataForKey treats as never stamped.
     */
    public long getLong(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        return pref.getLong(key, 0);
    }

    public void putInt(String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Kept as a string such as "1.5" so the full double precision survives, which a float entry
     * would lose.
     */
    public void putDouble(String key, double value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, Double.toString(value));
        editor.apply();
    }

    /**
     * A missing key parses the default "0" to 0.0. If getString or parsing throws, the value is
     * read as a float instead, which covers keys written with putFloat.
     */
    public double getDouble(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        try {
            return Double.parseDouble(pref.getString(key, "0"));
        } catch (Exception ignored) {
            return pref.getFloat(key, 0);
        }
    }

    public int getInt(String key) {
        // A missing key reads as 0.
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        return pref.getInt(key, defaultValue);
    }

    public Boolean hasActualDataForKey(String key) {
        return hasActualDataForKey(false, key);
    }

    /**
     * Returns true when the key was stamped by actualDataDateForKey within
     * Constants.TIMEOOUT_UPDATE seconds. forceUpdate always yields false so the caller reloads.
     */
    public Boolean hasActualDataForKey(boolean forceUpdate, String key) {
        if (forceUpdate)
            return false;


        long time = new Date().getTime();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        Log.d("myLogs", "time_" + pref.getLong(key, 0));
        // This gives the elapsed milliseconds since the stamp; a key that was never stamped
        // subtracts 0, so the elapsed time is the whole epoch time.
        time -= pref.getLong(key, 0);
        Log.d("myLogs", "time_" + time);
        // The cast to long keeps the seconds-to-ms product from overflowing int. Worked example:
        // stamp 1,000,000 and now 1,030,000 give an elapsed 30,000, which passes when the timeout
        // is 60 s (limit 60,000). An elapsed time of exactly 0 is not counted as fresh.
        return time <= (long) Constants.TIMEOOUT_UPDATE * 1000L && time != 0L;
    }

    public Boolean hasActualDataForKey(String key, int seconds) {
        return hasActualDataForKey(false, key, seconds);
    }

    /**
     * Same freshness test with a caller-given window; for example, seconds = 300 allows up to
     * 300,000 ms since the stamp.
     */
    public Boolean hasActualDataForKey(boolean forceUpdate, String key, int seconds) {
        if (forceUpdate)
            return false;

        long time = new Date().getTime();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        time -= pref.getLong(key, 0);
        return time <= (long) seconds * 1000L && time != 0L;
    }

    /**
     * Stamps the key with the current epoch milliseconds, which the hasActualDataForKey overloads
     * read back.
     */
    public void actualDataDateForKey(String key) {
        long time = new Date().getTime();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, time);
        editor.apply();
    }

    public void removeKey(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OApplication.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }
}
