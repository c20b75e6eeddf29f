package com.teltaren.client.util

fun Int.isMinusOne(): Boolean = this == -1

fun getOrFalse(value: Boolean?): Boolean = value ?: false
