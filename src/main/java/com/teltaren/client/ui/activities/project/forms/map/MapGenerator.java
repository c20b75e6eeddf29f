package com.teltaren.client.ui.activities.project.forms.map;

import android.database.Cursor;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.util.UtilKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts form pins on a map: the forms of one point share one pin that carries all their ids.
 * Forms cursors have FormId in column 1, Title in 2 and base_latitude/base_longitude in 5/6.
 */
public class MapGenerator {

    public interface MapGeneratorDelegate {
        void onMarkerClick(FormMarker marker);
    }

    /** One pin: its point and the ids of the forms at it. */
    public static class FormMarker {
        public int[] m_ids;
        private final LatLng m_position;

        FormMarker(LatLng position, int[] ids) {
            m_position = position;
            m_ids = ids;
        }

        public LatLng getPosition() {
            return m_position;
        }
    }

    /** Forms of one point while a cursor is read. */
    private static class PointForms {
        final List<Integer> ids = new ArrayList<>();
        String title;
        String color;
    }

    private final List<Marker> m_markers = new ArrayList<>();
    private MapGeneratorDelegate m_delegate;

    public void setDelegate(MapGeneratorDelegate delegate) {
        m_delegate = delegate;
    }

    public void createFormMarker(GoogleMap map, ProjectForm form, float zoom) {
        if (map == null || form == null) return;
        LatLng position = new LatLng(form.getDoubleValue("base_latitude"), form.getDoubleValue("base_longitude"));
        addMarker(map, new FormMarker(position, new int[]{form.getIntValue("FormId")}), form.getStringValue("Title"), null);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
    }

    public void createMapPins(GoogleMap map, Cursor formsCursor, float zoom) {
        createPins(map, formsCursor, zoom, false);
    }

    /** Same pins coloured by the layer filter ("color" column of the cursor). */
    public void createMapPinsWithLayerFilter(GoogleMap map, Cursor formsCursor, float zoom) {
        createPins(map, formsCursor, zoom, true);
    }

    public void clearCluster() {
        for (Marker marker : m_markers) {
            marker.remove();
        }
        m_markers.clear();
    }

    private void createPins(GoogleMap map, Cursor cursor, float zoom, boolean withColor) {
        clearCluster();
        if (map == null || cursor == null || !cursor.moveToFirst()) return;
        int colorIndex = withColor ? cursor.getColumnIndex("color") : -1;
        Map<LatLng, PointForms> points = new LinkedHashMap<>();
        do {
            if (cursor.isNull(5) || cursor.isNull(6)) continue;
            LatLng position = new LatLng(cursor.getDouble(5), cursor.getDouble(6));
            PointForms point = points.get(position);
            if (point == null) {
                point = new PointForms();
                point.title = cursor.getString(2);
                point.color = colorIndex >= 0 ? cursor.getString(colorIndex) : null;
                points.put(position, point);
            }
            point.ids.add(cursor.getInt(1));
        } while (cursor.moveToNext());

        for (Map.Entry<LatLng, PointForms> entry : points.entrySet()) {
            PointForms point = entry.getValue();
            int[] ids = new int[point.ids.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = point.ids.get(i);
            addMarker(map, new FormMarker(entry.getKey(), ids), point.title, point.color);
        }
        // A map still showing the whole world is moved to the first pin.
        if (!points.isEmpty() && map.getCameraPosition().zoom < 2) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.keySet().iterator().next(), zoom));
        }
    }

    private void addMarker(GoogleMap map, FormMarker formMarker, String title, String color) {
        BitmapDescriptor icon = color != null && !color.isEmpty()
                ? UtilKt.getMarkerIcon(color) : BitmapDescriptorFactory.defaultMarker();
        Marker marker = map.addMarker(new MarkerOptions().position(formMarker.getPosition()).title(title).icon(icon));
        if (marker == null) return;
        marker.setTag(formMarker);
        m_markers.add(marker);
        map.setOnMarkerClickListener(this::onMarkerClick);
    }

    private boolean onMarkerClick(Marker marker) {
        if (m_delegate != null && marker.getTag() instanceof FormMarker) {
            m_delegate.onMarkerClick((FormMarker) marker.getTag());
        }
        return true;
    }
}
