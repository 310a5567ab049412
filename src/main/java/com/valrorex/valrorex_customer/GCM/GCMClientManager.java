/*
 * Gets a GCM registration id for the app. registerIfNeeded returns the id stored in the gcm_prefs
 * SharedPreferences when it was saved under the current versionCode. Otherwise it registers with
 * the project number in a background AsyncTask, stores the new id with the version, and reports
 * back on the UI thread. The handler's boolean tells a new registration from a reused one, and
 * onFailure only logs unless overridden.
 */
package com.valrorex.valrorex_customer.GCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the app with GCM once per app version and keeps the registration id in
 * SharedPreferences.
 */
public class GCMClientManager {

	public static final String TAG = "GCMClientManager";
	public static final String PREFS_NAME = "gcm_prefs";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	private GoogleCloudMessaging gcm;
	private String regid;
	private String projectNumber;
	private Context context;

	public static abstract class RegistrationCompletedHandler {
		public abstract void onSuccess(String registrationId,
				boolean isNewRegistration);

		public void onFailure(String ex) {
			Log.e(TAG, "GCM registration failed: " + ex);
		}
	}

	public GCMClientManager(Context context, String projectNumber,
			String userId, String email) {
		this.context = context;
		this.projectNumber = projectNumber;
	}

	/** The id stored for this app version, else a new registration off the UI thread. */
	public void registerIfNeeded(final RegistrationCompletedHandler handler) {
		regid = getRegistrationId();
		// An empty string marks that there is no usable id, either because none was stored or
		// because the app version changed.
		if (regid.isEmpty()) {
			registerInBackground(handler);
		} else {
			handler.onSuccess(regid, false);
		}
	}

	private void registerInBackground(final RegistrationCompletedHandler handler) {
		new AsyncTask<Void, Void, String>() {
			// Set only when register throws; onPostExecute reads it to choose between onSuccess
			// and onFailure.
			String error = null;

			@Override
			protected String doInBackground(Void... params) {
				try {
					// The GoogleCloudMessaging instance is created on first use and reused by
					// later registrations through this manager.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(projectNumber);
					storeRegistrationId(regid);
				} catch (IOException ex) {
					error = ex.getMessage();
				}
				// On failure regid still holds the empty value from registerIfNeeded, but
				// onPostExecute ignores it and calls onFailure.
				return regid;
			}

			@Override
			protected void onPostExecute(String id) {
				if (error == null) {
					handler.onSuccess(id, true);
				} else {
					handler.onFailure(error);
				}
			}
		}.execute();
	}

	private String getRegistrationId() {
		SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}
		// An update of the app needs a new registration
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion()) {
			return "";
		}
		return registrationId;
	}

	private void storeRegistrationId(String regId) {
		// commit writes synchronously, which is acceptable here because it runs inside
		// doInBackground.
		getGCMPreferences().edit().putString(PROPERTY_REG_ID, regId)
				.putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
	}

	private int getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package is not expected to fail, so the checked exception
			// is rethrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGCMPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
