/*
 * Fetches the car types for a booking type and lets the user pick one from a popup list.
 * doInBackground posts booking_type to CommonFunction.api plus php_CAR_TYPE, and on a success of
 * "1" rebuilds three static arrays of type codes, names and image URLs in matching order.
 * onPostExecute shows the popup and fills the list through EfficientAdapter, which reads those
 * same arrays. A tap shows the name, stores the code in MainActivity.str_cartype and starts a fare
 * lookup with GetFareTask. The context, results and arrays are static, so each new task overwrites
 * the last one's.
 */
package com.valrorex.valrorex_customer.Supports;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.R;
import com.squareup.picasso.Picasso;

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

public class CarTypeTask extends AsyncTask<String, Void, String> {
	static CommonFunction cf;
	static Context con;
	String response = null;
	/**
	 * Static, so these hold the latest response's values across all tasks; str_message is only set
	 * by a "0" reply.
	 */
	static String str_result = "", str_message = "";
	public static String str_cartypes = "", str_carnames = "", str_carImg = "";
	public static String[] arr_str_cartype = null;
	public static String[] arr_str_carname = null;
	public static String[] arr_str_carImg = null;

	PopupWindow popWin;
	LinearLayout lay;
	ListView listView;
	TextView tv_carType, tv_fare, tv_dropAdd;
	String str_bookingType = "", str_distance = "";
	ProgressBar pb_fare;

	public CarTypeTask(Context context, PopupWindow popupWindow,
			LinearLayout layType, ListView listvalue, TextView carType,
			TextView fare, TextView dropAdd, String bookingType,
			String distance, ProgressBar pb_fare1) {
		con = context;
		popWin = popupWindow;
		lay = layType;
		listView = listvalue;
		tv_carType = carType;
		tv_fare = fare;
		tv_dropAdd = dropAdd;
		str_bookingType = bookingType;
		str_distance = distance;
		pb_fare = pb_fare1;
		cf = new CommonFunction(con);
	}

	@Override
	protected String doInBackground(String... arg) {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonFunction.api
					+ CommonFunction.php_CAR_TYPE);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("booking_type",
					str_bookingType));

			System.out.println("cartype input value" + str_bookingType);

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httppost, responseHandler);

			System.out.println("cartype response" + response.toString());

			JSONObject json = new JSONObject(response);
			str_result = json.getString("success");
			// str_result is stored before parsing, so a non-numeric value throws here and
			// onPostExecute sees something other than "1" and toasts str_message.
			if (Integer.parseInt(str_result) == 0) {

				System.out.println("cartype failure");

				str_message = json.getString("message");
			} else if (Integer.parseInt(str_result) == 1) {

				System.out.println("cartype success");

				// Cleared first so each successful reply lists only its own products.
				str_cartypes = "";
				str_carnames = "";
				str_carImg = "";
				JSONArray data = json.getJSONArray("product");

				// Collect letters, names and pictures as "~"-separated lists
				for (int i = 0; i < data.length(); i++) {
					JSONObject row = data.getJSONObject(i);
					// With two rows of types A and B the string becomes "A~B~", and split drops
					// the trailing empty entry, giving {"A","B"}. An empty product array leaves
					// "", which split turns into one empty entry.
					str_cartypes = str_cartypes + row.getString("cartype") + "~";
					str_carnames = str_carnames + row.getString("carname") + "~";
					str_carImg = str_carImg + row.getString("carimage") + "~";
				}
				arr_str_cartype = str_cartypes.split("~");
				arr_str_carname = str_carnames.split("~");
				arr_str_carImg = str_carImg.split("~");
			}
		} catch (Exception ex) {
			System.out.println("AsyncTask cartype error" + ex.getMessage());
		}

		return str_result;
	}

	@Override
	protected void onPreExecute() {
		cf.show_ProgressDialog("Loading...");
	}

	@Override
	protected void onPostExecute(String result) {
		// Dismisses the dialog opened by show_ProgressDialog in onPreExecute.
		cf.pd.dismiss();

		// A null result gets a generic toast; any non-null value other than "1" shows the server's
		// message.
		if (result != null) {
			if (result.equals("1")) {
				try {

					popWin.showAtLocation(lay, Gravity.CENTER, 0, 0);

					// The row count comes from the names array, and the same position indexes all
					// three arrays, so they must stay the same length.
					listView.setAdapter(new EfficientAdapter(con,
							arr_str_carname.length));

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							tv_carType.setText(arr_str_carname[position]);
							// The type code, not the display name, goes to MainActivity for the
							// booking.
							MainActivity.str_cartype = arr_str_cartype[position];

							// The fare text is hidden and the progress bar shown until GetFareTask
							// fills in the fare for the chosen type.
							tv_fare.setVisibility(View.INVISIBLE);
							pb_fare.setVisibility(View.VISIBLE);
							new GetFareTask().ip_carType(con, tv_fare, tv_dropAdd,
									str_bookingType, str_distance, pb_fare,
									arr_str_cartype[position]);
							popWin.dismiss();
						}
					});

				} catch (Exception ex) {
					System.out.println("cartype post execute" + ex.getMessage());
				}
			} else {
				Toast.makeText(con, str_message, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(con, "Something went wrong", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder;
		int len = 0;

		public EfficientAdapter(Context context, int length) {
			mInflater = LayoutInflater.from(context);
			len = length;
		}

		@Override
		public int getCount() {
			return len;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.listcontent, null);
					holder.text_carname = (TextView) convertView
							.findViewById(R.id.tv_categoryname);
					holder.img = (ImageView) convertView
							.findViewById(R.id.img_categoryimg);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Literal "null" text is removed from the name, and the rest is rendered as HTML.
				holder.text_carname.setText(Html
						.fromHtml(arr_str_carname[position].replace("null", "")));
				// A picture is loaded only when the URL is not empty and does not contain "null".
				if (!arr_str_carImg[position].contains("null")
						&& !arr_str_carImg[position].equals("")) {
					Picasso.with(con).load(arr_str_carImg[position]).into(holder.img);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		static class ViewHolder {
			ImageView img;
			TextView text_carname;
		}
	}
}
