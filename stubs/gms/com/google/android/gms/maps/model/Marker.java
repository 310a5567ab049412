// Stand-in for Google Play services' map marker (com.google.android.gms.maps.model.Marker), which this build
// cannot get: a marker held in the in-memory map's marker list.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    /**
     * Fixed here; the library's Marker can move and retitle.
     */
    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
