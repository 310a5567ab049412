/*
 * Handles a forgotten password. The submit button requires a non-empty trimmed email and a
 * connection reported by CommonFunction.IsInternetOn(), then starts ForgotPassTask. The task posts
 * the email as a UTF-8 form field to CommonFunction.api plus php_FORGOT_PASSWORD off the UI
 * thread, reads the "message" field of the JSON reply and shows it as a long toast, with a
 * progress dialog open while it runs. Back from the toolbar or the hardware key starts
 * LoginActivity and finishes this screen.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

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
import org.json.JSONObject;

/**
 * Forgotten password: posts the email to the backend and shows its answer.
 */
public class RetrivePass extends AppCompatActivity {

	EditText et_email;
	CommonFunction cf;
	ActionBar actionBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrive_pass);
		cf = new CommonFunction(RetrivePass.this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.su_title_forgot);
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		et_email = (EditText) findViewById(R.id.et_email);

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonFunction.HideKeyboard(v);
				// Trimming makes an entry of only spaces count as empty, so it is caught by the
				// first check.
				String email = et_email.getText().toString().trim();
				if (email.equals("")) {
					Toast.makeText(RetrivePass.this, "Please enter Email", Toast.LENGTH_SHORT).show();
				} else if (CommonFunction.IsInternetOn()) {
					new ForgotPassTask().execute(email);
				} else {
					Toast.makeText(RetrivePass.this, getResources().getString(R.string.tst_PlsEnableInternet), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The dialog is opened through cf.show_PD but closed through the static CommonFunction.pd, so
	 * this relies on show_PD storing its dialog in that field.
	 */
	class ForgotPassTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			cf.show_PD(RetrivePass.this, "Please wait...");
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonFunction.api + CommonFunction.php_FORGOT_PASSWORD);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email", params[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, which lands in the catch below.
				String response = httpclient.execute(httppost, responseHandler);
				System.out.println("forgot password response " + response);
				JSONObject json = new JSONObject(response);
				// A reply with no "message" key throws a JSONException here, which also ends in
				// the generic text.
				return json.getString("message");
			} catch (Exception e) {
				System.out.println("forgot password excep " + e.getMessage());
				// Every failure (network, HTTP status or JSON) becomes this fixed text, so
				// onPostExecute always gets a non-null message.
				return "Something went wrong, Please try again later";
			}
		}

		@Override
		protected void onPostExecute(String message) {
			// onPostExecute runs on the UI thread, so the dialog can be dismissed and the toast
			// shown directly.
			CommonFunction.pd.dismiss();
			Toast.makeText(RetrivePass.this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void back() {
		// Back opens LoginActivity explicitly before finishing, rather than only popping this
		// screen.
		startActivity(new Intent(RetrivePass.this, LoginActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_item);
		item.setEnabled(false);
		return super.onPrepareOptionsMenu(menu);
	}
}
