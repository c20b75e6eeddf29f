/*
 * A location sample with the battery level and optional work day, project and form ids. The
 * creation time and time-zone offset are fixed when the object is made, while the other values can
 * be changed through setters.
 */
package com.teltaren.client.main.data;

import com.teltaren.client.util.UtilKt;

public class LocationInfo {

    private double lat, lon;
    private final long timestamp;
    private int workDayId, projectId, formId, batteryLevel;
    private final int timeZone;

    public LocationInfo(double lat, double lon, int batteryLevel) {
        this.lat = lat;
        this.lon = lon;
        this.batteryLevel = batteryLevel;
        // The timestamp is wall-clock milliseconds taken at construction and cannot be changed
        // afterwards.
        this.timestamp = System.currentTimeMillis();
        this.timeZone = UtilKt.getTimeZoneOffset();
    }

    /**
     * Leaves lat and lon at 0.0, and the battery level and all three ids at 0, until the setters
     * fill them.
     */
    public LocationInfo() {
        this.timestamp = System.currentTimeMillis();
        this.timeZone = UtilKt.getTimeZoneOffset();
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getFormId() {
        return formId;
    }

    public int getWorkDayId() {
        return workDayId;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public void setWorkDayId(int workDayId) {
        this.workDayId = workDayId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
