/*
 * Shows a booked ride's pickup point and the driver's live position on a Google map, with a status
 * line and driver details taken from the launching Intent. onCreate reads the extras, sets up the
 * map and views, picks the first status text from bstatus, adds a pickup marker and starts a
 * daemon polling thread. About every ten seconds, when the connection check passes, that thread
 * launches a RetrieveTrackInfo task. The task posts the user, device, reference and driver ids to
 * the tracking endpoint and stores the driver's coordinates and status text in shared fields. Its
 * onPostExecute redraws the markers, recomputes the estimate with track(), and chains DownloadTask
 * and ParserTask to draw a directions route between pickup and driver.
 */
package com.valrorex.valrorex_customer.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.valrorex.valrorex_customer.Supports.Directions_JSONParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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

/**
 * Poll results are not passed between tasks as return values; they travel through the fields
 * below, which the polling thread, the AsyncTask workers and the UI thread all touch.
 */
public class TrackRide extends AppCompatActivity
{
    /**
     * The map and action bar of this screen; the background tasks reach them through the instance.
     */
    public GoogleMap map;
    public ActionBar actionBar;

    DataBaseHelper db;
    CommonFunction cf;
    /**
     * Bound in onCreate once the layout is set, and later rewritten on the UI thread by each
     * successful poll.
     */
    TextView txtdriverstatus,txtbookingid,txtdrivername,txtvehiclenum,texthint,txtdrivernum;
    LinearLayout mainlin;
    View v;
    /**
     * These start empty and are overwritten from the extras. bstatus, plati and plongi must be
     * present, because onCreate calls equals and parseDouble on them without a null check.
     */
    String driverid = "",plati = "",plongi = "",str_message = "",DeviceId = "",DriverName = "";
    String Driverlat = "" ,Driverlng = "",Tracking = "",Referid = "",drivernumber = "",driverimage = "";

    String driverlng = "",vehiclenum = "",templat = "",templong = "",bstatus = "";
    /**
     * Reset to 0 as each poll starts, set to 1 after a successful poll and to 2 when the server
     * reports failure. Only 1 is acted on, in onPostExecute.
     */
    int show_handler = 0;
    /**
     * Set to the driver marker each time one is added; map.clear() on the next poll removes it
     * from the map.
     */
    Marker maerker = null;
    MarkerOptions op = null;
    /**
     * Guards the end-of-ride notice in onPostExecute so a repeated "End Ride" status shows it only
     * once. Only the OK button in alert() sets it back to true.
     */
    boolean alert = true;
    /**
     * The polling thread runs while this is true. onDestroy sets it to false; volatile, so the
     * thread sees that write.
     */
    volatile Boolean stp = true;
    /**
     * Hours and minutes of the estimate from track(). They are static, so a new instance starts
     * with whatever the last instance computed.
     */
    public static double time = 0.0;
    public static double time1 = 0.0;
    /**
     * Kept so the polling thread is referenced; it is stopped through stp, not through this field.
     */
    TrackDriverMethod thread;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        db=new DataBaseHelper(this);
        cf=new CommonFunction(this);
        // Run before any poll, because the request reads db.userid.
        db.getuserid();

        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            driverid = b.getString("driverid");
            plati = b.getString("plat");
            plongi = b.getString("plong");
            Referid = b.getString("rid");
            vehiclenum = b.getString("vehiclenum");
            DriverName = b.getString("drivername");
            bstatus = b.getString("bstatus");
            drivernumber = b.getString("drivernumber");
            driverimage = b.getString("image");
        }
        // Sent with each poll as the "cusdevid" form field.
        DeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Must come before the fragment and view lookups below, which search this layout.
        setContentView(R.layout.activity_trackride);

        // The rest of onCreate and every poll use map directly, so this lookup must return a map.
        map =((MapFragment) getFragmentManager().findFragmentById(R.id.mapView)).getMap();
        map.setMyLocationEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                back();
            }
        });
        txtdriverstatus = (TextView) findViewById(R.id.text);
        txtbookingid = (TextView) findViewById(R.id.text1);
        mainlin = (LinearLayout) findViewById(R.id.main);
        txtdrivername = (TextView) findViewById(R.id.et_drivername);
        txtvehiclenum = (TextView) findViewById(R.id.et_vehiclenum);
        texthint = (TextView) findViewById(R.id.text2);
        txtdrivernum = (TextView) findViewById(R.id.et_mobnum);

        // If the image load call throws, it is caught here so the rest of the screen setup still
        // runs; the placeholder shows until the image arrives.
        try
        {
            ImageView iv_driverImg = (ImageView) findViewById(R.id.imageview1);
            Picasso.with(TrackRide.this)
                    .load(driverimage)
                    .placeholder(getResources().getDrawable(R.mipmap.ic_boy_512))
                    .into(iv_driverImg);
        }
        catch (Exception e)
        {
            e.printStackTrace();         }
        txtdriverstatus.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtbookingid.setText(Html.fromHtml(Referid));
        // No poll has run yet, so Driverlat and Driverlng are still empty and track() takes its
        // else branch. time1 therefore keeps its static value, 0.0 on a first launch, and the "3"
        // text below shows that value.
        track();
        // Only the codes "0", "1", "3", "4" and "5" are handled; any other value leaves the status
        // text and visibility as the layout defines them.
        if(bstatus.equals("0")){
            txtdriverstatus.setText(Html.fromHtml("Booking Confirmed"));
            mainlin.setVisibility(View.GONE);
            texthint.setVisibility(View.GONE);
        }else if(bstatus.equals("1")){
            txtdriverstatus.setText(Html.fromHtml("Driver Accepted"));
            texthint.setText(Html.fromHtml("Driver Accepted"));
            mainlin.setVisibility(View.VISIBLE);
            texthint.setVisibility(View.VISIBLE);
        }else if(bstatus.equals("3")){
            txtdriverstatus.setText(Html.fromHtml("Driver On The Way"));
            mainlin.setVisibility(View.VISIBLE);
            texthint.setVisibility(View.VISIBLE);
            texthint.setText(Html.fromHtml("Hi Sir/Madam, I am on the way will reach in "+time1+" minutes"));
        }else if(bstatus.equals("4")){
            txtdriverstatus.setText(Html.fromHtml("Driver On The Spot"));
            mainlin.setVisibility(View.VISIBLE);
            texthint.setVisibility(View.VISIBLE);
            texthint.setText(Html.fromHtml("Hi Sir/Madam, I am arrived for pickup"));
        }else if(bstatus.equals("5")){
            txtdriverstatus.setText(Html.fromHtml("Start Ride"));
            mainlin.setVisibility(View.VISIBLE);
            texthint.setVisibility(View.VISIBLE);
            texthint.setText(Html.fromHtml("Ride Started"));
        }

        txtdrivername.setText(Html.fromHtml(DriverName));
        txtvehiclenum.setText(Html.fromHtml(vehiclenum));
        txtdrivernum.setText(Html.fromHtml(drivernumber));
        // Throws NumberFormatException if plati or plongi is empty or not numeric. The camera
        // zooms to level 16 on the pickup point.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(plati) , Double.parseDouble(plongi)), 16.0f));
        MarkerOptions options = new MarkerOptions();

        LatLng pickorigin=new LatLng(Double.parseDouble(plati) , Double.parseDouble(plongi));
        options.position(pickorigin);
        options.title("Pick Up Location");
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_new_marker));
        map.addMarker(options);

        // Started last, once the fields and views it relies on are set. As a daemon thread it does
        // not keep the process alive.
        thread = new TrackDriverMethod();
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Works only when all four coordinate strings are non-empty; otherwise time and time1 keep
     * their previous values. Example: if findDistance returns 12,345, dividing by 1000 and
     * rounding to two places gives 12.35 km. At 80 km/h that is 0.154375 h, which is 9.2625 min
     * and rounds to 9.26.
     */
    public void track()
    {
        if(!TextUtils.isEmpty(plati) && !TextUtils.isEmpty(plongi) && !TextUtils.isEmpty(Driverlat) && !TextUtils.isEmpty(Driverlng))
        {
            LatLng orgin = new LatLng(Double.valueOf(plati), Double.valueOf(plongi));
            LatLng dest= new LatLng(Double.valueOf(Driverlat), Double.valueOf(Driverlng));
            double dist=cf.findDistance(orgin, dest);

            System.out.println("check distance"+dist);
            // Rounds to two decimal places: multiply by 100, Math.round, then divide by 100.0.
            dist = Math.round((dist/1000) * 100) / 100.0;
            System.out.println("check dist"+dist);

            // Estimated travel time at 80 km/h, in hours and then minutes
            time = dist / 80;
            time1 = time * 60;
            time1 = Math.round(time1 * 100) / 100.0;
            System.out.println("check timeh"+time);
            System.out.println("check timem"+time1);
        }
        else
        {
            System.out.println("track error on trackride file");
        }

    }

    /**
     * Launches one tracking request per cycle and does not wait for the previous one to finish.
     * stp is checked only between sleeps, so the loop can run for up to ten more seconds after
     * onDestroy.
     */
    public class TrackDriverMethod extends Thread
    {
        @Override
        public void run()
        {
            while(stp)
            {
                try
                {
                    if (cf.IsInternetOn())
                    {
                        new RetrieveTrackInfo().execute();
                    }
                    // Ten seconds between polls, counted from the launch of the request, not from
                    // its finish.
                    Thread.sleep(10000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One poll of the tracking endpoint. The worker stores its results in the activity's fields,
     * and onPostExecute redraws the screen from them on the UI thread.
     */
    private class RetrieveTrackInfo extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // Each poll starts blank, in the request itself rather than in the polling thread, so
            // a slow poll's fresh values are not cleared under it. A failed poll leaves
            // show_handler 0, so onPostExecute keeps what the screen shows.
            show_handler = 0;
            Driverlat = "";
            Driverlng = "";
            Tracking = "";
            // Connectivity is checked again here, because it may have changed since the polling
            // thread checked it.
            if (cf.IsInternetOn())
            {
                try
                {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(cf.api+ cf.php_TRACK_RIDE);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    System.out.println("driverid="+driverid);
                    nameValuePairs.add(new BasicNameValuePair("userid", db.userid));
                    System.out.println("t"+db.userid);
                    nameValuePairs.add(new BasicNameValuePair("cusdevid", DeviceId));
                    System.out.println("t"+DeviceId);
                    nameValuePairs.add(new BasicNameValuePair("referanceid", Referid));
                    System.out.println("t"+Referid);
                    nameValuePairs.add(new BasicNameValuePair("driverid", driverid));
                    System.out.println("t"+driverid);

                    // The body is form-encoded as UTF-8 with four fields: userid, cusdevid,
                    // referanceid and driverid.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler throws for HTTP statuses of 300 and above. The catch
                    // below takes that case, and show_handler stays 0.
                    String response = httpclient.execute(httppost, responseHandler);

                    System.out.println("trackrideresponse="+response);
                    JSONObject json = new JSONObject(response);
                    String result = json.getString("success");

                    // "success" must be an integer string. "0" is a failure, and any other number
                    // is a success. A non-numeric value throws, and the catch handles it.
                    if (Integer.parseInt(result) == 0)
                    {
                        System.out.println("failure");
                        str_message = json.getString("message");
                        show_handler = 2;
                    }
                    else
                    {
                        System.out.println("success");
                        JSONArray data = json.getJSONArray("product");

                        // Each element overwrites the same fields, so the last element wins. An
                        // empty array leaves them empty, yet show_handler still becomes 1.
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject json1 = data.getJSONObject(i);

                            Tracking = json1.getString("tracking");
                            System.out.println("Tracking="+Tracking);

                            Driverlat = json1.getString("latitude");
                            System.out.println("track driver lat"+Driverlat);

                            Driverlng = json1.getString("longitude");
                            System.out.println("track driver lng"+Driverlng);
                        }
                        System.out.println("Tracking="+Tracking);
                        show_handler=1 ;
                    }
                }
                catch (Exception e)
                {
                    System.out.println("excep="+e.getMessage());
                }
            }
            else
            {
                // A Toast needs the UI thread; this runs on the task's worker thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(TrackRide.this,"Please enable internet connection",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return driverid;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Only a successful poll updates the screen; 0 and 2 leave it as it is.
            if (show_handler == 1)
            {
                // The raw status goes into both views first. The matched branches below may then
                // replace the hint, and any unmatched status keeps this raw text.
                texthint.setText(Html.fromHtml(Tracking));
                txtdriverstatus.setText(Html.fromHtml(Tracking));
                System.out.println("Tracking="+Tracking);
                if(Tracking.equals("Driver Accepted"))
                {
                    track();
                    texthint.setText(Html.fromHtml("Driver Accepted"));
                    mainlin.setVisibility(View.VISIBLE);
                    texthint.setVisibility(View.VISIBLE);
                }
                else if(Tracking.equals("Driver On The Way"))
                {
                    track();
                    // time1 here comes from the track() call just above, using the driver
                    // coordinates from this poll.
                    texthint.setText(Html.fromHtml("Hi Sir/Madam, I am on the way will reach in "+time1+" minutes"));
                    mainlin.setVisibility(View.VISIBLE);
                    texthint.setVisibility(View.VISIBLE);
                }
                else if(Tracking.equals("Driver On spot"))
                {
                    track();
                    mainlin.setVisibility(View.VISIBLE);
                    texthint.setVisibility(View.VISIBLE);
                    texthint.setText(Html.fromHtml("Hi Sir/Madam, I am arrived for pickup"));
                }
                else if(Tracking.equals("Start Ride"))
                {
                    track();
                    mainlin.setVisibility(View.VISIBLE);
                    texthint.setVisibility(View.VISIBLE);
                    texthint.setText(Html.fromHtml("Ride Started"));
                }
                else if (Tracking.equals("End Ride"))
                {
                    // Sets alert to false before calling cf.Alert, so the body runs at most once.
                    // Later "End Ride" polls skip it while alert stays false.
                    while(alert){
                        alert = false;
                        cf.Alert("MABROOK!!!","Your ride ended successfully",TrackRide.this);
                    }
                }
                MarkerOptions options = new MarkerOptions();

                    System.out.println("Driverlat="+Driverlat+"temp="+templat);
                    // Clearing removes every marker and polyline, including the previous route.
                    // That is why the pickup marker is re-added on each poll.
                    map.clear();
                    MarkerOptions options1 = new MarkerOptions();
                    LatLng pickorigin=new LatLng(Double.parseDouble(plati) , Double.parseDouble(plongi));
                    options1.position(pickorigin);
                    options1.title("Pick Up Location");
                    options1.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_new_marker));
                    map.addMarker(options1);
                try
                {
                    // This check only prints. With empty coordinates, the parse below throws and
                    // the catch skips the driver marker.
                    if(Driverlat=="" && Driverlng=="")
                    {
                        System.out.println("else");
                    }
                    LatLng driverorigin=new LatLng(Double.parseDouble(Driverlat) , Double.parseDouble(Driverlng));
                    options.position(driverorigin);
                    options.title("Driver Location");
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
                    if(Driverlat !=null && Driverlng!=null)
                    {
                        maerker = map.addMarker(options);
                    }
                }
                catch(Exception e)
                {
                    System.out.println("invalid double"+e.getMessage());
                }
                try
                {
                    // The driver's position is the route's destination. If either pair fails to
                    // parse, the route request is silently skipped.
                    LatLng pick = new LatLng(Double.parseDouble(plati) , Double.parseDouble(plongi));
                    LatLng drop = new LatLng(Double.parseDouble(Driverlat) , Double.parseDouble(Driverlng));

                    String url = getDirectionsUrl(pick, drop);

                    System.out.println("url"+url);
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.execute(url);
                }
                catch(Exception e){}

            }
        }
    }

    /**
     * Example: origin (12.5, 77.25) and dest (12.6, 77.3) give DIRECTIONS_URL followed by
     * "json?origin=12.5,77.25&destination=12.6,77.3&sensor=false".
     */
    public static String getDirectionsUrl(LatLng origin,LatLng dest)
    {

        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;

        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;

        // Sensor disabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = CommonFunction.DIRECTIONS_URL+output+"?"+parameters;

        return url;
    }

    @Override
    public void onDestroy()
    {
        // The polling thread reads the volatile flag and exits after its current sleep. Tasks
        // already launched still finish.
        stp=false;
        super.onDestroy();
    }

    /**
     * Reads the whole response line by line and joins the lines without line breaks, which does
     * not matter for JSON. On any failure it logs and returns "", because data is assigned only
     * after a full read. The finally block closes the stream and the connection; close can throw,
     * so IOException is declared.
     */
    private String downloadUrl(String strUrl) throws IOException
    {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine())  != null)
            {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }
        catch(Exception e)
        {
            Log.d("Exception while downloading url", e.toString());
        }
        finally
        {
            if (iStream != null)
            {
                iStream.close();
            }
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Fetches the directions JSON off the UI thread and then hands it to ParserTask. The chain
     * runs even when the download returned "".
     */
    public class DownloadTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... url)
        {
            String data = "";
            try
            {
                data = downloadUrl(url[0]);
            }
            catch(Exception e)
            {
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // A new ParserTask is started for each download, because an AsyncTask can execute only
            // once.
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Turns the directions JSON into lists of routes, each a list of point maps, and draws them.
     * An empty or invalid string makes the JSONObject constructor throw, so routes stays null.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >
    {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData)
        {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try
            {
                jObject = new JSONObject(jsonData[0]);
                Directions_JSONParser parser = new Directions_JSONParser();
                routes = parser.parse(jObject);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result)
        {
            // Earlier routes are removed by map.clear() in the poll handler, not by this method.
            ArrayList<LatLng> points = null;
            PolylineOptions polyLineOptions = null;
            Polyline polyline = null;
            if(polyline!=null)
            {
                polyline.remove();
            }
            // Parsing failed, nothing to draw
            if (result == null)
            {
                return;
            }
            points = new ArrayList<LatLng>();
            polyLineOptions = new PolylineOptions();

            // Each route is a list of maps with "lat" and "lng" string values. These are parsed
            // into LatLng points and gathered into one PolylineOptions.
            for (int i = 0; i <result.size(); i++)
            {
                List<HashMap<String, String>> path = result.get(i);

                for (int j = 0; j < path.size(); j++)
                {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }
                System.out.println("check");

                polyLineOptions.addAll(points);
                polyLineOptions.width(10);
                polyLineOptions.color(Color.BLUE);

                System.out.println("end");
            }
            // Added once after the loop, 10 px wide and blue. An empty route list adds a polyline
            // with no points.
            map.addPolyline(polyLineOptions);
        }
    }

    /**
     * Shows a full-screen, non-cancelable dialog from custom_dialog_ok. Its OK button dismisses
     * it, sets alert back to true, and opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. That flag
     * closes the activities above an existing MainActivity in the task.
     */
    public void alert()
    {
        alert = false;
        final Dialog add_dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        add_dialog.setCancelable(false);
        add_dialog.getWindow().setContentView(R.layout.custom_dialog_ok);
        add_dialog.show();
        TextView text1 = (TextView)add_dialog.findViewById(R.id.textView1);
        TextView view = (TextView)add_dialog.findViewById(R.id.textView2);
        TextView text3 = (TextView)add_dialog.findViewById(R.id.textView3);
        text1.setText("THANK YOU");
        text3.setText("Your Ride ended successfully");
        Button ok = (Button) add_dialog.findViewById(R.id.okbtn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_dialog.dismiss();
                alert = true;
                Intent intent = new Intent(TrackRide.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Shared by the toolbar's navigation icon and the back key. It only finishes this screen, and
     * onDestroy then stops polling.
     */
    private  void back()
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflated each time the options menu is created; onPrepareOptionsMenu then disables the
        // item.
        getMenuInflater().inflate(R.menu.logo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // The item is disabled each time the menu is prepared. It must exist in logo_menu, or item
        // would be null.
        MenuItem item  = menu.findItem(R.id.menu_item);
        item.setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
