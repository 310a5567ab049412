// Stand-in for Google Play services' map line (com.google.android.gms.maps.model.Polyline), which this build
// cannot get: a line held in the in-memory map's line list until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final String id;
    private final List<Polyline> onMap;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline, which passes the list the line is shown in. */
    public Polyline(String id, PolylineOptions options, List<Polyline> onMap) {
        this.id = id;
        this.onMap = onMap;
        // A copy, so later changes to the options do not move a drawn line.
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        onMap.remove(this);
    }
}
