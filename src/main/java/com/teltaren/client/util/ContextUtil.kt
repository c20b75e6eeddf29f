package com.teltaren.client.util

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.PowerManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.location.LocationManagerCompat

val Context.locationManager: LocationManager
    get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE) as PowerManager

val Context.isLocationEnabled: Boolean
    get() = LocationManagerCompat.isLocationEnabled(locationManager)

fun Context.string(@StringRes id: Int): String = getString(id)

fun Context.string(@StringRes id: Int, vararg formatArgs: Any?): String = getString(id, *formatArgs)

fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.colorStateList(@ColorRes id: Int): ColorStateList? = ContextCompat.getColorStateList(this, id)

fun Context.font(@FontRes id: Int): Typeface? = ResourcesCompat.getFont(this, id)

/* Opens the dialer with the number; the message is shown when no dialer exists */
fun Context.startPhoneIntent(number: String, message: String = "") {
    try {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        if (message.isNotEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

fun Context.startPhoneIntent(number: String, @StringRes message: Int) = startPhoneIntent(number, getString(message))
