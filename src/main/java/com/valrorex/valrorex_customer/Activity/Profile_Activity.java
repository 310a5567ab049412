/*
 * Shows the signed-in user's profile. onCreate loads the picture through Picasso with a
 * placeholder and CircleTransform, using the Facebook image URL in CommonFunction.Str_fbImage when
 * it is set and otherwise the dp/ path under CommonFunction.api for CommonFunction.Str_userId. The
 * name, email and phone come from the local Login_Credentials row whose status is 1. Both the
 * toolbar arrow and the hardware back key just finish the activity, and the logo menu item is
 * shown but disabled.
 */
package com.valrorex.valrorex_customer.Activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CircleTransform;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

/**
 * The signed-in user's picture, name, email and phone (Login_Credentials).
 */
public class Profile_Activity extends AppCompatActivity {

	ImageView img_profile;
	TextView tv_name, tv_email, tv_phone;
	DataBaseHelper db;
	ActionBar actionBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		db = new DataBaseHelper(Profile_Activity.this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.su_title_profile);
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		img_profile = (ImageView) findViewById(R.id.img_profile);
		tv_name = (TextView) findViewById(R.id.tv_profile_name);
		tv_email = (TextView) findViewById(R.id.tv_profile_email);
		tv_phone = (TextView) findViewById(R.id.tv_profile_phone);

		if (CommonFunction.Str_fbImage != null) {
			Picasso.with(this).load(CommonFunction.Str_fbImage)
					.placeholder(R.mipmap.ic_boy_512)
					.transform(new CircleTransform()).into(img_profile);
		} else {
			Picasso.with(this).load(CommonFunction.api + "dp/" + CommonFunction.Str_userId)
					.placeholder(R.mipmap.ic_boy_512)
					.transform(new CircleTransform()).into(img_profile);
		}

		try {
			// The table setup and the query share one try block, so any exception from either is
			// only printed and the text views keep whatever the layout gave them.
			db.CreateTable(2);
			Cursor c = db.valrorex_customer.rawQuery(
					"select firstname, lastname, email, phonenum from Login_Credentials where status = ?",
					new String[]{"1"});
			// Only the first matching row is shown; with no row at status 1 the fields stay
			// unchanged.
			if (c.moveToFirst()) {
				tv_name.setText(c.getString(c.getColumnIndex("firstname")) + " "
						+ c.getString(c.getColumnIndex("lastname")));
				tv_email.setText(c.getString(c.getColumnIndex("email")));
				tv_phone.setText(c.getString(c.getColumnIndex("phonenum")));
			}
			c.close();
		} catch (Exception e) {
			System.out.println("Profile excep " + e.getMessage());
		}
	}

	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back handling never runs and back() is
		// the only way out.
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
		// The logo item stays visible but disabled, so tapping it does nothing on this screen.
		MenuItem item = menu.findItem(R.id.menu_item);
		item.setEnabled(false);
		return super.onPrepareOptionsMenu(menu);
	}
}
