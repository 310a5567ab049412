/*
 * Lets the user pick a place for the trip. The title reads drop-off when the shared
 * CommonFunction.INTENT_ID is 1 and pickup otherwise, so callers set that flag before starting
 * this screen. A ViewPager with two tabs shows Tab_nearby_Activity at position 0 and
 * Tab_recent_Activity at the other position, and the TabLayout takes its labels from the adapter.
 * The search button opens search_places_Activity on top of this one, and back just finishes.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

/**
 * Place choice for the pickup or, with INTENT_ID 1, the drop-off: a tab of places nearby, a tab of
 * recent pickups, and a search that opens search_places_Activity.
 */
public class SearchTabActivity extends AppCompatActivity {

	ActionBar actionBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_tab);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(CommonFunction.INTENT_ID == 1 ? R.string.ab_DropoffLoc : R.string.ab_pickupLoc);
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// This array sets both the tab count and the labels; adding a tab means extending it and
		// the position check in getItem together.
		final String[] titles = {getResources().getString(R.string.su_tab_nearby),
				getResources().getString(R.string.su_tab_recent)};
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when it has no fragment for that
				// position yet, so creating a new instance here does not rebuild tabs on every
				// swipe.
				return position == 0 ? new Tab_nearby_Activity() : new Tab_recent_Activity();
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager creates one tab per page from getPageTitle and keeps the selected tab
		// in step with swipes.
		tabs.setupWithViewPager(pager);

		findViewById(R.id.btn_search_places).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SearchTabActivity.this, search_places_Activity.class));
			}
		});
	}

	private void back() {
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
