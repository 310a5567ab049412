/*
 * Signs a customer in either with email and password or through the Facebook login button. It
 * posts the credentials to the server named in CommonFunction and saves the returned profile as a
 * row in the local Login_Credentials table. Each network call runs on a new worker thread that
 * writes its results into shared fields plus a show_handler code, then posts an empty message to a
 * Handler built on the calling thread, which reads those fields to store data, show toasts and
 * navigate. Where the user goes next depends on cf.chk_login: the main screen, saved cards, an
 * immediate booking request, or (for password login) closing this screen.
 */
package com.valrorex.valrorex_customer.Activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper_statecounty;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;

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

/**
 * Worker threads and their handlers communicate only through the string fields and show_handler
 * below. A second request started before the first is handled writes into the same fields.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class LoginActivity extends AppCompatActivity {

	public static EditText smsetcode;
	String[] arrayname,arraycountrycode;
	EditText et_login, et_password;
	/**
	 * Filled by the login worker threads from the server's JSON and read by the UI-side handlers.
	 * result keeps the raw "success" value, which is also stored as the status column of
	 * Login_Credentials.
	 */
	String str_login = "",  str_email = "", str_password = "", str_randomno="", str_message="",success1="",result="",num="";
	/**
	 * Profile and card details taken from the response's product entries; when the array has
	 * several entries, each one overwrites these, so the last entry wins.
	 */
	String str_fname = "",str_lname="",str_phone="",str_cardtype="",str_cardnumber="",str_validity="",str_expiry="",str_cvnumber="";
	ArrayAdapter<String> stateadapter;

	/**
	 * Helper object supplying the server base address and endpoint names, the routing code
	 * chk_login, the current user id c_userid, and the booking fields that booking() fills before
	 * sending.
	 */
	CommonFunction cf;
	/**
	 * Its valrorex_customer handle receives the Login_Credentials insert after a login and the
	 * Recent_Credentials insert after a booking.
	 */
	DataBaseHelper db;
	DataBaseHelper_statecounty db_sc;
	MainActivity mainact;
	/**
	 * deviceId is read from Settings.Secure.ANDROID_ID on each successful login and saved with the
	 * credentials row.
	 */
	String deviceId="",mobres="",code="",strcode=""; boolean codevalue=false;
	/**
	 * Outcome code passed from worker to handler: 1 means a login succeeded and the fields are
	 * filled, 2 means str_message holds text to toast, and the handler resets it to 0 after
	 * acting.
	 */
	int show_handler = 0;
	ActionBar actionBar = null;

	// facebook 
	private static final String TAG = "facebook";
	/**
	 * Receives the activity results forwarded in onActivityResult, which is what lets the login
	 * button's registered callback fire.
	 */
	private CallbackManager callbackManager;
	private ProfilePictureView profilePictureView;
	FacebookCallback<LoginResult> facebookCallback;
	/**
	 * Starts the actual Facebook sign-in: when a new current profile with an id arrives, it calls
	 * fb_Login. Stopped in onDestroy.
	 */
	private ProfileTracker profileTracker ;
	private AccessToken accessToken ;
	private Profile pendingUpdateForUser;
	/**
	 * Only logs token changes; it is stopped together with profileTracker in onDestroy.
	 */
	private AccessTokenTracker accessTokenTracker;
	Profile profile;


	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The SDK is initialized before any other Facebook call here, and logOut then clears any
		// earlier session, so a profile reaching the tracker comes from a login started on this
		// screen.
		FacebookSdk.sdkInitialize(getApplicationContext());

		LoginManager.getInstance().logOut();

        //====  facebook ====

		callbackManager = CallbackManager.Factory.create();

		// The layout must be set before any findViewById call below, or every lookup would return
		// null.
		setContentView(R.layout.activity_login);
		cf = new CommonFunction(LoginActivity.this);
		db = new DataBaseHelper(LoginActivity.this);
		mainact = new MainActivity();
		db_sc = new DataBaseHelper_statecounty(LoginActivity.this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The up arrow is enabled only when the toolbar supplies an action bar; its click goes
		// through back(), the same path as the hardware Back key.
		actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		//================ facebook Login ===================//

		LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);

		// Success and cancel only log; the server login begins in profileTracker once the SDK
		// publishes the new profile. On error, a connectivity snackbar is shown only when the
		// device has no internet connection.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {

				System.out.println("Facebook Login success");
			}

			@Override
			public void onCancel() {
                System.out.println("Facebook Login cancel");
			}

			@Override
			public void onError(FacebookException exception) {
				if(!CommonFunction.IsInternetOn()) {
					cf.snack_bar_Internet(loginButton, LoginActivity.this);
				}
				System.out.println("Facebook Login error " + exception.getMessage());
			}
		});

		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				// A non-null current profile means a login just completed; its name fields are
				// only logged, since the names stored later come from the server response.
				if(currentProfile != null) {
					System.out.println("Facebook ProfileTracker cu= " + currentProfile.getName());

					String Name = currentProfile.getName();
					System.out.println("Facebook Name " + Name);

					String FirstName = currentProfile.getFirstName();
					System.out.println("Facebook FirstName " + FirstName);

					String LastName = currentProfile.getLastName();
					System.out.println("Facebook LastName " + LastName);

					String MidleName = currentProfile.getMiddleName();
					System.out.println("Facebook MidleName " + MidleName);

					String Id = currentProfile.getId();
					System.out.println("Facebook Id " + Id);

					// The picture URI is requested at 100 by 100 pixels and is later stored as the
					// fbimage column of the credentials row.
					Uri ProfPicUri = currentProfile.getProfilePictureUri(100, 100);
					System.out.println("Facebook ProfPicUri " + ProfPicUri.toString());

					String fb_Img = ProfPicUri.toString();


					// Only the Facebook id is sent to the server; without an id nothing is sent
					// and a generic toast appears.
					if(Id != null){
						fb_Login(Id, fb_Img);
					}else {
						Toast.makeText(getApplicationContext(), "Something went wrong, Please try again later", Toast.LENGTH_SHORT).show();
					}

				}else {
					// A null current profile, as after a logout, only logs the old profile's name
					// if there was one.
					if(oldProfile != null)
					   System.out.println("Facebook ProfileTracker old= " + oldProfile.getName());
				}
			}
		};

		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				System.out.println("Facebook AccessTokenTracker");
			}
		};

		accessToken = AccessToken.getCurrentAccessToken();


		et_login =  (EditText) findViewById(R.id.et_username);
	    et_password =  (EditText) findViewById(R.id.et_password);

		// Turns on StrictMode's default detection and logging policies for this process.
		StrictMode.enableDefaults();

		// Both links clear any activities above the target in the task, and finishing this screen
		// keeps it out of the back stack behind sign-up or password recovery.
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View arg0) {
					   Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
					   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					   startActivity(intent);
					   LoginActivity.this.finish();
		        	}
	        });


		findViewById(R.id.forgotpassword).setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View arg0) {
					   Intent intent = new Intent(LoginActivity.this, RetrivePass.class);
					   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					   startActivity(intent);
					   LoginActivity.this.finish();
					}
	        });

		// A server base address containing "test" triggers a long custom toast banner, so test
		// builds are visible at a glance.
		if (cf.api.contains("test")) {
			CommonFunction.showCustom_Toast(LoginActivity.this, getLayoutInflater(), "***Test Account***", R.drawable.alert, Toast.LENGTH_LONG,0,300);
		}
	}

	/**
	 * The trackers are stopped here so that they no longer call back into this destroyed activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        System.out.println("Facebook destroy");

		profileTracker.stopTracking();
		accessTokenTracker.stopTracking();
	}

    /**
     * Forwarding to callbackManager delivers the Facebook login result; without it the callback
     * registered in onCreate would never run.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		System.out.println("Facebook Activity result");
	}

	/**
	 * Login form click handler. Checks run in order: empty email, then empty password, both judged
	 * after trimming, then a length check on the untrimmed password. Example: a password of two
	 * spaces, "abc" and three spaces has 8 characters, so it passes both checks and is sent as
	 * typed. A plain "abc" fails the 6-character minimum.
	 */
	public void clicker(View v) {
		switch (v.getId()) {

	    case R.id.btnlogin:

	    	str_login = et_login.getText().toString();
	   	 	str_password = et_password.getText().toString();
		   	if(str_login.trim().equals("")){
		   		Toast.makeText(this, "Please enter Email", Toast.LENGTH_SHORT).show();
			}else if(str_password.trim().equals("")){
				Toast.makeText(this, "Please enter Password", Toast.LENGTH_SHORT).show();
			}else if (str_password.length() < 6) {	    		
				Toast.makeText(this, "Password length must be atleast 6 charecters", Toast.LENGTH_SHORT).show();
	    	}
		   	else {
		    Login();			 	
		   	  }
		    break;
	}
	}
	/**
	 * Posts email and pwd as a UTF-8 form to cf.api plus cf.php_LOGIN on a new thread. A success
	 * value of 0 toasts the server's message. Any other number reads the product array into
	 * fields. Any exception toasts a generic message. On success the handler saves the user row
	 * and routes by cf.chk_login.
	 */
	private void Login() {
		if(CommonFunction.IsInternetOn()) {
			// The progress dialog is dismissed as the first step of the handler, for both
			// outcomes.
			CommonFunction.show_ProgressDialog("Logging in...");
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(cf.api +  cf.php_LOGIN);
						// The fields are read again on the worker thread, so the request carries
						// what the form holds when the thread runs.
						str_login = et_login.getText().toString();
						str_password = et_password.getText().toString();
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("email", str_login));
						nameValuePairs.add(new BasicNameValuePair("pwd", str_password));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						final String response = httpclient.execute(httppost, responseHandler);
						System.out.println("response received");
						Log.d("response", "received");
						JSONObject json = new JSONObject(response);
						result = json.getString("success");
						// Integer.parseInt throws on a non-numeric success value, which lands in
						// the catch below and shows the generic message.
						if (Integer.parseInt(result)==0) {
							System.out.println("failure");
							str_message = json.getString("message");

							show_handler = 2;
							handler.sendEmptyMessage(0);
						} else {

							System.out.println("success");
							JSONArray jarray = json.getJSONArray("product");
							// Each product entry overwrites the fields and sends its own message.
							// An empty array sends no message, so the handler does not run for
							// that response.
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject object = jarray.getJSONObject(i);
								str_randomno = object.getString("randamno");
								// The server's randamno value becomes cf.c_userid. booking() later
								// sends it as userid, and the saved-cards screen receives it as an
								// extra.
								cf.c_userid = str_randomno;
								System.out.println("cf.c_userid" + cf.c_userid);
								str_fname = object.getString("fname");
								str_lname = object.getString("lname");
								str_phone = object.getString("phone");
								str_cardtype = object.getString("ctype");
								str_cardnumber = object.getString("cnumber");
								str_validity = object.getString("cvdate");
								str_expiry = object.getString("cedate");
								str_cvnumber = object.getString("ccnumber");
								deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
								show_handler = 1;
								handler.sendEmptyMessage(0);

							}
						}
					} catch (Exception e) {
						System.out.println("Login excep" + e.getMessage());
						str_message = "Something went wrong, Please try again later";
						show_handler = 2;
						handler.sendEmptyMessage(0);
					}
				}

				// This Handler is created as a field of the anonymous Thread, so it is constructed
				// when Login() builds the thread on the UI thread. It therefore binds to that
				// thread's Looper, and handleMessage may touch views and start activities. The
				// message itself is ignored; show_handler selects the branch.
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						CommonFunction.pd.dismiss();
						if (show_handler == 1) {
							show_handler = 0;
							try {

								// Values follow the column list. cardexpiry gets the cedate value,
								// cardvalidity gets the cvdate value, and status stores the raw
								// success string. CreateTable(2) runs before the insert.
								db.CreateTable(2);
								db.valrorex_customer
										.execSQL("INSERT INTO Login_Credentials (userid,email,status,firstname,lastname,phonenum,cardtype,cardexpiry,cardvalidity,deviceid) VALUES (?,?,?,?,?,?,?,?,?,?)",
												new Object[]{str_randomno, str_login, result, str_fname, str_lname, str_phone,
														str_cardtype, str_expiry, str_validity, deviceId});

								cf.DisplayToastMesage(LoginActivity.this, "Successfully Logged In");


								System.out.println("Login==> " + str_randomno + "\n" + str_login + "\n" + result + "\n" + str_fname + "\n" + str_lname + "\n" + str_phone + "\n" + deviceId);
								// chk_login chooses the next step. 0 opens the main screen, 1
								// books the current plan immediately, 2 opens saved cards with the
								// plan details, and 3 just closes this screen. Any other value
								// leaves this screen open.
								if(cf.chk_login==0)
								{
									startActivity(new Intent(LoginActivity.this, MainActivity.class));
								}

								else if(cf.chk_login==1)
									booking("NULL", CurrentPlanActivity.str_distance, "0", CurrentPlanActivity.str_date, CurrentPlanActivity.str_time,
											CurrentPlanActivity.car_Type, MainActivity.str_bookType, "POS", "CARD", "0");
								else if(cf.chk_login==2)
								{
									 // Plan details come from static fields of CurrentPlanActivity
									 // and MainActivity; userid is the id the server just
									 // returned.
									 Intent intent = new Intent(LoginActivity.this, SavedCardsActivity.class);
									 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									 intent.putExtra("distance", CurrentPlanActivity.str_distance);
									 intent.putExtra("fare",CurrentPlanActivity.str_fare);
                                     intent.putExtra("date",CurrentPlanActivity.str_date);
				  		    		 intent.putExtra("time",CurrentPlanActivity.str_time);
                                     intent.putExtra("cartype",CurrentPlanActivity.car_Type);
                                     intent.putExtra("bktype",MainActivity.str_bookType);
                                     intent.putExtra("paytype",CurrentPlanActivity.paymentType);
                                     intent.putExtra("userid", cf.c_userid);

						    		 startActivity(intent);
								}

								else if (cf.chk_login==3)
								{
									finish();
								}
								System.out.println("a login com="+cf.chk_login);
							} catch (Exception e) {
								System.out.println("Login excep2 " + e.getMessage());
							}
						} else if (show_handler == 2) {
							show_handler = 0;
							// str_message is either the server's failure message or the generic
							// text set in the worker's catch.
							Toast.makeText(getApplicationContext(), str_message, Toast.LENGTH_SHORT).show();
						}
					}
				};
			}.start();
		}
		else {
			// Without a connection, nothing is sent and no progress dialog is shown.
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.tst_PlsEnableInternet), Toast.LENGTH_SHORT).show(); }
		}

	 /**
	  * Same flow as Login, but it posts only facebookid to cf.php_FB_LOGIN. The email comes from
	  * the server response, and the stored row holds the Facebook picture URI instead of card
	  * columns.
	  */
	 private void fb_Login(String str_fbId, final String str_fbImg) {
		 if(CommonFunction.IsInternetOn()) {

			CommonFunction.show_ProgressDialog("Logging in...");

			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(cf.api + cf.php_FB_LOGIN);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("facebookid", str_fbId));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						final String response = httpclient.execute(httppost, responseHandler);
						System.out.println("response received");
						Log.d("response", "received");
						JSONObject json = new JSONObject(response);
						result = json.getString("success");
						// As in Login, 0 carries a server message and a non-numeric value falls
						// into the catch with the generic text.
						if (Integer.parseInt(result) == 0) {
							System.out.println("failure");
							str_message = json.getString("message");

							show_handler = 2;
							handler.sendEmptyMessage(0);
						} else {

							System.out.println("success");
							JSONArray jarray = json.getJSONArray("product");
							// Reads email as well, since this path has no form input. As in Login,
							// each entry overwrites the fields and sends its own message.
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject object = jarray.getJSONObject(i);
								str_randomno = object.getString("randamno");
								cf.c_userid = str_randomno;
								System.out.println("cf.c_userid" + cf.c_userid);
								str_email = object.getString("email");
								str_fname = object.getString("fname");
								str_lname = object.getString("lname");
								str_phone = object.getString("phone");
								str_cardtype = object.getString("ctype");
								str_cardnumber = object.getString("cnumber");
								str_validity = object.getString("cvdate");
								str_expiry = object.getString("cedate");
								str_cvnumber = object.getString("ccnumber");
								deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
								show_handler = 1;
								handler.sendEmptyMessage(0);
							}
						}
					} catch (Exception e) {
						str_message = "Something went wrong, Please try again later";
						show_handler = 2;
						handler.sendEmptyMessage(0);
					}
				}

				// Constructed with the Thread object on the thread that called fb_Login, and
				// handles messages on that thread's Looper.
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						CommonFunction.pd.dismiss();
						if (show_handler == 1) {
							show_handler = 0;
							try {

								db.CreateTable(2);
								// email here is str_email from the server response, not the login
								// form; the fbimage column holds the URI captured by the profile
								// tracker.
								db.valrorex_customer
										.execSQL("INSERT INTO Login_Credentials (userid,email,status,firstname,lastname,phonenum,deviceid,fbimage) VALUES (?,?,?,?,?,?,?,?)",
											new Object[]{str_randomno, str_email, result, str_fname,
													str_lname, str_phone, deviceId, str_fbImg});

								System.out.println("Login crd= " + str_randomno + "\n" + str_email + "\n" + result + "\n" + str_fname + "\n" + str_lname + "\n" + str_phone + "\n" + deviceId+"\n"+str_fbImg);


								cf.DisplayToastMesage(LoginActivity.this, "Successfully Logged In");

								// Values 0 to 2 route as in Login. There is no branch for 3, so
								// for 3 or any other value this screen stays open.
								if(cf.chk_login==0)
								{
									startActivity(new Intent(LoginActivity.this, MainActivity.class));
								}

								else if(cf.chk_login==1)
									booking("NULL", CurrentPlanActivity.str_distance, "0", CurrentPlanActivity.str_date, CurrentPlanActivity.str_time,
											CurrentPlanActivity.car_Type, MainActivity.str_bookType, "POS", "CARD", "0");
								else if(cf.chk_login==2)
								{
									Intent intent = new Intent(LoginActivity.this, SavedCardsActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("distance", CurrentPlanActivity.str_distance);
									intent.putExtra("fare",CurrentPlanActivity.str_fare);
									intent.putExtra("date",CurrentPlanActivity.str_date);
									intent.putExtra("time",CurrentPlanActivity.str_time);
									intent.putExtra("cartype",CurrentPlanActivity.car_Type);
									intent.putExtra("bktype",MainActivity.str_bookType);
									intent.putExtra("paytype",CurrentPlanActivity.paymentType);
									intent.putExtra("userid", cf.c_userid);

									startActivity(intent);
								}

								System.out.println("a fblogin com="+cf.chk_login);

							} catch (Exception e) {
							    System.out.println("login response catch" + e.getMessage());
							}
						} else if (show_handler == 2) {
							show_handler = 0;
							Toast.makeText(getApplicationContext(), str_message, Toast.LENGTH_SHORT).show();
						}
					}
				};
			}.start();
		}else {
			Toast.makeText(getApplicationContext(), "Please enable internet connection", Toast.LENGTH_SHORT).show();
		}
 	}


	/**
	 * Submits a booking for the plan chosen before login. Pickup and drop addresses, landmarks,
	 * notes and coordinates come from SharedPreferences. Date, time, distance, fare and car type
	 * come from the arguments. The names come from the login response. Both callers pass "NULL" as
	 * order id, "0" as fare and auto id, "POS" as card type and "CARD" as pay type. Results travel
	 * through cf.show_handler and cf.str_message to the handler.
	 */
	private void booking(final String str_orderid, final String str_distance, final String str_fare, final String str_date, final String str_time,
						 final String str_cartype, final String str_BookingType, final String str_cardtype, final String str_paytype, final String str_autoid) {

		if(cf.IsInternetOn())
		{
			cf.show_PD(LoginActivity.this, "Booking...");

				new Thread() {
					public void run() {
						Looper.prepare();
						try {

							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(cf.api+ cf.php_BOOKING);
							// cf.SharedPreference() runs before any cf.sh_Pref read below.
							cf.SharedPreference();

							//--------------- Reading SharedPreference ---------------
							cf.PLs = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_ADDRESS, "");
							cf.PLLMs = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_LANDMARK, "");
							cf.PLNTs = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_NOTES,"");
							cf.DLs = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_ADDRESS,"");
							cf.DLLMs = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_LANDMARK,"");
							cf.DLNTs = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_NOTES,"");
							cf.DTs = str_date;
							cf.TMs = str_time;
							cf.DLAT = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_LAT,"");
							cf.DLOG = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_DROP_LNG,"");
							cf.DIST = str_distance;
							cf.FAR = str_fare;
							cf.PLAT = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_LAT,"");
							cf.PLNG = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_PICK_LNG, "");
							cf.CAR_TYPE = str_cartype;
							cf.ORDERID = str_orderid;
							cf.AUTOID = str_autoid;
							 // The coupon defaults to null when unset, unlike the other keys,
							 // which default to an empty string.
							 cf.COUPON = cf.sh_Pref.getString(CommonFunction.TAG_SHARED_COUPON, null);
                            System.out.println("Booking ip cfPLocs=" + cf.c_userid);
							System.out.println("Booking ip cfPLLMs="+str_fname+str_lname);
                            System.out.println("Booking ip cfPLocs=" + cf.PLs);
                            System.out.println("Booking ip cfPLLMs=" + cf.PLLMs);
                            System.out.println("Booking ip cfPLNTs=" + cf.PLNTs);
                            System.out.println("Booking ip cfDLocs=" + cf.DLs);
                            System.out.println("Booking ip cfDLLMs=" + cf.DLLMs);
                            System.out.println("Booking ip cfDLNTs=" + cf.DLNTs);
                            System.out.println("Booking ip cfDTs=" + cf.DTs);
                            System.out.println("Booking ip cfTMs=" + cf.TMs);
                            System.out.println("Booking ip cfcount=" + cf.count);
                            System.out.println("Booking ip cfdroplongtitude=" + cf.DLOG);
                            System.out.println("Booking ip cfdroplatitude=" + cf.DLAT);
                            System.out.println("Booking ip cfdist=" + cf.DIST);
                            System.out.println("Booking ip cfcheckfare=" + cf.FAR);
                            System.out.println("Booking ip cfpicklat=" + cf.PLAT);
                            System.out.println("Booking ip cfpicklong=" + cf.PLNG);
                            System.out.println("Booking ip cfcartype=" + cf.CAR_TYPE);
                            System.out.println("Booking ip cfORDERID=" + cf.ORDERID);
                            System.out.println("Booking ip cfAUTOID=" + cf.AUTOID);
                            System.out.println("Booking ip cBookingType="+str_BookingType);
                            cf.customerdeviceid= Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

                            System.out.println("Booking ip customerdeviceid="+cf.customerdeviceid);

                            System.out.println("Booking ip Coupon="+ cf.COUPON);

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("userid",cf.c_userid));
								nameValuePairs.add(new BasicNameValuePair("fname",str_fname));
								nameValuePairs.add(new BasicNameValuePair("lname",str_lname));
								nameValuePairs.add(new BasicNameValuePair("picklocation", cf.PLs));
								nameValuePairs.add(new BasicNameValuePair("picklandmark", cf.PLLMs));
								nameValuePairs.add(new BasicNameValuePair("paddnotes", cf.PLNTs));
								nameValuePairs.add(new BasicNameValuePair("droplocation", cf.DLs));
								nameValuePairs.add(new BasicNameValuePair("droplandmark", cf.DLLMs));
								nameValuePairs.add(new BasicNameValuePair("daddnotes", cf.DLNTs));
								nameValuePairs.add(new BasicNameValuePair("pickdate", cf.DTs));
								nameValuePairs.add(new BasicNameValuePair("picktime", cf.TMs));
								// numcars and duration are always sent empty, and bookingid is
								// sent as the text "null".
								nameValuePairs.add(new BasicNameValuePair("numcars", ""));
								nameValuePairs.add(new BasicNameValuePair("cartype", cf.CAR_TYPE));
								nameValuePairs.add(new BasicNameValuePair("distance", cf.DIST));
								nameValuePairs.add(new BasicNameValuePair("duration", ""));
								nameValuePairs.add(new BasicNameValuePair("far", cf.FAR));
								nameValuePairs.add(new BasicNameValuePair("picklatitude", cf.PLAT));
								nameValuePairs.add(new BasicNameValuePair("picklongtitude", cf.PLNG));
								nameValuePairs.add(new BasicNameValuePair("droplatitude", cf.DLAT));
								nameValuePairs.add(new BasicNameValuePair("droplongtitude", cf.DLOG));
								nameValuePairs.add(new BasicNameValuePair("bookingid", "null"));
								nameValuePairs.add(new BasicNameValuePair("cusdevid", cf.customerdeviceid));
								nameValuePairs.add(new BasicNameValuePair("orderid", cf.ORDERID));
								nameValuePairs.add(new BasicNameValuePair("autoid", cf.AUTOID));
								nameValuePairs.add(new BasicNameValuePair("bktype", str_BookingType));
								nameValuePairs.add(new BasicNameValuePair("cardtype", str_cardtype));
								nameValuePairs.add(new BasicNameValuePair("paytype", str_paytype));
								nameValuePairs.add(new BasicNameValuePair("promo", cf.COUPON));
								httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								System.out.println("Booking  inside");

							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							final String response = httpclient.execute(httppost,responseHandler);
							System.out.println("Booking  booking responsesr="+ response.toString());
							JSONObject json = new JSONObject(response);
							String result = json.getString("success");
							System.out.println("Booking  result="+result);
							// A success value of 0 is a failure carrying a message, and 1 is a
							// success. Any other number sends no message, so the handler does not
							// run and the dialog is not dismissed here.
							if (Integer.parseInt(result) == 0) {
								System.out.println("Booking   failure");
								cf.str_message = json.getString("message");
								cf.show_handler=2;
								handler.sendEmptyMessage(0);
							} else if(Integer.parseInt(result) == 1) {
								System.out.println("Booking   success");
								JSONArray jarray = json.getJSONArray("product");
								System.out.println("Booking  length="+jarray.length());
								// With several entries, the last one's status, reference id and
								// message are kept; the success message is sent once, after the
								// loop.
								for (int i = 0; i < jarray.length(); i++) 
								{
									JSONObject object = jarray.getJSONObject(i);
									cf.str_status =object.getString("bstatus");
									cf.str_cusrefid =object.getString("referanceid");
										cf.str_message=object.getString("message");
										System.out.println("Booking status response"+ cf.str_status+" "+cf.str_cusrefid+" "+cf.str_message);

								}
								cf.show_handler=1;
								handler.sendEmptyMessage(0);	
							}
	
						} catch (Exception e) {			
							// An exception bypasses the handler. The dialog is dismissed here and
							// the error toast is posted to the UI thread through runOnUiThread.
							cf.pd.dismiss();
							System.out.println("Booking   error="+e.getMessage());
							runOnUiThread(new Runnable() {
								public void run() {
									cf.DisplayToastMesage(LoginActivity.this, "Something went wrong, Please try again later");
								}
							});
						}
					}

					// Constructed on the thread that called booking(), which is the UI thread when
					// reached from the login handlers.
					private Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (cf.show_handler==1) {
								cf.show_handler=0;
								try {
									// Remember the pickup location as a recent location
									db.CreateTable(4);
									// The pickup is recorded with status fixed at '0'. A failure
									// here is only logged, and the rest of the success path still
									// runs.
									db.valrorex_customer.execSQL("INSERT INTO Recent_Credentials(picklocation, picklatitude, picklongitude,userid,status) VALUES (?, ?, ?, ?, '0')",
											new Object[]{cf.PLs, cf.PLAT, cf.PLNG, cf.c_userid});
									System.out.println("recent locations inserted" + cf.PLs + " " + cf.PLAT + " " + cf.PLNG + " " + db.userid);
								} catch (Exception e) {
									System.out.println("Booking  recent catch cf" + e.getMessage());
								}
								System.out.println("Booking   last");
							// Clearing the editor empties the preferences read above, and
							// resetting MyLat and MyLong drops the stored position, so the next
							// booking starts from empty trip details.
							cf.SharedPreference();
							cf.toEdit.clear();
							cf.toEdit.commit();
							MainActivity.MyLat=null;
							MainActivity.MyLong=null;
							cf.pd.dismiss();
							
							try
							{
							// The dialog cannot be cancelled, so the OK button is the only way
							// out. Its click resets the fare, confirm id and booking types, then
							// calls cf.close_booking.
							final Dialog add_dialog = new Dialog(LoginActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		    				add_dialog.setCancelable(false);
		    			    add_dialog.getWindow().setContentView(R.layout.custom_dialog_ok);
		    			    add_dialog.show();
		    			    TextView heading = (TextView) add_dialog.findViewById(R.id.textView1);
		    			    TextView hint = (TextView) add_dialog.findViewById(R.id.textView2);
		    			    TextView tv_quotetext = (TextView) add_dialog.findViewById(R.id.textView3);
		    			    heading.setText(R.string.adh_Congratz);
							// Shows the reference id from the last product entry together with the
							// thank-you and driver-details strings.
							tv_quotetext.setText(getResources().getString(R.string.ad_BookingRefId)+" = "+cf.str_cusrefid+"\n"+getResources().getString(R.string.ad_ThanksForBook)+"\n"+getResources().getString(R.string.ad_DriverDetailsShortly));
		    			    Button dlgok;
		    			  
  			    			dlgok = (Button) add_dialog.findViewById(R.id.okbtn);
		    			    dlgok.setOnClickListener(new View.OnClickListener() {
		    				@Override
		    				
		    				public void onClick(View v) {
								CommonFunction.isbooking=true;

								cf.FAR="";
								cf.confirmid=0;
								add_dialog.dismiss();


								MainActivity.str_cartype="";
								MainActivity.str_bookType="";
							   cf.close_booking(LoginActivity.this);
								
		    				}
		    			});
							}
							catch(Exception e){
								System.out.println("booking dlg err "+e.getMessage());
								Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						} else if (cf.show_handler==2) {
						
  							  System.out.println("Booking   last");
  							
							// The failure path clears the same saved trip state and calls
							// close_booking at once, then toasts the server's message.
							cf.SharedPreference();
							cf.toEdit.clear();
							cf.toEdit.commit();
							MainActivity.MyLat=null;
							MainActivity.MyLong=null;
							cf.isbooking=true;
							cf.FAR="";
							cf.confirmid=0;
							MainActivity.str_cartype="";
							MainActivity.str_bookType="";
							cf.pd.dismiss();
									 cf.close_booking(LoginActivity.this);
									 cf.show_handler=0;
									Toast.makeText(LoginActivity.this, cf.str_message, Toast.LENGTH_SHORT).show();
  							}
			}
			};

		}.start();
		}else{
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.tst_PlsEnableInternet), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the main screen as a new activity rather than returning to an earlier one, then
	 * finishes this screen.
	 */
	private void back() {
		Intent i = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the Back key, so back() replaces the default finish.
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
        // The logo item is inflated but disabled, so it is displayed without responding to taps.
        MenuItem item = menu.findItem(R.id.menu_item);
        item.setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }


}
