/*
 * Fetches a new order id for one user from the order-id endpoint, then starts booking confirmation
 * with it and the details the caller passed in. The constructor stores the booking details,
 * including the auto id, in static fields. doInBackground posts only the user id and parses the
 * JSON reply into the static result fields. onPostExecute forwards everything to
 * CommonFunction.confirmbooking_new on success and otherwise shows a toast. Unlike the
 * pay-order-id task, the auto id comes from the caller and not from the reply.
 */
package com.valrorex.valrorex_customer.Supports;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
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

public class OrderIDTask extends AsyncTask<Void, Void, String> {

	CommonFunction cf;

	String response = null;

	public static String str_userid = "", str_distance = "", str_fare = "",
			str_date = "", str_time = "", str_orderid = "", str_cartype = "",
			str_bookingType = "", str_cardtype = "", str_paytype = "", str_autoid = "";
	/**
	 * The static result fields are set on the worker thread and read in onPostExecute after
	 * doInBackground returns.
	 */
	static String str_result = "", str_message = "";
	private View mView;
	private int mPosition;
	static Context con;

	public OrderIDTask(View view, int position, Context context, String str_userIds,
			String str_distances, String str_fares, String str_dates,
			String str_times, String str_cartypes, String str_bookingTypes, 
			String str_cardtypes, String str_paytypes, String str_autoids) {
		mView = view;
		mPosition = position;
		con = context;
		str_userid = str_userIds;
		str_distance = str_distances;
		str_fare = str_fares;
		str_date = str_dates;
		str_time = str_times;
		str_cartype = str_cartypes;
		str_bookingType = str_bookingTypes;
		str_cardtype = str_cardtypes;
		str_paytype = str_paytypes;
		str_autoid = str_autoids;
		cf = new CommonFunction(con);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			// The URL is the CommonFunction's api base joined with its php_ORDERID path.
			HttpPost httppost = new HttpPost(cf.api + cf.php_ORDERID);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("userid", str_userid));
			System.out.println("orderid input value"+str_userid);

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for status codes of 300 and above, and that exception is
			// caught below and turns into a null result.
			response = httpclient.execute(httppost, responseHandler);
			System.out.println("orderid response" + response.toString());

			JSONObject json = new JSONObject(response);
			// A non-numeric "success" value makes parseInt throw, which also leads to the null
			// result and the generic toast.
			str_result = json.getString("success");

			if (Integer.parseInt(str_result) == 0) {
				System.out.println("orderid failure");
				str_message = json.getString("message");
			} else {
				if (Integer.parseInt(str_result) == 1) {
					System.out.println("orderid success");

					// The order id is cleared so an empty "product" array passes an empty id on.
					str_orderid = "";
					JSONArray data = json.getJSONArray("product");
					// Each row overwrites the order id, so only the last row's value is used.
					for (int c = 0; c < data.length(); c++) {
						JSONObject row = data.getJSONObject(c);
						str_orderid = row.getString("orderid");
						System.out.println("orderid output value str_paytypes"
								+ str_orderid);

					}
				}
			}

		} catch (Exception ex) {
			System.out.println("AsyncTask orderid error" + ex.getMessage());
			str_result = null;
		}

		return str_result;
	}

	@Override
	protected void onPreExecute() {
		cf.show_ProgressDialog("Loading...");
	}

	@Override
	protected void onPostExecute(String result) {
		// Closing the dialog first ensures it closes on both the success and the failure path.
		cf.pd.dismiss();

		if (result != null) {
			
			// The check compares text and not a number, so a reply such as "01" passes the parse
			// in doInBackground but reaches the toast branch here.
			if (result.equals("1")) {
				try {
				
					cf.confirmbooking_new(con, str_orderid, str_distance, str_fare,
								str_date, str_time, str_cartype, str_bookingType,
								str_cardtype, str_paytype, str_autoid);
				
				} catch (Exception ex) {
					System.out.println("orderid post execute"
							+ ex.getMessage());
				}
			
			} else {
				// str_message is set by doInBackground only when the reply's "success" is 0.
				Toast.makeText(con, str_message, Toast.LENGTH_SHORT).show();
			
			}
		} else {
			Toast.makeText(con, "Something went wrong", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
