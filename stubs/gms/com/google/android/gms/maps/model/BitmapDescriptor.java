// Stand-in for Google Play services' marker icon handle (com.google.android.gms.maps.model.BitmapDescriptor),
// which this build cannot get: names the drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
