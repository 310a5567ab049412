// Stand-in for Google Play services' map marker (com.google.android.gms.maps.model.Marker), which this build
// cannot get: a marker held in the in-memory map's marker list until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final List<Marker> onMap;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which passes the list the marker is shown in. */
    public Marker(String id, MarkerOptions options, List<Marker> onMap) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.id = id;
        this.onMap = onMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        onMap.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " at " + position + (title != null ? " \"" + title + "\"" : "")
                + (icon != null ? " icon #" + Integer.toHexString(icon.resourceId) : "") + "}";
    }
}
