/* Stand-in for Google Maps / Play services (a renderer and host service that cannot run here): keeps what the app draws so a test can read it. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a target (null keeps the current one) and a zoom (negative keeps it). */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
