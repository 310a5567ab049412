// Stand-in for Google Play services' support-library map fragment (com.google.android.gms.maps.SupportMapFragment),
// which this build cannot get: shows a plain surface in place of the map and owns the in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(MapFragment.SURFACE_COLOR);
        return surface;
    }

    public GoogleMap getMap() {
        // Never null here; in Google Play services getMap may return null.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    /** The callback gets the map later on the main thread, as it would once the map is drawn. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }
}
