/* Stand-in for Google Maps / Play services (a renderer and host service that cannot run here): keeps what the app draws so a test can read it. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private float width = 10.0f;

    public Polyline(PolylineOptions options) {
        points = options.getPoints();
    }

    public void setWidth(float width) { this.width = width; }
    public List<LatLng> getPoints() { return points; }
}
