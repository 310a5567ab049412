/*
 * Fetches a user's past bookings and shows them as an expandable list, with one group row per
 * booking and a single detail child under it. list() posts the user id on a worker thread and
 * collects each JSON field into a "~"-joined string. It splits those strings into static arrays,
 * and a main-thread Handler then sets an EfficientAdapter sized by the booking-id count. The
 * adapter reads the static arrays by group position. A tap on a child's coupon area either shows a
 * fixed dialog or runs ShowCoupon to fetch the coupon's message. The fragment, the adapter and the
 * task all use the static context con, so it must be set before any of them runs.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment takes its user id and context through a non-default constructor, which this
 * annotation allows; the system recreates it through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class RideHistory extends Fragment{
	
	ListView list;
	String userId="";
	/**
	 * Static so that the static nested EfficientAdapter can index them directly. Each array holds
	 * one entry per booking, in server order, and the same index addresses the same booking in
	 * every array.
	 */
	static String[] arr_fname=null,arr_lname=null,arr_pickloc=null,arr_droploc=null;
	/**
	 * Accumulators for list(): each gains one value plus "~" per booking and is cleared at the
	 * start of every list() call, so a reload does not append to the previous run.
	 */
	String str_message="",str_fname="",str_lname="",str_picklocation="",str_droplocation="";
	String str_fare="",str_bookingid="",str_dist="",str_dur="",customerdeviceid="",str_waiting="",str_pickdate="",str_picktime="",str_bstatus="",str_tracking="";
	static String[] arr_pickdate=null,arr_picktime=null,arr_bstatus=null,arr_tracking=null;
	/**
	 * show_handler is written on the worker thread and read in handleMessage. The message that
	 * carries it is sent only after the value is set, so the main thread sees the final value.
	 */
	int show_handler=0,arrlen=0;
	static String[] arr_fare=null,arr_bookingid=null,arr_dist=null,arr_dur=null,arr_waiting=null;
	/**
	 * Static, so the adapter is set on whichever list view was found last, across all instances of
	 * this fragment.
	 */
	private static ExpandableListView expandableListView=null;

	/**
	 * Promo code, plain total and discounted total per booking; the group row shows the discounted
	 * total when a promo code is present and the plain total otherwise.
	 */
	static String[] arr_promocode=null,arr_total=null,arr_discounttot=null;
	String str_promocode="",str_total="",str_discounttot="";
	static CommonFunction cf;
	/**
	 * Static, because the static nested adapter and ShowCoupon use it for layouts, dialogs, toasts
	 * and string resources. Every constructor call overwrites it for all instances.
	 */
	static Context con;

	/**
	 * Stores the user id for the request in list() and sets the shared context used by the adapter
	 * and the coupon task.
	 */
	public RideHistory(String userid,Context c)
	{
		userId=userid;
		con=c;
	}

	/** The system restores the fragment through this one; onCreateView then takes the host and the user as MainActivity passes them. */
	public RideHistory()
	{
		// Passing null also clears the shared static con, which is what makes onCreateView fall
		// back to getActivity() and CommonFunction.Str_userId for this instance.
		this(null,null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frag_list_item,container, false);
		// con is null only after the no-argument constructor; the two-argument one leaves the
		// earlier context and id in place.
		if(con==null)
		{
			con=getActivity();
			userId=CommonFunction.Str_userId;
		}
		expandableListView=(ExpandableListView)rootView.findViewById(R.id.expandableListView);
		cf=new CommonFunction(getActivity());
		customerdeviceid=Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID); 
		// list() gets the user id from the constructor (or, on a restore, from above), so the id
		// must be set before the view is created.
		list();
		return rootView;
	}

	/**
	 * Shared by both row kinds. Group rows fill rellay, text, datetext and fare. Child rows fill
	 * the detail texts, the promo views and lay_pro_coupon, and the rest stay null.
	 */
	static class ViewHolder
	{
		LinearLayout cancellay,promolay,picklay,droplay,lay_pro_coupon,lindriver;
		RelativeLayout rellay;
		TextView text,text0,fare,text1,text2,text3,text4,text5,text6,text7,datetext;
		TextView tv_total, tv_discount,tv_promo;
	}
	/**
	 * Maps booking index to group position, and each group has exactly one child. Both views index
	 * the fragment's static arrays with the group position, so every array must be at least len
	 * long.
	 */
	public static class EfficientAdapter extends BaseExpandableListAdapter
	{
		int len=0,arrlen=0;
		ViewHolder holder;
		View v2;

		/**
		 * length is the booking count taken from arr_bookingid; it is fixed for the adapter's
		 * lifetime, so new data needs a new adapter.
		 */
		public EfficientAdapter(Context con,int length ) 
		{
			mInflater = LayoutInflater.from(con);
			len=length;
		}
		private LayoutInflater mInflater;

		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			// Rows are bound straight from the static arrays by position, so no item objects are
			// handed out.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			return 0;
		}
		@Override
		public View getChildView(final int position, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) 
		{
			if(convertView==null)
			{
				// holder is an adapter field, so after this branch or the getTag() below it refers
				// to the holder of the row being bound right now.
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.ridehistory_childview, null);
				holder.text3=(TextView)convertView.findViewById(R.id.pickdeta);
				holder.text4=(TextView)convertView.findViewById(R.id.dropdeta);
				holder.text5=(TextView)convertView.findViewById(R.id.distance);
				holder.text6=(TextView)convertView.findViewById(R.id.duration);
				holder.text7=(TextView)convertView.findViewById(R.id.waitingtime);
				holder.tv_promo=(TextView)convertView.findViewById(R.id.tv_promo);
				holder.tv_total=(TextView)convertView.findViewById(R.id.tv_total);
				holder.tv_discount=(TextView)convertView.findViewById(R.id.tv_discount);
				holder.promolay=(LinearLayout)convertView.findViewById(R.id.promolayout);
				holder.lay_pro_coupon=(LinearLayout)convertView.findViewById(R.id.lay_pro_coupon);

				convertView.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}
			// getString returns the text "null" for a JSON null. Any field containing that
			// substring sends the booking through the cleanup below, which strips every occurrence
			// in place, e.g. "null" becomes "".
			if(arr_fname[position].contains("null") ||arr_pickloc[position].contains("null")|| arr_droploc[position].contains("null")||arr_pickdate[position].contains("null")||arr_picktime[position].contains("null")||arr_fare[position].contains("null")||arr_bookingid[position].contains("null")||arr_dist[position].contains("null")||arr_dur[position].contains("null")||arr_waiting[position].contains("null")||arr_tracking[position].contains("null")||arr_discounttot[position].contains("null")||arr_total[position].contains("null")||arr_promocode[position].contains("null"))
			{


				// The cleaned values are written back into the shared arrays, so the group view
				// and later rebinds of this booking read the stripped text.
				arr_fname[position]=arr_fname[position].replace("null", "");
				arr_pickloc[position]=arr_pickloc[position].replace("null", "");
				arr_droploc[position]=arr_droploc[position].replace("null", "");
				arr_pickdate[position]=arr_pickdate[position].replace("null", "");
				arr_picktime[position]=arr_picktime[position].replace("null", "");
				arr_tracking[position]=arr_tracking[position].replace("null", "");
				arr_fare[position]=arr_fare[position].replace("null", "");
				arr_bookingid[position]=arr_bookingid[position].replace("null", "");
				arr_dist[position]=arr_dist[position].replace("null", "");
				arr_dur[position]=arr_dur[position].replace("null", "");
				arr_waiting[position]=arr_waiting[position].replace("null", "");
				arr_discounttot[position]=arr_discounttot[position].replace("null", "");
				arr_promocode[position]=arr_promocode[position].replace("null", "");
				arr_total[position]=arr_total[position].replace("null", "");

				// An empty promo code hides the promo block; after cleanup a JSON null code is
				// also empty and is hidden as well.
				if(arr_promocode[position].equals("")) {
					System.out.println("gone");
					holder.promolay.setVisibility(View.GONE);
				}
				else
				{
					System.out.println("visible");
					holder.promolay.setVisibility(View.VISIBLE);
				}
				holder.text3.setText(Html.fromHtml(arr_pickloc[position]));
				holder.text4.setText(Html.fromHtml(arr_droploc[position]));
				holder.text5.setText(Html.fromHtml(arr_dist[position]));
				holder.text6.setText(Html.fromHtml(arr_dur[position]));
				holder.text7.setText(Html.fromHtml(arr_waiting[position]));
				holder.tv_promo.setText(Html.fromHtml(arr_promocode[position]));
				// Here the suffix is joined after Html.fromHtml, so the parsed text is turned into
				// a plain String; in the total line below it is joined before parsing.
				holder.tv_discount.setText(Html.fromHtml(arr_discounttot[position])+" SAR ");
				holder.tv_total.setText(Html.fromHtml(arr_total[position]+" SAR "));
			}
			else
			{
				// Same rendering as the cleanup branch; only the stripping step differs.
				if(arr_promocode[position].equals("")) {
					System.out.println("gone");
					holder.promolay.setVisibility(View.GONE);
				}
				else
				{
					System.out.println("visible");
					holder.promolay.setVisibility(View.VISIBLE);
				}
				holder.text3.setText(Html.fromHtml(arr_pickloc[position]));
				holder.text4.setText(Html.fromHtml(arr_droploc[position]));
				holder.text5.setText(Html.fromHtml(arr_dist[position]));
				holder.text6.setText(Html.fromHtml(arr_dur[position]));
				holder.text7.setText(Html.fromHtml(arr_waiting[position]));
				holder.tv_promo.setText(Html.fromHtml(arr_promocode[position]));
				holder.tv_discount.setText(Html.fromHtml(arr_discounttot[position])+" SAR ");
				holder.tv_total.setText(Html.fromHtml(arr_total[position]+" SAR "));
			}
			// Set again on every bind, replacing the listener of a recycled view. It captures this
			// bind's position, so the tap reads the code of the booking currently shown.
			holder.lay_pro_coupon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					String applied_coupon=arr_promocode[position];
					System.out.println("coupon title"+applied_coupon);
					// One fixed code gets a local dialog with fixed text and no network call.
					// Every other code, including an empty one, is sent to ShowCoupon.
					if(applied_coupon.equals("stc.com.sa"))
					{
						try
						{
							// A full-screen translucent dialog on the shared context; it cannot be
							// cancelled, so the OK button is its only way out.
							final	Dialog add_dialog = new Dialog(con,android.R.style.Theme_Translucent_NoTitleBar);
							add_dialog.setCancelable(false);
							add_dialog.getWindow().setContentView(R.layout.custom_dialog_ok);
							add_dialog.show();

							TextView text1 = (TextView) add_dialog.findViewById(R.id.textView1);
							TextView view = (TextView) add_dialog.findViewById(R.id.textView2);
							TextView text3 = (TextView) add_dialog.findViewById(R.id.textView3);
							text1.setText(R.string.adh_Coupon);
							text3.setText("Get 15% offer for every new ride");
							Button ok=(Button)add_dialog.findViewById(R.id.okbtn);
							ok.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									add_dialog.dismiss();
								}
							});
						}
						catch(Exception ex)
						{
							System.out.println("alert excep"+ex.getMessage());
						}
					}
					else
					{
						// AsyncTask instances run once, so a new task is created for each tap.
						ShowCoupon show_cou = new ShowCoupon();
						show_cou.execute(applied_coupon);
					}

				}

			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			// Each booking has a single detail child.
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
			// Reports the booking count fixed in the constructor; arrlen only mirrors it.
			arrlen=len;
			return arrlen;
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(final int position, boolean isExpanded,View convertView, ViewGroup parent) 
		{
			if(convertView==null)
			{
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.ridehistory_groupview, null);
				holder.rellay=(RelativeLayout) convertView.findViewById(R.id.mainlayout);
				holder.text=(TextView)convertView.findViewById(R.id.TextView01);
				holder.datetext=(TextView)convertView.findViewById(R.id.date);
				holder.fare=(TextView)convertView.findViewById(R.id.TextView02);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}
			// Same null cleanup as in getChildView. Whichever view of a booking binds first strips
			// the arrays, and the other view then takes the else branch.
			if(arr_fname[position].contains("null") ||arr_pickloc[position].contains("null")|| arr_droploc[position].contains("null")||arr_pickdate[position].contains("null")||arr_picktime[position].contains("null")||arr_fare[position].contains("null")||arr_bookingid[position].contains("null")||arr_dist[position].contains("null")||arr_dur[position].contains("null")||arr_waiting[position].contains("null")||arr_tracking[position].contains("null")||arr_discounttot[position].contains("null")||arr_promocode[position].contains("null")||arr_total[position].contains("null"))
			{
				arr_fname[position]=arr_fname[position].replace("null", "");
				arr_pickloc[position]=arr_pickloc[position].replace("null", "");
				arr_droploc[position]=arr_droploc[position].replace("null", "");
				arr_pickdate[position]=arr_pickdate[position].replace("null", "");
				arr_picktime[position]=arr_picktime[position].replace("null", "");
				arr_tracking[position]=arr_tracking[position].replace("null", "");
				arr_fare[position]=arr_fare[position].replace("null", "");
				arr_bookingid[position]=arr_bookingid[position].replace("null", "");
				arr_dist[position]=arr_dist[position].replace("null", "");
				arr_dur[position]=arr_dur[position].replace("null", "");
				arr_waiting[position]=arr_waiting[position].replace("null", "");
				arr_discounttot[position]=arr_discounttot[position].replace("null", "");
				arr_promocode[position]=arr_promocode[position].replace("null", "");
				arr_total[position]=arr_total[position].replace("null", "");

				// Header reads the localized booking-id label, a space and the reference id; the
				// date line joins the date and time with their labels.
				holder.text.setText(Html.fromHtml(con.getResources().getString(R.string.tv_BookingIdHash)+ " "+arr_bookingid[position]));
				holder.datetext.setText(Html.fromHtml(con.getResources().getString(R.string.tv_Date)+" : "+arr_pickdate[position]+ " "+con.getResources().getString(R.string.tv_Time)+" : "+arr_picktime[position]));

				// No promo code shows the plain total. With a code the discounted total is shown,
				// e.g. total "50" and discount_total "40" with a code display as "... : 40 SAR ".
				if(arr_promocode[position].equals(""))
				{
					
					holder.fare.setText(Html.fromHtml(con.getResources().getString(R.string.tv_Amt)+" : "+arr_total[position]+" SAR "));
					
				}
				else
				{
					holder.fare.setText(Html.fromHtml(con.getResources().getString(R.string.tv_Amt)+" : "+arr_discounttot[position]+" SAR "));
					
				}
			}
			else
			{
				holder.text.setText(Html.fromHtml(con.getResources().getString(R.string.tv_BookingIdHash)+ " "+arr_bookingid[position]));
				holder.datetext.setText(Html.fromHtml(con.getResources().getString(R.string.tv_Date)+" : "+arr_pickdate[position]+ " "+con.getResources().getString(R.string.tv_Time)+" : "+arr_picktime[position]));

				if(arr_promocode[position].equals(""))
				{
					
					holder.fare.setText(Html.fromHtml(con.getResources().getString(R.string.tv_Amt)+" : "+arr_total[position]+" SAR "));
					
				}
				else
				{
					holder.fare.setText(Html.fromHtml(con.getResources().getString(R.string.tv_Amt)+" : "+arr_discounttot[position]+" SAR "));
					
				}

			}

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			// Ids are group positions, which change meaning whenever a new adapter is set, so they
			// are not declared stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}
	}

	private void list()
	{
		// Clears the accumulators and the count before each request, so a repeated call starts
		// from empty strings.
		str_fname="";str_lname="";str_picklocation="";str_droplocation="";str_pickdate="";str_picktime="";str_tracking="";str_fare="";str_bookingid="";str_dur="";
		str_dist="";str_waiting="";str_promocode="";str_total="";str_discounttot="";
		arrlen=0;
		// Without a connection only a toast is shown and the list keeps whatever adapter it
		// already had.
		if(CommonFunction.IsInternetOn())
		{
			// The progress dialog is dismissed in handleMessage, and every exit of the worker
			// thread sends a message.
			CommonFunction.show_ProgressDialog("Retrieving..");
			Thread th = new Thread()
			{
				@Override
				public void run() 
				{
					// Gives the worker thread its own looper; the handler below is still tied to
					// the thread that called list(), because a field initializer runs when this
					// Thread object is constructed.
					Looper.prepare();
					try
					{
						HttpClient httpclient = new DefaultHttpClient();

						HttpPost httppost = new HttpPost(CommonFunction.api+CommonFunction.php_GET_RIDE_HISTORY_LIST_DATAS);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("userid",userId));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						// BasicResponseHandler throws for a status of 300 or above, which lands in
						// the catch below and shows the generic message.
						String response = httpclient.execute(httppost, responseHandler);
						System.out.println("response" + response.toString());
						JSONObject json = new JSONObject(response);
						String result=json.getString("success");
						System.out.println("result="+result);
						// A "success" value that is not an integer throws here and is reported
						// through the catch like a network failure.
						if(Integer.parseInt(result)==0)
						{
							System.out.println("failure");
							str_message=json.getString("message");
							show_handler=2;
							handler.sendEmptyMessage(0);
						}
						else
						{
							System.out.println("success");
							JSONArray data = json.getJSONArray("product");
							System.out.println("length="+data.length());
							// each field is collected as a "~"-separated string and split into arrays afterwards
							for(int i=0;i<data.length();i++)
							{
								JSONObject json1=data.getJSONObject(i);
								str_fname=str_fname+json1.getString("fname")+"~";
								str_picklocation=str_picklocation+json1.getString("picklocation")+"~";
								String strtempdrop="";

								strtempdrop=json1.getString("droplocation");
								// A blank drop location is replaced with fixed guidance text, so
								// the value is never empty and can be split without a limit.
								if(strtempdrop.equals("")){
									strtempdrop="Customer will guide the driver";
								}


								str_droplocation=str_droplocation+strtempdrop+"~";
								System.out.println("ridehis"+str_droplocation);
								str_pickdate=str_pickdate+json1.getString("pickdate")+"~";
								str_picktime=str_picktime+json1.getString("picktime")+"~";
								str_tracking=str_tracking+json1.getString("tracking")+"~";
								str_fare=str_fare+json1.getString("totalfar")+"~";
								System.out.println("ridehisfare"+str_fare);
								str_bookingid=str_bookingid+json1.getString("referanceid")+"~";
								System.out.println("ridehis"+str_bookingid);

								String duration=json1.getString("totduration");
								// Blank duration, distance and waiting values become "0" for the
								// same reason: they are never empty when split without a limit.
								if(duration.equals(""))
								{
									duration="0";
								}
								str_dur=str_dur+duration+"~";
								String distance=json1.getString("totdistance");
								if(distance.equals(""))
								{
									distance="0";
								}
								str_dist=str_dist+distance+"~";

								String waiting=json1.getString("waitingtime");
								if(waiting.equals(""))
								{
									waiting="0";
								}
								str_waiting= str_waiting+ waiting+"~";
								str_promocode=str_promocode+json1.getString("promo_code")+"~";
								System.out.println("ridehiscode"+str_promocode);
								str_total=str_total+json1.getString("total")+"~";
								System.out.println("ridehistot"+str_total);
								str_discounttot=str_discounttot+json1.getString("discount_total")+"~";
								System.out.println("ridehisdis"+str_discounttot);

							}

							// Each "~"-joined string has one entry per booking. A "~" inside a
							// server value would shift every later index in that array.
							// split("~") drops trailing empty strings, so the fields that may be
							// empty keep them (limit -1); the booking id is never empty and gives
							// the booking count, and the padded ones above never are.
							arr_fname=str_fname.split("~",-1);
							// With limit -1 a string such as "x~y~" gives ["x","y",""], one more
							// entry than there are bookings. The adapter stops at the booking-id
							// count, so the extra entry is never read.
							arr_pickloc=str_picklocation.split("~",-1);
							arr_droploc=str_droplocation.split("~");
							arr_pickdate=str_pickdate.split("~",-1);
							arr_picktime=str_picktime.split("~",-1);
							arr_tracking=str_tracking.split("~",-1);
							arr_fare=str_fare.split("~",-1);
							arr_bookingid=str_bookingid.split("~");
							arr_dur=str_dur.split("~");
							arr_dist=str_dist.split("~");
							arr_waiting=str_waiting.split("~");
							arr_promocode=str_promocode.split("~",-1);
							arr_total=str_total.split("~",-1);
							arr_discounttot=str_discounttot.split("~",-1);
							// show_handler tells handleMessage which path to take: 1 for data and
							// 2 for the server's (or a failure) message. It is reset to 0 once handled.
							show_handler=1;
							handler.sendEmptyMessage(0);
						}
					}
					catch (Exception e) 
					{
						str_message="Something went wrong";
						show_handler=2;
						handler.sendEmptyMessage(0);
					}
				}
				// Runs on the thread that called list(); it dismisses the shared progress dialog
				// first and then acts on show_handler.
				private Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						CommonFunction.pd.dismiss();
						if(show_handler==1)
						{
							show_handler=0;
							// The group count comes from arr_bookingid, so every other array must
							// have at least that many entries for the adapter's indexing.
							expandableListView.setAdapter(new EfficientAdapter(con,arr_bookingid.length));
						}
						else if(show_handler==2)
						{
							show_handler=0;
							// str_message holds either the server's message or the generic text
							// set in the catch.
							Toast.makeText(con, str_message, Toast.LENGTH_SHORT).show();
						}
					}
				};
			};
			th.start();
		}
		else
		{
			// getActivity() is used here, while the worker path posts its result through con.
			Toast.makeText(getActivity(),"Please enable internet connection", Toast.LENGTH_SHORT).show();
		}
	}


	//================================================Show coupon details==================================//////////////

	private static class ShowCoupon extends AsyncTask<String, Void, String> 
	{
		/**
		 * Static, so these values are shared by every coupon lookup; a lookup that fails to read
		 * one of them can leave the text of an earlier lookup in it.
		 */
		static String str_result="",str_message="",str_coupon_content="";
		String response = null;

		@Override
		protected String doInBackground(String... params) 
		{
			// reset, so a failed lookup does not show an earlier lookup's result
			str_result=null;
			try
			{
				HttpClient httpclient = new DefaultHttpClient();

				String api=CommonFunction.api;
				String php= api+CommonFunction.php_applied_coupon;
				HttpPost httppost = new HttpPost(php);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The coupon code is the only form field sent; params[0] is the code passed to
				// execute().
				nameValuePairs.add(new BasicNameValuePair("coupon",params[0]));

				System.out.print("Applied coupon input"+params[0]);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				response = httpclient.execute(httppost, responseHandler);

				System.out.println("Applied coupon response" + response.toString());
				JSONObject json = new JSONObject(response);

				// Set before the parse below, so a non-integer "success" value still reaches
				// onPostExecute as a non-null result.
				str_result=json.getString("success");
				if(Integer.parseInt(str_result)==0)
				{
					System.out.println("Applied coupon failure");
					str_message=json.getString("message");
				}
				else if(Integer.parseInt(str_result)==1)
				{
					System.out.println("Applied coupon success");

					JSONArray data=json.getJSONArray("product");
					// Each element overwrites the content, so the promo message of the last
					// element in "product" is the one shown.
					for(int i=0;i<data.length();i++)
					{
						JSONObject sjon=data.getJSONObject(i);
						str_coupon_content=sjon.getString("promo_message");
					}
				}

			}  catch (Exception e)
			{
				System.out.println("AsyncTask cartype error"+e.getMessage());
			}
			// Returns null when the request or the "success" read failed, "1" on success, and the
			// raw value otherwise.
			return str_result;
		}

		@Override
		protected void onPreExecute() 
		{

			// Uses the same shared progress dialog as list(); onPostExecute dismisses it on every
			// result.
			CommonFunction.show_ProgressDialog("Loading...");

		}

		@Override
		protected void onPostExecute(String result) 
		{

			CommonFunction.pd.dismiss();
			// "1" shows the coupon dialog. Any other non-null result shows the stored message.
			// Null means no "success" value was read for this lookup.
			if(result!=null)
			{
				if(result.equals("1"))
				{
					try
					{
						final	Dialog add_dialog = new Dialog(con,android.R.style.Theme_Translucent_NoTitleBar);
						add_dialog.setCancelable(false);
						add_dialog.getWindow().setContentView(R.layout.custom_dialog_ok);
						add_dialog.show();

						TextView text1 = (TextView) add_dialog.findViewById(R.id.textView1);
						TextView view = (TextView) add_dialog.findViewById(R.id.textView2);
						TextView text3 = (TextView) add_dialog.findViewById(R.id.textView3);
						text1.setText(R.string.adh_Coupon);
						// Shows the promo message fetched in doInBackground.
						text3.setText(str_coupon_content);
						Button ok=(Button)add_dialog.findViewById(R.id.okbtn);
						ok.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								add_dialog.dismiss();
							}
						});
					}
					catch(Exception ex)
					{
						System.out.println("alert excep"+ex.getMessage());
					}
				}
				else
				{
					// Covers "0" and any other value that is not "1"; it shows whatever
					// str_message currently holds.
					Toast.makeText(con, str_message,Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(con, "Something went wrong",Toast.LENGTH_SHORT).show();

			}
		}
	}	
}
