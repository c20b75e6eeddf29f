package com.seltabex.smartmerchcameracore.local

import android.content.Context

/** Stored string set of the camera: the hash tokens of the photos it saved. */
object PreferenceManager {
    private const val PREFS_NAME = "smartmerch_camera"
    private const val KEY_LIST = "string_list"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getStringSet(context: Context): Set<String> = prefs(context).getStringSet(KEY_LIST, null)?.toSet() ?: emptySet()

    fun addStringToList(context: Context, value: String) {
        prefs(context).edit().putStringSet(KEY_LIST, getStringSet(context) + value).apply()
    }

    fun removeStringFromList(context: Context, value: String) {
        prefs(context).edit().putStringSet(KEY_LIST, getStringSet(context) - value).apply()
    }

    fun clearAllPreferences(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
