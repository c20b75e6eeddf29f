package com.seltabex.smartmerchcameracore.parameter

/** Picture resolution in pixels. */
data class Resolution(val width: Int, val height: Int)
