/*
 * Fetches the current customer's booked rides from a server and shows each one as an expandable
 * group, with the booking id and pickup date/time in the group and pickup, drop, driver, vehicle
 * and status in a single child row. list() posts the user id on a worker thread and appends each
 * JSON record's fields to static "~"-joined strings. It then splits those strings into parallel
 * static arrays indexed by row and signals a main-thread Handler, which installs EfficientAdapter
 * over those arrays. All state is static, shared between the fragment, the adapter and the worker
 * threads, and show_handler carries each outcome from worker to handler. The child row's cancel
 * button posts the ride's ids to a second endpoint and, on success, calls list() again to rebuild
 * the whole list.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.Activity.TrackRide;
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
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BookedRide extends Fragment
{

	/**
	 * Per-field accumulators: each parsed row appends its value plus a "~" terminator. Because
	 * they are static and only ever appended to, clearString must empty them before every fetch,
	 * or rows from the previous load would be carried into the next split.
	 */
	static String userId = "", str_message = "", str_refid = "", str_lname = "",
			str_picklocation = "", str_droplocation = "", str_driverid = "",
			str_drivlat = "", str_drivlng = "", str_drivnum = "",
			str_pickdate = "", str_picktime = "", str_bstatus = "",
			str_tracking = "", str_getbstatus = "", str_drivername = "",
			str_vehicleno = "", str_plat = "", str_plong = "", str_orderid = "",
			str_estfare = "", str_image = "";

	/**
	 * Parallel arrays produced by splitting the accumulators: index i in every array is the same
	 * booking, and the adapter reads them directly by group position. They are replaced wholesale
	 * on each successful fetch, and the adapter also edits entries in place.
	 */
	static String[] arr_refid = null, arr_driverid = null, arr_lname = null,
			arr_pickloc = null, arr_droploc = null, arr_pickdate = null,
			arr_picktime = null, arr_drivlat = null, arr_drivlng = null,
			arr_drivnum = null, arr_bstatus = null, arr_tracking = null,
			arr_driver = null, arrvehicle = null, arr_plat = null,
			arr_plong = null, arr_orderid = null, arr_estfare = null,
			arr_image = null;

	/**
	 * show_handler is the outcome code passed from a worker thread to its Handler: 1 for success,
	 * 2 for failure. Each handler resets it to 0 after acting, and it is always set before
	 * sendEmptyMessage so the handler reads the new value.
	 */
	static int show_handler = 0, arrlen = 0, arrreflen = 0, arrdroplen = 0,
			arrpickdlen = 0, arrpicktlen = 0, arrblen = 0;
	static CommonFunction cf;
	static String deviceid = "";
	static String dl = "", sts = "";
	/**
	 * Row count of the last successful response; the list handler uses zero to show "NO BOOKING"
	 * instead of installing an adapter.
	 */
	static int d = 0;
	/**
	 * Context used for toasts, dialogs, inflating and starting activities. The failure path casts
	 * it to Activity and finishes it, so it must be an Activity.
	 */
	static Context con;
	/**
	 * Static so that the static list() and its handler can set a new adapter on the view from the
	 * most recently created layout.
	 */
	private static ExpandableListView expandableListView = null;

	@SuppressLint("ValidFragment")
	public BookedRide(String userid, Context c)
	{
		// Assigns static fields through the instance, so whichever BookedRide was constructed last
		// decides the user and context every static method uses.
		this.userId = userid;
		this.con = c;

	}

	/** The system restores the fragment through this one; onCreateView then takes the host and the user as MainActivity passes them. */
	public BookedRide()
	{
		// Setting both statics to null here guarantees that onCreateView's null check takes its
		// fallback path for a fragment built this way.
		this(null, null);
	}

	// Fragment onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frag_list_item, container,
				false);
		// Fallback when no context was supplied: the host activity becomes the context and the
		// user id is taken from CommonFunction's static Str_userId.
		if (con == null)
		{
			con = getActivity();
			userId = CommonFunction.Str_userId;
		}

		expandableListView = (ExpandableListView) rootView
				.findViewById(R.id.expandableListView);

		cf = new CommonFunction(getActivity());
		deviceid = Settings.Secure.getString(getActivity()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Runs on every view creation, so returning to this fragment refetches the list instead of
		// reusing the previous arrays.
		list();

		return rootView;
	}

	// booked ride details list
	private static void list()
	{
		// Must precede the fetch: the parse loop appends to these strings, and leftovers would add
		// stale rows to the split arrays.
		clearString();
		// When offline only a toast is shown; no progress dialog is opened and the list view keeps
		// whatever adapter it already had.
		if (CommonFunction.IsInternetOn())
		{
			// The dialog opened here is dismissed in handleMessage. Both response branches and the
			// catch in run send a message, so it closes on success, server failure and exception
			// alike.
			CommonFunction.show_ProgressDialog("Retrieving..");
			new Thread()
			{
				// This Handler is a field of the Thread object, created when the object is
				// constructed on the calling (main) thread, so handleMessage runs there.
				private Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						CommonFunction.pd.dismiss();
						// Success: install an adapter whose group count is the number of split
						// reference ids.
						if (show_handler == 1)
						{
							show_handler = 0;
							// With zero rows the arrays come from splitting empty strings, and
							// "".split("~") yields {""} of length 1, which would show one blank
							// group; checking d prevents that.
							if (d != 0)
								expandableListView
										.setAdapter(new EfficientAdapter(con,
												arr_refid.length));

							else
								Toast.makeText(con, "NO BOOKING",
										Toast.LENGTH_SHORT).show();
						}

						else if (show_handler == 2)
						{
							// Failure or exception: show the message, then restart MainActivity
							// and finish the current activity.
							show_handler = 0;
							Toast.makeText(con, str_message,
									Toast.LENGTH_SHORT).show();
							Intent in = new Intent(con, MainActivity.class);
							// CLEAR_TOP makes an existing MainActivity in the task come forward
							// with the activities above it removed, instead of stacking a new
							// copy.
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							con.startActivity(in);
							((Activity) con).finish();
						}
					}
				};

				@Override
				public void run()
				{
					// Gives the worker thread its own Looper. No loop() follows, so nothing is
					// dispatched on this thread; results go through the handler bound to the
					// thread that created the Thread object.
					Looper.prepare();
					try
					{
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(
								CommonFunction.api
										+ CommonFunction.php_GET_BOOKED_RIDE_LIST_DATAS);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// The only form field sent is userid, URL-encoded as UTF-8.
						nameValuePairs.add(new BasicNameValuePair("userid",
								userId));

						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs, "UTF-8"));
						System.out.println("userId=" + userId + "deviceid"
								+ deviceid);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();

						// BasicResponseHandler returns the body as a string and throws for HTTP
						// status 300 or above. Such a status therefore lands in the catch and
						// takes the failure path.
						String response = httpclient.execute(httppost,
								responseHandler);

						System.out.println("responsebookedride"
								+ response.toString());

						JSONObject json = new JSONObject(response);

						// "success" is read as text and parsed as an int. 0 means a server-side
						// failure with a "message" field, any other number means success, and a
						// non-numeric value throws into the catch.
						String result = json.getString("success");
						System.out.println("result=" + result);
						if (Integer.parseInt(result) == 0)
						{
							System.out.println("failure");
							str_message = json.getString("message");
							show_handler = 2;
							handler.sendEmptyMessage(0);
						}

						else
						{
							System.out.println("success");

							// Each element of "product" must carry every key read below. getString
							// throws JSONException on a missing key, which sends the whole load to
							// the failure path rather than skipping the row.
							JSONArray data = json.getJSONArray("product");
							d = data.length();
							System.out.println("dddddd===" + d + "");
							System.out.println("length=" + data.length());
							for (int i = 0; i < d; i++)
							{
								JSONObject json1 = data.getJSONObject(i);

								// org.json's getString returns JSON null as the text "null". An
								// empty drop location is replaced with guidance text, so a drop
								// entry is never empty.
								dl = json1.getString("droplocation");

								if (dl.equals(""))
								{
									dl = "Customer will guide the driver";
								}
								// Example: rows with drops "Airport" and "" accumulate
								// "Airport~Customer will guide the driver~".
								str_droplocation = str_droplocation + dl + "~";
								System.out.println("ch" + str_droplocation);

								str_picklocation = str_picklocation
										+ json1.getString("picklocation") + "~";
								System.out.println("str_picklocation="
										+ str_picklocation);

								str_pickdate = str_pickdate
										+ json1.getString("pickdate") + "~";
								System.out.println("=str_pickdate="
										+ str_pickdate);

								str_picktime = str_picktime
										+ json1.getString("picktime") + "~";
								System.out.println("str_picktime="
										+ str_picktime);

								str_refid = str_refid
										+ json1.getString("referanceid") + "~";
								System.out.println("str_refid=" + str_refid);

								// Driver id, name, phone and vehicle number are padded to "N/A"
								// when empty, so the default split, which drops trailing empty
								// strings, still returns one entry per row. The adapter turns
								// "N/A" back into "" for display.
								String did = json1.getString("driverid");
								if (did.equals(""))
								{
									did = "N/A";
								}

								str_driverid = str_driverid + did + "~";

								String dname = json1.getString("drivername");

								if (dname.equals(""))
								{
									dname = "N/A";

								}
								str_drivername = str_drivername + dname + "~";

								String dphno = json1.getString("phonenum");

								if (dphno.equals(""))
								{
									dphno = "N/A";
								}

								str_drivnum = str_drivnum + dphno + "~";

								String dvhno = json1.getString("vehicleno");

								if (dvhno.equals(""))
								{
									dvhno = "N/A";
								}

								str_vehicleno = str_vehicleno + dvhno + "~";

								// Raw booking status code; the track button opens TrackRide only
								// for "1", "3", "4" or "5".
								sts = json1.getString("bstatus");

								str_bstatus = str_bstatus + sts + "~";
								// Tracking text is what the child row shows as the status label;
								// the numeric bstatus code is never displayed.
								str_tracking = str_tracking + json1.getString("tracking") + "~";
								System.out.println("ch" + str_bstatus);

								str_plat = str_plat
										+ json1.getString("picklatitude") + "~";
								System.out.println("ch" + str_plat);

								str_plong = str_plong
										+ json1.getString("picklongtitude")
										+ "~";
								System.out.println("ch" + str_plong);

								str_orderid = str_orderid
										+ json1.getString("orderid") + "~";
								System.out.println("ch" + str_orderid);

								// The fare is read from the key "far" and sent back under the same
								// key when the ride is cancelled.
								str_estfare = str_estfare
										+ json1.getString("far") + "~";
								System.out.println("ch" + str_estfare);

								str_image = str_image
										+ json1.getString("image") + "~";
								System.out.println("str_image=" + str_image);
							}

							// split drops trailing empty strings. With rows "A~B~" this gives
							// {"A","B"}, but if the last row's value is empty the array would come
							// out one element short, so the fields that may be empty keep their
							// empty entries (limit -1). The reference id is never empty and gives
							// the row count; the padded fields above never are.
							arr_refid = str_refid.split("~");
							arr_pickloc = str_picklocation.split("~", -1);
							arr_droploc = str_droplocation.split("~");
							arr_pickdate = str_pickdate.split("~", -1);
							arr_picktime = str_picktime.split("~", -1);
							arr_driverid = str_driverid.split("~");
							arr_driver = str_drivername.split("~");
							arrvehicle = str_vehicleno.split("~");
							arr_plat = str_plat.split("~", -1);
							arr_plong = str_plong.split("~", -1);
							arr_drivnum = str_drivnum.split("~");
							arr_bstatus = str_bstatus.split("~", -1);
							arr_tracking = str_tracking.split("~", -1);
							arr_orderid = str_orderid.split("~", -1);
							arr_estfare = str_estfare.split("~", -1);
							arr_image = str_image.split("~", -1);
							// Flag first, message second: the handler runs on the main thread and
							// reads show_handler when the message arrives.
							show_handler = 1;
							handler.sendEmptyMessage(0);
						}
					}

					catch (Exception e)
					{
						// Network errors, HTTP error statuses, JSON errors and number-parse errors
						// all end here and take the same restart-MainActivity path as a server
						// failure.
						System.out.println("booked ride" + e.getMessage());
						show_handler = 2;
						handler.sendEmptyMessage(0);
					}

				}
			}.start();
		}

		else
		{
			Toast.makeText(con, "Please enable internet connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets only the string accumulators, the message and the length counters. The arrays are
	 * left as they are until the next successful parse replaces them.
	 */
	private static void clearString()
	{

		str_message = "";
		str_refid = "";
		str_lname = "";
		str_picklocation = "";
		str_droplocation = "";
		str_driverid = "";
		str_drivlat = "";
		str_drivlng = "";
		str_drivnum = "";
		str_pickdate = "";
		str_picktime = "";
		str_bstatus = "";
		str_tracking = "";
		str_getbstatus = "";
		str_drivername = "";
		str_vehicleno = "";
		str_plat = "";
		str_plong = "";
		str_orderid = "";
		str_estfare = "";
		str_image = "";
		arrlen = 0;

		arrlen = 0;
		arrreflen = 0;
		arrdroplen = 0;
		arrpickdlen = 0;
		arrpicktlen = 0;
		arrblen = 0;
	}

	/**
	 * One holder type serves both group and child views; each view fills only its own fields and
	 * is stored as the view's tag for reuse.
	 */
	static class ViewHolder
	{
		RelativeLayout rellay;
		TextView text, text2, text3, text4, text5, text6, datetext,
				drivertext, vehicletext, tracktext = null;
		LinearLayout lindriver, picklay, droplay, cancellay;
		Button track, cancel;
	}

	/**
	 * Each group is one booking with exactly one child row. No data is copied in: every method
	 * reads the outer static arrays by position.
	 */
	public static class EfficientAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater mInflater;
		/**
		 * len fixes the group count at construction; this arrlen is a separate instance field that
		 * hides the outer static of the same name.
		 */
		int len = 0, arrlen = 0;

		public EfficientAdapter(Context con, int length)
		{
			mInflater = LayoutInflater.from(con);
			this.len = length;
		}

		public int getCount()
		{
			return arr_refid.length;
		}

		/**
		 * A single holder field is reassigned on every getGroupView and getChildView call. The
		 * click listeners capture position rather than the holder, so reassigning it does not
		 * change which booking a button acts on.
		 */
		ViewHolder holder;

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// Child data is never fetched through getChild; getChildView reads the arrays by group
			// position instead.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		View v2;

		@Override
		public View getChildView(final int position, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			// The child layout is inflated once and then reused through its tag.
			// ExpandableListView recycles group and child views separately, so a recycled child
			// view carries a child holder.
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.frag_bookedride_childview, null);

				holder.picklay = (LinearLayout) convertView
						.findViewById(R.id.pickdet);
				holder.droplay = (LinearLayout) convertView
						.findViewById(R.id.dropdet);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.TextView02);
				holder.text3 = (TextView) convertView
						.findViewById(R.id.TextView03);
				holder.text4 = (TextView) convertView
						.findViewById(R.id.TextView04);
				holder.text5 = (TextView) convertView
						.findViewById(R.id.TextView05);
				holder.text6 = (TextView) convertView.findViewById(R.id.text6);
				holder.track = (Button) convertView.findViewById(R.id.track);
				holder.lindriver = (LinearLayout) convertView
						.findViewById(R.id.driverlin);
				holder.drivertext = (TextView) convertView
						.findViewById(R.id.drivername);
				holder.vehicletext = (TextView) convertView
						.findViewById(R.id.vehicleno);
				holder.cancel = (Button) convertView
						.findViewById(R.id.btncanceltrip);
				holder.cancellay = (LinearLayout) convertView
						.findViewById(R.id.cancellayout);
				convertView.setTag(holder);

			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			System.out.println("position=" + position + arr_bstatus[position]);
			
					// Matches the "null" text org.json produces for JSON nulls and the "N/A"
					// padding from list(). Matching entries are stripped in the shared arrays
					// themselves, so the track extras and cancel parameters read later also get
					// "". Both branches then set the same texts, so the condition only decides
					// whether cleaning happens; bstatus and tracking are never cleaned.
					if (arr_refid[position].contains("null") || arr_pickloc[position].contains("null") || arr_droploc[position].contains("null") || 
							arr_pickdate[position].contains("null") || arr_picktime[position].contains("null") || 
							arr_driverid[position].contains("N/A") || arr_driver[position].contains("N/A") ||
							arrvehicle[position].contains("N/A") ||  arr_plat[position].contains("null") || arr_plong[position].contains("null") ||
							arr_drivnum[position].contains("N/A") ||  arr_orderid[position].contains("null") ||
							arr_estfare[position].contains("null") || arr_image[position].contains("null"))
					{
						arr_refid[position] = arr_refid[position].replace("null",
								"");
						arr_driverid[position] = arr_driverid[position].replace("N/A",
								"");
						arr_pickloc[position] = arr_pickloc[position].replace("null",
								"");
						arr_droploc[position] = arr_droploc[position].replace("null",
								"");
						arr_pickdate[position] = arr_pickdate[position].replace("null",
								"");
						arr_picktime[position] = arr_picktime[position].replace("null",
								"");
						arr_driver[position] = arr_driver[position].replace("N/A",
								"");
						arrvehicle[position] = arrvehicle[position].replace("N/A",
								"");
						arr_plat[position] = arr_plat[position].replace("null",
								"");
						arr_plong[position] = arr_plong[position].replace("null",
								"");
						arr_drivnum[position] = arr_drivnum[position].replace("N/A",
								"");
						arr_orderid[position] = arr_orderid[position].replace("null",
								"");
						arr_estfare[position] = arr_estfare[position].replace("null",
								"");
						arr_image[position] = arr_image[position].replace("null",
								"");
						
						
						// Concatenating with a space turns the Spanned from fromHtml into a plain
						// String, so only the label's text reaches the view.
						holder.text2.setText(Html.fromHtml(con.getResources()
								.getString(R.string.tv_PickupDetails)) + " ");
						holder.text3.setText(Html.fromHtml(con.getResources()
								.getString(R.string.tv_DropoffDetails)) + " ");
						holder.text4.setText(arr_pickloc[position]);
						// The drop location goes through fromHtml while the pickup location is set
						// as raw text.
						holder.text5.setText(Html.fromHtml(arr_droploc[position]));
						holder.drivertext.setText(Html.fromHtml(con
								.getResources().getString(R.string.tv_DriverName)
								+ " : " + arr_driver[position]));
						holder.vehicletext.setText(Html.fromHtml(con
								.getResources().getString(R.string.tv_VehicleNo)
								+ " : " + arrvehicle[position]));
					}
					
					else
					{
						holder.text2.setText(Html.fromHtml(con.getResources()
								.getString(R.string.tv_PickupDetails)) + " ");
						holder.text3.setText(Html.fromHtml(con.getResources()
								.getString(R.string.tv_DropoffDetails)) + " ");
						holder.text4.setText(arr_pickloc[position]);
						holder.text5.setText(Html.fromHtml(arr_droploc[position]));
						holder.drivertext.setText(Html.fromHtml(con
								.getResources().getString(R.string.tv_DriverName)
								+ " : " + arr_driver[position]));
						holder.vehicletext.setText(Html.fromHtml(con
								.getResources().getString(R.string.tv_VehicleNo)
								+ " : " + arrvehicle[position]));
					}
					// The status line shows the server's tracking text for this row.
					holder.text6.setText(Html.fromHtml(con.getResources()
							.getString(R.string.tv_Status)
							+ " : "
							+ arr_tracking[position]));

			// Button for tracking the ride and going to the TrackRide activity
			holder.track.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only status codes 1, 3, 4 and 5 open tracking. For example, a row with "2"
					// shows the long "NO ONE ACCEPT YOUR RIDE" toast instead.
					if (arr_bstatus[position].equals("1")
							|| arr_bstatus[position].equals("3")
							|| arr_bstatus[position].equals("4")
							|| arr_bstatus[position].equals("5"))
					{
						// Any exception while building or starting the TrackRide intent is caught
						// and ignored, so the click simply does nothing.
						try
						{
							String did, drivername, plat, plong, referid, vehnum, bstat, drivernumber, image;

							did = arr_driverid[position];
							drivername = arr_driver[position];
							plat = arr_plat[position];
							plong = arr_plong[position];
							referid = arr_refid[position];
							vehnum = arrvehicle[position];
							bstat = arr_bstatus[position];
							drivernumber = arr_drivnum[position];
							image = arr_image[position];
							Intent in = new Intent(con, TrackRide.class);
							in.putExtra("driverid", did);
							in.putExtra("plat", plat);
							in.putExtra("plong", plong);
							in.putExtra("rid", referid);
							in.putExtra("vehiclenum", vehnum);
							in.putExtra("drivername", drivername);
							in.putExtra("bstatus", bstat);
							in.putExtra("drivernumber", drivernumber);
							in.putExtra("image", image);
							con.startActivity(in);

						} catch (Exception e)
						{
						}
					} else
					{
						Toast.makeText(con, "NO ONE ACCEPT YOUR RIDE",
								Toast.LENGTH_LONG).show();
					}

				}
			});

			// button for cancelling ride
			holder.cancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// These values are taken from the arrays at click time, after the cleaning in
					// getChildView or getGroupView has replaced any "null" text.
					final String refid = arr_refid[position];

					final String orderid = arr_orderid[position];

					final String estfare = arr_estfare[position];
					System.out.println("new prameters refid=" + refid
							+ " oid==" + orderid + "pos" + position + "fare=="
							+ estfare + "pos" + position);

					// A translucent, title-less dialog that cannot be cancelled, so only its two
					// buttons close it.
					final Dialog add_dialog = new Dialog(con,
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
					// The button with id cancelbtn performs the cancellation, while okbtn only
					// closes the dialog.
					text1.setText(R.string.adh_confirm);
					text3.setText(R.string.msg_cancel);
					Button cancel = (Button) add_dialog
							.findViewById(R.id.cancelbtn);
					cancel.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							add_dialog.dismiss();
							canceltrip();

						}

						// Follows the same pattern as list(): progress dialog, worker thread, and
						// a Handler created in this click on the main thread, so handleMessage
						// runs there.
						private void canceltrip()
						{
							if (CommonFunction.IsInternetOn())
							{
								CommonFunction
										.show_ProgressDialog("Cancelling..");
								new Thread()
								{
									private Handler handler = new Handler()
									{
										@Override
										public void handleMessage(Message msg)
										{
											CommonFunction.pd.dismiss();
											if (show_handler == 1)
											{
												show_handler = 0;
												Toast.makeText(con,
														"Successfully cancelled the trip",
														Toast.LENGTH_SHORT)
														.show();
												// Partial resets before refreshing; list() then
												// calls clearString anyway and installs a fresh
												// adapter from the refetched data.
												arrlen = 0;

												str_picklocation = "";
												str_droplocation = "";
												str_bstatus = "";
												str_pickdate = "";
												str_picktime = "";
												str_refid = "";
												arrlen = 0;
												arrreflen = 0;
												arrdroplen = 0;
												arrpickdlen = 0;
												arrpicktlen = 0;
												arrblen = 0;

												// Re-entered from the main-thread handler, so the
												// new load's Handler is bound to the main thread as
												// well.
												list();

											}

											else if (show_handler == 2)
											{
												// A failed cancel only shows the message; the list
												// stays as it is and, unlike list(), no activity is
												// restarted.
												show_handler = 0;
												Toast.makeText(con, str_message,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									};

									@Override
									public void run()
									{
										Looper.prepare();
										try
										{
											HttpClient httpclient = new DefaultHttpClient();
											HttpPost httppost = new HttpPost(
													CommonFunction.api
															+ CommonFunction.php_CANCEL_RIDE);
											List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
											nameValuePairs.add(new BasicNameValuePair(
													"userid", userId));

											nameValuePairs
													.add(new BasicNameValuePair(
															"referanceid",
															arr_refid[position]));
											System.out
													.println("cancel ride input "
															+ userId
															+ arr_refid[position]
															+ "orderid="
															+ orderid
															+ "fare="
															+ estfare);
											// The request carries four form fields: userid,
											// referanceid, orderid and far. Reference id and order
											// id identify the ride, and the fare is echoed back.
											nameValuePairs.add(new BasicNameValuePair("orderid",orderid));
											nameValuePairs.add(new BasicNameValuePair("far",estfare));
											httppost.setEntity(new UrlEncodedFormEntity(
													nameValuePairs, "UTF-8"));

											ResponseHandler<String> responseHandler = new BasicResponseHandler();

											String response = httpclient
													.execute(httppost,
															responseHandler);

											System.out
													.println("cancel ride response"
															+ response
																	.toString());

											JSONObject json = new JSONObject(
													response);
											String result = json
													.getString("success");
											System.out
													.println("cancel ride result="
															+ result);

											// Uses the same contract as the list call: "success" 0
											// means a server-side refusal with a "message" field.
											if (Integer.parseInt(result) == 0)
											{
												System.out
														.println("cancel ride failure");
												str_message = json
														.getString("message");
												show_handler = 2;
												handler.sendEmptyMessage(0);
											}

											else
											{
												System.out
														.println("cancel ride success");

												show_handler = 1;
												handler.sendEmptyMessage(0);
											}

										}

										catch (Exception e)
										{
											System.out.println("cancel ride=="
													+ e.getMessage());
											// Exceptions replace any server message with a generic
											// text before the failure toast is shown.
											str_message = "Something went wrong";
											show_handler = 2;
											handler.sendEmptyMessage(0);
										}

									}
								}.start();
							} else
							{
								Toast.makeText(con,
										"Please enable internet connection",
										Toast.LENGTH_SHORT).show();
							}

						}
					});

					// Dismisses without sending anything.
					Button ok = (Button) add_dialog.findViewById(R.id.okbtn);
					ok.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							add_dialog.dismiss();
						}
					});

				}

			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// Exactly one child per group, which holds all the booking details and both buttons.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return null;
		}

		@Override
		public int getGroupCount()
		{
			// The group count is the reference-id count passed at construction, not a live read of
			// the arrays.
			arrlen = this.len;
			return arrlen;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			// Position doubles as the id; hasStableIds returns false, so the list does not rely on
			// ids across data changes.
			return groupPosition;
		}

		@Override
		public View getGroupView(final int position, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.frag_bookedride_groupview, null);

				holder.rellay = (RelativeLayout) convertView
						.findViewById(R.id.mainlayout);
				holder.text = (TextView) convertView
						.findViewById(R.id.TextView01);
				holder.datetext = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);

			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			System.out.println("position=" + position + arr_bstatus[position]);
			
			
			
		
			// Covers fewer fields than the child check (order id, fare and image are left out),
			// since the group shows only the reference id and date/time. Because both views write
			// cleaned text back into the shared arrays, whichever view renders a row first does
			// the cleaning.
			if (arr_refid[position].contains("null") || arr_pickloc[position].contains("null") || arr_droploc[position].contains("null") || 
					arr_pickdate[position].contains("null") || arr_picktime[position].contains("null") || 
					arr_driverid[position].contains("N/A") || arr_driver[position].contains("N/A") ||
					arrvehicle[position].contains("N/A") ||  arr_plat[position].contains("null") || arr_plong[position].contains("null") ||
					arr_drivnum[position].contains("N/A"))
				{
				arr_refid[position] = arr_refid[position].replace("null",
						"");
				arr_driverid[position] = arr_driverid[position].replace("N/A",
						"");
				arr_pickloc[position] = arr_pickloc[position].replace("null",
						"");
				arr_droploc[position] = arr_droploc[position].replace("null",
						"");
				arr_pickdate[position] = arr_pickdate[position].replace("null",
						"");
				arr_picktime[position] = arr_picktime[position].replace("null",
						"");
				arr_driver[position] = arr_driver[position].replace("N/A",
						"");
				arrvehicle[position] = arrvehicle[position].replace("N/A",
						"");
				arr_plat[position] = arr_plat[position].replace("null",
						"");
				arr_plong[position] = arr_plong[position].replace("null",
						"");
				arr_drivnum[position] = arr_drivnum[position].replace("N/A",
						"");
				
				holder.text.setText(Html.fromHtml(con.getResources().getString(
						R.string.tv_BookingIdHash)
						+ " " + arr_refid[position]));
				
				// Builds "<Date label> : <pickdate> <Time label> : <picktime>" as one HTML-parsed
				// line.
				holder.datetext.setText(Html.fromHtml(con.getResources()
						.getString(R.string.tv_Date)
						+ " : "
						+ arr_pickdate[position] + " " + con.getResources()
						.getString(R.string.tv_Time)
						+ " : "
						+ arr_picktime[position]));
				

					}
			
			else
			{
				holder.text.setText(Html.fromHtml(con.getResources().getString(
								R.string.tv_BookingIdHash)
								+ " " + arr_refid[position]));
				holder.datetext.setText(Html.fromHtml(con.getResources()
								.getString(R.string.tv_Date)
								+ " : "
								+ arr_pickdate[position] + " "
								+ con.getResources().getString(R.string.tv_Time)
								+ " : " + arr_picktime[position]));
			}
			

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Child rows are not selectable; all interaction goes through the track and cancel
			// buttons.
			return false;
		}
	}
}
