/*
 * Turns a Directions JSON response into one list of points per route by joining, in order, the
 * decoded polylines of every step of every leg. parse walks the routes, legs and steps arrays, and
 * decodePoly expands each encoded string into latitude and longitude pairs that become "lat" and
 * "lng" strings.
 */
package com.valrorex.valrorex_customer.Supports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Directions response: per route, every point of every step's encoded polyline, each as
 * "lat"/"lng" strings.
 */
public class Directions_JSONParser {

	/**
	 * A missing key throws a JSONException; routes finished before it are returned, and the route
	 * being read is dropped because it is added only after all its legs are done.
	 */
	public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
		JSONArray jRoutes;
		JSONArray jLegs;
		JSONArray jSteps;

		try {
			jRoutes = jObject.getJSONArray("routes");

			for (int i = 0; i < jRoutes.length(); i++) {
				jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
				List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();

				for (int j = 0; j < jLegs.length(); j++) {
					jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

					for (int k = 0; k < jSteps.length(); k++) {
						String polyline = ((JSONObject) jSteps.get(k))
								.getJSONObject("polyline").getString("points");
						List<double[]> list = decodePoly(polyline);

						for (double[] point : list) {
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("lat", Double.toString(point[0]));
							hm.put("lng", Double.toString(point[1]));
							path.add(hm);
						}
					}
				}
				routes.add(path);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return routes;
	}

	/**
	 * Google's encoded polyline: each coordinate is a delta from the previous one, in 1e-5
	 * degrees, zig-zag signed and written in 5-bit chunks offset by 63.
	 */
	private List<double[]> decodePoly(String encoded) {

		List<double[]> poly = new ArrayList<double[]>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 holds five data bits; bit 0x20 set means another chunk
				// follows, and the chunks fill result from the lowest bits up.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// An odd result marks a negative delta: 3 decodes to ~1, which is -2, and 2 decodes to
			// 1.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// lat and lng are running sums in units of 1e-5 degrees, so a sum of 3850000 gives
			// 38.5.
			poly.add(new double[] { lat / 1E5, lng / 1E5 });
		}
		return poly;
	}
}
