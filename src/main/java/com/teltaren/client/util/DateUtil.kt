package com.teltaren.client.util

import java.util.TimeZone
import java.util.concurrent.TimeUnit

val defaultTimeZone: TimeZone
    get() = TimeZone.getDefault()

/* Current UTC offset of the zone in minutes */
fun getOffset(timeZone: TimeZone): Long =
    TimeUnit.MILLISECONDS.toMinutes(timeZone.getOffset(System.currentTimeMillis()).toLong())
