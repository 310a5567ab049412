/*
 * Looks up the discounted fare for an estimated fare, the current user id and a promo code, and
 * shows it in the caller's TextView. ip_type wires the views and starts the task. doInBackground
 * posts the three values and returns the server's "success" code, or null on any exception,
 * keeping the disfare value for codes 3 to 5. onPostExecute hides the ProgressBar, shows the
 * TextView, then writes the rounded fare with " SAR", "-" for code 2, or a toast for code 0 or
 * failure.
 */
package com.valrorex.valrorex_customer.Supports;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class GetDiscountFareTask extends AsyncTask<String, Void, String> {
    CommonFunction cf;
    String str_result = "";
    String str_message = "";
    String str_discountfare = "";
    Context con;
    JSONObject json;
    String estfare = "";
    TextView tv_discountfare;
    ProgressBar pb_discountfare;
    String str_promo = "";

    /**
     * Sets the views and context, builds cf, then starts the task itself with fare, user id and
     * coupon as params[0..2]; cf must exist before execute because onPreExecute runs inside that
     * call, and an instance can run only once, so each lookup needs a new task.
     */
    public void ip_type(Context context, String fare, TextView tv_dis,
                        ProgressBar pb_dis, String str_coupon) {

        con = context;
        estfare = fare;
        tv_discountfare = tv_dis;
        pb_discountfare = pb_dis;
        str_promo = str_coupon;

        cf = new CommonFunction(con);
        execute(fare, CommonFunction.Str_userId, str_coupon);

    }

    @Override
    protected String doInBackground(String... params) {
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(CommonFunction.api
                    + CommonFunction.php_check_discountfare);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("estfare", params[0]));
            nameValuePairs.add(new BasicNameValuePair("userid", params[1]));
            nameValuePairs.add(new BasicNameValuePair("promocode", params[2]));

                System.out.println("discountfare inputs " + params[0] + " "
                        + params[1] + " " + params[2]);

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String reponse = httpclient.execute(httppost,
                    responseHandler);
            // Connections are released once the body has been read into reponse.
            httpclient.getConnectionManager().shutdown();
                System.out.println("discountfare reponse=" + reponse);
            json = new JSONObject(reponse);
            str_result = json.getString("success");
            if (Integer.parseInt(str_result) == 0) {
                System.out.println("discountfare failure");
                str_message = json.getString("message");
            } else if (Integer.parseInt(str_result) == 5) {

                    System.out.println("discountfare success");
                JSONArray data = json.getJSONArray("product");
                // Codes 5, 4 and 3 are parsed the same way: each product entry overwrites
                // str_discountfare, so the last entry's disfare is kept.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json_show = data.getJSONObject(i);
                    str_discountfare = json_show.getString("disfare");

                        System.out.println("discountfare output"
                                + str_discountfare);
                }

            } else if (Integer.parseInt(str_result) == 4) {

                    System.out.println("discountfare success");
                JSONArray data = json.getJSONArray("product");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json_show = data.getJSONObject(i);
                    str_discountfare = json_show.getString("disfare");

                        System.out.println("discountfare output"
                                + str_discountfare);
                }

            } else if (Integer.parseInt(str_result) == 3) {

                    System.out.println("discountfare success");
                JSONArray data = json.getJSONArray("product");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json_show = data.getJSONObject(i);
                    str_discountfare = json_show.getString("disfare");

                        System.out.println("discountfare output"
                                + str_discountfare);
                }

            } else if (Integer.parseInt(str_result) == 2) {
                    // Code 2 reads no fare; onPostExecute shows "-" for it.
                    System.out.println("discountfare success");
            }
        } catch (Exception e) {
                System.out.println("discountfare error" + e.getMessage());
            // null makes onPostExecute show the generic error toast.
            str_result = null;
        }
        return str_result;

    }

    @Override
    protected void onPreExecute() {

        cf.show_ProgressDialog("Getting discount fare...");
    }

    @Override
    protected void onPostExecute(String str_result) {

        try {

            // The text is shown and the spinner hidden whatever the outcome, before any branch
            // that may throw.
            tv_discountfare.setVisibility(View.VISIBLE);
            pb_discountfare.setVisibility(View.GONE);

            if (str_result != null) {

                if (str_result.equals("5")) {

                    cf.pd.dismiss();
                    // Rounds to two decimals by scaling: 45.678 becomes 4567.8, rounds to 4568,
                    // then 45.68, shown as "45.68 SAR"; a non-numeric disfare throws here and is
                    // caught below, leaving the old text.
                    double dfare = Double.valueOf(str_discountfare);
                    dfare = Math.round(dfare * 100) / 100.0;
                    tv_discountfare.setText(dfare + " SAR");

                } else if (str_result.equals("4")) {
                    cf.pd.dismiss();
                    double dfare = Double.valueOf(str_discountfare);
                    dfare = Math.round(dfare * 100) / 100.0;
                    tv_discountfare.setText(dfare + " SAR");

                } else if (str_result.equals("3")) {
                    cf.pd.dismiss();
                    double dfare = Double.valueOf(str_discountfare);
                    dfare = Math.round(dfare * 100) / 100.0;
                    tv_discountfare.setText(dfare + " SAR");

                } else if (str_result.equals("2")) {
                    cf.pd.dismiss();
                    tv_discountfare.setText("-");

                } else if (str_result.equals("0")) {
                    // Code 0 leaves the dialog to the dismiss after the try; codes not listed
                    // change nothing on screen.
                    Toast.makeText(con, str_message, Toast.LENGTH_SHORT).show();
                }

            } else {
                cf.pd.dismiss();
                Toast.makeText(con, "Something went wrong", Toast.LENGTH_SHORT)
                        .show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try as well, so the dialog is also closed after code 0, unlisted codes
        // and caught exceptions.
        cf.pd.dismiss();
    }
}
