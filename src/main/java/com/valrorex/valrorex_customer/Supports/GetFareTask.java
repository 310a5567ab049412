/*
 * Gets the minimum fare and per-km rate for a booking type and car category, shows the estimated
 * fare, then starts a GetDiscountFareTask with that estimate. ip_carType or ip_Dropoff fills the
 * context, views, category and distance and starts the task. doInBackground posts booking type and
 * category and returns the "success" code, or null on any exception. On "1", onPostExecute charges
 * only the minimum fare when the drop-off text equals the first dropoff_items entry, and otherwise
 * adds per-km rate times distance.
 */
package com.valrorex.valrorex_customer.Supports;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.Activity.CurrentPlanActivity;
import com.valrorex.valrorex_customer.R;

import java.util.ArrayList;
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

public class GetFareTask extends AsyncTask<String, Void, String> {
    CommonFunction cf;
    String str_result = "";
    String str_message = "";
    String str_Minfare = "0";
    String str_perKm = "0";
    Context con;
    TextView tv_Fare, tv_dropAdd, tv_carType;
    String str_BType = "", str_cat = "", str_catName = "", str_dis = "0",
            estfare = "";
    ProgressBar pb_fare;

    /**
     * Car-type entry point; ip_Dropoff sets the same fields with its parameters in another order,
     * and both build cf before execute so onPreExecute can show the dialog; each instance may be
     * started only once.
     */
    public void ip_carType(Context context, TextView tv, TextView dropAdd,
                           String str_btype, String distance, ProgressBar pb_fare1,
                           String str_carcat) {

        con = context;
        tv_Fare = tv;
        tv_dropAdd = dropAdd;
        str_BType = str_btype;
        str_cat = str_carcat;
        pb_fare = pb_fare1;
        str_dis = distance;
        cf = new CommonFunction(con);

        execute(str_btype, str_carcat);

    }

    public void ip_Dropoff(Context con1, TextView Tv_dropAdd, TextView tv_fare,
                           String str_car_cat, String str_btype, String dis,
                           ProgressBar pb_fare1) {

        con = con1;
        tv_dropAdd = Tv_dropAdd;
        tv_Fare = tv_fare;
        str_BType = str_btype;
        str_cat = str_car_cat;
        pb_fare = pb_fare1;
        str_dis = dis;
        cf = new CommonFunction(con);

        execute(str_btype, str_car_cat);
    }

    @Override
    protected String doInBackground(String... params) {

        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(CommonFunction.api
                    + CommonFunction.php_GET_FARE);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("booking_type",
                    params[0]));
            // Only booking type and category are posted; the distance stays local and is applied
            // in onPostExecute.
            nameValuePairs.add(new BasicNameValuePair("category", params[1]));

                System.out.println("GetFareTask input value" + params[0] + " "
                        + params[1]);

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpclient.execute(httppost,
                    responseHandler);
            httpclient.getConnectionManager().shutdown();

                System.out.println("GetFareTask response" + response.toString());
            JSONObject json = new JSONObject(response);

            str_result = json.getString("success");
            if (Integer.parseInt(str_result) == 0) {

                    System.out.println("GetFareTask failure");

                str_message = json.getString("message");
            } else if (Integer.parseInt(str_result) == 1) {
                    System.out.println("GetFareTask success");

                // Cleared before parsing, so an empty product array leaves them empty rather than
                // at the "0" defaults; each entry then overwrites them, keeping the last.
                str_Minfare = "";
                str_perKm = "";
                JSONArray data = json.getJSONArray("product");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json_show = data.getJSONObject(i);
                    str_Minfare = json_show.getString("minfare");
                    str_perKm = json_show.getString("perkm");

                        System.out.println("GetFareTask output value"
                                + str_Minfare + " " + str_perKm + " ");
                }
            }

        } catch (Exception e) {

                System.out.println("GetFareTask catch error" + e.getMessage());
            // null sends onPostExecute to the generic error toast.
            str_result = null;

        }

        return str_result;

    }

    @Override
    protected void onPreExecute() {

        cf.show_ProgressDialog("Getting fare...");
    }

    @Override
    protected void onPostExecute(String str_result) {

        try {

            tv_Fare.setVisibility(View.VISIBLE);
            pb_fare.setVisibility(View.GONE);

            if (str_result != null) {

                // Codes other than 1, including 0, show nothing beyond hiding the spinner;
                // str_message is not displayed.
                if (str_result.equals("1")) {

                    // The category is stored on cf only after a successful fare lookup.
                    cf.str_CarCateg = str_cat;

                        System.out.println("GetFareTask post execute");

                    if (str_Minfare != null && str_perKm != null) {
                        // The first drop-off option charges only the minimum fare
                        if (tv_dropAdd
                                .getText()
                                .toString()
                                .equals(con.getResources()
                                        .getStringArray(R.array.dropoff_items)[0])) {
                            // The fare text is the raw minfare plus " SAR"; estfare strips that
                            // suffix again, e.g. "15 SAR" becomes "15", before it is sent as the
                            // estimate.
                            tv_Fare.setText(str_Minfare + " SAR");
                            estfare=tv_Fare.getText().toString();
                            if (estfare.contains(" SAR"))
                            {
                                estfare=estfare.replace(" SAR", "");
                            }
                            // The dialog is closed before the discount task opens its own through
                            // a new CommonFunction.
                            cf.pd.dismiss();
                            // A new GetDiscountFareTask is needed each time; it writes into
                            // CurrentPlanActivity's static discount views and uses the coupon held
                            // by cf.
                            GetDiscountFareTask gdf = new GetDiscountFareTask();
                            gdf.ip_type(con, estfare,CurrentPlanActivity.tv_discountfare,
                                    CurrentPlanActivity.pb_discountfare, cf.STR_COUPON);
                        } else {
                            // Example: minfare 10, perkm 2.5, distance 4.2 gives 10 + 10.5 = 20.5,
                            // rounded to two decimals and shown as "20.5 SAR"; an empty or
                            // non-numeric value throws here, is caught below, and no discount
                            // lookup starts.
                            double distance = Double.valueOf(str_dis);
                            double minFare = Double.valueOf(str_Minfare);
                            double perKm = Double.valueOf(str_perKm);
                            double fare = minFare + perKm * distance;
                            fare = Math.round(fare * 100) / 100.0;
                            tv_Fare.setText(String.valueOf(fare) + " SAR");
                            estfare=tv_Fare.getText().toString();
                            if (estfare.contains(" SAR"))
                            {
                                estfare=estfare.replace(" SAR", "");
                            }
                            cf.pd.dismiss();
                            GetDiscountFareTask gdf = new GetDiscountFareTask();
                            gdf.ip_type(con, estfare,CurrentPlanActivity.tv_discountfare,
                                    CurrentPlanActivity.pb_discountfare, cf.STR_COUPON);

                        }
                    }

                }

            } else {
                Toast.makeText(con, "Something went wrong", Toast.LENGTH_SHORT)
                        .show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the dialog on the paths that skipped the dismisses above: other codes, null and
        // caught exceptions.
        cf.pd.dismiss();
    }
}
