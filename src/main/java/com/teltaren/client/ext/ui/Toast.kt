package com.teltaren.client.ext.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun toast(context: Context, @StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(context, resId, duration).show()

