// Stand-in for Google Play services' platform map fragment (com.google.android.gms.maps.MapFragment), which this
// build cannot get: shows a plain surface in place of the map and owns the in-memory GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    /** Light grey-green, the colour of the empty map surface. */
    static final int SURFACE_COLOR = 0xffe3e8dc;

    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(SURFACE_COLOR);
        return surface;
    }

    /**
     * This is never null, unlike Play services, which gives null before the view exists.
     */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
