/*
 * Reads the position once, in the constructor, from the last fix LocationManager has cached: GPS
 * first, then network. The public fields are not refreshed later, so a newer position needs a new
 * instance. A missing permission is caught and logged, leaving location null and both coordinates
 * at 0.0.
 */
package com.valrorex.valrorex_customer.Gps_Tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position: the GPS fix, else the network one. Without a fix location
 * stays null and the coordinates 0.0.
 */
public class GPSTracker {

	Context mContext;
	public Location location = null;
	public double latitude = 0.0;
	public double longitude = 0.0;

	public GPSTracker(Context context) {
		mContext = context;
		getLocation();
	}

	private Location getLocation() {
		try {
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (SecurityException e) {
			System.out.println("GPSTracker no location permission " + e.getMessage());
		}
		return location;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
