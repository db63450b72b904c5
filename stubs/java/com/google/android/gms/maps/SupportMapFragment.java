/* Stand-in for Google Maps / Play services (a renderer and host service that cannot run here): keeps what the app draws so a test can read it. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment with an empty view in place of the map tiles; its GoogleMap keeps what is drawn. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xffdde8d0);
        return view;
    }

    /**
     * Calls back at once, view or not; the library waits until the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
