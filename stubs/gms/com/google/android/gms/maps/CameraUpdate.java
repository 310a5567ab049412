// Stand-in for Google Play services' camera move (com.google.android.gms.maps.CameraUpdate), which this build
// cannot get: a new target and, if given, a new zoom for the in-memory map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this move; tilt and bearing stay, the zoom stays unless one was given. */
    CameraPosition applyTo(CameraPosition from) {
        float newZoom = zoom != null ? zoom : from.zoom;
        newZoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, newZoom));
        return new CameraPosition(target, newZoom, from.tilt, from.bearing);
    }
}
