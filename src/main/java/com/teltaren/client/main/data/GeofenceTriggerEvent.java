/*
 * Holds one Play services GeofencingEvent, set in the constructor and only read back, so it can be
 * passed along as an event.
 */
package com.teltaren.client.main.data;

import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTriggerEvent {

    private GeofencingEvent geofencingEvent;

    public GeofenceTriggerEvent(GeofencingEvent geofencingEvent) {
        this.geofencingEvent = geofencingEvent;
    }

    public GeofencingEvent getGeofencingEvent() {
        return geofencingEvent;
    }
}
