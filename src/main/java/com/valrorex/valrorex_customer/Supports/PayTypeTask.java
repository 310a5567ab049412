/*
 * Loads the list of payment methods from the pay-type endpoint and lets the user pick one from a
 * popup list. doInBackground posts an empty request, joins each row's "paymethod" with "~" and
 * splits the text into the static array arr_str_paytype. onPostExecute shows the popup centred on
 * the given layout, fills the list through EfficientAdapter and writes the tapped method into the
 * first TextView. EfficientAdapter reads the static array directly, so it must be used only after
 * a successful run has filled that array.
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
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PayTypeTask extends AsyncTask<String, Void, String> {
	static CommonFunction cf;
	static String str_result = "", str_message = "";
	public static String str_paytype = "";
	ListView list = null; 
	public static String arr_str_paytype[] = null;
	String response = null;

	PopupWindow popWin;
	LinearLayout lay;
	ListView listView;
	TextView textView;
	TextView textView2;

	static Context con;

	public PayTypeTask(Context context, PopupWindow popupWindow,LinearLayout layType, ListView listvalue, TextView tv1, TextView tv2) {
		con = context;
		popWin = popupWindow;
		lay = layType;
		listView =listvalue;
		textView = tv1;
		textView2 = tv2;
		cf = new CommonFunction(con);
	}

	
	@Override
	protected String doInBackground(String... arg) {

		try {

			HttpClient httpclient = new DefaultHttpClient();
			// No entity is set, so the POST carries no form fields.
			HttpPost httppost = new HttpPost(cf.api + cf.php_PAY_TYPE);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httppost, responseHandler);
			System.out.println("paytype response" + response.toString());

			JSONObject json = new JSONObject(response);
			str_result = json.getString("success");

			if (Integer.parseInt(str_result) == 0) {
				System.out.println("paytype failure");
				str_message = json.getString("message");
			} else {
				if (Integer.parseInt(str_result) == 1) {
					System.out.println("paytype success");

					str_paytype = "";
					JSONArray data = json.getJSONArray("product");
					for (int c = 0; c < data.length(); c++) {
						
						JSONObject row = data.getJSONObject(c);
						// Two rows "Cash" and "Card" build "Cash~Card~"; split then drops the
						// trailing empty piece and gives the array ["Cash", "Card"] of length 2.
						str_paytype = str_paytype + row.getString("paymethod") +"~";
						System.out.println("paytype output value" + str_paytype);
						
						
					}
					// An empty "product" array leaves the text "", which split turns into one
					// empty string, so the list shows a single blank row. A method name that
					// contains "~" is cut into several entries.
					arr_str_paytype = str_paytype.split("~");
				}
			}

		} catch (Exception ex) {
			System.out.println("AsyncTask paytype error" + ex.getMessage());
			// A null result selects the generic toast in onPostExecute.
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

					popWin.showAtLocation(lay, Gravity.CENTER, 0, 0);

					// The adapter gets only the row count; it reads the labels from
					// arr_str_paytype itself.
					listView.setAdapter(new EfficientAdapter(con,
							arr_str_paytype.length));

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The position indexes the same static array the adapter shows, so the
							// chosen text matches the row the user tapped.
							textView.setText(arr_str_paytype[position]);
							popWin.dismiss();
						}
					});

				} catch (Exception ex) {
					System.out.println("cartype post execute"
							+ ex.getMessage());
				}
			} else {
				Toast.makeText(con, str_message, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(con, "Something went wrong", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Static nested adapter whose row labels come from the outer class's static array and whose
	 * row count is fixed when it is constructed.
	 */
	public static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		static class ViewHolder {
			TextView text_paytype;
			ImageView img_carimg;
		}

		int len = 0;
		int arrlen = 0;
		/**
		 * One holder field is shared by all calls, so it is only valid within the getView call
		 * that set it.
		 */
		ViewHolder holder;
		View v;

		public EfficientAdapter(Context con, int length) {

			mInflater = LayoutInflater.from(con);
			len = length;
		
		}

		@Override
		public int getCount() {
			arrlen = len;
			return arrlen;
			
		}

		@Override
		public Object getItem(int position) {
			// The position doubles as the item and its id, since each row has no other data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Inflated rows store their holder as a tag, so recycled rows skip the findViewById
			// lookups.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.listcontent, null);

				holder.text_paytype = (TextView) convertView
						.findViewById(R.id.tv_categoryname);
				holder.img_carimg = (ImageView) convertView
						.findViewById(R.id.img_categoryimg);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			if (arr_str_paytype[position].contains("null")) {

				// The array entry itself is rewritten, so "nullCash" becomes "Cash" both here and
				// in the text a later click writes.
				arr_str_paytype[position] = arr_str_paytype[position].replace("null","");

				// Html.fromHtml renders any markup in the method name instead of showing the tags.
				holder.text_paytype.setText(Html.fromHtml(arr_str_paytype[position]));

			} else {

				holder.text_paytype.setText(Html.fromHtml(arr_str_paytype[position]));
				
			}

			return convertView;
		}
	}
}
