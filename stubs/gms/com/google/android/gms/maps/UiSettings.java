// Stand-in for Google Play services' map controls settings (com.google.android.gms.maps.UiSettings), which this
// build cannot get: there are no on-map controls, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
