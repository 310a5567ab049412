/*
 * Lists this user's recent pickup locations from the local Recent_Credentials table, lets a tap
 * reuse one as the pickup or the drop-off, and lets the star mark one. onCreateView reads the rows
 * whose status is '0', joins each column into a "~"-separated string and splits those strings into
 * three parallel static arrays of location, latitude and longitude that share one index.
 * EfficientAdapter shows one row per entry, and its click handlers read the same arrays by
 * position, so the arrays must stay in step with the adapter's length. A tap stores the entry in
 * shared preferences and opens CurrentPlanActivity; the star sets the row's status to '1', which
 * keeps it out of the next query.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

public class Tab_recent_Activity extends Fragment {

	/**
	 * Fields of this fragment, which the adapter's click handlers reach as an inner class; they
	 * hold what onCreateView set.
	 */
	public CommonFunction cf;
	public DataBaseHelper db;
	ListView list;
	Context con;

	public static String rec_pickloc = "", rec_picklat = "",
			rec_picklong = "", rec_userid = "";
	public static String[] arr_rec_loc = null;
	public static String[] arr_rec_lat = null;
	public static String[] arr_rec_long = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.tab_activity_recentloc,
				container, false);
		con = getActivity();
		cf = new CommonFunction(getActivity());
		db = new DataBaseHelper(getActivity());

		list = (ListView) rootView.findViewById(R.id.list_recentloc);

		try {
			System.out.println("checking inside recent try");
			db.CreateTable(4);
			db.getuserid();
			System.out.println("recent userid=" + db.userid);

			// db.userid is bound as set by getuserid() just above; only rows still at status '0'
			// are listed, so starred rows are left out.
			Cursor c = db.valrorex_customer
					.rawQuery(
							"select * from Recent_Credentials where userid = ? and status = '0'",
							new String[] { String.valueOf(db.userid) });
			System.out.println("recentloc count" + c.getCount());
			System.out
					.println("select * from Recent_Credentials where userid = '"
							+ db.userid + "' and status='0'");

			if (c.getCount() > 0) {
				System.out.println("recent inside count");
				// The static accumulators are cleared before appending. Each row adds its value
				// plus "~", so rows "Home" and "Work" give "Home~Work~". A NULL column appends
				// "null~", because Java string concatenation turns null into "null".
				if (c.moveToFirst()) {
					rec_pickloc = "";
					rec_picklat = "";
					rec_picklong = "";
					rec_userid = "";
					do {

						// The "~" separator takes for granted that no stored location holds "~"
						// itself; such a value would split into two entries and put the three
						// arrays out of step.
						rec_pickloc += c.getString(c
								.getColumnIndex("picklocation")) + "~";
						System.out.println("rec pickloc" + rec_pickloc);

						rec_picklat += c.getString(c
								.getColumnIndex("picklatitude")) + "~";
						System.out.println("rec picklat" + rec_picklat);

						rec_picklong += c.getString(c
								.getColumnIndex("picklongitude")) + "~";
						System.out.println("rec picklong" + rec_picklong);

						rec_userid += c
								.getString(c.getColumnIndex("userid")) + "~";
						System.out.println("rec userid" + rec_userid);

					} while (c.moveToNext());
				}
			} else {
				// With no rows, the list is hidden rather than shown empty.
				list.setVisibility(View.GONE);
			}
			c.close();
			
			// split with -1 keeps a last row's empty values, so the three arrays stay the same
			// length; each ends with the empty entry after the last "~", which the adapter's
			// length leaves out (with no rows: length 0).
			arr_rec_loc = rec_pickloc.split("~", -1);
			System.out.println("rec array="+ arr_rec_loc);
			
			arr_rec_lat = rec_picklat.split("~", -1);
			System.out.println("rec array="+ arr_rec_lat);
			
			arr_rec_long = rec_picklong.split("~", -1);
			System.out.println("rec array="+ arr_rec_long);
			
			list.setAdapter(new EfficientAdapter(getActivity(),
					arr_rec_loc.length - 1));
			list.refreshDrawableState();
			
		} catch (Exception e) {
			System.out.println("Error in get recent loc" + e.getMessage());
			e.printStackTrace();
		}

		return rootView;
	}

	public class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		int len = 0, arrlen = 0;
		ViewHolder holder;
		View v2;

		/**
		 * The row count is fixed at construction, and entries are looked up by position in the
		 * static arrays, so each of those arrays must hold at least that many entries.
		 */
		public EfficientAdapter(Context context, int length) {
			mInflater = LayoutInflater.from(context);
			len = length;
		}

		@Override
		public int getCount() {
			arrlen = len;
			return arrlen;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled row keeps its ViewHolder in its tag, so the two findViewById lookups run
			// only when a row is first inflated.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.rec_lay, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.tv_pickloc);
				holder.star = (Button) convertView
						.findViewById(R.id.btnstar);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			try {

				// Every string contains "", so this first branch is the one taken. It blanks the
				// "null" text that a NULL column left, in place in the shared arrays, so the row
				// shows it blank and a later click saves it blank.
				if (arr_rec_loc[position].contains("")
						|| arr_rec_lat[position].contains("")
						|| arr_rec_long[position].contains("")) {
					arr_rec_loc[position] = arr_rec_loc[position].replace(
							"null", "");
					arr_rec_lat[position] = arr_rec_lat[position].replace(
							"null", "");
					arr_rec_long[position] = arr_rec_long[position].replace(
							"null", "");
					
					// Html.fromHtml renders any markup in the stored location text instead of
					// showing it literally.
					holder.text.setText(Html.fromHtml(arr_rec_loc[position]));
				} else {
					holder.text.setText(Html
							.fromHtml(arr_rec_loc[position]));

				}

				// Listeners are set again on every getView call, replacing those from the row's
				// earlier position, so a recycled row acts on the entry it now shows.
				holder.text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent i = new Intent(con,
								CurrentPlanActivity.class);

						// INTENT_ID 0 stores the entry as the pickup and 1 as the drop-off. Any
						// other value saves nothing but still starts CurrentPlanActivity from con,
						// the fragment's activity.
						if (CommonFunction.INTENT_ID == 0) {
							CommonFunction.SharedPreference();
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_PICK_ADDRESS,
									arr_rec_loc[position]);
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_PICK_LAT,
									arr_rec_lat[position]);
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_PICK_LNG,
									arr_rec_long[position]);
							CommonFunction.toEdit.commit();
						} else if (CommonFunction.INTENT_ID == 1) {
							CommonFunction.SharedPreference();
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_DROP_ADDRESS,
									arr_rec_loc[position]);
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_DROP_LAT,
									arr_rec_lat[position]);
							CommonFunction.toEdit.putString(
									CommonFunction.TAG_SHARED_DROP_LNG,
									arr_rec_long[position]);
							CommonFunction.toEdit.commit();
						}
						con.startActivity(i);

					}
				});

				holder.star.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String star_pickloc = arr_rec_loc[position];
						System.out.println("STAR CLICK" + star_pickloc);

						try {

							// db is the same helper that onCreateView used, so db.userid still
							// holds the value getuserid() set there.
							db.CreateTable(4);

							// Matches by location text within this user's rows.
							db.valrorex_customer
									.execSQL("update Recent_Credentials set status ='1' where picklocation=? and userid=?",
											new Object[] { star_pickloc, db.userid });

							System.out
									.println("update Recent_Credentials set status ='1' where picklocation='"
											+ star_pickloc + "'");

						} catch (Exception e) {
							System.out.println("CLIcked loc err"
									+ e.getMessage());
						}
					}
				});

			} catch (Exception e) {
				System.out.println("EA recentloc catch==" + e.getMessage());
			}
			return convertView;

		}

		static class ViewHolder {
			TextView text;
			Button star;

		}

	}

}
