/*
 * Fetches the pay types for the chosen payment method from the server and lets the user pick one
 * from a popup list. The constructor stores the booking details in static fields. doInBackground
 * posts the method, turns the product array into "~"-joined strings and split arrays, and returns
 * the "success" code, or null on any exception. onPostExecute closes the progress dialog opened in
 * onPreExecute, and on "1" shows the popup with an EfficientAdapter over the arrays. Tapping a row
 * passes that pay type and the booking details to CommonFunction.Payment_byCard and closes the
 * popup.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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

public class CardTypeTask extends AsyncTask<String, Void, String>
{
	/**
	 * Static, so each newly constructed task replaces the context that the static EfficientAdapter
	 * code hands to Picasso; the last task built wins.
	 */
	static Context con;
	static CommonFunction cf;
	String response = null;
	static String str_result = "";
	static String str_message = "";
	ListView list = null;
	/**
	 * Raw "~"-terminated lists built in doInBackground; the split arrays below are what the
	 * adapter and the click listener index by row position.
	 */
	public static String str_paytypes = "";
	public static String str_payImg = "";
	public static String[] arr_str_paytype = null;
	public static String[] arr_str_payImg = null;
	/**
	 * Booking details from the constructor, kept static so the item-click listener can forward
	 * them unchanged to CommonFunction.Payment_byCard.
	 */
	public static String str_distance = "", str_fare = "", str_date = "",
			str_time = "", str_cartype = "", str_bookingType = "",
			str_paytype = "";
	PopupWindow popWin;
	Button btn_addnew;
	ListView listView;

	public CardTypeTask(Context context, PopupWindow windowPop,
			Button btn_addNew, ListView listview, String str_dis,
			String fare, String str_boo_date, String str_boo_time,
			String cartype, String bookingtype, String paytype) {
		con = context;
		popWin = windowPop;
		btn_addnew = btn_addNew;
		listView = listview;
		str_distance = str_dis;
		str_fare = fare;
		str_date = str_boo_date;
		str_time = str_boo_time;
		str_cartype = cartype;
		str_bookingType = bookingtype;
		str_paytype = paytype;
		cf = new CommonFunction(con);
	}

	@Override
	protected String doInBackground(String... params) {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonFunction.api
					+ CommonFunction.php_PAY_TYPE);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("paymethod",
					str_paytype));

				System.out.println("cardtype input value" + str_paytype);

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for HTTP status 300 or
			// above, which lands in the catch and yields a null result.
			response = httpclient.execute(httppost, responseHandler);

				System.out.println("cardtype response" + response.toString());

			JSONObject json = new JSONObject(response);
			str_result = json.getString("success");
			// A "success" value that is not an integer makes parseInt throw, which also ends in a
			// null result; codes other than 0 and 1 leave the lists as they were.
			if (Integer.parseInt(str_result) == 0) {

					System.out.println("cardtype failure");

				str_message = json.getString("message");
			} else if (Integer.parseInt(str_result) == 1) {

					System.out.println("cardtype success");

				str_paytypes = "";
				str_payImg = "";
				JSONArray data = json.getJSONArray("product");

				// Collect pay types and images as "~"-separated lists
				for (int i = 0; i < data.length(); i++) {
					JSONObject json_show = data.getJSONObject(i);
					str_paytypes = str_paytypes + json_show.getString("paytype")
							+ "~";
					str_payImg = str_payImg + json_show.getString("paytypeimg")
							+ "~";

						System.out.println("cardtype output value str_paytypes"
								+ str_paytypes);
						System.out.println("cardtype output value str_payImg"
								+ str_payImg);
				}
				// The -1 limit keeps the trailing empty piece: "A~B~" splits to {"A", "B", ""},
				// length 3, which onPostExecute trims to 2 rows; an empty product array gives {""}
				// and 0 rows.
				arr_str_paytype = str_paytypes.split("~", -1);
				arr_str_payImg = str_payImg.split("~", -1);
			}
		} catch (Exception e) {
			System.out.println("AsyncTask cardtype error" + e.getMessage());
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
		cf.pd.dismiss();
		if (result != null) {
			if (result.equals("1")) {

				try {
					popWin.showAtLocation(btn_addnew, Gravity.CENTER, 0, 0);
					// Each entry ends with "~", so the last split piece is empty, not a row
					listView.setAdapter(new EfficientAdapter(con,
							arr_str_paytype.length - 1));

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Adapter positions map one-to-one onto the split arrays, so position
							// picks the tapped pay type directly.
							CommonFunction.Payment_byCard(arr_str_paytype[position],str_distance,
									str_fare, str_date, str_time, str_cartype,str_bookingType
									,str_paytype);
							popWin.dismiss();
						}
					});

				} catch (Exception e) {
					System.out.println("cardtype post execute" + e.getMessage());
				}

			} else {
				// Any code other than "1" lands here; str_message is only filled when the code was
				// 0, otherwise it still holds an earlier or empty value.
				Toast.makeText(con, str_message, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(con, "Something went wrong", Toast.LENGTH_SHORT)
					.show();

		}
	}

	/**
	 * Renders len rows from the static arrays arr_str_paytype and arr_str_payImg, so those must be
	 * filled before the list asks for views; items and ids are just the row position.
	 */
	public static class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		View v;
		ViewHolder holder;
		int len = 0;
		int arrlen = 0;

		public EfficientAdapter(Context context, int length) {
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			len = length;
		}

		@Override
		public int getCount() {
			arrlen = len;
			return arrlen;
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

				// A new row view is inflated and its child views cached in a ViewHolder tag;
				// recycled views reuse that holder.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.listcontent, null);
					holder.text_cardtype = (TextView) convertView
							.findViewById(R.id.tv_categoryname);
					holder.img = (ImageView) convertView
							.findViewById(R.id.img_categoryimg);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Entries with "null" in either array have that text stripped in place, e.g.
				// "nullCard" becomes "Card", before the same display code runs; the pay type is
				// rendered as HTML.
				if (!arr_str_paytype[position].contains("null")
						&& !arr_str_payImg[position].contains("null")) {
					holder.text_cardtype.setText(Html
							.fromHtml(arr_str_paytype[position]));
					if (arr_str_payImg[position] != null) {
						Picasso.with(con).load(arr_str_payImg[position]).into(holder.img);
					}
				} else {
					arr_str_paytype[position] = arr_str_paytype[position]
							.replace("null", "");
					arr_str_payImg[position] = arr_str_payImg[position]
							.replace("null", "");
					holder.text_cardtype.setText(Html
							.fromHtml(arr_str_paytype[position]));
					if (arr_str_payImg[position] != null) {
						Picasso.with(con).load(arr_str_payImg[position]).into(holder.img);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		static class ViewHolder {
			ImageView img;
			TextView text_cardtype;
		}
	}
}
