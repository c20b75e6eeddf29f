package com.teltaren.client.ext

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun isNotGranted(permission: String, context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
