/*
 * Shows a planned ride and submits it as a booking: pickup and drop, date and time, distance,
 * fare, car type, payment mode and promo code. onCreate copies the saved trip from shared
 * preferences into CommonFunction's static fields through getDatas. initMap draws markers and
 * starts DownloadTask, which hands the directions JSON to ParserTask to draw the route. Most views
 * and values are public static fields, and several of them are handed to helper tasks such as
 * GetFareTask, CarTypeTask and GetDiscountFareTask. Confirming goes through mthd_confirm, which
 * leads either to confirmbooking_POS and then booking() or to SavedCardsActivity; booking() posts
 * on a worker thread and reports back through a Handler.
 */
package com.valrorex.valrorex_customer.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.BadgeView;
import com.valrorex.valrorex_customer.Supports.CarTypeTask;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.valrorex.valrorex_customer.Supports.Directions_JSONParser;
import com.valrorex.valrorex_customer.Supports.GetDiscountFareTask;
import com.valrorex.valrorex_customer.Supports.GetFareTask;
import com.valrorex.valrorex_customer.Supports.PayTypeTask;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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

public class CurrentPlanActivity extends AppCompatActivity {
	/**
	 * Each payment button has a _hide partner. Tapping btn_creditcard or btn_pos sets paymentType,
	 * hides the tapped button, shows its partner and restores the other pair, so one payment
	 * choice appears selected at a time.
	 */
	Button btn_search, btn_confirm, btn_creditcard, btn_pos, btn_promocode,
			btn_creditcard_hide, btn_pos_hide;
	public static TextView actionTitleTextView;

	/**
	 * Handed, together with tv_discountfare, to GetDiscountFareTask when a promo code is accepted
	 * in CheckPromoTask or removed in Coupon_Method.
	 */
	public static ProgressBar pb_discountfare;

	public static Button btn_action_back;

	/**
	 * The layouts found in initViews. The clickable ones are wired to onclick_handler, which
	 * dispatches on the view id.
	 */
	public static LinearLayout lay_pick_extraDetails, lay_drop_extraDetails,
			lay_datetime, lay_cartype, lay_paytype, lay_coupons, lay_later;

	/**
	 * Filled by initViews on each onCreate. tv_card_type is not assigned by this class, yet it is
	 * still handed to PayTypeTask.
	 */
	public static TextView tv_picAdd, tv_dropAdd, tv_pickdate, tv_picktime, tv_fare,
			tv_add_pickdet, tv_add_dropdet, tv_card_type, tv_discountfare,
			 tv_pay_mode, tv_carType, tv_distance;
	public static BadgeView badge;
	public static TextView text2;
	public static LinearLayout lay_txtview;
	public static EditText ed_promo;
	/**
	 * cur_Date and cur_Time hold the present moment from get_calender, as "dd/MM/yyyy" and
	 * hour:minute plus AM/PM. later_Date and later_Time come from MainActivity or from the picker.
	 * str_promo is the last code typed in promoalert, and format is the AM/PM suffix of the last
	 * picked time.
	 */
	public static String cur_Date = "", cur_Time = "", ampm = "",
			str_promo = "", later_Date = "", later_Time = "", format = "";
	/**
	 * The promo dialog created by promoalert. CheckPromoTask dismisses it after a code is
	 * accepted. Several methods declare a local add_dialog that hides this field inside them.
	 */
	public static Dialog add_dialog;

	/**
	 * str_distance is the kilometre text from setDist and is empty when no drop point is set.
	 * str_fare is read from tv_fare when Confirm is pressed.
	 */
	public static String str_fare = "", str_distance = "";

	/**
	 * 1 while the later toggle is on and 0 otherwise. The lay_datetime row reopens the picker only
	 * when this is 1.
	 */
	public static int datetimeid = 0;

	/**
	 * Set to true each time the car type or pay type popup is built.
	 */
	public static boolean isPopupshowing;

	CommonFunction cf;
	DataBaseHelper db;

	/**
	 * The present moment from get_calender. hour is on a 24-hour clock (0 to 23) and month is
	 * 0-based like Calendar.MONTH. pickDateTime uses these fields as the earliest date and time
	 * allowed.
	 */
	public static int year, month, day, hour, min;
	Calendar c;
	GoogleMap map;

	public static View popupView = null;
	public static ListView listvalue;
	public static PopupWindow popupWindow = null;
	/**
	 * Starts as "now" and is later replaced by the Str_NOW or Str_LATER resource string to match
	 * the toggle. It is compared against the literals "now" and "later".
	 */
	String str_bookingType = "now";

	ToggleButton switchbtn;
	/**
	 * paymentType stays empty until a payment button is tapped, and Confirm refuses to go on while
	 * it is empty. mthd_confirm compares it with the first payment_mode_items entry. str_date,
	 * str_time and car_Type are set only when Confirm is pressed.
	 */
	public static String paymentType = "", str_date = "", str_time = "",
			car_Type = "";
	ActionBar actionBar = null;
	public static TextView tv_ApplyCoupon, tv_pickaddtional, tv_dropadditional;

	/**
	 * The fare text without " SAR", captured when a promo code is accepted. It is sent again with
	 * a null coupon when the coupon is removed in Coupon_Method.
	 */
	public static String estfare = "";

	ProgressBar pb_fare;
	/**
	 * The hour (0 to 23) and minute read from the TimePicker when the picker's OK is pressed.
	 */
	int changedhour;
	int changedmin;
	/**
	 * Holds whichever string array the latest list dialog was opened with.
	 */
	String[] menulist = null;
	int id;

	/**
	 * Sets up the screen, and the order of the steps matters. Static values are reset before the
	 * layout is set. The map is fetched before getDatas, because getDatas ends by calling initMap.
	 * initViews comes before setViews and setDist, which fill its views. The fare request follows
	 * setDist so that it gets the freshly computed distance.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static fields keep their values between visits to this screen, so distance, fare,
		// payment and car category are emptied before anything reads them.
		clear();
		setContentView(R.layout.activity_plan);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		initClases();
		// Fills cur_Date and cur_Time before setViews shows them in now mode.
		get_calender();
		// A ride booked later on the map screen opens here in later mode with its date and time.
		if (MainActivity.str_bookType.equals("later")) {
			str_bookingType = MainActivity.str_bookType;
			later_Date = MainActivity.later_Date;
			later_Time = MainActivity.later_Time;
		}
		System.out.println("CPA cartype" + MainActivity.str_cartype);
		System.out.println("CPA date and time now" + MainActivity.cur_Date + " "
				+ MainActivity.cur_Time);
		System.out.println("CPA date and time later" + MainActivity.later_Date + " "
				+ MainActivity.later_Time);
		System.out.println("CPA booking type" + MainActivity.str_bookType);
		System.out.println("CPA promo" + CommonFunction.STR_COUPON);

		// If the fragment or its map is missing, the catch lets onCreate go on. initMap then
		// catches its own failure when map is null.
		try {
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView);
			map = fm.getMap();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Loads the stored trip into CommonFunction's statics and draws the map once. initMap
		// clears the map before adding markers, so the second call below redraws the markers
		// instead of stacking them.
		getDatas();

		cf.getDb(CurrentPlanActivity.this);

		initMap();
		// The drop text watcher is attached here, before setViews fills tv_dropAdd. That first
		// setText therefore already runs setDist and, when the text is the placeholder, resets the
		// stored drop point.
		initViews();
		setViews();
		setDist();

		// Asks for the first fare using the car type chosen on the map screen and the distance
		// just computed.
		new GetFareTask().ip_carType(CurrentPlanActivity.this, tv_fare,
				tv_dropAdd, str_bookingType, str_distance, pb_fare,
				MainActivity.str_cartype);

		switchbtn = (ToggleButton) findViewById(R.id.toggleButton);
		// The toggle is set before its listener is attached, so restoring later mode here does not
		// open the date picker.
		switchbtn.setChecked(str_bookingType.equals("later"));
		datetimeid = switchbtn.isChecked() ? 1 : 0;
		switchbtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						// Turning the toggle on asks for a later-mode fare and opens the picker.
						// Turning it off asks for a now-mode fare and shows the present date and
						// time again.
						if (isChecked) {

							set_date_Later();
							datetimeid = 1;

						} else {
							set_date_Now();
							datetimeid = 0;
						}
					}

					// Re-reads the clock so that a screen left open for a while shows the present
					// time rather than the time it was opened.
					private void set_date_Now() {
						str_bookingType = getResources().getString(
								R.string.Str_NOW);
						new GetFareTask().ip_Dropoff(CurrentPlanActivity.this,
								tv_dropAdd, tv_fare, MainActivity.str_cartype,
								str_bookingType, str_distance, pb_fare);
						get_calender();

						tv_pickdate.setText(cur_Date);
						tv_picktime.setText(cur_Time);
					}

					// The date and time labels change only when the picker's OK is pressed. The
					// picker's Cancel unchecks the toggle, which runs set_date_Now through this
					// same listener.
					private void set_date_Later() {

						str_bookingType = getResources().getString(
								R.string.Str_LATER);

						new GetFareTask().ip_Dropoff(CurrentPlanActivity.this,
								tv_dropAdd, tv_fare, MainActivity.str_cartype,
								str_bookingType, str_distance, pb_fare);
						get_calender();
						pickDateTime();

					}
				});

	}

	/**
	 * Empties values left from an earlier visit, so the distance, fare and payment mode all start
	 * unset.
	 */
	private void clear() {
		str_distance = "";
		str_fare = "";
		paymentType = "";
		CommonFunction.str_CarCateg = "";

	}

	/**
	 * Shows the pickup-to-drop distance in kilometres. When the drop text equals the first
	 * dropoff_items entry, no drop point is set, so that text is shown instead and str_distance
	 * is cleared. Otherwise findDistance's result is divided by 1000, for example 5230
	 * becomes "5.23 KM".
	 */
	private void setDist() {
		if (tv_dropAdd.getText().toString()
				.equals(getResources().getStringArray(R.array.dropoff_items)[0])) {
			tv_distance
					.setText(getResources().getStringArray(R.array.dropoff_items)[0]);
			str_distance = "";
		} else {

			// String.valueOf prints the full double. For example, 5234.7 metres gives "5.2347",
			// with no rounding to two places.
			str_distance = String
					.valueOf(CommonFunction.findDistance(
							new LatLng(CommonFunction.DBL_PICK_LAT,
									CommonFunction.DBL_PICK_LNG),
							new LatLng(CommonFunction.DBL_DROP_LAT,
									CommonFunction.DBL_DROP_LNG)) / 1000.0);

			tv_distance.setText(str_distance + " KM");
		}
	}

	/**
	 * Fills the labels from CommonFunction's statics. The later date and time are shown only when
	 * the booking type is the literal "later". A null coupon shows the Str_SELECT text.
	 */
	private void setViews() {

		tv_picAdd.setText(CommonFunction.STR_PICK_ADDRESS);
		tv_dropAdd.setText(CommonFunction.STR_DROP_ADDRESS);
		tv_pickdate.setText(str_bookingType.equals("later") ? later_Date : cur_Date);
		tv_picktime.setText(str_bookingType.equals("later") ? later_Time : cur_Time);
		tv_pickaddtional.setText(CommonFunction.STR_PICK_ADD);
		tv_dropadditional.setText(CommonFunction.STR_DROP_ADD);

		if (CommonFunction.STR_COUPON != null) {
			tv_ApplyCoupon.setText(CommonFunction.STR_COUPON);
		} else {
			tv_ApplyCoupon.setText(getResources().getString(R.string.Str_SELECT));
		}

	}

	/**
	 * Copies the saved trip from shared preferences into CommonFunction's static fields. Missing
	 * coordinates default to "0.0", so the Double conversions below get a number when a key is
	 * absent. A missing drop address defaults to the first dropoff_items entry, which setDist and
	 * initMap treat as no drop point. The method ends with initMap so that the map follows the
	 * reloaded coordinates.
	 */
	private void getDatas() {

		CommonFunction.SharedPreference();

		// CommonFunction.SharedPreference() must run first, because sh_Pref is read right after
		// it.
		CommonFunction.STR_PICK_ADDRESS = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_PICK_ADDRESS, "");
		CommonFunction.STR_DROP_ADDRESS = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_DROP_ADDRESS,
				getResources().getStringArray(R.array.dropoff_items)[0]);

		CommonFunction.STR_PICK_LAT = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_PICK_LAT, "0.0");
		CommonFunction.STR_PICK_LNG = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_PICK_LNG, "0.0");

		CommonFunction.STR_DROP_LAT = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_DROP_LAT, "0.0");
		CommonFunction.STR_DROP_LNG = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_DROP_LNG, "0.0");

		// Each coordinate is parsed from its stored string. With the defaults, an unset drop point
		// becomes 0.0, which initMap's drop check relies on.
		CommonFunction.DBL_PICK_LAT = Double
				.valueOf(CommonFunction.STR_PICK_LAT);
		CommonFunction.DBL_PICK_LNG = Double
				.valueOf(CommonFunction.STR_PICK_LNG);

		CommonFunction.DBL_DROP_LAT = Double
				.valueOf(CommonFunction.STR_DROP_LAT);
		CommonFunction.DBL_DROP_LNG = Double
				.valueOf(CommonFunction.STR_DROP_LNG);

		// ADDITIONAL
		CommonFunction.STR_PICK_ADD = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_PICK_ADD, "");
		CommonFunction.STR_DROP_ADD = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_DROP_ADD, "");

		CommonFunction.STR_PICK_NOTES = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_PICK_NOTES, "");
		CommonFunction.STR_PICK_LM = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_PICK_LANDMARK, "");

		CommonFunction.STR_DROP_NOTES = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_DROP_NOTES, "");
		CommonFunction.STR_DROP_LM = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_DROP_LANDMARK, "");

		// A null coupon means that no coupon is applied. setViews, onResume, the coupon row and
		// btn_promocode all test for null.
		CommonFunction.STR_COUPON = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_COUPON, null);

		initMap();
	}

	/**
	 * Opens a full-screen dialog with a date picker and a time picker that cannot be dismissed
	 * with the back key. The date listener snaps any past date back to today. For example, if
	 * today is 15 March (month 2), picking 10 March returns to 15 March, while 10 April is kept.
	 * Only the OK and Cancel buttons close the dialog.
	 */
	protected void pickDateTime() {

		final Dialog add_dialog = new Dialog(CurrentPlanActivity.this,
				R.style.AppTheme_NoActionBar);
		add_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		add_dialog.setCancelable(false);

		add_dialog.getWindow().setContentView(R.layout.activity_datetime);
		final DatePicker dp = (DatePicker) add_dialog
				.findViewById(R.id.datePicker1);
		final TimePicker tp = (TimePicker) add_dialog
				.findViewById(R.id.timePicker1);

		// Blocks focus from reaching the picker's child fields, which keeps the soft keyboard from
		// opening on them.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.init(year, month, day, new DatePicker.OnDateChangedListener() {

			public void onDateChanged(DatePicker view, int myear,
									  int monthOfYear, int dayOfMonth) {
				// The three checks compare year first, then month within the same year, then day
				// within the same month. Together they allow today and any later date.
				if (myear < year)
					view.updateDate(year, month, day);

				if (monthOfYear < month && myear == year)
					view.updateDate(year, month, day);

				if (dayOfMonth < day && myear == year && monthOfYear == month)
					view.updateDate(year, month, day);
			}
		});
		Button ok = (Button) add_dialog.findViewById(R.id.ok);
		Button cancel = (Button) add_dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchbtn.setChecked(false);
				add_dialog.cancel();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The deprecated Date constructor takes years counted from 1900, so the picker's
				// year has 1900 subtracted. For example, 2025 becomes 125.
				Date date = new Date(dp.getYear() - 1900, dp.getMonth(),
						dp.getDayOfMonth());
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				later_Date = formatter.format(date);

				timepicker();

				// On today's date the picked time must be later than now. Suppose it is 14:30.
				// Picking 14:45 has an equal hour and a larger minute, so the dialog closes.
				// Picking 14:20 or 13:00 shows a toast and keeps the dialog open. Picking 16:00
				// falls into the outer else branch and closes it. Any later date closes the dialog
				// whatever the time.
				if (year == dp.getYear() && month == dp.getMonth()
						&& day == dp.getDayOfMonth()) {

					if (hour == changedhour || hour > changedhour) {
						System.out.println("user chose current time");
						if (hour == changedhour) {

							if (min < changedmin) {

								add_dialog.dismiss();

							} else {
								Toast.makeText(getApplicationContext(),
										"Please enter future time",
										Toast.LENGTH_SHORT).show();

							}
						} else {
							if (hour > changedhour) {
								Toast.makeText(getApplicationContext(),
										"Please enter future time",
										Toast.LENGTH_SHORT).show();

							}
						}

					} else {

						add_dialog.dismiss();
					}

				} else {

					add_dialog.dismiss();

				}

				// Runs whichever branch ran above, so later_Time and both labels reflect the
				// picked values even when the dialog stays open after a toast.
				showTime(changedhour, changedmin);
				tv_pickdate.setText(later_Date);
				tv_picktime.setText(later_Time);
				System.out.println("aDate=" + later_Date);

				System.out.println("aTime=" + later_Time);

			}

			private void timepicker() {
				changedhour = tp.getCurrentHour();
				changedmin = tp.getCurrentMinute();
				System.out.println("hours" + changedhour);

				showTime(changedhour, changedmin);
			}

			// Converts the 24-hour values into the text stored in later_Time. For example, 0:15
			// gives "12:15AM", 12:05 gives "12:5PM", 15:40 gives "3:40PM" and 9:07 gives "9:7AM".
			// Minutes are not padded with a zero.
			private void showTime(int hour, int min) {

				if (hour == 0) {
					hour += 12;

					format = "AM";
				} else if (hour == 12) {
					format = "PM";

				} else if (hour > 12) {
					hour -= 12;

					format = "PM";
				} else {

					format = "AM";
				}
				later_Time = hour + ":" + min + format;
				System.out.println("orginal" + hour + later_Time);

			}

		});
		add_dialog.setCancelable(false);
		add_dialog.show();
	}

	/**
	 * cf and db must exist before getDatas, initViews and the booking code use them.
	 */
	private void initClases() {
		cf = new CommonFunction(CurrentPlanActivity.this);
		db = new DataBaseHelper(CurrentPlanActivity.this);
	}

	/**
	 * Sets up the map and draws the trip. The whole body is inside one try, so a null map only
	 * prints a stack trace. The pickup marker is added when both pickup coordinates are non-null.
	 * When both drop coordinates are non-zero, the camera jumps to the pickup at zoom 11 instead
	 * of 16, a drop marker is added and the route download starts.
	 */
	private void initMap() {

		try {

			map.setMyLocationEnabled(true);
			map.setTrafficEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.clear();
			if (CommonFunction.DBL_PICK_LAT != null
					&& CommonFunction.DBL_PICK_LNG != null) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						CommonFunction.DBL_PICK_LAT,
						CommonFunction.DBL_PICK_LNG), 16));

				map.addMarker(new MarkerOptions()
						.title(getResources().getString(R.string.tv_PICKUP))
						.position(
								new LatLng(CommonFunction.DBL_PICK_LAT,
										CommonFunction.DBL_PICK_LNG))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.bigmarker)));
			}
		// Unboxes the drop coordinates. The "0.0" default from getDatas, or from
		// mthd_guide_to_driver, makes this test false, so no drop marker and no route are drawn.
		if(CommonFunction.DBL_DROP_LAT!= 0 && CommonFunction.DBL_DROP_LNG!= 0){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					CommonFunction.DBL_PICK_LAT, CommonFunction.DBL_PICK_LNG),
					11));

			map.addMarker(new MarkerOptions()
					.title(getResources().getString(R.string.tv_DROPOFF))
					.position(
							new LatLng(CommonFunction.DBL_DROP_LAT,
									CommonFunction.DBL_DROP_LNG))
					.icon(BitmapDescriptorFactory
							.fromResource(R.mipmap.ic_new_marker)));

			// Getting URL to the Google Directions API
			String url = MainActivity.getDirectionsUrl(
					new LatLng(CommonFunction.DBL_PICK_LAT,
							CommonFunction.DBL_PICK_LNG), new LatLng(
							CommonFunction.DBL_DROP_LAT,
							CommonFunction.DBL_DROP_LNG));

			DownloadTask downloadTask = new DownloadTask();
			// Start downloading json data from Google Directions API
			downloadTask.execute(url);

		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds every view, sets the placeholder texts and points every clickable view at
	 * onclick_handler. It must run before setViews, setDist or any task that writes to these
	 * views.
	 */
	private void initViews() {
		tv_picAdd = (TextView) findViewById(R.id.tv_pickAdd);
		tv_dropAdd = (TextView) findViewById(R.id.tv_dropAdd);
		tv_pickdate = (TextView) findViewById(R.id.tv_pickdate);
		tv_picktime = (TextView) findViewById(R.id.tv_picktime);
		tv_fare = (TextView) findViewById(R.id.tv_fare);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_carType = (TextView) findViewById(R.id.tv_carType);
		tv_pay_mode = (TextView) findViewById(R.id.tv_pay_mode);
		tv_pickaddtional = (TextView) findViewById(R.id.tv_pickAdditional);
		tv_dropadditional = (TextView) findViewById(R.id.tv_dropAdditional);
		tv_ApplyCoupon = (TextView) findViewById(R.id.tv_ApplyCoupon);

		lay_later = (LinearLayout) findViewById(R.id.ride_later_lay);
		lay_pick_extraDetails = (LinearLayout) findViewById(R.id.lay_pick_extraDetails);
		lay_drop_extraDetails = (LinearLayout) findViewById(R.id.lay_drop_extraDetails);
		lay_coupons = (LinearLayout) findViewById(R.id.lay_coupon);
		lay_cartype = (LinearLayout) findViewById(R.id.lay_car_type);
		lay_paytype = (LinearLayout) findViewById(R.id.lay_pay_type);
		lay_datetime = (LinearLayout) findViewById(R.id.lay_datetime);
		pb_fare = (ProgressBar) findViewById(R.id.pb_fare);

		pb_discountfare = (ProgressBar) findViewById(R.id.pb_discountfare);
		tv_discountfare = (TextView) findViewById(R.id.tv_discountfare);

		RelativeLayout top_layout_main = (RelativeLayout) findViewById(R.id.top_layout_main);
		// When cf.isFirstTime returns true for the key "plan" with this layout, top_layout_main is
		// hidden.
		if (cf.isFirstTime(CurrentPlanActivity.this, "plan",
				top_layout_main)) {
			top_layout_main.setVisibility(View.INVISIBLE);
		}
		tv_carType.setText(getResources().getString(R.string.Str_SELECT));
		tv_pay_mode.setText(getResources().getString(R.string.Str_SELECT));

		tv_fare.setText("Select Car Type");

		tv_picAdd.setOnClickListener(onclick_handler);
		tv_dropAdd.setOnClickListener(onclick_handler);
		tv_carType.setOnClickListener(onclick_handler);
		tv_pay_mode.setOnClickListener(onclick_handler);
		tv_distance.setOnClickListener(onclick_handler);

		// Only afterTextChanged does any work. When the drop text becomes the first dropoff_items
		// entry, the stored drop point is wiped. The distance is recomputed after every change.
		tv_dropAdd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
										  int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (tv_dropAdd
						.getText()
						.toString()
						.equals(getResources().getStringArray(
								R.array.dropoff_items)[0])) {
					mthd_guide_to_driver();
				}

				setDist();
			}

			// Saves the placeholder drop address with empty landmark and notes and "0.0"
			// coordinates. It commits them and then calls getDatas, which reloads the statics and
			// redraws the map without a drop marker or route.
			private void mthd_guide_to_driver() {

				CommonFunction.SharedPreference();
				CommonFunction.toEdit
						.putString(CommonFunction.TAG_SHARED_DROP_ADDRESS,
								getResources().getStringArray(R.array.dropoff_items)[0]);
				CommonFunction.toEdit
						.putString(CommonFunction.TAG_SHARED_DROP_LANDMARK, "");
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_DROP_NOTES, "");
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_DROP_LAT, "0.0");
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_DROP_LNG, "0.0");

				CommonFunction.toEdit.commit();
				getDatas();

			}
		});
		lay_pick_extraDetails.setOnClickListener(onclick_handler);
		lay_drop_extraDetails.setOnClickListener(onclick_handler);
		lay_cartype.setOnClickListener(onclick_handler);
		lay_paytype.setOnClickListener(onclick_handler);
		lay_coupons.setOnClickListener(onclick_handler);
		lay_datetime.setOnClickListener(onclick_handler);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(onclick_handler);

		tv_add_pickdet = (TextView) findViewById(R.id.tv_add_pickdet);
		tv_add_dropdet = (TextView) findViewById(R.id.tv_add_dropdet);

		btn_creditcard = (Button) findViewById(R.id.btn_creditcard);
		btn_pos = (Button) findViewById(R.id.btn_pos);
		btn_promocode = (Button) findViewById(R.id.btn_promocode);
		btn_creditcard.setOnClickListener(onclick_handler);
		btn_pos.setOnClickListener(onclick_handler);
		btn_promocode.setOnClickListener(onclick_handler);
		btn_creditcard_hide = (Button) findViewById(R.id.btn_creditcard_hide);
		btn_pos_hide = (Button) findViewById(R.id.btn_pos_hide);
		btn_creditcard_hide.setOnClickListener(onclick_handler);
		btn_pos_hide.setOnClickListener(onclick_handler);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(onclick_handler);

	}

	/**
	 * Takes a fresh Calendar and records today's date, the hour (0 to 23), the minute, the 0-based
	 * month, the year and the day. These fields act as the lower bound in pickDateTime, so the
	 * method runs again before each time the picker opens.
	 */
	private void get_calender() {

		c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		cur_Date = df.format(c.getTime());

		hour = c.get(Calendar.HOUR_OF_DAY);
		min = c.get(Calendar.MINUTE);

		month = c.get(Calendar.MONTH);
		year = c.get(Calendar.YEAR);
		day = c.get(Calendar.DAY_OF_MONTH);

		// showTimee does not use ampm; it works out its own suffix from the hour.
		if (c.get(Calendar.AM_PM) == Calendar.AM) {
			ampm = "AM";
		} else if (c.get(Calendar.AM_PM) == Calendar.PM) {
			ampm = "PM";
		}

		showTimee(hour, min, ampm);
	}

	/**
	 * Works the same way as showTime inside pickDateTime but writes cur_Time. For example, 18:07
	 * gives "6:7PM" and 0:30 gives "12:30AM".
	 */
	private void showTimee(int hour, int min, String ap) {
		String format = "";

		if (hour == 0) {
			hour += 12;

			format = "AM";
		} else if (hour == 12) {
			format = "PM";

		} else if (hour > 12) {
			hour -= 12;

			format = "PM";
		} else {

			format = "AM";
		}
		cur_Time = hour + ":" + min + format;
		System.out.println("orginal" + hour + later_Time);

	}

	/**
	 * One listener for every clickable view on the screen, chosen by view id. Several cases open
	 * popups or dialogs that call back into this class.
	 */
	View.OnClickListener onclick_handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.tv_pickAdd:
					// INTENT_ID 0 records that the pickup is being changed. back() checks it to
					// decide whether to clear the car type and coupon. Clearing str_cartype here
					// means a car type must be picked again.
					CommonFunction.INTENT_ID = 0;
					MainActivity.str_cartype = "";

					Intent i_pick = new Intent(CurrentPlanActivity.this,
							MainActivity.class);

					startActivity(i_pick);
					break;
				case R.id.lay_pick_extraDetails:

					CommonFunction.AddExtraDetails(CurrentPlanActivity.this,
							getResources().getString(R.string.tv_PickUpLocationDetails),
							tv_pickaddtional);
					break;

				// Opens the drop choice dialog with dropoff_items. Its first entry stands for no
				// drop point and its second opens MainActivity to choose one.
				case R.id.tv_dropAdd:

					menulist = getResources()
							.getStringArray(R.array.dropoff_items);
					Drop_Method(menulist, tv_dropAdd,
							CurrentPlanActivity.this);

					break;
				// This case and btn_search both set INTENT_ID to 1, open SearchTabActivity and
				// finish this screen.
				case R.id.lay_drop_extraDetails:
					CommonFunction.INTENT_ID = 1;
					startActivity(new Intent(CurrentPlanActivity.this,
							SearchTabActivity.class));
					finish();
					break;

				case R.id.btn_search:
					CommonFunction.INTENT_ID = 1;
					startActivity(new Intent(CurrentPlanActivity.this,
							SearchTabActivity.class));
					finish();
					break;

				// The row opens the picker only in later mode, so tapping it in now mode does
				// nothing.
				case R.id.lay_datetime:

					if (datetimeid == 1)
						set_date_Later();

					break;

				// Builds a new wrap-content popup each time. The transparent BitmapDrawable
				// background together with outside-touchable lets a tap outside close it. The
				// booking type is read again from the toggle because CarTypeTask receives it with
				// the distance, the fare label and the progress bar.
				case R.id.lay_car_type:

					popupView = getLayoutInflater().inflate(
							R.layout.listvalue_type, null);

					listvalue = (ListView) popupView
							.findViewById(R.id.list_value);

					popupWindow = new PopupWindow(popupView,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					popupWindow.setOutsideTouchable(true);
					popupWindow.setFocusable(true);
					popupWindow.setTouchable(true);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					isPopupshowing = true;
					if (cf.IsInternetOn()) {

						if (switchbtn.isChecked()) {
							str_bookingType = getResources().getString(
									R.string.Str_LATER);
						} else {
							str_bookingType = getResources().getString(
									R.string.Str_NOW);
						}
						CarTypeTask cartype = new CarTypeTask(
								CurrentPlanActivity.this, popupWindow,
								lay_cartype, listvalue, tv_carType, tv_fare,
								tv_dropAdd, str_bookingType, str_distance,
								pb_fare);

						cartype.execute();

					} else {
						Toast.makeText(CurrentPlanActivity.this,
								"Please enable internet connection",
								Toast.LENGTH_SHORT).show();
					}

					break;

				// Builds the popup the same way as the car type case. PayTypeTask fills the list
				// and receives tv_pay_mode and tv_card_type.
				case R.id.lay_pay_type:

					popupView = getLayoutInflater().inflate(
							R.layout.listvalue_type, null);

					listvalue = (ListView) popupView
							.findViewById(R.id.list_value);

					popupWindow = new PopupWindow(popupView,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					popupWindow.setOutsideTouchable(true);
					popupWindow.setFocusable(true);
					popupWindow.setTouchable(true);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					isPopupshowing = true;
					if (cf.IsInternetOn()) {

						PayTypeTask paytype = new PayTypeTask(
								CurrentPlanActivity.this, popupWindow,
								lay_paytype, listvalue, tv_pay_mode,
								tv_card_type);

						paytype.execute();

					} else {
						Toast.makeText(CurrentPlanActivity.this,
								"Please enable internet connection",
								Toast.LENGTH_SHORT).show();
					}
					break;

				// With no coupon stored, shows an alert through cf.customizealert. Otherwise it
				// offers the coupon_items menu for the applied code.
				case R.id.lay_coupon:

					menulist = getResources().getStringArray(
							R.array.coupon_items);

					if (CommonFunction.STR_COUPON == null) {

						cf.customizealert(CurrentPlanActivity.this, "ALERT",
								"APPLY PROMO CODE");
						System.out.println("coupon selected");

					} else

						Coupon_Method(menulist, btn_promocode,
								CurrentPlanActivity.this);

					break;

				case R.id.btn_creditcard:
					paymentType = "CARD";
					btn_creditcard.setVisibility(View.GONE);
					btn_creditcard_hide.setVisibility(View.VISIBLE);

					btn_pos.setVisibility(View.VISIBLE);
					btn_pos_hide.setVisibility(View.GONE);

					break;

				case R.id.btn_pos:

					paymentType = "(POS) CARD SWIPE";
					btn_pos.setVisibility(View.GONE);
					btn_pos_hide.setVisibility(View.VISIBLE);

					btn_creditcard.setVisibility(View.VISIBLE);
					btn_creditcard_hide.setVisibility(View.GONE);
					break;

				// The promo code needs CommonFunction.Str_status to be "1"; any other value shows
				// a sign-in toast. With no coupon stored, the code entry dialog opens; otherwise
				// the coupon menu does.
				case R.id.btn_promocode:
					if (CommonFunction.Str_status.equals("1")) {

						menulist = getResources().getStringArray(
								R.array.coupon_items);

						if (CommonFunction.STR_COUPON == null) {

							promoalert();
						} else

							Coupon_Method(menulist, btn_promocode,
									CurrentPlanActivity.this);

					} else {
						Toast.makeText(CurrentPlanActivity.this,
								"Please Sign in ", Toast.LENGTH_SHORT).show();

					}
					break;

				case R.id.btn_confirm:
					// The fare shown, without its " SAR".
					str_fare = tv_fare.getText().toString();
					str_fare = str_fare.replace(" SAR", "");

					car_Type = MainActivity.str_cartype;

					// The booking type, date and time sent are this screen's (its toggle and
					// picker); the sign-in screens read the type from MainActivity.
					MainActivity.str_bookType = str_bookingType;
					// If the booking type matches neither literal, str_date and str_time keep
					// whatever values they held before.
					if (MainActivity.str_bookType.equals("now")) {
						str_date = cur_Date;
						str_time = cur_Time;

					} else if (MainActivity.str_bookType.equals("later")) {
						str_date = later_Date;
						str_time = later_Time;

					}
					// A payment mode is required. Distance and fare are not checked here, so an
					// empty distance can reach mthd_confirm.
					if (paymentType.equals("")) {
						Toast.makeText(getApplicationContext(),
								"please select payment mode",
								Toast.LENGTH_SHORT).show();
					} else {

						mthd_confirm(str_distance, str_fare, str_date,
								str_time, car_Type, MainActivity.str_bookType, paymentType);
					}
					break;

				default:
					break;
			}

		}

		// Reads the clock again so that the picker's lower bound is the present moment, then opens
		// the picker.
		private void set_date_Later() {
			get_calender();
			pickDateTime();
		}
	};

	/**
	 * Shows menulist as a list dialog. Row 0 is drawn in white and row 1 in the textHeadings
	 * colour. Choosing row 0 writes its text into tv, which fires the drop text watcher and clears
	 * the stored drop. It also asks for a new fare, but only when a car type is already set.
	 * Choosing row 1 sets INTENT_ID to 1 and opens MainActivity. Either choice dismisses the
	 * dialog; touching outside it does not.
	 */
	public void Drop_Method(String[] menulist, final TextView tv,
							final Context con) {
		final Dialog add_dialog = new Dialog(con,
				android.R.style.Theme_DeviceDefault_Dialog);
		add_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		add_dialog.getWindow().setContentView(R.layout.alert_menu_list);

		final ListView list = (ListView) add_dialog.findViewById(R.id.list_menu);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(con,
				android.R.layout.simple_list_item_1, menulist) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView) view
						.findViewById(android.R.id.text1);

				if (position == 0) {
					text.setTextColor(getResources().getColor(R.color.white));
				} else if (position == 1) {

					text.setTextColor(getResources().getColor(
							R.color.textHeadings));
				}
				return view;
			}
		};

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int p,
									long arg3) {

				if (p == 0) {
					String s = list.getItemAtPosition(p).toString();
					if (tv != null)
						tv.setText(s);

					// The booking type is read again from the toggle before the fare request,
					// because the fare depends on it.
					if (switchbtn.isChecked()) {
						str_bookingType = getResources().getString(
								R.string.Str_LATER);
					} else {
						str_bookingType = getResources().getString(
								R.string.Str_NOW);
					}
					if (!MainActivity.str_cartype.equals(""))
						new GetFareTask().ip_Dropoff(CurrentPlanActivity.this,
								tv_dropAdd, tv_fare, MainActivity.str_cartype,
								str_bookingType, str_distance, pb_fare);

				} else if (p == 1) {

					CommonFunction.INTENT_ID = 1;

					Intent i_drop = new Intent(con, MainActivity.class);
					startActivity(i_drop);

				}
				add_dialog.dismiss();

			}
		});

		add_dialog.setCanceledOnTouchOutside(false);

		add_dialog.show();
	}

	/**
	 * Shows the coupon menu. Row 0 reopens the promo code dialog. Row 1 removes the coupon, resets
	 * the button label and asks GetDiscountFareTask again, with the last estfare and the now-null
	 * coupon.
	 */
	public void Coupon_Method(String[] menulist, final Button textView,
							  final Context con) {
		final Dialog add_dialog = new Dialog(con,
				android.R.style.Theme_DeviceDefault_Dialog);
		add_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		add_dialog.getWindow().setContentView(R.layout.alert_menu_list);

		ListView list = (ListView) add_dialog.findViewById(R.id.list_menu);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(con,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				menulist);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int p,
									long arg3) {

				if (p == 0) {
					promoalert();
				} else if (p == 1) {
					// Calling putString with a null value removes the key, so the read straight
					// after returns the null default and STR_COUPON becomes null.
					CommonFunction.SharedPreference();
					CommonFunction.toEdit.putString(
							CommonFunction.TAG_SHARED_COUPON, null);
					CommonFunction.toEdit.commit();
					CommonFunction.STR_COUPON = CommonFunction.sh_Pref
							.getString(CommonFunction.TAG_SHARED_COUPON, null);
					textView.setText(getResources().getString(
							R.string.btn_promocode));

					new GetDiscountFareTask().ip_type(CurrentPlanActivity.this,
							estfare, tv_discountfare, pb_discountfare,
							CommonFunction.STR_COUPON);
				}
				add_dialog.dismiss();

			}
		});

		add_dialog.setCanceledOnTouchOutside(false);

		add_dialog.show();
	}

	/**
	 * Opens the promo code dialog and stores its views in the static fields ed_promo, text2 and
	 * lay_txtview, which CheckPromoTask updates when the server answers. Cancel removes any stored
	 * coupon. OK does nothing while cf reports no internet. With internet, a blank code shows a
	 * toast, Str_status "1" starts validation, and any other status opens a dialog to sign up or
	 * sign in.
	 */
	public void promoalert() {
		add_dialog = new Dialog(CurrentPlanActivity.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		add_dialog.setCancelable(false);

		add_dialog.getWindow().setContentView(R.layout.alert_promo);
		add_dialog.show();
		TextView view1 = (TextView) add_dialog
				.findViewById(R.id.textView1);
		ed_promo = (EditText) add_dialog.findViewById(R.id.ed_prcode);
		text2 = (TextView) add_dialog.findViewById(R.id.textView2);

		lay_txtview = (LinearLayout) add_dialog
				.findViewById(R.id.lay_txtview);

		Button cancel = (Button) add_dialog.findViewById(R.id.cancelbtn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonFunction.SharedPreference();
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_COUPON, null);
				CommonFunction.toEdit.commit();
				CommonFunction.STR_COUPON = CommonFunction.sh_Pref
						.getString(CommonFunction.TAG_SHARED_COUPON, null);
				btn_promocode.setText(getResources().getString(
						R.string.btn_promocode));
				add_dialog.dismiss();

			}
		});
		Button ok = (Button) add_dialog.findViewById(R.id.okbtn);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				System.out.println("CPA value" + CommonFunction.Str_status);

				if (CommonFunction.IsInternetOn()) {
					str_promo = ed_promo.getText().toString();
					if (ed_promo.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(),
								"Please enter code", Toast.LENGTH_SHORT).show();
						ed_promo.requestFocus();
					} else if (CommonFunction.Str_status.equals("1")) {

						// The code is saved before the server has checked it. On success,
						// CheckPromoTask calls onResume, which reads this saved value back into
						// STR_COUPON and the button label.
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_COUPON, str_promo);
						CommonFunction.toEdit.commit();

						System.out.println("Promoo==" + str_promo + " "
									+ CommonFunction.Str_userId + " "
									+ CommonFunction.Str_email);

						// The parameters go in the order user id, code, email, which is the order
						// doInBackground reads them as params[0] to params[2].
						CheckPromoTask task = new CheckPromoTask();
						task.execute(CommonFunction.Str_userId, str_promo,
								CommonFunction.Str_email);

					}

					else {

						// A local dialog that hides the static add_dialog. Sign up and sign in
						// both finish this screen after opening their activity.
						final Dialog add_dialog = new Dialog(
								CurrentPlanActivity.this,
								android.R.style.Theme_Translucent_NoTitleBar);
						add_dialog.setCancelable(false);

						add_dialog.getWindow().setContentView(
								R.layout.custom_dialog_new);
						add_dialog.show();
						TextView text1 = (TextView) add_dialog
								.findViewById(R.id.textView1);
						TextView view = (TextView) add_dialog
								.findViewById(R.id.textView2);
						TextView text3 = (TextView) add_dialog
								.findViewById(R.id.textView3);
						text1.setText(getResources().getString(
								R.string.adh_Register));
						text3.setText(getResources().getString(
								R.string.ad_content));
						Button btn_signup = (Button) add_dialog
								.findViewById(R.id.signupbtn);
						btn_signup.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										CurrentPlanActivity.this,
										SignupActivity.class));
								finish();

							}
						});
						Button btn_signin = (Button) add_dialog
								.findViewById(R.id.signinbtn);
						btn_signin.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										CurrentPlanActivity.this,
										LoginActivity.class));
								finish();

							}
						});

						Button btn_close = (Button) add_dialog
								.findViewById(R.id.btn_close);
						btn_close.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								add_dialog.dismiss();

							}
						});
					}
				}

			}

		});

	}

	/**
	 * Fetches the directions JSON off the UI thread. Any failure leaves the empty string as the
	 * result. onPostExecute runs on the UI thread and starts ParserTask, so the parsing also
	 * happens off the UI thread.
	 */
	public class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {

			String data = "";

			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ParserTask parserTask = new ParserTask();

			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);
		}
	}

	/**
	 * Opens the URL, reads the body line by line and joins the lines without separators, which
	 * does not affect JSON. Exceptions inside the try are printed and leave data as "". The stream
	 * is closed in the finally block.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
			System.out.println("Exception while downloading url"
					+ e.toString());
		} finally {
			// If new URL or openConnection throws, urlConnection is still null here and this
			// raises an exception. DownloadTask's catch then absorbs it.
			if (iStream != null)
				iStream.close();
			urlConnection.disconnect();
		}
		return data;
	}

	/** A class to parse the Google Directions response in JSON format */
	private class ParserTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				Directions_JSONParser parser = new Directions_JSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			PolylineOptions lineOptions = new PolylineOptions();

			// Nothing to draw when the response could not be parsed
			if (result == null)
				return;

			// Traversing through all the routes
			for (int i = 0; i < result.size(); i++) {

				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					// Each point is a map with "lat" and "lng" strings, as produced by
					// Directions_JSONParser.
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					System.out.println("lat=" + lat + "lng=" + lng);
					LatLng position = new LatLng(lat, lng);

					points.add(position);

				}
				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(10);
				lineOptions.color(Color.BLUE);

			}

			// Drawing the route polyline in the Google Map
			map.addPolyline(lineOptions);
		}
	}

	/**
	 * Sends the booking down one of three paths. When the payment mode equals the first
	 * payment_mode_items entry, confirmbooking_POS is called with order id "NULL", fare "0", card
	 * type "POS" and pay type "CARD", and str_fare is not used. Otherwise, when Str_status is "1",
	 * the trip goes to SavedCardsActivity as extras. In every other case a dialog offers sign up
	 * or sign in.
	 */
	protected void mthd_confirm(String str_distance, String str_fare,
								String str_date, String str_time, String str_cartype,
								String str_BookingType, String str_paymentType) {

		if (str_paymentType.equals(getResources().getStringArray(R.array.payment_mode_items)[0])) {

			System.out.println("oth position" + str_paymentType);

			try {

				confirmbooking_POS("NULL", str_distance, "0", str_date,
						str_time, str_cartype, str_BookingType, "POS", "CARD");
			} catch (Exception e) {
				System.out.println("###catch" + e.getMessage());
			}

		} else {
			System.out.println("other position" + str_paymentType);
			if (CommonFunction.Str_status.equals("1")) {

				Intent intent = new Intent(CurrentPlanActivity.this,
						SavedCardsActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP means that an instance of SavedCardsActivity already in
				// the back stack is brought forward, with the activities above it closed, instead
				// of a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("distance", str_distance);
				intent.putExtra("fare", str_fare);
				intent.putExtra("date", str_date);
				intent.putExtra("time", str_time);
				intent.putExtra("cartype", str_cartype);
				intent.putExtra("bktype", str_BookingType);
				intent.putExtra("paytype", str_paymentType);
				intent.putExtra("userid", CommonFunction.Str_userId);

				startActivity(intent);
			} else {
				final Dialog add_dialog = new Dialog(
						CurrentPlanActivity.this,
						android.R.style.Theme_Translucent_NoTitleBar);
				add_dialog.setCancelable(false);

				add_dialog.getWindow().setContentView(
						R.layout.custom_dialog_new);
				add_dialog.show();
				TextView text1 = (TextView) add_dialog
						.findViewById(R.id.textView1);
				TextView view = (TextView) add_dialog
						.findViewById(R.id.textView2);
				TextView text3 = (TextView) add_dialog
						.findViewById(R.id.textView3);
				text1.setText(getResources().getString(
						R.string.adh_Register));
				text3.setText(getResources().getString(
						R.string.ad_msg));
				Button btn_signup = (Button) add_dialog
						.findViewById(R.id.signupbtn);
				btn_signup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This path sets chk_signup and chk_login to 2, while the sign-in dialog
						// in confirmbooking_POS sets them to 1.
						CommonFunction.chk_signup = 2;
						System.out.println("b com="
								+ CommonFunction.chk_signup);

						startActivity(new Intent(
								CurrentPlanActivity.this,
								SignupActivity.class));
						finish();

					}
				});
				Button btn_signin = (Button) add_dialog
						.findViewById(R.id.signinbtn);
				btn_signin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						CommonFunction.chk_login = 2;
						System.out.println("b com="
								+ CommonFunction.chk_login);
						CommonFunction.chk_signup = 2;
						System.out.println("b com="
								+ CommonFunction.chk_signup);
						startActivity(new Intent(
								CurrentPlanActivity.this,
								LoginActivity.class));
						finish();

					}
				});

				Button btn_close = (Button) add_dialog
						.findViewById(R.id.btn_close);
				btn_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						add_dialog.dismiss();

					}
				});

			}

		}

	}

	/**
	 * Asks the user to confirm the POS booking. In this layout the button with id cancelbtn acts
	 * as Yes and okbtn acts as No. On Yes, Str_status is checked again: "1" calls booking() with
	 * auto id "0", and any other value opens the sign up or sign in dialog.
	 */
	private void confirmbooking_POS(final String str_orderid,
									final String str_distance, final String str_fare, final String str_date,
									final String str_time, final String str_cartype,
									final String str_bookingType, final String str_cardtype,
									final String str_paytype) {

		try {
			final Dialog add_dialog = new Dialog(
					CurrentPlanActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar);
			add_dialog.setCancelable(false);

			add_dialog.getWindow().setContentView(R.layout.custom_dialog);
			add_dialog.show();
			TextView text1 = (TextView) add_dialog
					.findViewById(R.id.textView1);
			TextView view = (TextView) add_dialog
					.findViewById(R.id.textView2);
			TextView text3 = (TextView) add_dialog
					.findViewById(R.id.textView3);
			text1.setText(R.string.adh_Alert);

			text3.setText(R.string.msg_confirm);
			Button btn_yes = (Button) add_dialog
					.findViewById(R.id.cancelbtn);
			btn_yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						add_dialog.dismiss();

						if (CommonFunction.Str_status.equals("1")) {

							booking(str_orderid, str_distance, str_fare,
									str_date, str_time, str_cartype,
									str_bookingType, str_cardtype, str_paytype,
									"0");

						} else {
							final Dialog add_dialog = new Dialog(
									CurrentPlanActivity.this,
									android.R.style.Theme_Translucent_NoTitleBar);
							add_dialog.setCancelable(false);

							add_dialog.getWindow().setContentView(
									R.layout.custom_dialog_new);
							add_dialog.show();
							TextView text1 = (TextView) add_dialog
									.findViewById(R.id.textView1);
							TextView view = (TextView) add_dialog
									.findViewById(R.id.textView2);
							TextView text3 = (TextView) add_dialog
									.findViewById(R.id.textView3);
							text1.setText(getResources().getString(
									R.string.adh_Register));
							text3.setText(getResources().getString(
									R.string.ad_msg));
							Button btn_signup = (Button) add_dialog
									.findViewById(R.id.signupbtn);
							btn_signup.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									CommonFunction.chk_signup = 1;
									System.out.println("b com="
											+ CommonFunction.chk_signup);

									startActivity(new Intent(
											CurrentPlanActivity.this,
											SignupActivity.class));
									finish();

								}
							});
							Button btn_signin = (Button) add_dialog
									.findViewById(R.id.signinbtn);
							btn_signin.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									CommonFunction.chk_login = 1;
									System.out.println("b com="
											+ CommonFunction.chk_login);
									CommonFunction.chk_signup = 1;
									System.out.println("b com="
											+ CommonFunction.chk_signup);
									startActivity(new Intent(
											CurrentPlanActivity.this,
											LoginActivity.class));
									finish();

								}
							});
							Button btn_close = (Button) add_dialog
									.findViewById(R.id.btn_close);
							btn_close.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									add_dialog.dismiss();

								}
							});

						}

					} catch (Exception e) {
						System.out.println("calling booking method error="
								+ e.getMessage());
					}

				}
			});
			Button btn_no = (Button) add_dialog.findViewById(R.id.okbtn);
			btn_no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					add_dialog.dismiss();

				}
			});
		} catch (Exception e) {
			System.out.println("booking confirmation alerterror"
					+ e.getMessage());
		}

	}

	/**
	 * Posts the booking from a new thread and shows the result on the UI thread. The worker writes
	 * cf.show_handler before sending an empty message: 1 means success and 2 means the server
	 * refused. Network and parse errors are handled in the catch block. With no internet, only a
	 * toast is shown.
	 */
	private void booking(final String str_orderid, final String str_distance,
						 final String str_fare, final String str_date, final String str_time,
						 final String str_cartype, final String str_BookingType,
						 final String str_cardtype, final String str_paytype,
						 final String str_autoid

	) {

		if (cf.IsInternetOn()) {
			cf.show_PD(CurrentPlanActivity.this, "Booking...");
			Thread t = new Thread() {

				// This Handler is built while the Thread object is being constructed, on the
				// calling UI thread, so handleMessage runs on the UI thread and may touch views
				// and dialogs.
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {

						// Success path. It saves the pickup into Recent_Credentials with status
						// '0', empties the shared preferences, nulls MainActivity's last location
						// and shows the reference id. Only the dialog's OK resets the booking
						// fields and calls cf.close_booking.
						if (cf.show_handler == 1) {
							cf.show_handler = 0;
							try {
								db.CreateTable(4);

								db.valrorex_customer
										.execSQL("INSERT INTO Recent_Credentials(picklocation, picklatitude, picklongitude,userid,status) VALUES (?, ?, ?, ?,'0')",
												new Object[] { cf.PLs, cf.PLAT,
														cf.PLNG, cf.Str_userId });

								System.out.println("recent locations inserted"
										+ cf.PLs + " " + cf.PLAT + " "
										+ cf.PLNG + " " + db.userid);

							} catch (Exception e) {
								System.out.println("Booking  recent catch cf"
										+ e.getMessage());
							}

							System.out.println("Booking   last");
							cf.SharedPreference();
							// clear() removes every key in the preference file, not only the trip
							// keys, so the stored pickup, drop and coupon are all gone after a
							// booking.
							cf.toEdit.clear();
							cf.toEdit.commit();
							MainActivity.MyLat = null;
							MainActivity.MyLong = null;
							cf.pd.dismiss();

							try {
								final Dialog add_dialog = new Dialog(
										CurrentPlanActivity.this,
										android.R.style.Theme_Translucent_NoTitleBar);
								add_dialog.setCancelable(false);

								add_dialog.getWindow().setContentView(
										R.layout.custom_dialog_ok);
								add_dialog.show();
								TextView text1 = (TextView) add_dialog
										.findViewById(R.id.textView1);
								TextView view = (TextView) add_dialog
										.findViewById(R.id.textView2);
								TextView text3 = (TextView) add_dialog
										.findViewById(R.id.textView3);
								text1.setText(R.string.adh_Congratz);

								text3.setText(getResources().getString(
										R.string.ad_BookingRefId)
										+ " = " + cf.str_cusrefid + "\n"
										+ getResources().getString(
										R.string.ad_ThanksForBook) + "\n"
										+ getResources().getString(
										R.string.ad_DriverDetailsShortly));
								Button ok = (Button) add_dialog
										.findViewById(R.id.okbtn);
								ok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										cf.isbooking = true;
										cf.FAR = "";
										cf.confirmid = 0;
										add_dialog.dismiss();

										MainActivity.str_cartype = "";
										MainActivity.str_bookType = "";

										cf.close_booking(CurrentPlanActivity.this);
									}

								});

							} catch (Exception e) {
								System.out.println("booking dlg err "
										+ e.getMessage());
								Toast.makeText(CurrentPlanActivity.this,
										e.getMessage(), Toast.LENGTH_LONG)
										.show();
							}
						} else if (cf.show_handler == 2) {
							System.out.println("Booking   last");
							cf.SharedPreference();
							cf.toEdit.clear();
							cf.toEdit.commit();
							MainActivity.MyLat = null;
							MainActivity.MyLong = null;

							cf.isbooking = true;
							cf.FAR = "";
							cf.confirmid = 0;
							MainActivity.str_cartype = "";
							MainActivity.str_bookType = "";

							cf.pd.dismiss();

							cf.close_booking(CurrentPlanActivity.this);
							cf.show_handler = 0;

							Toast.makeText(CurrentPlanActivity.this,
									cf.str_message, Toast.LENGTH_SHORT).show();

						}

					}
				};

				@Override
				public void run() {
					// Prepares a Looper for the worker thread. The toast in the catch block goes
					// through runOnUiThread.
					Looper.prepare();
					try {

						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(cf.api
								+ cf.php_BOOKING);

						// Addresses, coordinates and the coupon are read again from the committed
						// preferences rather than from the statics. Date, time, distance, fare,
						// car type and ids come from the arguments.
						cf.SharedPreference();

						cf.PLs = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_PICK_ADDRESS, "");

						cf.PLLMs = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_PICK_LANDMARK, "");

						cf.PLNTs = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_PICK_NOTES, "");

						cf.DLs = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_DROP_ADDRESS, "");

						cf.DLLMs = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_DROP_LANDMARK, "");

						cf.DLNTs = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_DROP_NOTES, "");

						cf.DTs = str_date;

						cf.TMs = str_time;

						cf.DLAT = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_DROP_LAT, "");

						cf.DLOG = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_DROP_LNG, "");

						cf.DIST = str_distance;

						cf.FAR = str_fare;

						cf.PLAT = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_PICK_LAT, "");

						cf.PLNG = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_PICK_LNG, "");

						cf.CAR_TYPE = str_cartype;

						cf.ORDERID = str_orderid;

						cf.AUTOID = str_autoid;

						cf.COUPON = cf.sh_Pref.getString(
								CommonFunction.TAG_SHARED_COUPON, null);

						System.out.println("Booking ip cfPLocs="
								+ cf.Str_userId);

						System.out.println("Booking ip cfPLLMs="
								+ cf.Str_fname + cf.Str_lname);

						System.out.println("Booking ip cfPLocs=" + cf.PLs);

						System.out.println("Booking ip cfPLLMs=" + cf.PLLMs);

						System.out.println("Booking ip cfPLNTs=" + cf.PLNTs);

						System.out.println("Booking ip cfDLocs=" + cf.DLs);

						System.out.println("Booking ip cfDLLMs=" + cf.DLLMs);

						System.out.println("Booking ip cfDLNTs=" + cf.DLNTs);

						System.out.println("Booking ip cfDTs=" + cf.DTs);

						System.out.println("Booking ip cfTMs=" + cf.TMs);

						System.out.println("Booking ip cfcount=" + cf.count);

						System.out.println("Booking ip cfdroplongtitude="
								+ cf.DLOG);

						System.out.println("Booking ip cfdroplatitude="
								+ cf.DLAT);

						System.out.println("Booking ip cfdist=" + cf.DIST);

						System.out
								.println("Booking ip cfcheckfare=" + cf.FAR);

						System.out.println("Booking ip cfpicklat=" + cf.PLAT);

						System.out.println("Booking ip cfpicklong=" + cf.PLNG);

						System.out.println("Booking ip cfcartype="
								+ cf.CAR_TYPE);

						System.out.println("Booking ip cfORDERID="
								+ cf.ORDERID);

						System.out.println("Booking ip cfAUTOID=" + cf.AUTOID);
						System.out.println("Booking ip cBookingType="
								+ str_BookingType);

						// ANDROID_ID is sent to the server as cusdevid.
						cf.customerdeviceid = Settings.Secure.getString(
								getContentResolver(),
								Settings.Secure.ANDROID_ID);

						System.out.println("Booking ip customerdeviceid="
								+ cf.customerdeviceid);
						System.out.println("Booking ip Coupon=" + cf.COUPON);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						nameValuePairs.add(new BasicNameValuePair("userid",
								cf.Str_userId));
						nameValuePairs.add(new BasicNameValuePair("fname",
								cf.Str_fname));
						nameValuePairs.add(new BasicNameValuePair("lname",
								cf.Str_lname));
						nameValuePairs.add(new BasicNameValuePair(
								"picklocation", cf.PLs));
						nameValuePairs.add(new BasicNameValuePair(
								"picklandmark", cf.PLLMs));
						nameValuePairs.add(new BasicNameValuePair(
								"paddnotes", cf.PLNTs));
						nameValuePairs.add(new BasicNameValuePair(
								"droplocation", cf.DLs));
						nameValuePairs.add(new BasicNameValuePair(
								"droplandmark", cf.DLLMs));
						nameValuePairs.add(new BasicNameValuePair(
								"daddnotes", cf.DLNTs));

						nameValuePairs.add(new BasicNameValuePair("pickdate",
								cf.DTs));
						nameValuePairs.add(new BasicNameValuePair("picktime",
								cf.TMs));
						// numcars and duration are sent empty, and bookingid is sent as the
						// literal text "null".
						nameValuePairs.add(new BasicNameValuePair("numcars",
								""));
						nameValuePairs.add(new BasicNameValuePair("cartype",
								cf.CAR_TYPE));
						nameValuePairs.add(new BasicNameValuePair("distance",
								cf.DIST));
						nameValuePairs.add(new BasicNameValuePair("duration",
								""));
						nameValuePairs.add(new BasicNameValuePair("far", cf.FAR));

						nameValuePairs.add(new BasicNameValuePair(
								"picklatitude", cf.PLAT));
						nameValuePairs.add(new BasicNameValuePair(
								"picklongtitude", cf.PLNG));
						nameValuePairs.add(new BasicNameValuePair(
								"droplatitude", cf.DLAT));
						nameValuePairs.add(new BasicNameValuePair(
								"droplongtitude", cf.DLOG));
						nameValuePairs.add(new BasicNameValuePair("bookingid",
								"null"));
						nameValuePairs.add(new BasicNameValuePair("cusdevid",
								cf.customerdeviceid));
						nameValuePairs.add(new BasicNameValuePair("orderid",
								cf.ORDERID));
						nameValuePairs.add(new BasicNameValuePair("autoid",
								cf.AUTOID));
						nameValuePairs.add(new BasicNameValuePair("bktype",
								str_BookingType));
						nameValuePairs.add(new BasicNameValuePair("cardtype",
								str_cardtype));
						nameValuePairs.add(new BasicNameValuePair("paytype",
								str_paytype));

						nameValuePairs.add(new BasicNameValuePair("promo",
								cf.COUPON));

						// The form is sent URL-encoded as UTF-8. BasicResponseHandler returns the
						// body as a string and throws for non-2xx statuses, so those also end up
						// in the catch block.
						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs, "UTF-8"));
						System.out.println("Booking  inside");
						ResponseHandler<String> responseHandler = new BasicResponseHandler();

						final String response = httpclient.execute(httppost,
								responseHandler);

						System.out.println("Booking  booking responsesr="
								+ response.toString());
						JSONObject json = new JSONObject(response);

						String strsucess = json.getString("success");

						System.out.println("Booking  result=" + strsucess);
						// "success" must parse as an integer. Any other value, or a response that
						// is not JSON, ends in the catch block, which tells the user.
						if (Integer.parseInt(strsucess) == 0) {
							System.out.println("Booking   failure");

							cf.str_message = json.getString("message");

							cf.show_handler = 2;

							handler.sendEmptyMessage(0);

						} else if (Integer.parseInt(strsucess) == 1) {
							System.out.println("Booking   success");

							// If the product array holds more than one entry, the last entry's
							// status, reference id and message are the ones kept.
							JSONArray data = json.getJSONArray("product");

							System.out.println("Booking  length="
									+ data.length());

							for (int i = 0; i < data.length(); i++) {
								JSONObject json1 = data.getJSONObject(i);

								cf.str_status = json1.getString("bstatus");

								cf.str_cusrefid = json1.getString("referanceid");

								cf.str_message = json1.getString("message");

								System.out.println("Booking status response"

										+ cf.str_status + " "

										+ cf.str_cusrefid + " "

										+ cf.str_message);

							}

							cf.show_handler = 1;
							handler.sendEmptyMessage(0);

						}

					} catch (Exception e) {
						// Network and parse errors close the progress dialog and tell the user; the
						// trip stays on this screen for another try.
						cf.pd.dismiss();

						System.out.println("Booking   error=" + e.getMessage());
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(CurrentPlanActivity.this,
										"Something went wrong please try again later", Toast.LENGTH_SHORT).show();
							}
						});

					}

				}
			};
			t.start();
		} else {
			Toast.makeText(
					CurrentPlanActivity.this,
					getResources().getString(
							R.string.tst_PlsEnableInternet),
					Toast.LENGTH_SHORT).show();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("plan destroy");
	}

	/** call for device back button */
	private void back() {
		System.out.println("CPA back" + CommonFunction.INTENT_ID);
		try {

			if (CommonFunction.INTENT_ID == 0) {

				MainActivity.str_cartype = "";

				CommonFunction.SharedPreference();
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_COUPON, null);
				CommonFunction.toEdit.commit();
				CommonFunction.STR_COUPON = CommonFunction.sh_Pref
						.getString(CommonFunction.TAG_SHARED_COUPON, null);
				btn_promocode.setText(getResources().getString(
						R.string.btn_promocode));

				Intent i_pick = new Intent(CurrentPlanActivity.this,
						MainActivity.class);

				i_pick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i_pick);
				finish();

			} else {

				Intent i_pick = new Intent(CurrentPlanActivity.this,
						MainActivity.class);

				i_pick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i_pick);
				finish();
			}

		} catch (Exception e) {
			System.out.println("CPA excep" + e.getMessage());
		}

	}

	/**
	 * The hardware back key goes through back() and is consumed by returning true.
	 */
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
		// menu_item is disabled each time the menu is prepared, so it cannot be tapped on this
		// screen.
		menu.findItem(R.id.menu_item).setEnabled(false);
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Validates a promo code with the server. doInBackground returns the "success" field, or null
	 * after a network or parse error. onPostExecute maps the result to the dialog's message and
	 * icon. 1 accepts the code and asks for a discounted fare; 3, 4 and 5 show the limit, expiry
	 * and invalid messages; 6 asks the user to sign in. Any other value changes nothing.
	 */
	private class CheckPromoTask extends AsyncTask<String, Void, String> {
		String response = "";
		String str_message = "";
		String str_result = "";
		String str_next_currentcar = "";

		@Override
		protected String doInBackground(String... params) {

			try {

				HttpClient httpclient = new DefaultHttpClient();
				String url = cf.api + cf.php_check_valid_promocodes;

				HttpPost httppost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("userid", params[0]));

				nameValuePairs.add(new BasicNameValuePair("procode", params[1]));
				nameValuePairs.add(new BasicNameValuePair("emailid", params[2]));

				System.out.println("userid" + params[0] + " procode "
						+ params[1]
						+ " emailid" + params[2]);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				response = httpclient.execute(httppost, responseHandler);

				System.out.println("promos==" + response.toString());
				JSONObject json = new JSONObject(response);
				str_result = json.getString("success");

				if (Integer.parseInt(str_result) == 0) {
					System.out.println("promos checkfailure");
					str_message = json.getString("message");

				} else if (Integer.parseInt(str_result) == 1) {

					System.out.println("promos check success");

				}

			} catch (Exception e) {

				System.out.println("AsyncTask update book error"
						+ e.getMessage());
				str_result = null;
			}

			// Null after a network or parse error, so onPostExecute shows the "try again" toast.
			return str_result;

		}

		@Override
		protected void onPreExecute() {
			// The progress shown here is dismissed first thing in onPostExecute.
			cf.show_PD(CurrentPlanActivity.this, "Applying Promocode...");
		}

		@Override
		protected void onPostExecute(String str_result) {

			cf.pd.dismiss();
			System.out.println("Res==" + str_result);

			try {
				if (str_result != null) {

					if (Integer.parseInt(str_result) == 1) {

						// Runs this class's onResume again so that STR_COUPON and btn_promocode
						// pick up the coupon saved before the check.
						onResume();
						lay_txtview.setVisibility(View.VISIBLE);

						text2.setText(getResources().getString(
								R.string.msg_promosuccess));

						// Set the image
						ed_promo.setCompoundDrawablesWithIntrinsicBounds(null,
								null, getResources().getDrawable(R.drawable.tick),
								null);
						add_dialog.dismiss();

						// Strips the fare suffix before sending it. For example, "45 SAR" becomes
						// "45". The discounted fare is then requested with the accepted code.
						estfare = tv_fare.getText().toString();

						if (estfare.contains(" SAR")) {
							estfare = estfare.replace(" SAR", "");
						}

						new GetDiscountFareTask().ip_type(
								CurrentPlanActivity.this, estfare,
								tv_discountfare, pb_discountfare, str_promo);

					} else if (Integer.parseInt(str_result) == 3) {

						text2.setText("You have crossed your limits");
						lay_txtview.setVisibility(View.VISIBLE);

						// Set the image
						ed_promo.setCompoundDrawablesWithIntrinsicBounds(null,
								null,
								getResources().getDrawable(R.drawable.excla),
								null);

					} else if (Integer.parseInt(str_result) == 4) {

						lay_txtview.setVisibility(View.VISIBLE);

						text2.setText(getResources().getString(
								R.string.msg_promoexpiry));

						// Set the image
						ed_promo.setCompoundDrawablesWithIntrinsicBounds(null,
								null,
								getResources().getDrawable(R.drawable.excla),
								null);

					} else if (Integer.parseInt(str_result) == 5) {

						lay_txtview.setVisibility(View.VISIBLE);

						text2.setText(getResources().getString(
								R.string.msg_promoinvalid));
						// Set the image
						ed_promo.setCompoundDrawablesWithIntrinsicBounds(null,
								null,
								getResources().getDrawable(R.drawable.excla),
								null);

					} else if (Integer.parseInt(str_result) == 6) {

						lay_txtview.setVisibility(View.VISIBLE);
						text2.setText("Dear Customer,Please sign in or sign up to proceed further.");
					}

				} else {

					Toast.makeText(
							CurrentPlanActivity.this,
							"Something went wrong please try again later",
							Toast.LENGTH_SHORT).show();

				}
			} catch (Exception e) {

				// Any exception while updating the dialog, such as a result that is not a number,
				// is dropped after this print.
				System.out.println("e.getMessage");
			}
		}

	}

	/**
	 * Reloads the coupon from sh_Pref, which must already be set up by
	 * CommonFunction.SharedPreference(); getDatas in onCreate does that. It also refreshes the
	 * additional-detail labels and the promo button label before calling super.
	 */
	@Override
	protected void onResume() {
		System.out.println("onResume");

		CommonFunction.STR_COUPON = CommonFunction.sh_Pref.getString(
				CommonFunction.TAG_SHARED_COUPON, null);

		tv_pickaddtional.setText(CommonFunction.STR_PICK_ADD);
		tv_dropadditional.setText(CommonFunction.STR_DROP_ADD);
		if (CommonFunction.STR_COUPON != null) {
			btn_promocode.setText(CommonFunction.STR_COUPON);
		} else {
			btn_promocode.setText(getResources().getString(
					R.string.btn_promocode));
		}

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** BOOKING CURRENT DRIVER UPDATE - USER CLICKS "YES" FOR BOOKING **/

	private class UpdateBooking extends AsyncTask<String, Void, String> {

		String response = "";
		String str_message = "", str_result = "", str_next_currentcar = "";

		/**
		 * Asks the server to move the booking with reference params[1] to another car type. The
		 * names BUSINESS, SUV and ECONOMY become the letters A, B and C, and any other value is
		 * sent unchanged. For example, "SUV" is sent as "B".
		 */
		@Override
		protected String doInBackground(String... params) {
			try {

				HttpClient httpclient = new DefaultHttpClient();
				String url = cf.api + cf.php_update_booking;
				HttpPost httppost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				str_next_currentcar = params[2];

				if (str_next_currentcar.equals("BUSINESS"))
					str_next_currentcar = "A";
				else if (str_next_currentcar.equals("SUV"))
					str_next_currentcar = "B";
				else if (str_next_currentcar.equals("ECONOMY"))
					str_next_currentcar = "C";

				nameValuePairs.add(new BasicNameValuePair("userid", params[0]));

				nameValuePairs.add(new BasicNameValuePair("referanceid",
						params[1]));

				nameValuePairs.add(new BasicNameValuePair("cartype",
						str_next_currentcar));

				System.out.println("update book input refid" + params[1]
						+ " userid " + params[0] + " car type"
						+ str_next_currentcar);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				response = httpclient.execute(httppost, responseHandler);

				System.out.println("update book response" + response.toString());
				JSONObject json = new JSONObject(response);

				str_result = json.getString("success");

				if (Integer.parseInt(str_result) == 0) {

					System.out.println("update book failure");

					str_message = json.getString("message");

				} else if (Integer.parseInt(str_result) == 1) {
					System.out.println("update book success");

				}

			} catch (Exception e) {
				System.out.println("AsyncTask update book error"
						+ e.getMessage());
			}
			return str_result;
		}

		@Override
		protected void onPreExecute() {
			cf.show_PD(CurrentPlanActivity.this, "Booking...");
		}

		@Override
		protected void onPostExecute(String result) {

			// When the server answers "1", a check for a driver is scheduled 30000 ms (30 seconds)
			// later on this thread's Handler, using the letter code that was just sent.
			if (result != null) {
				if (result.equals("1")) {

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							// runs after the 30 seconds
							// Call function for AsyncTask to check for a new driver

							CheckNewDriverTask ch_nw_driv_task = new CheckNewDriverTask();
							ch_nw_driv_task.execute(cf.Str_userId,
									cf.str_cusrefid,str_next_currentcar);

						}
					}, 30000);

				}
			} else {

				Toast.makeText(CurrentPlanActivity.this,
						"Something went wrong please try again later",
						Toast.LENGTH_SHORT).show();

			}

		}

	}

	/**
	 * Asks the server whether a driver took the booking for the given letter car type. The letter
	 * is mapped back to its name for the message, so "C" shows as ECONOMY. On "1" it finishes the
	 * booking as booking() does on success. On "0" it offers the car type named by the server, and
	 * Yes sends that type through UpdateBooking, which schedules this check again.
	 */
	private class CheckNewDriverTask extends AsyncTask<String, Void, String> {
		String response = "";
		String str_result = "", str_message = "", str_car = "",
				current_cartype = "";

		@Override
		protected String doInBackground(String... params) {
			try {

				HttpClient httpclient = new DefaultHttpClient();
				String url = cf.api + cf.php_check_booking;
				HttpPost httppost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("userid", params[0]));

				nameValuePairs.add(new BasicNameValuePair("referanceid",
						params[1]));
				nameValuePairs
						.add(new BasicNameValuePair("cartype", params[2]));

				System.out.println("check book input refid" + params[1]
						+ " userid " + params[0] + " car type" + params[2]);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				current_cartype = params[2];

				if (current_cartype.equals("A"))
					current_cartype = "BUSINESS";
				else if (current_cartype.equals("B"))
					current_cartype = "SUV";
				else if (current_cartype.equals("C"))
					current_cartype = "ECONOMY";

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				response = httpclient.execute(httppost, responseHandler);

				System.out.println("check book response" + response.toString());
				JSONObject json = new JSONObject(response);

				str_result = json.getString("success");

				if (Integer.parseInt(str_result) == 0) {

					System.out.println("check book failure");

					str_message = json.getString("message");

					str_car = json.getString("cartype");

				} else if (Integer.parseInt(str_result) == 1) {
					System.out.println("check book success");

				}

			} catch (Exception e) {
				System.out.println("AsyncTask check book error"
						+ e.getMessage());
			}
			return str_result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both results start by dismissing the progress dialog shown by UpdateBooking's
			// onPreExecute.
			cf.pd.dismiss();
			if (result != null) {
				if (result.equals("1")) {

					try {

						// Records the pickup in Recent_Credentials, as booking() does on success,
						// then empties the preferences before showing the reference id.
						db.CreateTable(4);

						db.valrorex_customer
								.execSQL("INSERT INTO Recent_Credentials(picklocation, picklatitude, picklongitude,userid,status) VALUES (?, ?, ?, ?,'0')",
										new Object[] { cf.PLs, cf.PLAT,
												cf.PLNG, cf.Str_userId });

						System.out.println("recent locations inserted"
								+ cf.PLs + " " + cf.PLAT + " " + cf.PLNG + " "
								+ db.userid);

					} catch (Exception e) {
						System.out.println("Booking  recent catch cf"
								+ e.getMessage());
					}

					System.out.println("Booking   last");
					cf.SharedPreference();
					cf.toEdit.clear();
					cf.toEdit.commit();
					MainActivity.MyLat = null;
					MainActivity.MyLong = null;
					cf.pd.dismiss();
					try {

						final Dialog add_dialog = new Dialog(
								CurrentPlanActivity.this,
								android.R.style.Theme_Translucent_NoTitleBar);

						add_dialog.setCancelable(false);

						add_dialog.getWindow().setContentView(
								R.layout.custom_dialog_ok);
						add_dialog.show();
						TextView text1 = (TextView) add_dialog
								.findViewById(R.id.textView1);

						TextView view = (TextView) add_dialog
								.findViewById(R.id.textView2);

						TextView text3 = (TextView) add_dialog
								.findViewById(R.id.textView3);
						text1.setText(R.string.adh_Congratz);

						text3.setText(getResources().getString(
								R.string.ad_BookingRefId)
								+ " = " + cf.str_cusrefid + "\n"
								+ getResources().getString(
								R.string.ad_ThanksForBook) + "\n"
								+ getResources().getString(
								R.string.ad_DriverDetailsShortly));

						Button ok = (Button) add_dialog
								.findViewById(R.id.okbtn);
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cf.isbooking = true;
								cf.FAR = "";
								cf.confirmid = 0;
								add_dialog.dismiss();

								cf.close_booking(CurrentPlanActivity.this);

							}

						});

					} catch (Exception e) {
						System.out.println("booking dlg err " + e.getMessage());
						Toast.makeText(CurrentPlanActivity.this,
								e.getMessage(), Toast.LENGTH_LONG).show();
					}

				}
				else if (result.equals("0")) {
					try {
						final Dialog add_dialog = new Dialog(
								CurrentPlanActivity.this,
								android.R.style.Theme_Translucent_NoTitleBar);

						add_dialog.setCancelable(false);

						add_dialog.getWindow().setContentView(
								R.layout.custom_dialog);
						add_dialog.show();
						TextView text1 = (TextView) add_dialog
								.findViewById(R.id.textView1);

						TextView view = (TextView) add_dialog
								.findViewById(R.id.textView2);

						TextView text3 = (TextView) add_dialog
								.findViewById(R.id.textView3);

						text1.setText(getResources().getString(
								R.string.adh_Warning));

						// current_cartype is the name of the type just tried, and str_car is the
						// type the server suggests in its "cartype" field.
						text3.setText("Sorry, No " + current_cartype
								+ " cars are available at your location. Would you like to try"
								+ " " + str_car + " type of cars?");

						Button btn_yes = (Button) add_dialog
								.findViewById(R.id.cancelbtn);
						btn_yes.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {

									add_dialog.dismiss();

									// Sends the suggested type. UpdateBooking converts it to a
									// letter when it is one of the three known names.
									UpdateBooking updatebooking = new UpdateBooking();
									updatebooking.execute(cf.Str_userId,
											cf.str_cusrefid, str_car);

								} catch (Exception e) {
									System.out.println("accepting="
											+ e.getMessage());
								}
							}
						});

						Button btn_no = (Button) add_dialog
								.findViewById(R.id.okbtn);
						btn_no.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								add_dialog.dismiss();

							}
						});

					} catch (Exception e) {
						System.out.println("Booking alert excep"
								+ e.getMessage());
					}

				}

			}
		}

	}

}
