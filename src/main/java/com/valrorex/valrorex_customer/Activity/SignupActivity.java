/*
 * Collects the sign-up details and hands them on for phone verification. register() checks the
 * fields, copies them into static CommonFunction fields, builds the international mobile number
 * and starts sms_code_verify_Activity with a "key" extra. The Facebook SDK is set up before the
 * layout, and both a ProfileTracker and the current profile feed fillFromProfile, which pre-fills
 * the names and switches the key from "1" to "2" along with the Facebook id and picture URL. Login
 * results reach the SDK through onActivityResult, and the tracker is stopped in onDestroy.
 */
package com.valrorex.valrorex_customer.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valrorex.valrorex_customer.Adapters.Countrycode_ListView_Adapter;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

/**
 * Sign-up form: its values go to CommonFunction and sms_code_verify_Activity verifies the mobile
 * number and registers ("key" "1" plain, "2" with the Facebook profile).
 */
public class SignupActivity extends AppCompatActivity {

	EditText et_fname, et_lname, et_email, et_password, et_mobile;
	TextView tv_code;
	String[] arraycountrycode, arrayname;
	/**
	 * These three change together in fillFromProfile: "1" with empty strings, or "2" with the
	 * profile's id and picture URL.
	 */
	String str_key = "1", str_fbId = "", str_fbImg = "";
	ActionBar actionBar = null;

	// facebook
	private CallbackManager callbackManager;
	private ProfileTracker profileTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sdkInitialize runs before setContentView because the layout inflates a Facebook
		// LoginButton, which needs the SDK ready.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.activity_signup);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.su_title_signup);
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		et_fname = (EditText) findViewById(R.id.et_fname);
		et_lname = (EditText) findViewById(R.id.et_lname);
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		tv_code = (TextView) findViewById(R.id.tv_countrycode);

		arraycountrycode = getResources().getStringArray(R.array.su_countrycodes);
		arrayname = getResources().getStringArray(R.array.su_countrynames);
		// The first code is the default. The two arrays are matched by index, so they must keep
		// the same length and order.
		tv_code.setText(arraycountrycode[0]);
		tv_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryCodes();
			}
		});

		//================ facebook ===================//
		LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
		// These callbacks only log or show a toast; the form is filled through the ProfileTracker
		// once the SDK reports the new profile.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				System.out.println("Facebook Signup success");
			}

			@Override
			public void onCancel() {
				System.out.println("Facebook Signup cancel");
			}

			@Override
			public void onError(FacebookException exception) {
				System.out.println("Facebook Signup error " + exception.getMessage());
				Toast.makeText(getApplicationContext(), "Something went wrong, Please try again later", Toast.LENGTH_SHORT).show();
			}
		});

		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				fillFromProfile(currentProfile);
			}
		};
		// Covers a user already logged in to Facebook when the screen opens, since the tracker
		// reports only later changes.
		fillFromProfile(Profile.getCurrentProfile());

		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonFunction.HideKeyboard(v);
				register();
			}
		});
	}

	// Takes the names, id and picture of a signed-in Facebook profile; none means a plain sign-up
	private void fillFromProfile(Profile profile) {
		// A profile without an id is treated the same as no profile, which resets the key to a
		// plain sign-up.
		if (profile != null && profile.getId() != null) {
			System.out.println("Facebook Signup profile " + profile.getName());
			et_fname.setText(profile.getFirstName());
			et_lname.setText(profile.getLastName());
			str_fbId = profile.getId();
			str_fbImg = profile.getProfilePictureUri(100, 100).toString();
			str_key = "2";
		} else {
			str_fbId = "";
			str_fbImg = "";
			str_key = "1";
		}
	}

	private void showCountryCodes() {
		final Dialog dialog = new Dialog(SignupActivity.this);
		dialog.setTitle(R.string.su_select_code);
		ListView lv = new ListView(SignupActivity.this);
		// The dialog lists the same code and name arrays, so a clicked position maps straight back
		// into arraycountrycode.
		lv.setAdapter(new Countrycode_ListView_Adapter(SignupActivity.this, arraycountrycode, arrayname));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tv_code.setText(arraycountrycode[position]);
				dialog.dismiss();
			}
		});
		dialog.setContentView(lv);
		dialog.show();
	}

	private void register() {
		String fname = et_fname.getText().toString().trim();
		String lname = et_lname.getText().toString().trim();
		String email = et_email.getText().toString().trim();
		// The password is not trimmed: the blank check below trims only to reject input of only
		// spaces, while the stored value keeps its spaces.
		String pwd = et_password.getText().toString();
		String mobile = et_mobile.getText().toString().trim();

		if (fname.equals("")) {
			Toast.makeText(this, "Please enter First Name", Toast.LENGTH_SHORT).show();
		} else if (lname.equals("")) {
			Toast.makeText(this, "Please enter Last Name", Toast.LENGTH_SHORT).show();
		} else if (email.equals("")) {
			Toast.makeText(this, "Please enter Email", Toast.LENGTH_SHORT).show();
		} else if (pwd.trim().equals("")) {
			Toast.makeText(this, "Please enter Password", Toast.LENGTH_SHORT).show();
		} else if (pwd.length() < 6) {
			Toast.makeText(this, "Password length must be atleast 6 charecters", Toast.LENGTH_SHORT).show();
		} else if (mobile.replaceFirst("^0+", "").equals("")) {
			Toast.makeText(this, "Please enter Mobile Number", Toast.LENGTH_SHORT).show();
		} else {
			CommonFunction.Fname = fname;
			CommonFunction.Lname = lname;
			CommonFunction.Email = email;
			CommonFunction.Pwd = pwd;
			// International form the SMS gateway takes: code digits without '+', then the local
			// number without its trunk zero, e.g. 966 + 0501234567 -> 966501234567
			CommonFunction.code_mobnum = tv_code.getText().toString().replace("+", "")
					+ mobile.replaceFirst("^0+", "");
			CommonFunction.FbId = str_fbId;
			CommonFunction.FbImage = str_fbImg;
			System.out.println("Signup code_mobnum=" + CommonFunction.code_mobnum + " key=" + str_key);

			// sms_code_verify_Activity reads the CommonFunction fields set above, so they must be
			// filled before it starts. Finishing here means back from that screen does not return
			// to this form.
			Intent intent = new Intent(SignupActivity.this, sms_code_verify_Activity.class);
			intent.putExtra("key", str_key);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the Facebook login screen to the SDK; without it the LoginButton
		// callbacks and profile updates would not fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the tracker so it no longer calls fillFromProfile after the activity is gone.
		profileTracker.stopTracking();
	}

	private void back() {
		startActivity(new Intent(SignupActivity.this, MainActivity.class));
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
