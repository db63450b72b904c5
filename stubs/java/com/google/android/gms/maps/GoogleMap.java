/* Stand-in for Google Maps / Play services (a renderer and host service that cannot run here): keeps what the app draws so a test can read it. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: keeps the markers, polylines and camera so that they can be read back. */
public final class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng cameraTarget;
    private float zoom = 2;

    /**
     * Returns nothing; the library's addMarker returns the added Marker.
     */
    public void addMarker(MarkerOptions options) { markers.add(options); }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom >= 0) zoom = update.zoom;
    }

    /**
     * Jumps at once; the library animates, reaching the target only later.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public List<MarkerOptions> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public LatLng getCameraTarget() { return cameraTarget; }
}
