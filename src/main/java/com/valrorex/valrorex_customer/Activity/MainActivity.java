/*
 * Lets a customer pick a pickup or drop-off point on a map and then start a ride booking.
 * CommonFunction.INTENT_ID chooses the mode: 0 means pickup and 1 means drop-off. onCameraChange
 * records the camera target in MyLat and MyLong. Releasing a drag saves those coordinates and
 * geocodes them with LoadAddressTask, which fills tv_add and the nearby-places list. The booking
 * buttons check for a car type and a loaded address, save the place under pick or drop keys in
 * CommonFunction's shared preferences, and open CurrentPlanActivity. While stp is true, a daemon
 * thread asks for nearest drivers every five seconds, and the navigation drawer swaps other
 * screens into R.id.frame.
 */
package com.valrorex.valrorex_customer.Activity;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.Fragments.BookedRide;
import com.valrorex.valrorex_customer.Fragments.CustomerCareFragment;
import com.valrorex.valrorex_customer.Fragments.NewRideFragment;
import com.valrorex.valrorex_customer.Fragments.OffersFragment;
import com.valrorex.valrorex_customer.Fragments.ShareFragment;
import com.valrorex.valrorex_customer.Fragments.RideHistory;
import com.valrorex.valrorex_customer.GCM.GCMClientManager;
import com.valrorex.valrorex_customer.Gps_Tracker.GPSTracker;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CircleTransform;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
 * Most widgets and booking values are static so that fragments and other classes can read them as
 * MainActivity.x. They are overwritten each time this activity is created, so whichever instance
 * ran onCreate last owns them.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
	DataBaseHelper db;
	String StreetName = "";
	String place = "";
	/**
	 * Address parts from the latest reverse geocode in LoadAddressTask. They are static, so every
	 * instance shares them.
	 */
	static String setaddress = "", sublocality = "", CityName = "",
			StateName = "", CountryName = "";
	ImageView img_dp, img_pin_dp;
	TextView tv_Name, tv_email;
	DrawerLayout drawerLayout;
	ProgressBar pb;
	/**
	 * Set to a new empty list each time onMapReady succeeds.
	 */
	public static ArrayList<LatLng> markerPoints = null;
	ImageView center_marker;
	/**
	 * The map handed over by onMapReady. It stays null until then, so the map-backed methods must
	 * not run before that callback.
	 */
	public static GoogleMap map;
	GPSTracker gp;
	RelativeLayout top_layout_main, Lay_nav;
	/**
	 * The latest camera target, written by onCameraChange, onMapReady and mthd_gps. The booking
	 * paths and the Lay_add handler save these two values as the chosen point.
	 */
	public static Double MyLat, MyLong;
	/**
	 * Filled only by mthd_gps, from the GPS fix.
	 */
	Double currentlat = null;
	Double currentlong = null;
	public static LinearLayout lay_funLayout;
	Fragment fragment;
	public static ActionBar actionBar;
	LinearLayout Lay_add, Lay_bottom;
	public static Button btn_economy, btn_economy_hide, btn_business,
			btn_business_hide, btn_suv, btn_suv_hide;
	public static Button btn_ridenow, btn_ridelater;
	public static TextView tv_add, tv_search;
	ObjectAnimator anim;
	public static LinearLayout lay_car, lay_ride;
	/**
	 * Starts at 11 and then follows the camera zoom. setLocation geocodes only while this is at
	 * least 10.
	 */
	float zoomlevel = 11;
	Calendar c;
	/**
	 * A snapshot of the current date and time taken by get_calender. month is zero-based, as
	 * Calendar gives it. pickDateTime uses the snapshot as the earliest date and time it accepts.
	 */
	public static int year, month, day, hour, min;
	/**
	 * Hour (0 to 23) and minute read from the TimePicker in pickDateTime.
	 */
	int changedhour, changedmin;
	/**
	 * cur_Date and cur_Time describe a "now" booking, later_Date and later_Time a "later" one.
	 * showTimee and showTime each clear the other pair, so one pair is set at a time. str_cartype
	 * holds "C", "A" or "B", or "" when no car is chosen. str_bookType holds "now" or "later".
	 */
	public static String cur_Date = "", cur_Time = "", ampm = "",
			later_Date = "", later_Time = "", format = "",
			str_cartype = "", str_bookType = "";
	public static LinearLayout btndatetime1;
	public static ListView list;
	public static LinearLayout picklinlay;
	/**
	 * picklinlay and linlay1 are bound to the same view, and so are droplinlay and linlay3 (see
	 * initViews).
	 */
	public static LinearLayout droplinlay;
	public static LinearLayout linlay1, linlay2, linlay3;
	public static LinearLayout mdrawerLinear_layout;
	public static LinearLayout relative;
	/**
	 * Sender id passed to GCMClientManager by registerGcm.
	 */
	String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	public static Bitmap btm_img_user;
	FrameLayout centerFrame;
	/**
	 * Written when a row of the nearby-places list is tapped. address is the row's name and second
	 * line joined by a comma; lat and lng are kept as text.
	 */
	public static String address = "", lat = "", lng = "";
	TrackDriverMethod thread;
	/**
	 * Loop flag for TrackDriverMethod. It is written on the UI thread and read on the polling
	 * thread, hence volatile.
	 */
	volatile Boolean stp = true;
	CommonFunction cf;
	/**
	 * 0 while the map screen is in front and 1 while a drawer screen replaces it. back() and
	 * onRestart use it to decide what the back key does and whether polling resumes.
	 */
	int back_key = 0;
	nearest_drivers_task task_nearest_drivers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CommonFunction.chk_login = 0;
		CommonFunction.chk_signup = 0;
		// Must run before initViews, because initViews calls cf.isFirstTime and the click handlers
		// use db. It also starts the version check.
		initClasess();
		cf.getDb(this);

		registerGcm();

		// initViews binds the widgets that initProfile and the listeners below write to, so the
		// order of these two calls matters.
		initViews();
		initProfile();
		System.out.println("MA promo" + CommonFunction.STR_COUPON);

		try {
			// The map fragment from the layout supports a drag listener. If the cast or lookup
			// throws, no drag handling or map callback is set up, and the screen goes on without a
			// map.
			CustomMapFragment mapFragment = ((CustomMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView));
			mapFragment
					.setOnDragListener(new MapWrapperLayout.OnDragListener() {
						@Override
						public void onDrag(MotionEvent motionEvent) {
							Log.d("ON_DRAG", String.format("ME: %s",
									motionEvent));
							System.out.println("action_move== "
									+ String.valueOf(motionEvent.getAction()));
							// The panel is hidden while dragging. On release, the camera target that
							// onCameraChange stored in MyLat and MyLong is saved and geocoded.
							if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
								if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
									if (lay_funLayout != null) {
										lay_funLayout.setVisibility(View.INVISIBLE);
									}
								} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									mthd_setLocation(MyLat, MyLong);

								}
							}
						}
					});
			// onMapReady runs later, on the main thread, once the map is ready.
			mapFragment.getMapAsync(this);
		} catch (Exception e) {

			e.printStackTrace();
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's home button to the drawer. syncState draws the icon for
		// the drawer's current state.
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView;
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView
				.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
					// This method will trigger on item Click of navigation
					// menu
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						// Flips the checked state of the tapped item before its action runs.
						if (menuItem.isChecked()) {
							menuItem.setChecked(false);
						} else {
							menuItem.setChecked(true);
						}
						drawerLayout.closeDrawers();
						// Each drawer screen sets back_key to 1 so that the back key returns to a
						// new ride. Most also set stp to false, which ends driver polling while
						// the map is covered.
						switch (menuItem.getItemId()) {
						case R.id.nav_New_Booking:
							newRide();
							break;
						case R.id.nav_Booked_Ride:
							back_key = 1;
							stp = false;
							// Booked rides need Str_status "1". Any other status shows a dialog
							// that offers sign-up or sign-in instead of the fragment.
							if (CommonFunction.Str_status.equals("1")) {
								fragment = new BookedRide(
										CommonFunction.Str_userId,
										MainActivity.this);
								fragmentTransaction
										.replace(R.id.frame, fragment);
								fragmentTransaction.commit();
								if (lay_funLayout != null) {
									lay_funLayout.setVisibility(View.INVISIBLE);
								}
								actionBar
										.setTitle(getResources().getString(
												R.string.ab_BookedRide));
							} else {
								// The dialog cannot be cancelled, so it can be left only through
								// its three buttons. Sign-up and sign-in finish this activity.
								final Dialog add_dialog = new Dialog(
										MainActivity.this,
										android.R.style.Theme_Translucent_NoTitleBar);
								add_dialog.setCancelable(false);
								add_dialog.getWindow().setContentView(
										R.layout.custom_dialog_new);
								add_dialog.show();
								final TextView text1 = (TextView) add_dialog
										.findViewById(R.id.textView1);
								final TextView view1 = (TextView) add_dialog
										.findViewById(R.id.textView2);
								final TextView text3 = (TextView) add_dialog
										.findViewById(R.id.textView3);
								text1.setText(getResources().getString(
										R.string.adh_Register));
								text3.setText(getResources().getString(
										R.string.ad_content));
								final Button btn_signup = (Button) add_dialog
										.findViewById(R.id.signupbtn);

								btn_signup
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														MainActivity.this,
														SignupActivity.class));
												finish();
											}
										});
								final Button btn_signin = (Button) add_dialog
										.findViewById(R.id.signinbtn);
								btn_signin
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														MainActivity.this,
														LoginActivity.class));
												finish();
											}
										});
								Button btn_close = (Button) add_dialog
										.findViewById(R.id.btn_close);
								btn_close
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Close resets back_key and relaunches MainActivity
												// with FLAG_ACTIVITY_CLEAR_TOP, which clears
												// activities stacked above it and brings the map
												// screen back.
												back_key = 0;
												add_dialog.dismiss();
												Intent i = new Intent(
														MainActivity.this,
														MainActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
											}
										});
							}
							break;
						case R.id.nav_Ride_History:
							back_key = 1;
							stp = false;
							// Uses the same status check and sign-in dialog as the booked-rides
							// case.
							if (CommonFunction.Str_status.equals("1")) {
								fragment = new RideHistory(
										CommonFunction.Str_userId,
										MainActivity.this);
								fragmentTransaction
										.replace(R.id.frame, fragment);
								fragmentTransaction.commit();
								if (lay_funLayout != null) {
									lay_funLayout.setVisibility(View.INVISIBLE);
								}
								actionBar
										.setTitle(getResources().getString(
												R.string.ab_RideHistory));

							} else {
								final Dialog add_dialog = new Dialog(
										MainActivity.this,
										android.R.style.Theme_Translucent_NoTitleBar);
								add_dialog.setCancelable(false);
								add_dialog.getWindow().setContentView(
										R.layout.custom_dialog_new);
								add_dialog.show();
								final TextView text1 = (TextView) add_dialog
										.findViewById(R.id.textView1);
								final TextView view1 = (TextView) add_dialog
										.findViewById(R.id.textView2);
								final TextView text3 = (TextView) add_dialog
										.findViewById(R.id.textView3);
								text1.setText(getResources().getString(
										R.string.adh_Register));
								text3.setText(getResources().getString(
										R.string.ad_content));
								final Button btn_signup = (Button) add_dialog
										.findViewById(R.id.signupbtn);

								btn_signup
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														MainActivity.this,
														SignupActivity.class));
												finish();
											}
										});
								final Button btn_signin = (Button) add_dialog
										.findViewById(R.id.signinbtn);
								btn_signin
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														MainActivity.this,
														LoginActivity.class));
												finish();
											}
										});
								Button btn_close = (Button) add_dialog
										.findViewById(R.id.btn_close);
								btn_close
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												back_key = 0;
												add_dialog.dismiss();
												Intent i = new Intent(
														MainActivity.this,
														MainActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
											}
										});
							}
							break;
						case R.id.nav_Customer_Care:
							back_key = 1;
							stp = false;
							// Uses the same status check and sign-in dialog as the booked-rides
							// case.
							if (CommonFunction.Str_status.equals("1")) {
								fragment = new CustomerCareFragment(
										MainActivity.this,
										CommonFunction.Str_userId);
								fragmentTransaction
										.replace(R.id.frame, fragment);
								fragmentTransaction.commit();
								if (lay_funLayout != null) {
									lay_funLayout.setVisibility(View.INVISIBLE);
								}
								actionBar
										.setTitle(getResources().getString(
												R.string.ab_CustomerCare));
							} else {
								final Dialog add_dialog = new Dialog(
										MainActivity.this,
										android.R.style.Theme_Translucent_NoTitleBar);
								add_dialog.setCancelable(false);
								add_dialog.getWindow().setContentView(
										R.layout.custom_dialog_new);
								add_dialog.show();
								final TextView text1 = (TextView) add_dialog
										.findViewById(R.id.textView1);
								final TextView view1 = (TextView) add_dialog
										.findViewById(R.id.textView2);
								final TextView text3 = (TextView) add_dialog
										.findViewById(R.id.textView3);
								text1.setText(getResources().getString(
										R.string.adh_Register));
								text3.setText(getResources().getString(
										R.string.ad_content));
								final Button btn_signup = (Button) add_dialog
										.findViewById(R.id.signupbtn);

								btn_signup
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														MainActivity.this,
														SignupActivity.class));
												finish();
											}
										});
								final Button btn_signin = (Button) add_dialog
										.findViewById(R.id.signinbtn);
								btn_signin
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														MainActivity.this,
														LoginActivity.class));
												finish();
											}
										});
								Button btn_close = (Button) add_dialog
										.findViewById(R.id.btn_close);
								btn_close
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												back_key = 0;
												add_dialog.dismiss();
												Intent i = new Intent(
														MainActivity.this,
														MainActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
											}
										});
							}
							break;
						// Offers and Share open without a status check. Both titles are taken from
						// the menu item's own text.
						case R.id.nav_Offers:
						case R.id.nav_Share:
							back_key = 1;
							stp = false;
							fragment = menuItem.getItemId() == R.id.nav_Offers
									? new OffersFragment(MainActivity.this, CommonFunction.Str_userId, CommonFunction.Str_email)
									: new ShareFragment(MainActivity.this, CommonFunction.Str_userId);
							fragmentTransaction.replace(R.id.frame, fragment);
							fragmentTransaction.commit();
							if (lay_funLayout != null) {
								lay_funLayout.setVisibility(View.INVISIBLE);
							}
							actionBar.setTitle(menuItem.getTitle());
							break;
						// An unknown id still sets back_key to 1 but leaves stp alone, so polling
						// keeps running.
						default:
							back_key = 1;
							Toast.makeText(getApplicationContext(),
									"Somethings Wrong", Toast.LENGTH_SHORT)
									.show();

						}
						return true;
					}
				});
		// Tapping the header picture opens the profile for status "1" and the login screen
		// otherwise. stp is set to false first, so polling stops while the other screen is in
		// front.
		img_dp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stp = false;
				if (CommonFunction.Str_status.equals("1")) {
					drawerLayout.closeDrawers();
					startActivity(new Intent(MainActivity.this,
							Profile_Activity.class));
				} else {
					startActivity(new Intent(MainActivity.this,
							LoginActivity.class));
				}
			}
		});

		// Behaves the same as the header picture above.
		Lay_nav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stp = false;
				if (CommonFunction.Str_status.equals("1")) {
					drawerLayout.closeDrawers();
					startActivity(new Intent(MainActivity.this,
							Profile_Activity.class));
				} else {
					startActivity(new Intent(MainActivity.this,
							LoginActivity.class));
				}
			}
		});

		// Titles and prompts follow the mode: 0 is pickup and 1 is drop-off. Any other value
		// leaves the layout defaults.
		if (CommonFunction.INTENT_ID == 0) {
			actionBar.setTitle(this.getResources().getString(
					R.string.ab_pickupLoc));
			tv_search.setText(this.getResources().getString(
					R.string.tv_WhereShouldPick));
		} else if (CommonFunction.INTENT_ID == 1) {
			actionBar.setTitle(this.getResources().getString(
					R.string.ab_DropoffLoc));
			tv_search.setText(this.getResources().getString(
					R.string.tv_WhereShouldDropp));
		}
		// Handles a tap on a row of the nearby-places list. The row's hidden latTV and lngTV text
		// views carry the place's coordinates.
		final AdapterView.OnItemClickListener mOnItemsClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView,
					final View view, int position, long l) {

				String name = ((TextView) view.findViewById(R.id.listText))
						.getText().toString();
				address = name
						+ ","
						+ ((TextView) view.findViewById(R.id.TextView04))
								.getText().toString();

				lat = ((TextView) view.findViewById(R.id.latTV)).getText()
						.toString();
				System.out.println("lat==" + lat);
				lng = ((TextView) view.findViewById(R.id.lngTV)).getText()
						.toString();
				System.out.println("lng==" + lng);
				// The parsing runs only when both strings are non-empty. An empty coordinate skips
				// it but is still saved as "".
				if (!lat.equals("") && !lng.equals("")) {
					Double latD = Double.parseDouble(lat);
					System.out.println("latD" + latD);
					Double lngD = Double.parseDouble(lng);
					System.out.println("lngD" + lngD);
				}
				try {
					Intent i = new Intent(MainActivity.this,
							CurrentPlanActivity.class);
					// The place is written under pick or drop keys depending on the mode.
					// CurrentPlanActivity then opens and this activity finishes. Any exception
					// here ends the handler silently, with no navigation.
					if (CommonFunction.INTENT_ID == 0) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_ADDRESS,
								address);
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LAT, lat);
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LNG, lng);
						CommonFunction.toEdit.commit();
					} else if (CommonFunction.INTENT_ID == 1) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_ADDRESS,
								address);
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LAT, lat);
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LNG, lng);
						CommonFunction.toEdit.commit();
					}
					startActivity(i);
					finish();
				} catch (Exception e) {
				}

			}
		};
		list.setOnItemClickListener(mOnItemsClick);
		// A banner appears when the API base address contains "test".
		if (CommonFunction.api.contains("test")) {
			CommonFunction.showCustom_Toast(this, getLayoutInflater(),
					"***Test Account***", R.drawable.alert, Toast.LENGTH_LONG, 0, 0);
		}
	}

	private void registerGcm() {
		// Registers for push messages with the sender id, user id and email. Success only logs the
		// registration id; failure defers to the handler's default onFailure.
		GCMClientManager pushClientManager = new GCMClientManager(this,
				PROJECT_NUMBER, CommonFunction.Str_userId,
				CommonFunction.Str_email);
		pushClientManager
				.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
					@Override
					public void onSuccess(String registrationId,
							boolean isNewRegistration) {
						Log.d("Registration id", registrationId);
					}

					@Override
					public void onFailure(String EX) {
						super.onFailure(EX);
					}
				});
	}

	private void initViews() {
		img_dp = (ImageView) findViewById(R.id.img_dp);
		img_pin_dp = (ImageView) findViewById(R.id.img_pin_dp);
		tv_Name = (TextView) findViewById(R.id.nameTvId);
		tv_email = (TextView) findViewById(R.id.emailTvId);
		centerFrame = (FrameLayout) findViewById(R.id.frame_center);
		list = (ListView) findViewById(R.id.list);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		Lay_nav = (RelativeLayout) findViewById(R.id.nav_lay);
		picklinlay = (LinearLayout) findViewById(R.id.linearLayout21);
		droplinlay = (LinearLayout) findViewById(R.id.linearLayout23);
		relative = (LinearLayout) findViewById(R.id.rellayout);
		linlay1 = (LinearLayout) findViewById(R.id.linearLayout21);
		linlay2 = (LinearLayout) findViewById(R.id.linearlayout22);
		linlay3 = (LinearLayout) findViewById(R.id.linearLayout23);
		btndatetime1 = (LinearLayout) findViewById(R.id.pickdatetime1);
		Lay_add = (LinearLayout) findViewById(R.id.Lay_add);
		Lay_bottom = (LinearLayout) findViewById(R.id.Lay_bottom);
		tv_add = (TextView) findViewById(R.id.tv_add);
		tv_search = (TextView) findViewById(R.id.tv_search);
		center_marker = (ImageView) findViewById(R.id.center_marker);
		lay_funLayout = (LinearLayout) findViewById(R.id.func_layout);

		top_layout_main = (RelativeLayout) findViewById(R.id.top_layout_main);

		// When cf.isFirstTime reports the first visit for "main", top_layout_main is made
		// invisible.
		if (cf.isFirstTime(MainActivity.this, "main", top_layout_main)) {
			top_layout_main.setVisibility(View.INVISIBLE);
		}
		Lay_add.setOnClickListener(onclick_handler);
		Lay_bottom.setOnClickListener(onclick_handler);
		btn_ridenow = (Button) findViewById(R.id.btn_ridenow);
		btn_ridelater = (Button) findViewById(R.id.btn_ridelater);
		btn_economy = (Button) findViewById(R.id.btn_economy);
		btn_business = (Button) findViewById(R.id.btn_business);
		btn_suv = (Button) findViewById(R.id.btn_suv);
		btn_economy_hide = (Button) findViewById(R.id.btn_economy_hide);
		btn_business_hide = (Button) findViewById(R.id.btn_business_hide);
		btn_suv_hide = (Button) findViewById(R.id.btn_suv_hide);

		btn_ridenow.setOnClickListener(onclick_handler);
		btn_ridelater.setOnClickListener(onclick_handler);

		btn_economy.setOnClickListener(onclick_handler);
		btn_business.setOnClickListener(onclick_handler);
		btn_suv.setOnClickListener(onclick_handler);

		btn_economy_hide.setOnClickListener(onclick_handler);
		btn_business_hide.setOnClickListener(onclick_handler);
		btn_suv_hide.setOnClickListener(onclick_handler);

		lay_car = (LinearLayout) findViewById(R.id.lay_car);
		lay_ride = (LinearLayout) findViewById(R.id.lay_ride);
		// In drop-off mode the car-type and ride buttons are hidden, so Lay_add is the only way to
		// confirm the point.
		if (CommonFunction.INTENT_ID == 1) {
			lay_car.setVisibility(View.GONE);
			lay_ride.setVisibility(View.GONE);
		}
	}

	private void initProfile() {

		try {
			System.out.println("intitProfile try");
			// A non-null Str_fbImage is used as the picture address. Otherwise the picture is
			// loaded from the API's "dp/" path with the user id appended. The same image goes to
			// both the drawer header and the map pin, cropped to a circle, and skipMemoryCache
			// makes each screen load it fresh.
			if (CommonFunction.Str_status.equals("1")) {
				System.out.println("intitProfile try 1");
				if (CommonFunction.Str_fbImage != null) {
					System.out.println("intitProfile try fb");
					Picasso.with(this).load(CommonFunction.Str_fbImage)
							.skipMemoryCache()
							.placeholder(getResources().getDrawable(R.drawable.header_profile))
							.transform(new CircleTransform()).into(img_dp);
					Picasso.with(this).load(CommonFunction.Str_fbImage)
							.skipMemoryCache()
							.placeholder(getResources().getDrawable(R.drawable.pin_dp))
							.transform(new CircleTransform()).into(img_pin_dp);
				} else {
					System.out.println("intitProfile try fb");
					Picasso.with(this).load(CommonFunction.api+"dp/" + CommonFunction.Str_userId)
							.skipMemoryCache()
							.placeholder(getResources().getDrawable(R.drawable.header_profile))
							.transform(new CircleTransform()).into(img_dp);
					Picasso.with(this).load(CommonFunction.api+"dp/" + CommonFunction.Str_userId)
							.skipMemoryCache()
							.placeholder(getResources().getDrawable(R.drawable.pin_dp))
							.transform(new CircleTransform()).into(img_pin_dp);
				}
				tv_Name.setText(CommonFunction.Str_fname + " "
						+ CommonFunction.Str_lname);
				tv_email.setText(CommonFunction.Str_email);
			} else {
				System.out.println("intitProfile try 0");
				tv_Name.setVisibility(View.INVISIBLE);
				tv_email.setText(R.string.ab_signin);
			}
		} catch (Resources.NotFoundException e) {
			System.out.println("intitProfile try catch" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		map = googleMap;

		// Without a working Play services install, an error dialog appears and the map is left
		// unconfigured. Cancelling that dialog finishes the activity.
		int statusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (statusCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(statusCode, this, 0,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
		} else {
			map.setMyLocationEnabled(true);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setMyLocationEnabled(true);
			map.getUiSettings().setCompassEnabled(false);
			map.setTrafficEnabled(false);
			map.setBuildingsEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(false);
			// Only records the target and zoom. Geocoding waits for the drag release in onCreate,
			// so panning does not start a lookup on every frame.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(final CameraPosition arg0) {
					Log.e("Test Camera Latlng = ", arg0.target.toString());
					Log.e("Test Camera Zoom  = ", String.valueOf(arg0.zoom));
					zoomlevel = arg0.zoom;
					MyLat = arg0.target.latitude;
					MyLong = arg0.target.longitude;
				}
			});
			// Geocodes the camera target once the map has loaded, which fills the address panel
			// before the user drags.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					Log.e("TAG", map.getCameraPosition().target.toString());
					setLocation(map.getCameraPosition().target.latitude,
							map.getCameraPosition().target.longitude);
				}
			});

			// The camera starts at the GPS tracker's position, unless the launching intent carries
			// coordinates.
			MyLat = gp.getLatitude();
			MyLong = gp.getLongitude();
			// A place picked by text search (search_places_Activity) is where the camera starts then.
			if (getIntent().hasExtra("lat")) {
				MyLat = getIntent().getDoubleExtra("lat", MyLat);
				MyLong = getIntent().getDoubleExtra("lng", MyLong);
			}
			// Zoom 16 keeps zoomlevel above setLocation's threshold of 10 once the camera settles.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					MyLat, MyLong), 16));
			markerPoints = new ArrayList<LatLng>();
			mthd_setLocation(MyLat, MyLong);
			// The polling thread is a daemon so it won't keep the process alive. It runs while stp
			// is true. Opening another screen or onDestroy sets stp to false; onRestart starts it
			// again when the map screen shows once more.
			thread = new TrackDriverMethod();
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// menu_item is shown but disabled, so tapping it does nothing.
		MenuItem listMenuItem = menu.findItem(R.id.menu_item);
		listMenuItem.setEnabled(false);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * key 0 is the map screen. In pickup mode it asks before closing the app; in drop-off mode it
	 * goes back to a new pickup ride. key 1, from any drawer screen, also starts a new ride. Other
	 * key values do nothing.
	 */
	public void back(int key) {
		if (key == 0) {
			if (CommonFunction.INTENT_ID == 0) {
				final Dialog add_dialog = new Dialog(MainActivity.this,
						android.R.style.Theme_Translucent_NoTitleBar);
				add_dialog.setCancelable(false);
				add_dialog.getWindow()
						.setContentView(R.layout.custom_dialog);
				add_dialog.show();
				final TextView text1 = (TextView) add_dialog
						.findViewById(R.id.textView1);
				final TextView view1 = (TextView) add_dialog
						.findViewById(R.id.textView2);
				final TextView text3 = (TextView) add_dialog
						.findViewById(R.id.textView3);
				text1.setText(R.string.adh_Alert);
				text3.setText(R.string.msg_exit);
				// In this dialog the cancelbtn view runs finishAffinity, which closes this task's
				// activities. The okbtn view only dismisses the dialog.
				final Button btn_yes = (Button) add_dialog
						.findViewById(R.id.cancelbtn);
				btn_yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							finishAffinity();
						} catch (Exception e) {
							System.out.println("logouterror="
									+ e.getMessage());
						}
					}
				});
				final Button btn_no = (Button) add_dialog
						.findViewById(R.id.okbtn);
				btn_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						add_dialog.dismiss();
					}
				});
			} else if (CommonFunction.INTENT_ID == 1) {
				newRide();
			}

		} else if (key == 1) {
			newRide();
		}
	}

	/**
	 * Resets the booking. It replaces the frame with NewRideFragment and clears every entry of
	 * CommonFunction's preference editor, saved pick and drop points included. It then returns to
	 * pickup mode with no car chosen and relaunches MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 * Exceptions are printed and the rest of the reset is skipped.
	 */
	private void newRide() {
try {
	back_key = 0;
	FragmentManager fragmentManager = getSupportFragmentManager();
	FragmentTransaction fragmentTransaction = fragmentManager
			.beginTransaction();
	fragment = new NewRideFragment();
	fragmentTransaction.replace(R.id.frame, fragment);
	fragmentTransaction.commit();
	CommonFunction.SharedPreference();
	CommonFunction.toEdit.clear();
	CommonFunction.toEdit.commit();
	CommonFunction.INTENT_ID = 0;
	str_cartype = "";
	lay_car.setVisibility(View.VISIBLE);
	lay_ride.setVisibility(View.VISIBLE);
	btn_economy.setVisibility(View.VISIBLE);
	btn_business.setVisibility(View.VISIBLE);
	btn_suv.setVisibility(View.VISIBLE);
	btn_economy_hide.setVisibility(View.GONE);
	btn_business_hide.setVisibility(View.GONE);
	btn_suv_hide.setVisibility(View.GONE);
	// INTENT_ID was just set to 0, so this sets the pickup title.
	if (CommonFunction.INTENT_ID == 0) {
		actionBar.setTitle(this.getResources().getString(
				R.string.ab_pickupLoc));
	} else if (CommonFunction.INTENT_ID == 1) {
		actionBar.setTitle(this.getResources().getString(
				R.string.ab_DropoffLoc));
	}
	Intent i = new Intent(MainActivity.this,
			MainActivity.class);
	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(i);
}catch (Exception e){
	e.printStackTrace();
}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key goes to back(back_key) and returns without calling super, so back() decides
		// what happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(back_key);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void initClasess() {
		// These helpers must exist before initViews and the map callbacks use them.
		gp = new GPSTracker(this);
		cf = new CommonFunction(this);
		db = new DataBaseHelper(this);
		task_nearest_drivers = new nearest_drivers_task(this);
		try {
			// The version code and name are read from the package. They are sent with cf.c_userid,
			// "CUSTOMER" and "ANDROID", in the order VersionCheck reads its five arguments.
			int app_ver = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;
			String app_ver_name = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			System.out.println("Version code & name" + String.valueOf(app_ver)
					+ " " + app_ver_name);
			String str_versioncode = String.valueOf(app_ver);
			if (str_versioncode != null && app_ver_name != null) {
				new VersionCheck().execute(str_versioncode, app_ver_name,
						cf.c_userid, "CUSTOMER", "ANDROID");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * One listener serves the confirm panel, the search bar, the three car-type buttons and both
	 * ride buttons, switching on the view id.
	 */
	View.OnClickListener onclick_handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// Lay_add confirms the point in the centre of the map. It first appends tv_add and
			// MyLat and MyLong to Recent_Credentials with status '0'. The table is set up first by
			// db.CreateTable(4), and any failure is only logged.
			case R.id.Lay_add:
				try {
					db.CreateTable(4);
					db.valrorex_customer
							.execSQL("INSERT INTO Recent_Credentials(picklocation, picklatitude, picklongitude,userid,status) VALUES (?, ?, ?, ?, '0')",
									new Object[] {
											MainActivity.tv_add.getText().toString(),
											String.valueOf(MainActivity.MyLat),
											String.valueOf(MainActivity.MyLong),
											String.valueOf(CommonFunction.Str_userId) });
					System.out
							.println("recent locations inserted"
									+ MainActivity.tv_add.getText().toString()
									+ " " + MainActivity.MyLat + " "
									+ CommonFunction.Str_userId);
				} catch (Exception e) {
					System.out.println("recent catch cf" + e.getMessage());
				}
				// In drop-off mode the point is saved under the drop keys and CurrentPlanActivity
				// opens at once.
				if (CommonFunction.INTENT_ID == 1) {
					Intent i = new Intent(MainActivity.this,
							CurrentPlanActivity.class);
					if (CommonFunction.INTENT_ID == 0) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_ADDRESS,
								MainActivity.tv_add.getText().toString());
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LAT,
								String.valueOf(MainActivity.MyLat));
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LNG,
								String.valueOf(MainActivity.MyLong));
						CommonFunction.toEdit.commit();
					} else if (CommonFunction.INTENT_ID == 1) {

						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_ADDRESS,
								MainActivity.tv_add.getText().toString());
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LAT,
								String.valueOf(MainActivity.MyLat));
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LNG,
								String.valueOf(MainActivity.MyLong));
						CommonFunction.toEdit.commit();
					}
					startActivity(i);
					finish();
				} else {
					if (CommonFunction.INTENT_ID == 0) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_ADDRESS,
								MainActivity.tv_add.getText().toString());
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LAT,
								String.valueOf(MainActivity.MyLat));
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LNG,
								String.valueOf(MainActivity.MyLong));
						CommonFunction.toEdit.commit();

					} else if (CommonFunction.INTENT_ID == 1) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_ADDRESS,
								MainActivity.tv_add.getText().toString());
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LAT,
								String.valueOf(MainActivity.MyLat));
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LNG,
								String.valueOf(MainActivity.MyLong));
						CommonFunction.toEdit.commit();

					}
				}
				break;

			case R.id.Lay_bottom:

				// Opens the text search screen.
				startActivity(new Intent(MainActivity.this,
						SearchTabActivity.class));
				break;

			case R.id.btn_ab_search:
				startActivity(new Intent(MainActivity.this,
						SearchTabActivity.class));
				break;
			// Car-type codes: economy is "C", business "A" and SUV "B". The tapped button gives
			// way to its "_hide" twin, which marks it as chosen, and the other two types go back
			// to their plain buttons.
			case R.id.btn_economy:
				str_cartype = "C";
				btn_economy.setVisibility(View.GONE);
				btn_economy_hide.setVisibility(View.VISIBLE);
				btn_business_hide.setVisibility(View.GONE);
				btn_suv_hide.setVisibility(View.GONE);
				btn_business.setVisibility(View.VISIBLE);
				btn_suv.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_business:
				str_cartype = "A";
				btn_business.setVisibility(View.GONE);
				btn_business_hide.setVisibility(View.VISIBLE);
				btn_economy_hide.setVisibility(View.GONE);
				btn_suv_hide.setVisibility(View.GONE);
				btn_economy.setVisibility(View.VISIBLE);
				btn_suv.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_suv:
				str_cartype = "B";
				btn_suv.setVisibility(View.GONE);
				btn_suv_hide.setVisibility(View.VISIBLE);
				btn_economy_hide.setVisibility(View.GONE);
				btn_business_hide.setVisibility(View.GONE);
				btn_economy.setVisibility(View.VISIBLE);
				btn_business.setVisibility(View.VISIBLE);
				break;
			// Needs a car type and a loaded address; while tv_add still shows the loading text,
			// the tap does nothing. get_calender then reaches showTimee, which, because
			// str_bookType is "now", saves the point and opens CurrentPlanActivity.
			case R.id.btn_ridenow:
				str_bookType = "now";
				if (str_cartype.equals("")) {
					Toast.makeText(MainActivity.this,
							"Please select Car type", Toast.LENGTH_SHORT)
							.show();
				} else if (tv_add.getText()
						.toString()
						.equals(MainActivity.this
								.getResources()
								.getString(
										R.string.tv_AddressisLoading))) {
					// address still loading: nothing to book yet
				} else {
					get_calender();
				}

				break;

			// With str_bookType set to "later", showTimee only records the current time and does
			// not navigate. pickDateTime then asks for the date and time.
			case R.id.btn_ridelater:
				str_bookType = "later";
				if (str_cartype.equals("")) {
					Toast.makeText(MainActivity.this,
							"Please select Car type", Toast.LENGTH_SHORT)
							.show();
				} else if (tv_add.getText()
						.toString()
						.equals(MainActivity.this
								.getResources()
								.getString(
										R.string.tv_AddressisLoading))) {
					// address still loading: nothing to book yet
				} else {
					get_calender();
					pickDateTime();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Saves the point under raw "Pickup…" or "Dropoff…" keys, which are separate from the
	 * TAG_SHARED_* keys used when booking, and then geocodes it. The pickup branch geocodes the
	 * MyLat and MyLong fields, the drop-off branch its arguments; the callers in this file pass
	 * those same fields. Nothing happens if lay_funLayout is null or the mode is neither 0 nor 1.
	 */
	protected void mthd_setLocation(Double myLat, Double myLong) {
		if (lay_funLayout != null) {
			if (CommonFunction.INTENT_ID == 0) {
				CommonFunction.SharedPreference();
				CommonFunction.toEdit.putString("Pickuplatitude",
						String.valueOf(myLat));
				System.out.println("checkplat" + myLat);
				CommonFunction.toEdit.putString("Pickuplongitude",
						String.valueOf(myLong));
				System.out.println("checkplong" + myLong);
				CommonFunction.toEdit.commit();
				setLocation(MyLat, MyLong);
			} else if (CommonFunction.INTENT_ID == 1) {
				CommonFunction.SharedPreference();
				CommonFunction.toEdit.putString(
						"Dropofflatitude", String.valueOf(myLat));
				System.out.println("checkdlat" + myLat);
				CommonFunction.toEdit.putString(
						"Dropofflongitude", String.valueOf(myLong));
				System.out.println("checkdlong" + myLong);
				CommonFunction.toEdit.commit();
				setLocation(myLat, myLong);
			}
		}
	}

	/**
	 * Vibrates briefly, then recentres the map on the last GPS fix at zoom 16 and saves and
	 * geocodes that point. With no fix, it only logs.
	 */
	protected void mthd_gps() {
		CommonFunction.onbtvib(getApplicationContext(),
				CommonFunction.Vib_Onclick_Ms);
		if (gp.location != null) {
			currentlat = gp.latitude;
			System.out.println("currentl=" + currentlat);
			currentlong = gp.longitude;
			System.out.println("currenttlongi=" + currentlong);
			LatLng latlng = new LatLng(currentlat, currentlong);
			map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
			MyLat = currentlat;
			MyLong = currentlong;
			mthd_setLocation(MyLat, MyLong);
		} else {
			System.out.println("error in current location");
		}
	}

	/**
	 * Builds a Directions request from the two points. For example, origin (12.9, 77.6) and dest
	 * (13.0, 77.7) give DIRECTIONS_URL +
	 * "json?origin=12.9,77.6&destination=13.0,77.7&sensor=false".
	 */
	public static String getDirectionsUrl(LatLng origin, LatLng dest) {

		// Origin of route
		String str_origin = "origin=" + origin.latitude + ","
				+ origin.longitude;

		// Destination of route
		String str_dest = "destination=" + dest.latitude + ","
				+ dest.longitude;

		// Sensor flag
		String sensor = "sensor=false";

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = CommonFunction.DIRECTIONS_URL
				+ output + "?" + parameters;

		return url;
	}

	/**
	 * Reverse-geocodes a point off the main thread. It returns either an address string or a
	 * result code: "131" means no internet and "333" means the lookup failed. onPostExecute also
	 * handles "" and "444".
	 */
	public class LoadAddressTask extends AsyncTask<Double, Void, String> {

		/**
		 * Set only after a successful lookup. They stay null in the "131" and "333" paths, which
		 * do not read them.
		 */
		Double lat, lng;
		String str = "";

		@Override
		protected void onPreExecute() {
			// Confirming is blocked while the lookup runs. Only the success path turns Lay_add
			// back on.
			Lay_add.setEnabled(false);
			tv_add.setText(MainActivity.this.getResources().getString(
					R.string.tv_AddressisLoading));
		}

		@Override
		protected String doInBackground(Double... params) {
			try {
				System.out.println("tyrgp=" + params);

				if (CommonFunction.IsInternetOn()) {
					Geocoder geoCoder = new Geocoder(getApplicationContext(),
							Locale.getDefault());
					// Asks for at most one result. An empty list makes get(0) throw, and the catch
					// block turns that into "333".
					List<Address> addresses = geoCoder.getFromLocation(
							params[0].doubleValue(), params[1].doubleValue(), 1);
					System.out.println("Address" + addresses);
					lat = params[0];
					lng = params[1];
					setaddress = addresses.get(0).getAddressLine(0);
					sublocality = addresses.get(0).getSubLocality();
					CityName = addresses.get(0).getLocality();
					CountryName = addresses.get(0).getCountryName();
					System.out.println(" sublocality " + sublocality);
					System.out.println(" setaddress " + setaddress);
					System.out.println(" CityName " + CityName);
					System.out.println(" CountryName " + CountryName);
					str = sublocality + "," + setaddress + "," + CityName + ","
							+ CountryName;
					// A missing sublocality, locality or country is concatenated as the text
					// "null". Removing "null," and a trailing ",null" drops those parts, e.g.
					// "null,12 Main St,Springfield,null" becomes "12 Main St,Springfield".
					if (str.contains("null,")) {
						str = str.replace("null,", "");
					}
					if (str.endsWith(",null")) {
						str = str.substring(0, str.length() - ",null".length());
					}
					return str;
				} else {
					str = "131";
					return str;
				}
			} catch (Exception e) {
				System.out.println("setlocationerror" + e.getMessage());
				e.printStackTrace();
				str = "333";
				return str;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("")) {
				// Any failure code hides the action panel, and the Lay_add confirm stays disabled
				// until a later lookup succeeds.
				lay_funLayout.setVisibility(View.GONE);
				Snackbar.make(
						lay_funLayout,
						MainActivity.this.getResources().getString(
								R.string.sb_wecant), Snackbar.LENGTH_SHORT)
						.show();
			} else if (result.equals("444")) {
				lay_funLayout.setVisibility(View.GONE);
				Snackbar.make(
						lay_funLayout,
						MainActivity.this.getResources().getString(
								R.string.sb_serviceCity), Snackbar.LENGTH_SHORT)
						.show();
			} else if (result.equals("131")) {
				cf.snack_bar_Internet(lay_funLayout, MainActivity.this);
			} else if (result.equals("333")) {
				lay_funLayout.setVisibility(View.GONE);
				Snackbar.make(
						lay_funLayout,
						MainActivity.this.getResources().getString(
								R.string.sb_wecant), Snackbar.LENGTH_SHORT)
						.show();
			} else {
				// On success the panel shows and the address fills tv_add.
				lay_funLayout.setVisibility(View.VISIBLE);
				Lay_add.setEnabled(true);
				tv_add.setText(result);
				// While the map stays on a place picked by text search, its name and vicinity show.
				if (getIntent().hasExtra("lat") && lat == getIntent().getDoubleExtra("lat", 0)
						&& lng == getIntent().getDoubleExtra("lng", 0)) {
					tv_add.setText(getIntent().getStringExtra("address"));
				}
				System.out.println("Current address default"
						+ tv_add.getText().toString() + " lat " + lat
						+ " long " + lng);

				LatLng latLng = new LatLng(lat, lng);
				// Loads the places near this point into the list, with pb showing progress.
				// Tapping a row is handled by the listener set in onCreate.
				cf.getGooglePlaceslist(null, MainActivity.this,
						CommonFunction.GOOGLE_NEAR_PLACES_DETAILS_URL, latLng,
						list, pb);
			}
		}

	}

	/**
	 * Starts a lookup only when the internet is up, GPS is on and the zoom is at least 10. For
	 * example, at zoom 9.5 it hides the panel and shows the "we can't" message instead. Each
	 * failed check hides the panel and shows its own message.
	 */
	public void setLocation(Double myLat, Double myLong) {

		if (cf.IsInternetOn()) {
			if (cf.isGpsOn()) {
				if (zoomlevel >= 10) {
					new LoadAddressTask().execute(myLat, myLong);
				} else {
					lay_funLayout.setVisibility(View.GONE);
					Snackbar.make(
							lay_funLayout,
							MainActivity.this.getResources().getString(
									R.string.sb_wecant), Snackbar.LENGTH_SHORT)
							.show();
				}
			} else {
				lay_funLayout.setVisibility(View.GONE);
				cf.snack_bar_Gps(lay_funLayout, this);
			}

		} else {
			lay_funLayout.setVisibility(View.GONE);
			cf.snack_bar_Internet(lay_funLayout, this);
		}
	}

	/**
	 * Takes the snapshot that pickDateTime uses as its lower bound. For example, at 14:30 on 15
	 * March, hour is 14, min is 30 and month is 2.
	 */
	private void get_calender() {
		c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		cur_Date = df.format(c.getTime());
		hour = c.get(Calendar.HOUR_OF_DAY); // Current hour
		min = c.get(Calendar.MINUTE); // Current minute
		month = c.get(Calendar.MONTH); // month starts from 0
		year = c.get(Calendar.YEAR); // Current year
		day = c.get(Calendar.DAY_OF_MONTH); // Current day

		// showTimee works out its own suffix from the hour, though.
		if (c.get(Calendar.AM_PM) == Calendar.AM) {
			ampm = "AM";
		} else if (c.get(Calendar.AM_PM) == Calendar.PM) {
			ampm = "PM";
		}
		showTimee(hour, min, ampm);
	}

	/**
	 * Converts a 24-hour time to 12-hour form: 0 becomes 12AM, 12 becomes 12PM and 15 becomes 3PM.
	 * Minutes are not zero-padded, so 9:05 becomes "9:5AM". The "now" time replaces the "later"
	 * pair, which is cleared.
	 */
	private void showTimee(int hour, int min, String ap) {
		String format1 = null;
		if (hour == 0) {
			hour += 12;
			format1 = "AM";
		} else if (hour == 12) {
			format1 = "PM";
		} else if (hour > 12) {
			hour -= 12;
			format1 = "PM";
		} else {
			format1 = "AM";
		}

		cur_Time = hour + ":" + min + format1;
		System.out.println("orginal" + hour + later_Time);
		later_Date = "";
		later_Time = "";

		// Only a "now" booking navigates from here: it saves tv_add and MyLat and MyLong under
		// pick or drop keys, opens CurrentPlanActivity and finishes.
		if (str_bookType.equals("now")) {
			System.out.println(".. addr else");
			Intent i = new Intent(MainActivity.this,
					CurrentPlanActivity.class);
			if (CommonFunction.INTENT_ID == 0) {

				CommonFunction.SharedPreference();
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_PICK_ADDRESS, tv_add
								.getText().toString());
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_PICK_LAT,
						String.valueOf(MyLat));
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_PICK_LNG,
						String.valueOf(MyLong));
				CommonFunction.toEdit.commit();
				System.out.println("Current address ride now"
						+ tv_add.getText().toString() + " lat " + lat
						+ " long " + lng);
			} else if (CommonFunction.INTENT_ID == 1) {

				CommonFunction.SharedPreference();
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_DROP_ADDRESS, tv_add
								.getText().toString());
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_DROP_LAT,
						String.valueOf(MyLat));
				CommonFunction.toEdit.putString(
						CommonFunction.TAG_SHARED_DROP_LNG,
						String.valueOf(MyLong));
				CommonFunction.toEdit.commit();
			}
			startActivity(i);
			finish();
		}
	}

	/**
	 * Shows a full-screen dialog for choosing the date and time of a "later" booking. It relies on
	 * get_calender having just set year, month, day, hour and min.
	 */
	protected void pickDateTime() {

		final Dialog add_dialog = new Dialog(MainActivity.this,
				R.style.AppTheme_NoActionBar);

		add_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		add_dialog.setCancelable(false);
		add_dialog.getWindow().setContentView(R.layout.activity_datetime);
		final DatePicker dp = (DatePicker) add_dialog
				.findViewById(R.id.datePicker1);
		final TimePicker tp = (TimePicker) add_dialog
				.findViewById(R.id.timePicker1);
		
		// Child views cannot take focus, so the date changes only through the picker's scrolling
		// controls.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		// Any date earlier than the snapshot snaps back to it. For example, with a snapshot of 15
		// March, picking 10 March of the same year resets to 15 March, while 2 April or any later
		// year is kept.
		dp.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int myear, int monthOfYear,
					int dayOfMonth) {
				if (myear < year) {
					view.updateDate(year, month, day);
				}

				if (monthOfYear < month && myear == year) {
					view.updateDate(year, month, day);
				}

				if (dayOfMonth < day && myear == year && monthOfYear == month) {
					view.updateDate(year, month, day);
				}
			}
		});

		Button ok = (Button) add_dialog.findViewById(R.id.ok);

		Button cancel = (Button) add_dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add_dialog.cancel();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The deprecated Date constructor counts years from 1900, so 2024 is passed as
				// 124.
				Date date = new Date(dp.getYear() - 1900, dp.getMonth(),
						dp.getDayOfMonth());
				SimpleDateFormat formatter = new SimpleDateFormat(
						"dd/MM/yyyy", Locale.ENGLISH);
				later_Date = formatter.format(date);

				// Reads the picked time into changedhour and changedmin, and sets later_Time,
				// before the checks below.
				timepicker();
				// For the snapshot's own day, only a strictly later time is accepted. With a
				// snapshot of 14:30, the time 14:45 or 15:00 books, while 14:30, 14:20 or 13:00
				// shows a toast and keeps the dialog open. Any later day books whatever the time.
				if (year == dp.getYear() && month == dp.getMonth()
						&& day == dp.getDayOfMonth()) {

					if (hour == changedhour || hour > changedhour) {

						System.out
								.println("user chose current time");
						if (hour == changedhour) {
							if (min < changedmin) {
								System.out.println("dismiss dlg1");
								add_dialog.dismiss();
								Intent i = new Intent(MainActivity.this,
										CurrentPlanActivity.class);
								if (CommonFunction.INTENT_ID == 0) {
									CommonFunction.SharedPreference();
									CommonFunction.toEdit.putString(
											CommonFunction.TAG_SHARED_PICK_ADDRESS,
											tv_add.getText().toString());
									CommonFunction.toEdit.putString(
											CommonFunction.TAG_SHARED_PICK_LAT,
											String.valueOf(MyLat));
									CommonFunction.toEdit.putString(
											CommonFunction.TAG_SHARED_PICK_LNG,
											String.valueOf(MyLong));
									CommonFunction.toEdit.commit();

								} else if (CommonFunction.INTENT_ID == 1) {

									CommonFunction.SharedPreference();
									CommonFunction.toEdit.putString(
											CommonFunction.TAG_SHARED_DROP_ADDRESS,
											tv_add.getText().toString());
									CommonFunction.toEdit.putString(
											CommonFunction.TAG_SHARED_DROP_LAT,
											String.valueOf(MyLat));
									CommonFunction.toEdit.putString(
											CommonFunction.TAG_SHARED_DROP_LNG,
											String.valueOf(MyLong));
									CommonFunction.toEdit.commit();

								}
								startActivity(i);
								finish();
							} else {
								Toast.makeText(getApplicationContext(),
										"Please enter future time",
										Toast.LENGTH_SHORT).show();
							}
						} else if (hour > changedhour) {
							Toast.makeText(getApplicationContext(),
									"Please enter future time",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						System.out.println("dismiss dlg2");
						add_dialog.dismiss();
						Intent i = new Intent(MainActivity.this,
								CurrentPlanActivity.class);

						if (CommonFunction.INTENT_ID == 0) {
							CommonFunction.SharedPreference();
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_PICK_ADDRESS,
									tv_add.getText().toString());
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_PICK_LAT,
									String.valueOf(MyLat));
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_PICK_LNG,
									String.valueOf(MyLong));
							CommonFunction.toEdit.commit();

						} else if (CommonFunction.INTENT_ID == 1) {

							CommonFunction.SharedPreference();
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_DROP_ADDRESS,
									tv_add.getText().toString());
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_DROP_LAT,
									String.valueOf(MyLat));
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_DROP_LNG,
									String.valueOf(MyLong));
							CommonFunction.toEdit.commit();

						}
						startActivity(i);
						finish();
					}

				} else {
					System.out.println("dismiss dlg3");
					add_dialog.dismiss();
					Intent i = new Intent(MainActivity.this,
							CurrentPlanActivity.class);

					if (CommonFunction.INTENT_ID == 0) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_ADDRESS,
								tv_add.getText().toString());
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LAT,
								String.valueOf(MyLat));
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_PICK_LNG,
								String.valueOf(MyLong));
						CommonFunction.toEdit.commit();
					} else if (CommonFunction.INTENT_ID == 1) {
						CommonFunction.SharedPreference();
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_ADDRESS,
								tv_add.getText().toString());
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LAT,
								String.valueOf(MyLat));
						CommonFunction.toEdit.putString(
								CommonFunction.TAG_SHARED_DROP_LNG,
								String.valueOf(MyLong));
						CommonFunction.toEdit.commit();
					}
					startActivity(i);
					finish();
				}
				// Runs on every OK tap, even after finish. It writes the same later_Time again and
				// clears the "now" pair.
				showTime(changedhour, changedmin);
				System.out.println("aDate=" + later_Date);
				System.out.println("aTime=" + later_Time);

			}

			private void timepicker() {

				changedhour = tp.getCurrentHour();
				changedmin = tp.getCurrentMinute();
				System.out.println("hours" + changedhour);
				showTime(changedhour, changedmin);
			}

			// Uses the same 12-hour conversion as showTimee, but writes the shared format field
			// and later_Time instead.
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
				cur_Date = "";
				cur_Time = "";
			}
		});

		add_dialog.setCancelable(false);
		add_dialog.show();
	}

	/**
	 * Every five seconds, it passes the GPS tracker's position and the map to
	 * task_nearest_drivers.inputs. The loop ends on the first check after stp becomes false, which
	 * can take up to one sleep.
	 */
	public class TrackDriverMethod extends Thread {

		@Override
		public void run() {
			// stp is volatile, so the UI thread's write reaches this loop.
			while (stp) {
				try {
					// The internet check only controls a log line; the request is made either way.
					if (CommonFunction.IsInternetOn()) {
						System.out.println("Thread runs in mainactivity");
					}
					task_nearest_drivers.inputs(
							String.valueOf(gp.latitude),
							String.valueOf(gp.longitude), map);
					Thread.sleep(5000);
				} catch (Exception e) {
					System.out.println("Track page thread==>" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on the map from the profile or login screen: driver polling goes on.
		if (back_key == 0 && thread != null) {
			stp = true;
			// A thread that is still alive, for example one asleep when stp went false, goes on
			// running because stp is true again. Only a thread that has ended is replaced.
			if (!thread.isAlive()) {
				thread = new TrackDriverMethod();
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		System.out.println("Thread destroyed in mainactivity");
		// Stops polling. The daemon thread exits after its current sleep and so does not outlive
		// the process.
		stp = false;
		super.onDestroy();
	}
	
	/**
	 * Posts the app's version to the server's version-check endpoint. The response's "success"
	 * value drives onPostExecute: "1" prompts an update, "333" (offline) shows the internet
	 * message, and anything else, including null after an error, does nothing visible.
	 */
	private class VersionCheck extends AsyncTask<String, Void, String> {
        String result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... str) {
            try {
                if (CommonFunction.IsInternetOn()) {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(CommonFunction.api + CommonFunction.php_CHECK_VERSION);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("ver_code", str[0]));
                    nameValuePairs.add(new BasicNameValuePair("ver_name", str[1]));
                    nameValuePairs.add(new BasicNameValuePair("userid", str[2]));
                    nameValuePairs.add(new BasicNameValuePair("app", str[3]));
                    // The five fields are filled from execute's arguments in order: version code,
                    // version name, user id, app and os.
                    nameValuePairs.add(new BasicNameValuePair("os", str[4]));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpclient.execute(httppost, responseHandler);
                    // The client is built per request, so its connections are shut down here once
                    // the body has been read.
                    httpclient.getConnectionManager().shutdown();
                    System.out.println("versioncheck response" + response.toString());
                    JSONObject json = new JSONObject(response);
                    // If either key is missing or the body is not JSON, getString or the parser
                    // throws. The catch block then sets result to null.
                    result = json.getString("success");
                    String str_msg = json.getString("message");
                    System.out.println("versioncheck result1=" + result + " " + str_msg);
                } else {
                    result = "333";
                }
            } catch (Exception e) {
                result = null;
                System.out.println("versioncheck error " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null result, from any error in doInBackground, is ignored.
            if (response != null) {
                if (response.equals("1")) {
                    cf.app_update(MainActivity.this);
                } else if (response.equals("333")) {
                    cf.snack_bar_Internet(lay_funLayout, MainActivity.this);
                } else {
                    System.out.println("versioncheck no new update");
                }
            }
        }
    }
}
