/*
 * Sends one SMS in two requests on a background task. First it posts the message text to the
 * encode endpoint and takes the encoded text from the reply. Then it calls the cf.php_SMS address
 * with the account fields, the phone number and that encoded text in the query string. sendSms
 * creates the CommonFunction that the task reads for these addresses, so the task has to be
 * started through sendSms. The gateway's reply is kept in the static responsef and only logged.
 */
package com.valrorex.valrorex_customer.Supports;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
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

public class Sms_Global_Mobily {
	Context con;
	CommonFunction cf;
	String ecodedMsg = "";
	/**
	 * Static, so it holds the reply of whichever send finished last across all instances.
	 */
	public static String responsef = "";

	public Sms_Global_Mobily(Context c) {
		this.con = c;
	}

	public void sendSms(String str_msg, String str_phn) {
		System.out.println("sms=======sms_mobily_sendsms");
		cf = new CommonFunction(con);

		// A null message or number starts no task and sends nothing.
		if (str_msg != null && str_phn != null) {

			smstask smstask = new smstask();
			smstask.execute(str_msg, str_phn);
		}
	}

	class smstask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... param) {
			// Reset before each send, so a failed send returns "" and not an earlier reply.
			responsef = "";
			try {

				System.out.println("sms=======sms_mobily_sendsms doinback try");

				HttpClient httpclient1 = new DefaultHttpClient();
				HttpPost httppodt1 = new HttpPost(cf.api
						+ cf.php_ENCODE_SMS);
				List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();

				nameValuePairs1.add(new BasicNameValuePair("input", param[0]));
				System.out.println("sms==p0====" + param[0]);

				// No charset is given here, unlike the other tasks, so the form entity uses the
				// library's default encoding.
				httppodt1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
				ResponseHandler<String> responseHandler1 = new BasicResponseHandler();
				System.out.println("sms==before res");
				String response1 = httpclient1.execute(httppodt1,
						responseHandler1);
				// Each client's connection manager is shut down after its one request, which
				// releases its connections.
				httpclient1.getConnectionManager().shutdown();

				System.out.println("sms==responsesecond=" + response1);

				JSONObject json1 = new JSONObject(response1);

				String result1 = json1.getString("success");
				System.out.println("sms==result=" + result1);

				if (result1.equals("1")) {

					JSONArray data1 = json1.getJSONArray("product");
					System.out.println("sms==data=" + data1.length());
					for (int c = 0; c < data1.length(); c++) {

						JSONObject row = data1.getJSONObject(c);

						// Each row overwrites the encoded text, so only the last row's "result" is
						// sent.
						ecodedMsg = row.getString("result");
						System.out.println("sms==ecodedMsg="
								+ ecodedMsg);
					}

					HttpClient httpclientf = new DefaultHttpClient();
					System.out.println("sms==num=" + param[1]);
					// drop the leading zero of a local number
					if (param[1].startsWith("0")) {
						System.out.println("sms==insidestart");

						// Only one leading zero is removed, so "0123" becomes "123" and "00123"
						// becomes "0123".
						param[1] = param[1].substring(1);

						System.out.println("sms==num=" + param[1]);
					}
					String encodedNumber = URLEncoder.encode(param[1], "UTF-8");
					// The encoded message text is placed into the query string exactly as the
					// first endpoint returned it, while the number is URL-encoded here.
					HttpPost httppodtf = new HttpPost(cf.php_SMS
							+ "?mobile=YOUR_SMS_ACCOUNT&password=YOUR_SMS_PASSWORD&numbers="
							+ encodedNumber
							+ "&sender=CABXY%20&msg="
							+ ecodedMsg
							+ "&dateSend=mm:dd:yyyy&timeSend=0&msgId=0&applicationType=24");
					System.out.println(cf.php_SMS
							+ "?mobile=YOUR_SMS_ACCOUNT&password=****&numbers="
							+ encodedNumber
							+ "&sender=CABXY%20&msg="
							+ ecodedMsg
							+ "&dateSend=mm:dd:yyyy&timeSend=0&msgId=0&applicationType=24");

					ResponseHandler<String> responseHandlerf = new BasicResponseHandler();

					responsef = httpclientf
							.execute(httppodtf, responseHandlerf);
					httpclientf.getConnectionManager().shutdown();
					System.out.println("sms==newoutputt=" + responsef);
				}
			} catch (Exception ex) {
			}

			return responsef;
		}

		@Override
		protected void onPostExecute(String result) {

			System.out.println("sms==sms response==" + result);

			// Any reply not in this list and not "1", including "", is neither reported as failed
			// nor as successful.
			if (result.equals("-2") || result.equals("-1") || result.equals("2")
					|| result.equals("3") || result.equals("4")
					|| result.equals("5") || result.equals("6")
					|| result.equals("13") || result.equals("14")
					|| result.equals("15") || result.equals("16")
					|| result.equals("17")) {
				System.out.println("sms==msg failed");
			} else if (result.equals("1")) {
				System.out.println("sms==msg success");
			}

		}

	}

}
