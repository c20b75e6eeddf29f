package com.seltabex.smartmerchcameracore

import android.app.AlertDialog
import android.content.Context

/** Error dialog of the camera: the message followed by its details (a stack trace). */
class ErrorAlert(private val context: Context) {
    fun showErrorDialog(title: String, message: String, details: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage("$message\n\n$details")
            .setPositiveButton(R.string.smYes) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }
}
