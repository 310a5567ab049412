// Stand-in for Google Play services' camera state (com.google.android.gms.maps.model.CameraPosition), which
// this build cannot get: where the in-memory map looks (target, zoom, tilt, bearing).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        this.target = target;
        this.zoom = zoom;
        // Unlike the library, tilt is not range-checked here.
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
