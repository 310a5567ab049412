// Stand-in for Google Play services' status codes (com.google.android.gms.common.ConnectionResult), which this
// build cannot get: the code for "services available".
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here; Play services also defines the error codes.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
