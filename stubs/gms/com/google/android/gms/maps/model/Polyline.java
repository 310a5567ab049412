// Stand-in for Google Play services' map line (com.google.android.gms.maps.model.Polyline), which this build
// cannot get: a line held in the in-memory map's line list until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> onMap;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline, which passes the list the line is shown in. */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.onMap = onMap;
        // A copy, so later changes to the options do not move a drawn line.
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void remove() {
        onMap.remove(this);
    }
}
