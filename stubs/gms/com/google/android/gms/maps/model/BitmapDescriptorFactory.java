// Stand-in for Google Play services' marker icon factory (com.google.android.gms.maps.model.BitmapDescriptorFactory),
// which this build cannot get: makes icon handles from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
