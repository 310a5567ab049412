/*
 * Shows a list of places near the user and, on a tap, saves the chosen place as the pickup or the
 * drop-off and opens CurrentPlanActivity. The centre point is MainActivity's stored coordinates
 * when both are set and non-zero, and otherwise the GPSTracker reading.
 * CommonFunction.getGooglePlaceslist fills the list and is handed the progress bar. The tap
 * handler reads the place's name, second line and coordinates from the row's listText, TextView04,
 * latTV and lngTV views, so it depends on rows carrying those views.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Gps_Tracker.GPSTracker;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.google.android.gms.maps.model.LatLng;

public class Tab_nearby_Activity extends Fragment {

	ListView list;
	LatLng latLng = null;
	GPSTracker gp;

	CommonFunction cf;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		cf = new CommonFunction(getActivity());
		gp = new GPSTracker(getActivity());
		

		// getting location
		if (MainActivity.MyLat != null && MainActivity.MyLong != null
				&& MainActivity.MyLat != 0 && MainActivity.MyLong != 0) {
			// use the location already known to MainActivity
			latLng = new LatLng(MainActivity.MyLat, MainActivity.MyLong);
		} else {
			// This runs when MainActivity has no position; a zero in either coordinate counts as
			// no position, so a point on the equator or the prime meridian also lands here.
			latLng = new LatLng(gp.getLatitude(), gp.getLongitude());
		}

		View rootView = inflater.inflate(R.layout.tab_activity_nearbyloc,
				container, false);

		ProgressBar pb = (ProgressBar) rootView
				.findViewById(R.id.progressBar);

		list = (ListView) rootView.findViewById(R.id.list_near);
		
		if (latLng != null) {
			cf.getGooglePlaceslist(null, getActivity(),
					cf.GOOGLE_NEAR_PLACES_DETAILS_URL, latLng,
					list, pb);
		}

		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

	            String title1 = ((TextView) view.findViewById(R.id.listText)).getText().toString();
				String title2 = ((TextView) view.findViewById(R.id.TextView04)).getText().toString();
				// The saved address joins the row's two texts with a comma, so "Cafe" and "Main
				// St" give "Cafe,Main St".
				String PickLocation = title1 + "," + title2;

				String lat = ((TextView) view.findViewById(R.id.latTV)).getText().toString();
				System.out.println("lat=="+lat);
				String lng = ((TextView) view.findViewById(R.id.lngTV)).getText().toString();
				System.out.println("lng=="+lng);
				// Compares the texts, so a blank value skips the parse; the rows' values come
				// from the places reply's numbers.
				if (!lat.equals("") && !lng.equals("")) {
					Double latD = Double.parseDouble(lat);
					System.out.println("latD"+latD);
					Double lngD = Double.parseDouble(lng);
					System.out.println("lngD"+lngD);
				}

	            try {
					Intent i = new Intent(Tab_nearby_Activity.this.getActivity(),
							CurrentPlanActivity.class);

					// CommonFunction.INTENT_ID picks the slot: 0 writes the pickup keys and 1
					// writes the drop keys. Any other value writes nothing but still opens
					// CurrentPlanActivity. The coordinates are stored as the row's raw text, not
					// as the parsed doubles.
					if (CommonFunction.INTENT_ID == 0) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_PICK_ADDRESS, PickLocation);
						CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_PICK_LAT, lat);
						CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_PICK_LNG, lng);
						// commit() writes synchronously, so the values are in storage before
						// startActivity runs.
						CommonFunction.toEdit.commit();
					} else if (CommonFunction.INTENT_ID == 1) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_DROP_ADDRESS, PickLocation);
						CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_DROP_LAT, lat);
						CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_DROP_LNG, lng);
						CommonFunction.toEdit.commit();
					}
					startActivity(i);
				} catch (Exception e) {
				}
			
	        }

	    });
		

		return rootView;

	}

}
