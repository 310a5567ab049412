/*
 * Holds app-wide static state and helpers that the screens share: endpoint names, the signed-in
 * user's fields, plan and booking fields, the trip preferences and several dialogs. The
 * constructor stores its context in the static con, which IsInternetOn, SharedPreference,
 * show_ProgressDialog and Payment_byCard use, so an instance must exist before those static calls.
 * getDb loads the user fields from Login_Credentials and the pickup dialog writes the trip
 * preferences. confirmbooking_new reads those preferences back, posts the booking on a worker
 * thread and hands the outcome to a main-thread handler through show_handler. Payment_byCard signs
 * the payment fields with SHA-1 and opens payment_webview.
 */
package com.valrorex.valrorex_customer.Supports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.Activity.ApplyCouponActivity;
import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.payment_webview;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.R;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings, shared state and helpers used by the screens and tasks. The settings are plain
 * statics so that a test can point them at another server.
 */
public class CommonFunction {

	// ===== Settings =====
	public static String api = "http://127.0.0.1:8089/api/";

	/**
	 * Endpoint file names, each joined to api to build a request address, as confirmbooking_new
	 * does with php_BOOKING.
	 */
	public static String php_LOGIN = "login.php";
	public static String php_FB_LOGIN = "fb_login.php";
	public static String php_RGISTERATION = "rgisteration.php";
	public static String php_SIGNUP_CREATE_SMS_VERFICATION_CODE = "signup_create_sms_verfication_code.php";
	public static String php_ENCODE_SMS = "encode_sms.php";
	public static String php_VERIFY_CODE = "verify_code.php";
	public static String php_FORGOT_PASSWORD = "forgot_password.php";
	public static String php_SHOW_NEAREST_DRIVERS = "show_nearest_drivers.php";
	public static String php_CAR_TYPE = "car_type.php";
	public static String php_GET_FARE = "get_fare.php";
	public static String php_check_discountfare = "check_discountfare.php";
	public static String php_check_valid_promocodes = "check_valid_promocodes.php";
	public static String php_PAY_TYPE = "pay_type.php";
	public static String php_BOOKING = "booking.php";
	public static String php_ORDERID = "orderid.php";
	public static String php_PAYORDERID = "payorderid.php";
	public static String php_SAVED_CARDS = "saved_cards.php";
	public static String php_GET_BOOKED_RIDE_LIST_DATAS = "get_booked_ride_list_datas.php";
	public static String php_CANCEL_RIDE = "cancel_ride.php";
	public static String php_TRACK_RIDE = "track_ride.php";
	public static String php_GET_RIDE_HISTORY_LIST_DATAS = "get_ride_history_list_datas.php";
	public static String php_applied_coupon = "applied_coupon.php";
	public static String php_GET_OFFER_DETAILS = "get_offer_details.php";
	public static String php_CUSTOMER_CARE = "customer_care.php";
	public static String php_CHECK_VERSION = "check_version.php";
	public static String php_update_booking = "update_booking.php";
	public static String php_check_booking = "check_booking.php";

	public static String php_SMS = "http://127.0.0.1:8089/sms/msgSend.php";

	// Payment gateway page, its return addresses, the shop's id and its SHA pass phrase
	public static String pay_api = "http://127.0.0.1:8089/pay/orderstandard?";
	public static String pay_accept_url = "http://127.0.0.1:8089/pay/accept";
	public static String pay_exception_url = "http://127.0.0.1:8089/pay/exception";
	public static String pay_pspid = "standinshop";
	/**
	 * Payment_byCard appends this phrase after every NAME=value pair it feeds into the SHA-1
	 * signature, so the server side must use the same phrase to check it.
	 */
	public static String pay_sha_passphrase = "standin-sha-in-phrase";

	/**
	 * getGooglePlaceslist joins one of these bases with location, radius, an optional query and
	 * GOOGLE_API_KEY.
	 */
	public static String GOOGLE_NEAR_PLACES_DETAILS_URL = "http://127.0.0.1:8089/maps/api/place/nearbysearch/json?";
	public static String GOOGLE_PLACES_SEARCH_URL = "http://127.0.0.1:8089/maps/api/place/textsearch/json?";
	public static String DIRECTIONS_URL = "http://127.0.0.1:8089/maps/api/directions/";
	public static String GOOGLE_API_KEY = "YOUR_PLACES_KEY";
	/**
	 * Sent unchanged as the radius parameter of every places request.
	 */
	public static String PLACES_RADIUS = "5000";

	public static String customercare = "tel:123456789";
	public static int Vib_Onclick_Ms = 50;

	// ===== Signed-in user (filled by getDb) =====
	public static String Str_userId = "", c_userid = "", Str_status = "0",
			Str_fname = "", Str_lname = "", Str_email = "";
	/**
	 * When there is no picture this is null rather than empty, because getDb turns "" and "null"
	 * into null.
	 */
	public static String Str_fbImage = null;

	// ===== Flow flags =====
	public static int INTENT_ID = 0;
	/**
	 * show_handler carries the booking result from the worker thread to the handler: 1 means the
	 * booking succeeded, 2 means the server refused it, and 0 means anything else.
	 */
	public static int chk_login = 0, chk_signup = 0, com_2 = 0, count = 0,
			confirmid = 0, show_handler = 0;
	/**
	 * Set to true by both booking outcomes once the booking flow is closed.
	 */
	public static boolean isbooking = false;
	public static String str_message = "", str_status = "", str_cusrefid = "",
			str_CarCateg = "", customerdeviceid = "";

	// ===== Booking post fields =====
	public static String PLs = "", PLLMs = "", PLNTs = "", DLs = "", DLLMs = "",
			DLNTs = "", DTs = "", TMs = "", DLAT = "", DLOG = "", DIST = "",
			FAR = "", PLAT = "", PLNG = "", CAR_TYPE = "", ORDERID = "",
			AUTOID = "", COUPON = null;

	// ===== Plan screen =====
	public static String STR_PICK_ADDRESS = "", STR_DROP_ADDRESS = "",
			STR_PICK_LAT = "", STR_PICK_LNG = "", STR_DROP_LAT = "",
			STR_DROP_LNG = "", STR_PICK_ADD = "", STR_DROP_ADD = "",
			STR_PICK_NOTES = "", STR_PICK_LM = "", STR_DROP_NOTES = "",
			STR_DROP_LM = "", STR_COUPON = null;
	/**
	 * These stay null until a screen sets a location, so readers must check them before unboxing.
	 */
	public static Double DBL_PICK_LAT = null, DBL_PICK_LNG = null,
			DBL_DROP_LAT = null, DBL_DROP_LNG = null;

	// ===== Sign-up hand-over to sms_code_verify_Activity =====
	public static String Fname = "", Lname = "", Email = "", Pwd = "",
			code_mobnum = "", FbId = "", FbImage = null;

	// ===== Payment page =====
	public static String Str_ACCOUNT_PSPID = "", Str_CARD_BRAND = "",
			Str_PARAMETERS_ACCEPTURL = "", Str_PARAMETERS_EXCEPTIONURL = "",
			Str_PARAMETERS_PARAMPLUS = "", Str_SHASIGNATURE_SHASIGN = "",
			Str_ALIAS_ALIASID = "0", Str_ALIAS_STORE_PERMANENTLY = "Y";

	// ===== Trip preferences =====
	public static String TAG_SHARED_PICK_ADDRESS = "pick_address",
			TAG_SHARED_PICK_LAT = "pick_lat", TAG_SHARED_PICK_LNG = "pick_lng",
			TAG_SHARED_PICK_LANDMARK = "pick_landmark",
			TAG_SHARED_PICK_NOTES = "pick_notes",
			TAG_SHARED_PICK_ADD = "pick_add",
			TAG_SHARED_DROP_ADDRESS = "drop_address",
			TAG_SHARED_DROP_LAT = "drop_lat", TAG_SHARED_DROP_LNG = "drop_lng",
			TAG_SHARED_DROP_LANDMARK = "drop_landmark",
			TAG_SHARED_DROP_NOTES = "drop_notes",
			TAG_SHARED_DROP_ADD = "drop_add", TAG_SHARED_COUPON = "coupon";
	/**
	 * PREF_TRIP names the preferences file that holds the TAG_SHARED_* keys; both booking outcomes
	 * clear it. PREF_FIRST_TIME holds one boolean per screen for isFirstTime.
	 */
	static final String PREF_TRIP = "trip_details";
	static final String PREF_FIRST_TIME = "first_time_help";

	/**
	 * Each SharedPreference() call replaces both of these, so callers call it before use, and
	 * nothing edited is saved until toEdit.commit().
	 */
	public static SharedPreferences sh_Pref;
	public static SharedPreferences.Editor toEdit;
	/**
	 * Both progress helpers write here, and the booking handler dismisses whichever dialog this
	 * points to when it runs.
	 */
	public static ProgressDialog pd;

	Context context;
	/**
	 * Static copy of the latest constructed context, used by the static helpers.
	 */
	static Context con;

	/**
	 * Every new instance overwrites con, so the static helpers act on the context of the most
	 * recently created instance.
	 */
	public CommonFunction(Context context) {
		this.context = context;
		con = context;
	}

	public static boolean IsInternetOn() {
		ConnectivityManager cm = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, and the method returns false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isGpsOn() {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Checks only the GPS provider; network-based location being on does not count.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void SharedPreference() {
		// MODE_PRIVATE keeps the trip file readable only by this app.
		sh_Pref = con.getSharedPreferences(PREF_TRIP, Context.MODE_PRIVATE);
		toEdit = sh_Pref.edit();
	}

	public static void show_ProgressDialog(String msg) {
		// Built on con, unlike show_PD, which takes its context as an argument;
		// setCancelable(false) means only dismiss() closes either dialog.
		pd = new ProgressDialog(con);
		pd.setMessage(msg);
		pd.setCancelable(false);
		pd.show();
	}

	public void show_PD(Context c, String msg) {
		pd = new ProgressDialog(c);
		pd.setMessage(msg);
		pd.setCancelable(false);
		pd.show();
	}

	public void DisplayToastMesage(Context c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showCustom_Toast(Context c, LayoutInflater inflater,
			String text, int drawable, int duration, int x, int y) {
		View layout = inflater.inflate(R.layout.custom_toast, null);
		((ImageView) layout.findViewById(R.id.toast_image)).setImageResource(drawable);
		((TextView) layout.findViewById(R.id.toast_text)).setText(text);
		Toast toast = new Toast(c);
		// x and y move the toast away from the screen centre.
		toast.setGravity(Gravity.CENTER, x, y);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	public void snack_bar_Internet(View v, final Context c) {
		Snackbar.make(v, c.getResources().getString(R.string.cf_sb_NoInternet),
				Snackbar.LENGTH_LONG)
				.setAction(c.getResources().getString(R.string.cf_sb_Settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The action opens the wireless settings screen so the user can
								// turn a connection on.
								c.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							}
						}).show();
	}

	public void snack_bar_Gps(View v, final Context c) {
		Snackbar.make(v, c.getResources().getString(R.string.cf_sb_GpsOff),
				Snackbar.LENGTH_LONG)
				.setAction(c.getResources().getString(R.string.cf_sb_Settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The action opens the location source settings so the user can
								// enable GPS.
								c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}).show();
	}

	/** Reads the signed-in row (status '1') of Login_Credentials into the user fields. */
	public void getDb(Context c) {
		try {
			DataBaseHelper db = new DataBaseHelper(c);
			db.CreateTable(2);
			Cursor cur = db.valrorex_customer.rawQuery(
					"select * from Login_Credentials where status = ?",
					new String[] { "1" });
			// If no row has status 1, only Str_status changes to "0" and the user fields keep
			// whatever values they held before.
			if (cur.getCount() > 0) {
				// If several rows have status 1, only the first one is read.
				cur.moveToFirst();
				Str_userId = cur.getString(cur.getColumnIndex("userid"));
				// c_userid mirrors Str_userId so that either name gives the signed-in id.
				c_userid = Str_userId;
				Str_email = cur.getString(cur.getColumnIndex("email"));
				Str_fname = cur.getString(cur.getColumnIndex("firstname"));
				Str_lname = cur.getString(cur.getColumnIndex("lastname"));
				Str_fbImage = cur.getString(cur.getColumnIndex("fbimage"));
				// plain sign-ups store no picture, or the text "null"
				if (Str_fbImage != null
						&& (Str_fbImage.equals("") || Str_fbImage.equals("null"))) {
					Str_fbImage = null;
				}
				Str_status = "1";
			} else {
				Str_status = "0";
			}
			cur.close();
		} catch (Exception e) {
			System.out.println("getDb error" + e.getMessage());
		}
	}

	/**
	 * First visit of a screen: remembers it, shows the help overlay until it is touched and
	 * returns false. Later visits return true.
	 */
	public boolean isFirstTime(Context c, String screen, final RelativeLayout overlay) {
		// The return value is the opposite of the name: false means this is the first visit and
		// true means a later one.
		SharedPreferences pref = c.getSharedPreferences(PREF_FIRST_TIME,
				Context.MODE_PRIVATE);
		if (pref.getBoolean(screen, false)) {
			return true;
		}
		// The flag is committed synchronously before the overlay shows, so the help appears once
		// even if the screen closes before it is touched.
		pref.edit().putBoolean(screen, true).commit();
		overlay.setVisibility(View.VISIBLE);
		overlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				overlay.setVisibility(View.GONE);
				// Returning true consumes the touch, so the tap that hides the overlay does not
				// also reach the views beneath it.
				return true;
			}
		});
		return false;
	}

	public static double findDistance(LatLng from, LatLng to) {
		float[] result = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude,
				to.longitude, result);
		// Location.distanceBetween writes the distance in metres into result[0].
		return result[0];
	}

	/** Dialog for the pickup's landmark and notes; OK keeps them and shows a summary in target. */
	public static void AddExtraDetails(final Context c, String title,
			final TextView target) {
		// Only the title depends on the caller; OK always writes the pickup fields, whichever
		// field target shows.
		final Dialog dialog = new Dialog(c, android.R.style.Theme_DeviceDefault_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_extra_details);
		((TextView) dialog.findViewById(R.id.tv_extra_title)).setText(title);
		final EditText et_landmark = (EditText) dialog.findViewById(R.id.et_landmark);
		final EditText et_notes = (EditText) dialog.findViewById(R.id.et_notes);
		// Both fields are pre-filled from the current pickup values, and Cancel leaves those
		// values untouched.
		et_landmark.setText(STR_PICK_LM);
		et_notes.setText(STR_PICK_NOTES);

		dialog.findViewById(R.id.btn_extra_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String landmark = et_landmark.getText().toString().trim();
						String notes = et_notes.getText().toString().trim();
						String summary = landmark;
						if (!notes.equals("")) {
							// The summary joins the non-empty parts: landmark "Gate 2" with no
							// notes gives "Gate 2", notes "Ring bell" alone gives "Ring bell", and
							// both give "Gate 2, Ring bell".
							summary = summary.equals("") ? notes : summary + ", " + notes;
						}
						STR_PICK_LM = landmark;
						STR_PICK_NOTES = notes;
						STR_PICK_ADD = summary;
						// The values are committed to the trip preferences because
						// confirmbooking_new reads pick_landmark and pick_notes from there rather
						// than from the statics.
						SharedPreference();
						toEdit.putString(TAG_SHARED_PICK_LANDMARK, landmark);
						toEdit.putString(TAG_SHARED_PICK_NOTES, notes);
						toEdit.putString(TAG_SHARED_PICK_ADD, summary);
						toEdit.commit();
						target.setText(summary);
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.btn_extra_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Asks the Places service at url for places near latLng (a text search when query is not
	 * null) and fills list with places_list_item rows.
	 */
	public void getGooglePlaceslist(final String query, final Context c,
			final String url, final LatLng latLng, final ListView list,
			final ProgressBar pb) {

		// The request runs in doInBackground off the main thread, while the progress bar and the
		// list are touched only in onPreExecute and onPostExecute, which run on the main thread.
		new AsyncTask<Void, Void, List<HashMap<String, String>>>() {

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<HashMap<String, String>> doInBackground(Void... params) {
				List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
				try {
					// For latLng 12.5,77.25 the address becomes the base plus
					// location=12.5,77.25&radius=5000, then the query if any, then &key=.
					String str_url = url + "location=" + latLng.latitude + ","
							+ latLng.longitude + "&radius=" + PLACES_RADIUS;
					// A null query leaves a nearby search; any other query is URL-encoded, so
					// spaces and other reserved characters are safe in the address.
					if (query != null) {
						str_url = str_url + "&query=" + URLEncoder.encode(query, "UTF-8");
					}
					str_url = str_url + "&key=" + GOOGLE_API_KEY;

					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(str_url);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(httpget, responseHandler);
					System.out.println("places response" + response);

					// Any failure, including a row without geometry.location, ends the loop, and
					// the places collected up to that point are still returned, so the list may be
					// short or empty.
					JSONObject json = new JSONObject(response);
					JSONArray results = json.getJSONArray("results");
					for (int i = 0; i < results.length(); i++) {
						JSONObject row = results.getJSONObject(i);
						JSONObject loc = row.getJSONObject("geometry")
								.getJSONObject("location");
						HashMap<String, String> place = new HashMap<String, String>();
						// optString gives "" when a row has no name or vicinity, so those text
						// views stay blank.
						place.put("name", row.optString("name"));
						place.put("vicinity", row.optString("vicinity"));
						place.put("lat", String.valueOf(loc.getDouble("lat")));
						place.put("lng", String.valueOf(loc.getDouble("lng")));
						places.add(place);
					}
				} catch (Exception e) {
					System.out.println("places error" + e.getMessage());
				}
				return places;
			}

			@Override
			protected void onPostExecute(List<HashMap<String, String>> places) {
				pb.setVisibility(View.GONE);
				// The keys map to the four views in the same order: name, vicinity, lat and lng.
				list.setAdapter(new SimpleAdapter(c, places,
						R.layout.places_list_item, new String[] { "name",
								"vicinity", "lat", "lng" }, new int[] {
								R.id.listText, R.id.TextView04, R.id.latTV,
								R.id.lngTV }));
			}
		}.execute();
	}

	// noPlaceholder: the layout's placeholder stays until the picture comes, and stays if it does not.
	public void image(Context c, String url, ImageView iv) {
		Picasso.with(c).load(url).noPlaceholder().into(iv);
	}

	public static void onbtvib(Context c, int ms) {
		Vibrator vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		// The duration is in milliseconds, and vibrating needs the VIBRATE permission in the
		// manifest.
		vib.vibrate(ms);
	}

	public void app_update(final Context c) {
		new AlertDialog.Builder(c)
				.setTitle(R.string.cf_update_title)
				.setMessage(R.string.cf_update_msg)
				.setPositiveButton(R.string.cf_update_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pkg = c.getPackageName();
								try {
									// The market: address opens the store app; if no app handles
									// it, the catch opens the same package page in a browser
									// instead.
									c.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + pkg)));
								} catch (ActivityNotFoundException e) {
									c.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
								}
							}
						})
				.setNegativeButton(R.string.cf_update_later, null).show();
	}

	/** custom_dialog: its yes button (cancelbtn) opens the offers to pick a coupon from. */
	public void customizealert(final Context c, String title, String msg) {
		final Dialog add_dialog = new Dialog(c,
				android.R.style.Theme_Translucent_NoTitleBar);
		// The dialog cannot be cancelled, so only its two buttons close it.
		add_dialog.setCancelable(false);
		add_dialog.getWindow().setContentView(R.layout.custom_dialog);
		add_dialog.show();
		((TextView) add_dialog.findViewById(R.id.textView1)).setText(title);
		((TextView) add_dialog.findViewById(R.id.textView3)).setText(msg);
		((Button) add_dialog.findViewById(R.id.cancelbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						add_dialog.dismiss();
						c.startActivity(new Intent(c, ApplyCouponActivity.class));
					}
				});
		((Button) add_dialog.findViewById(R.id.okbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						add_dialog.dismiss();
					}
				});
	}

	public void Alert(String title, String msg, Context c) {
		final Dialog add_dialog = new Dialog(c,
				android.R.style.Theme_Translucent_NoTitleBar);
		// Not cancellable, so the OK button is the only way to close it.
		add_dialog.setCancelable(false);
		add_dialog.getWindow().setContentView(R.layout.custom_dialog_ok);
		add_dialog.show();
		((TextView) add_dialog.findViewById(R.id.textView1)).setText(title);
		((TextView) add_dialog.findViewById(R.id.textView3)).setText(msg);
		((Button) add_dialog.findViewById(R.id.okbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						add_dialog.dismiss();
					}
				});
	}

	/** Ends the booking flow: back to MainActivity choosing a pickup. */
	public void close_booking(Context c) {
		// INTENT_ID returns to 0, and FLAG_ACTIVITY_CLEAR_TOP removes the activities above an
		// existing MainActivity so the booking screens do not stay on the back stack.
		INTENT_ID = 0;
		Intent i = new Intent(c, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(i);
		// Only an Activity can be finished here; for any other context only the new screen is
		// started.
		if (c instanceof Activity) {
			((Activity) c).finish();
		}
	}

	/**
	 * The card booking, posted as CurrentPlanActivity posts its booking: the trip from the
	 * preferences plus these values.
	 */
	public void confirmbooking_new(final Context c, final String str_orderid,
			final String str_distance, final String str_fare,
			final String str_date, final String str_time,
			final String str_cartype, final String str_BookingType,
			final String str_cardtype, final String str_paytype,
			final String str_autoid) {

		// Without a network the method shows a toast and returns before the progress dialog or the
		// post starts.
		if (!IsInternetOn()) {
			Toast.makeText(c, c.getResources().getString(R.string.tst_PlsEnableInternet),
					Toast.LENGTH_SHORT).show();
			return;
		}
		show_PD(c, "Booking...");

		// The handler is bound to the main looper, so all dialog, toast and navigation work runs
		// on the UI thread; the worker only sends an empty message, and the result travels through
		// show_handler, str_cusrefid and str_message.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (show_handler == 1) {
					// Reset first so a later message cannot replay this result.
					show_handler = 0;
					try {
						DataBaseHelper db = new DataBaseHelper(c);
						db.CreateTable(4);
						// The pickup is saved to Recent_Credentials with status '0' from the PLs,
						// PLAT and PLNG values the worker read from the preferences.
						db.valrorex_customer.execSQL(
								"INSERT INTO Recent_Credentials(picklocation, picklatitude, picklongitude,userid,status) VALUES (?, ?, ?, ?,'0')",
								new Object[] { PLs, PLAT, PLNG, Str_userId });
					} catch (Exception e) {
						System.out.println("Booking recent catch cf" + e.getMessage());
					}
					SharedPreference();
					// Clearing the whole trip file removes the pickup, drop and coupon together,
					// so the next booking starts empty.
					toEdit.clear();
					toEdit.commit();
					MainActivity.MyLat = null;
					MainActivity.MyLong = null;
					pd.dismiss();

					final Dialog add_dialog = new Dialog(c,
							android.R.style.Theme_Translucent_NoTitleBar);
					add_dialog.setCancelable(false);
					add_dialog.getWindow().setContentView(R.layout.custom_dialog_ok);
					add_dialog.show();
					((TextView) add_dialog.findViewById(R.id.textView1))
							.setText(R.string.adh_Congratz);
					((TextView) add_dialog.findViewById(R.id.textView3)).setText(c
							.getResources().getString(R.string.ad_BookingRefId)
							+ " = " + str_cusrefid + "\n"
							+ c.getResources().getString(R.string.ad_ThanksForBook) + "\n"
							+ c.getResources().getString(R.string.ad_DriverDetailsShortly));
					((Button) add_dialog.findViewById(R.id.okbtn))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The flow state is reset only when the user presses OK, not
									// when the dialog first appears.
									isbooking = true;
									FAR = "";
									confirmid = 0;
									add_dialog.dismiss();
									MainActivity.str_cartype = "";
									MainActivity.str_bookType = "";
									close_booking(c);
								}
							});
				} else if (show_handler == 2) {
					show_handler = 0;
					SharedPreference();
					toEdit.clear();
					toEdit.commit();
					MainActivity.MyLat = null;
					MainActivity.MyLong = null;
					isbooking = true;
					FAR = "";
					confirmid = 0;
					MainActivity.str_cartype = "";
					MainActivity.str_bookType = "";
					pd.dismiss();
					close_booking(c);
					Toast.makeText(c, str_message, Toast.LENGTH_SHORT).show();
				} else {
					// A network or parse failure, or any other success value, leaves show_handler
					// at 0; only the progress dialog closes, and the trip preferences stay so the
					// booking can be sent again.
					pd.dismiss();
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				// Cleared before the request so that a value from an earlier booking cannot be
				// read if this one fails.
				show_handler = 0;
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(api + php_BOOKING);

					SharedPreference();
					// The trip values are copied into the static fields because the success branch
					// of the handler reads PLs, PLAT and PLNG from them.
					PLs = sh_Pref.getString(TAG_SHARED_PICK_ADDRESS, "");
					PLLMs = sh_Pref.getString(TAG_SHARED_PICK_LANDMARK, "");
					PLNTs = sh_Pref.getString(TAG_SHARED_PICK_NOTES, "");
					DLs = sh_Pref.getString(TAG_SHARED_DROP_ADDRESS, "");
					DLLMs = sh_Pref.getString(TAG_SHARED_DROP_LANDMARK, "");
					DLNTs = sh_Pref.getString(TAG_SHARED_DROP_NOTES, "");
					DTs = str_date;
					TMs = str_time;
					DLAT = sh_Pref.getString(TAG_SHARED_DROP_LAT, "");
					DLOG = sh_Pref.getString(TAG_SHARED_DROP_LNG, "");
					DIST = str_distance;
					FAR = str_fare;
					PLAT = sh_Pref.getString(TAG_SHARED_PICK_LAT, "");
					PLNG = sh_Pref.getString(TAG_SHARED_PICK_LNG, "");
					CAR_TYPE = str_cartype;
					ORDERID = str_orderid;
					AUTOID = str_autoid;
					// COUPON stays null when no coupon was saved.
					COUPON = sh_Pref.getString(TAG_SHARED_COUPON, null);
					customerdeviceid = Settings.Secure.getString(
							c.getContentResolver(), Settings.Secure.ANDROID_ID);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("userid", Str_userId));
					nameValuePairs.add(new BasicNameValuePair("fname", Str_fname));
					nameValuePairs.add(new BasicNameValuePair("lname", Str_lname));
					nameValuePairs.add(new BasicNameValuePair("picklocation", PLs));
					nameValuePairs.add(new BasicNameValuePair("picklandmark", PLLMs));
					nameValuePairs.add(new BasicNameValuePair("paddnotes", PLNTs));
					nameValuePairs.add(new BasicNameValuePair("droplocation", DLs));
					nameValuePairs.add(new BasicNameValuePair("droplandmark", DLLMs));
					nameValuePairs.add(new BasicNameValuePair("daddnotes", DLNTs));
					nameValuePairs.add(new BasicNameValuePair("pickdate", DTs));
					nameValuePairs.add(new BasicNameValuePair("picktime", TMs));
					// numcars and duration go out empty, and bookingid is sent as the literal text
					// "null".
					nameValuePairs.add(new BasicNameValuePair("numcars", ""));
					nameValuePairs.add(new BasicNameValuePair("cartype", CAR_TYPE));
					nameValuePairs.add(new BasicNameValuePair("distance", DIST));
					nameValuePairs.add(new BasicNameValuePair("duration", ""));
					nameValuePairs.add(new BasicNameValuePair("far", FAR));
					nameValuePairs.add(new BasicNameValuePair("picklatitude", PLAT));
					nameValuePairs.add(new BasicNameValuePair("picklongtitude", PLNG));
					nameValuePairs.add(new BasicNameValuePair("droplatitude", DLAT));
					nameValuePairs.add(new BasicNameValuePair("droplongtitude", DLOG));
					nameValuePairs.add(new BasicNameValuePair("bookingid", "null"));
					nameValuePairs.add(new BasicNameValuePair("cusdevid", customerdeviceid));
					nameValuePairs.add(new BasicNameValuePair("orderid", ORDERID));
					nameValuePairs.add(new BasicNameValuePair("autoid", AUTOID));
					nameValuePairs.add(new BasicNameValuePair("bktype", str_BookingType));
					nameValuePairs.add(new BasicNameValuePair("cardtype", str_cardtype));
					nameValuePairs.add(new BasicNameValuePair("paytype", str_paytype));
					nameValuePairs.add(new BasicNameValuePair("promo", COUPON));

					// The form is encoded as UTF-8 so non-ASCII addresses and names reach the
					// server intact.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(httppost, responseHandler);
					System.out.println("Booking new response=" + response);

					JSONObject json = new JSONObject(response);
					String strsucess = json.getString("success");
					// A success value that is not a number throws here, and the catch leaves
					// show_handler at 0.
					if (Integer.parseInt(strsucess) == 0) {
						str_message = json.getString("message");
						show_handler = 2;
					} else if (Integer.parseInt(strsucess) == 1) {
						JSONArray data = json.getJSONArray("product");
						// If product holds several entries, the values from the last one are kept.
						for (int i = 0; i < data.length(); i++) {
							JSONObject json1 = data.getJSONObject(i);
							str_status = json1.getString("bstatus");
							str_cusrefid = json1.getString("referanceid");
							str_message = json1.getString("message");
						}
						show_handler = 1;
					}
				} catch (Exception e) {
					System.out.println("Booking new error=" + e.getMessage());
				}
				// The message is sent after the try, so the handler runs and closes the progress
				// dialog after both a normal finish and a caught exception.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Fills the payment page fields for a new card of the picked type and opens
	 * payment_webview. PARAMPLUS carries "orderid=...&userid=..." (URL-encoded, as every value
	 * here); SHASIGN is the upper-case hex SHA-1 of NAME=value+passphrase for each parameter in
	 * name order.
	 */
	public static void Payment_byCard(String cardType, String distance,
			String fare, String date, String time, String cartype,
			String bookingType, String paytype) {
		// The order id is the current time in milliseconds; it is not put in the extras and
		// travels only inside PARAMPLUS.
		String orderid = String.valueOf(System.currentTimeMillis());
		// For order id 123 and user 42 this gives "orderid=123&userid=42", which is stored encoded
		// as "orderid%3D123%26userid%3D42".
		String paramplus = "orderid=" + orderid + "&userid=" + Str_userId;

		// Reset on every call so each new card is sent with alias id 0 and is stored permanently.
		Str_ALIAS_ALIASID = "0";
		Str_ALIAS_STORE_PERMANENTLY = "Y";
		// The pairs are already in alphabetical name order, which the signature depends on; a new
		// parameter must be inserted in its sorted place.
		String[][] params = { { "ACCOUNT.PSPID", pay_pspid },
				{ "ALIAS.STOREPERMANENTLY", Str_ALIAS_STORE_PERMANENTLY },
				{ "CARD.BRAND", cardType },
				{ "PARAMETERS.ACCEPTURL", pay_accept_url },
				{ "PARAMETERS.EXCEPTIONURL", pay_exception_url },
				{ "PARAMETERS.PARAMPLUS", paramplus } };
		StringBuilder sign = new StringBuilder();
		for (String[] p : params) {
			// The signature uses the raw values, not the URL-encoded forms stored below, e.g.
			// "ACCOUNT.PSPID=" + pay_pspid + phrase + "ALIAS.STOREPERMANENTLY=Y" + phrase and so
			// on.
			sign.append(p[0]).append("=").append(p[1]).append(pay_sha_passphrase);
		}
		try {
			Str_ACCOUNT_PSPID = URLEncoder.encode(pay_pspid, "UTF-8");
			Str_CARD_BRAND = URLEncoder.encode(cardType, "UTF-8");
			// URLEncoder also escapes ':' and '/', so the return addresses reach the payment page
			// as single parameter values.
			Str_PARAMETERS_ACCEPTURL = URLEncoder.encode(pay_accept_url, "UTF-8");
			Str_PARAMETERS_EXCEPTIONURL = URLEncoder.encode(pay_exception_url, "UTF-8");
			Str_PARAMETERS_PARAMPLUS = URLEncoder.encode(paramplus, "UTF-8");

			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(sign.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02X pads each byte to two upper-case digits and prints negative bytes unsigned,
				// so 0x0A gives "0A" and -1 gives "FF"; the 20-byte SHA-1 becomes 40 characters.
				hex.append(String.format("%02X", b));
			}
			Str_SHASIGNATURE_SHASIGN = hex.toString();
		} catch (Exception e) {
			System.out.println("Payment_byCard error" + e.getMessage());
		}

		// Started from con, so it depends on the most recently constructed instance's context.
		Intent i = new Intent(con, payment_webview.class);
		i.putExtra("distance", distance);
		i.putExtra("fare", fare);
		i.putExtra("date", date);
		i.putExtra("time", time);
		i.putExtra("cartype", cartype);
		i.putExtra("bktype", bookingType);
		i.putExtra("cardtype", cardType);
		i.putExtra("paytype", paytype);
		con.startActivity(i);
	}

	public static void HideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The flags are 0, so the keyboard is hidden whether it was opened explicitly or
		// implicitly.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
