/*
 * Fetches the drivers near a given position from a server and draws each one as a car marker on a
 * Google map. inputs stores the map, resets the accumulated strings and arrays, and starts an
 * AsyncTask with the latitude and longitude. The background step posts the coordinates as a form
 * and reads a JSON reply. It appends each driver's fields to "~"-separated strings and then splits
 * them into parallel arrays. These fields and show_handler carry the result to onPostExecute,
 * which clears the map, adds a marker for each driver with nonzero coordinates, and stores that
 * driver's fields in extraMarkerInfo.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Context;
import android.os.AsyncTask;

import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class nearest_drivers_task {
    /**
     * Each string collects one value per driver, each followed by "~", so two drivers with ids 7
     * and 9 give "7~9~".
     */
    String str_driverid = "", str_name = "", str_lat = "", str_lng = "", str_dist = "", str_dur = "";
    /**
     * Parallel arrays made by splitting those strings; index i in every array belongs to the same
     * driver.
     */
    String[] arr_driverid = null, arr_name = null, arr_lat = null,
            arr_lng = null, arr_dist = null, arr_dur = null;

    CommonFunction cf;
    GoogleMap map;

    /**
     * Set to 1 after a successful parse, and the shown code never sets it back, so the null check
     * on arr_lat is what stops stale drawing.
     */
    public int show_handler;
    String TAG_DRIVERID = "driverid", TAG_NAME = "name", TAG_LAT = "lat", TAG_LNG = "lng", TAG_DISTANCE = "distance", TAG_DURATION = "dur";
    /**
     * Keys are marker ids and values map the TAG_ keys to that driver's values; map.clear() leaves
     * this map untouched, so earlier entries stay.
     */
    HashMap<String, HashMap> extraMarkerInfo = new HashMap<>();
    Context con;

    /**
     * inputs must be called afterwards, because it sets cf and the map that onPostExecute draws
     * on.
     */
    public nearest_drivers_task(Context c) {
        con = c;
    }

    /**
     * Nothing happens if either coordinate is null. The reset must come before execute, because
     * doInBackground appends to the strings; without it, a second call would add the new drivers
     * after the old ones.
     */
    public void inputs(String mylat, String mylng, GoogleMap Gmap) {
        cf = new CommonFunction(con);
        map = Gmap;

        if (null != mylat && null != mylng) {
            str_driverid = "";
            str_name = "";
            str_lat = "";
            str_lng = "";
            str_dist = "";
            str_dur = "";
            arr_driverid = null;
            arr_name = null;
            arr_lat = null;
            arr_lng = null;
            arr_dist = null;
            arr_dur = null;
            // params[0] is sent as latitude and params[1] as longitude.
            new RetrieveTrackInfo().execute(mylat, mylng);
        }
    }

    class RetrieveTrackInfo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // When offline nothing is fetched; inputs has just set arr_lat to null, so
                // onPostExecute leaves the map unchanged.
                if (CommonFunction.IsInternetOn()) {


                    try {
                        HttpClient httpclient = new DefaultHttpClient();
                        // Posts to the base api URL joined with the nearest-drivers path, sending
                        // the two coordinates as a UTF-8 form.
                        HttpPost httppost = new HttpPost(CommonFunction.api + CommonFunction.php_SHOW_NEAREST_DRIVERS);

                        // Add your data

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("latitude", params[0]));
                        nameValuePairs.add(new BasicNameValuePair("longitude", params[1]));
                        System.out.println("NDT" + params[0] + " and " + params[1]);
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                        // Execute HTTP Post Request
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        // BasicResponseHandler returns the body as a string and throws on an error
                        // status; that exception lands in the catch below, which only prints it
                        // and leaves the arrays null.
                        String response = httpclient.execute(httppost, responseHandler);
                        System.out.println("NDT data response" + response.toString());

                        JSONObject json = new JSONObject(response);

                        String result = json.getString("success");

                        System.out.println("NDT result1=" + result);
                        // "success" is read as a string and parsed as an int; 0 takes the failure
                        // branch, any other number parses the drivers, and a non-numeric value
                        // throws into the catch.
                        if (Integer.parseInt(result) == 0) {
                            System.out.println("NDT failure");
                            json.getString("message");

                        } else {
                            System.out.println("NDT data success");
                            // Each element must have driverid, drivername, latitude, longitude,
                            // distance and duration; one missing key throws and abandons the whole
                            // list.
                            JSONArray data = json.getJSONArray("product");
                            System.out.println("NDT data1" + data.length());
                            for (int k = 0; k < data.length(); k++) {
                                JSONObject json1 = data.getJSONObject(k);
                                System.out.println("II==" + String.valueOf(k));
                                System.out.println("jsonobj==" + json1);
                                str_driverid = str_driverid + json1.getString("driverid") + "~";
                                System.out.println("strrepnamemain=" + str_driverid);
                                str_name = str_name + json1.getString("drivername") + "~";
                                System.out.println("strrepnamemain=" + str_name);
                                str_lat = str_lat + json1.getString("latitude") + "~";
                                System.out.println("strlat=" + str_lat);
                                str_lng = str_lng + json1.getString("longitude") + "~";
                                System.out.println("strlong=" + str_lng);
                                str_dist = str_dist + json1.getString("distance") + "~";
                                System.out.println("struserid=" + str_dist);
                                str_dur = str_dur + json1.getString("duration") + "~";
                                System.out.println("struserid=" + str_dur);
                                // These checks run on the whole accumulated string after each
                                // append, so every "Null" so far is replaced, for example
                                // "5~Null~" becomes "5~~".
                                if (str_driverid.contains("Null")) {
                                    str_driverid = str_driverid.replace("Null", "");
                                }
                                if (str_name.contains("Null")) {
                                    str_name = str_name.replace("Null", "");
                                }
                                // Missing coordinates become 0.0 so no marker is drawn for them
                                if (str_lat.contains("Null")) {
                                    str_lat = str_lat.replace("Null", "0.0");
                                    System.out.println("strrlat1" + str_lat);
                                } else if (str_lng.contains("Null")) {
                                    str_lng = str_lng.replace("Null", "0.0");
                                    System.out.println("strrlong1" + str_lng);
                                }
                                if (str_dur.contains("Null")) {
                                    str_dur = str_dur.replace("Null", "");
                                }


                            }

                            // split with -1 keeps trailing empty strings, so a last driver whose
                            // value was blanked by the replacements above keeps its entry; every
                            // array ends with the empty entry after the last "~", which does not
                            // parse as a coordinate and so draws nothing.
                            arr_driverid = str_driverid.split("~", -1);
                            System.out.println("arr_repname1=" + arr_driverid);
                            arr_name = str_name.split("~", -1);
                            System.out.println("arr_repname1=" + arr_name);
                            arr_lat = str_lat.split("~", -1);
                            System.out.println("arr_lat1=" + arr_lat);
                            arr_lng = str_lng.split("~", -1);
                            System.out.println("arr_lng1=" + arr_lng);
                            arr_dist = str_dist.split("~", -1);
                            System.out.println("arr_photourl=" + arr_dist);
                            arr_dur = str_dur.split("~", -1);
                            System.out.println("arr_photourl=" + arr_dur);

                            // Set only after all six arrays exist, which tells onPostExecute the
                            // data is ready.
                            show_handler = 1;

                        }

                    } catch (Exception e) {

                        System.out.println("Error in nearest driver Json" + e.getMessage());
                    }

                }

            } catch (Exception e) {
                System.out.println("");
            }

            // The return value is unused; results reach the main thread through the fields.
            return null;

        }

        protected void onPreExecute(String result) {


        }

        @Override
        protected void onPostExecute(String result) {
            // Connectivity is checked again on the main thread before the map is touched.
            if (CommonFunction.IsInternetOn()) {
                // arr_lat is still null when this run's fetch failed, returned success 0 or was
                // offline.
                if (show_handler == 1 && arr_lat != null) {
                    System.out.println("ifpost==");
                    // Removes every marker on the map, including those added elsewhere, before the
                    // new set is drawn.
                    map.clear();
                    // The loop is bounded by arr_lat; if another array is shorter, the index error
                    // is caught and only that driver is skipped.
                    for (int i = 0; i < arr_lat.length; i++) {
                        try {
                            HashMap<String, String> Hdata = new HashMap<String, String>();
                            Hdata.put(TAG_DRIVERID, arr_driverid[i]);
                            Hdata.put(TAG_NAME, arr_name[i]);
                            Hdata.put(TAG_LAT, arr_lat[i]);
                            Hdata.put(TAG_LNG, arr_lng[i]);
                            Hdata.put(TAG_DISTANCE, arr_dist[i]);
                            Hdata.put(TAG_DURATION, arr_dur[i]);

                            // A value that is not a number throws here, and the catch skips just
                            // this index.
                            double lat = Double.parseDouble(arr_lat[i]);
                            double lng = Double.parseDouble(arr_lng[i]);
                            // A zero in either coordinate counts as missing, so a driver at lat
                            // 0.0, lng 12.5 gets no marker.
                            if ((lat != 0.0) && (lng != 0.0)) {
                                Marker mark = map.addMarker(new MarkerOptions()
                                        .position(new LatLng(lat, lng))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car)));
                                // The marker id is the key, so code that holds the marker can look
                                // up the driver's id, name, distance and duration.
                                extraMarkerInfo.put(mark.getId(), Hdata);
                            }
                        } catch (Exception ignored) {

                        }
                    }

                }

            }
        }
    }
}
