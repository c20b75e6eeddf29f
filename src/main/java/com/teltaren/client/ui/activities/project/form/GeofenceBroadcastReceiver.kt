/*
 * Receives geofence broadcasts from Play Services and turns each intent into a GeofencingEvent.
 * Only enter and exit transitions are passed on, wrapped in a GeofenceTriggerEvent and posted on
 * the default EventBus so a subscriber can react. Error events and other transition types post
 * nothing.
 */
package com.teltaren.client.ui.activities.project.form

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.teltaren.client.main.data.GeofenceTriggerEvent
import org.greenrobot.eventbus.EventBus

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // fromIntent can yield null for an intent without geofencing data, and such broadcasts are
        // ignored.
        geofencingEvent?.let { gf ->
            if(gf.hasError()) {
                val errorMessage: String = GeofenceStatusCodes.getStatusCodeString(gf.errorCode)
            } else {
                // Get the transition type
                when(gf.geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER,
                    Geofence.GEOFENCE_TRANSITION_EXIT -> EventBus.getDefault().post(
                        GeofenceTriggerEvent(gf))
                }
            }
        }
    }
}
