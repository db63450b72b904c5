/* Stand-in for Google Maps / Play services (a renderer and host service that cannot run here): keeps what the app draws so a test can read it. */
package com.google.android.gms.maps.model;

/**
 * Kept as given; the library clamps latitude, wraps longitude and compares by value.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
