// Stand-in for Google Play services' map-ready callback (com.google.android.gms.maps.OnMapReadyCallback), which
// this build cannot get: told when the in-memory map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
