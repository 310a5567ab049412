/*
 * Lets the user search places by name near the device's position and pick one from the results.
 * The search button passes the text, the GPS position, the list and the progress bar to
 * CommonFunction.getGooglePlaceslist. Tapping a row reads its name, vicinity and coordinates back
 * from the row's text views. When CommonFunction.INTENT_ID is 1, the choice is saved as the drop
 * location in shared preferences and CurrentPlanActivity opens; otherwise MainActivity opens with
 * it as extras.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorex.valrorex_customer.Gps_Tracker.GPSTracker;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.google.android.gms.maps.model.LatLng;

public class search_places_Activity extends AppCompatActivity {
	 GPSTracker gp;
	 Button btn_searchPlace;
	 ListView list;
	 EditText et_place;
	 ProgressBar pb;
	 /**
	  * Position read once in onCreate; every search passes this same value.
	  */
	 LatLng latLng=null;
	 CommonFunction cf;

	  public static ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_place_search);
		
		cf=new CommonFunction(this);
		gp=new GPSTracker(this);
		
		// GPSTracker is asked for coordinates straight away, before the layout is set.
		latLng=new LatLng(gp.getLatitude(),gp.getLongitude());

		et_place=(EditText)findViewById(R.id.et_searchPlace);
		btn_searchPlace=(Button)findViewById(R.id.btn_searchPlace);
		list=(ListView)findViewById(R.id.place_list);
		pb =(ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		  setSupportActionBar(toolbar);
		    actionBar = getSupportActionBar();

		actionBar.setDefaultDisplayHomeAsUpEnabled(true);

				actionBar.setDisplayHomeAsUpEnabled(true);
		 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	 back();
		     }
		    });

		btn_searchPlace.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty field shows a snackbar and sends no search. A field of only spaces
				// passes this check and, once trimmed below, is searched as an empty string.
				if(et_place.getText().toString().equals(""))
				{
					Snackbar.make(et_place, "Please enter some places name", Snackbar.LENGTH_SHORT)
				    .setAction("Action", null).show();
				}
				else
				{
					String str="";
					str=et_place.getText().toString();
					// Outer spaces go; the words keep their spaces, and the query is URL-encoded.
					if(str.contains(" "))
					{
						str=str.trim();
					}
					
					if(latLng!=null)
					{
						// The bar is shown before the call, and getGooglePlaceslist receives it
						// along with the list.
						pb.setVisibility(View.VISIBLE);
						cf.getGooglePlaceslist(str,search_places_Activity.this, CommonFunction.GOOGLE_PLACES_SEARCH_URL, latLng,list,pb);					
					}
				}
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) 
			{
				// Row texts are read back from the tapped view; description joins name and
				// vicinity, so "Park" and "Main St" give "Park,Main St".
				String str_name="",str_vicinity="",description="",str_latitude="",str_longitude="";
				double latitude=0,longitude=0;
				str_name=((TextView)v.findViewById(R.id.listText)).getText().toString();
				str_vicinity=((TextView)v.findViewById(R.id.TextView04)).getText().toString();
				description=str_name+","+str_vicinity;
				
				str_latitude=((TextView)v.findViewById(R.id.latTV)).getText().toString();
				System.out.println("lat=="+str_latitude);
				str_longitude=((TextView)v.findViewById(R.id.lngTV)).getText().toString();
				System.out.println("lng=="+str_longitude);
				// Both coordinates stay 0 unless both texts are non-empty; the shared-preference
				// path below stores the raw strings instead.
				if(!str_latitude.equals("") && !str_longitude.equals(""))
				{
					latitude=Double.parseDouble(str_latitude);
					System.out.println("latD"+latitude);
					longitude=Double.parseDouble(str_longitude);
					System.out.println("lngD"+longitude);
				}
				
				// With INTENT_ID 1, the pick is written under the drop keys and committed before
				// CurrentPlanActivity opens. Any exception in this branch is swallowed, and the
				// screen then simply stays.
				if(CommonFunction.INTENT_ID==1)
				{
					try
					{
					Intent i=new Intent(search_places_Activity.this,CurrentPlanActivity.class);
					if(CommonFunction.INTENT_ID==0)
				     {
				    	 CommonFunction.SharedPreference();
				     	 CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_PICK_ADDRESS, description);
				         CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_PICK_LAT, str_latitude);	
				         CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_PICK_LNG, str_longitude);   	    
				     	 CommonFunction.toEdit.commit();  
				    	
				     }
				     else  if(CommonFunction.INTENT_ID==1) 
					 {    
				      CommonFunction.SharedPreference();
				     	 CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_DROP_ADDRESS, description);
				         CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_DROP_LAT, str_latitude);	
				         CommonFunction.toEdit.putString(CommonFunction.TAG_SHARED_DROP_LNG, str_longitude);   	    
				     	 CommonFunction.toEdit.commit();  
					 }
					startActivity(i);
					}catch(Exception e){}
				}
				else
				{
					// the new main screen starts at the picked place and shows its name
					Intent i=new Intent(search_places_Activity.this,MainActivity.class);
					i.putExtra("address", description);
					i.putExtra("lat", latitude);
					i.putExtra("lng", longitude);
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Only closes this screen; nothing is saved.
	 */
	public void back()
	{
		finish();		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key finishes the activity and returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.logo_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		 // The menu item is shown but disabled, as on the payment screen.
		 MenuItem item = menu.findItem(R.id.menu_item);
	        item.setEnabled(false);
		return super.onPrepareOptionsMenu(menu);
	
	}	

}
