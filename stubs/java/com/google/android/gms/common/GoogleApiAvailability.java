/* Stand-in for Google Maps / Play services (a renderer and host service that cannot run here): keeps what the app draws so a test can read it. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/** The stand-in serves the map itself, so the services are always there. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    /**
     * No-op; the library's version prompts to install or enable the services.
     */
    public void makeGooglePlayServicesAvailable(Activity activity) { }
}
