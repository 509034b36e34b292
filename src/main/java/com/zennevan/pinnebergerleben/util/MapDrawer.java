package com.zennevan.pinnebergerleben.util;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * Draws shapes on a map: the radar's circle as a polygon of points at the radius around a centre.
 */
public class MapDrawer {

    private static final double EARTH_RADIUS = 6371000;
    private static final int CIRCLE_POINTS = 72;
    private GoogleMap map;

    public MapDrawer(GoogleMap map) {
        this.map = map;
    }

    /** A circle of radius metres around center, as a polygon. */
    public Polygon drawCircle(LatLng center, int radius) {
        PolygonOptions options = new PolygonOptions().strokeColor(Color.GREEN).strokeWidth(2);
        double d = radius / EARTH_RADIUS;
        double lat1 = Math.toRadians(center.latitude);
        double lon1 = Math.toRadians(center.longitude);
        for (int i = 0; i < CIRCLE_POINTS; i++) {
            double bearing = Math.toRadians(i * 360.0 / CIRCLE_POINTS);
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
            double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
                    Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
            options.add(new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2)));
        }
        return map.addPolygon(options);
    }
}
