/*
 * Shows the Car2Go provider page: a login/logout button, store, website, phone and info links, a
 * filter panel with five map-layer checkboxes, and a tariff list built on first use. onCreate
 * reads the launch extras, loads the saved selection into list and snapshots it into mListCompare,
 * then setIDs binds the views and sets the login button's initial state from Car2GoNetwork. The
 * login button's tag carries the state: null means the next tap logs in, non-null means it logs
 * out. Checkbox taps send fixed layer codes to checkBoxUpdate, and setCheckBoxes maps list back
 * onto the boxes through offsets from id.
 */
package com.syrinex.providers_info;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Car2Go.Car2Go;
import com.syrinex.activities.InfoActivity;
import com.syrinex.adapters.SimpleAdapter;
import com.syrinex.adapters.TariffeListAdapter;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.Car2GoLogin;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class Car2GoActivity extends ProviderElement implements View.OnClickListener {

	/**
	 * Made in setIDs; it decides the button's initial text and tag and is the object deAuthorize
	 * is called on at logout.
	 */
	private Car2GoNetwork car2Go;
	/**
	 * Carries the single Provider entry sent with each Localytics event from this page.
	 */
	private Map<String, String> values = new HashMap<String, String>();

	public Car2GoActivity() {
		// The 100 passed here is the same number sent as the id extra to InfoActivity.
		super(R.drawable.icon_car2go, "Car2Go", 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_car2go);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Set custom background for the home button
		ActionBarUtils.setBackgroundHomeButton(this);

		// fromMain forces isSwitcherSelected to true; when there are no extras, both keep their
		// inherited values.
		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain)
				isSwitcherSelected = true;
		}

		/* Serialize */
		list = Serialize.loadArray(this);
		// list has to be loaded before setIDs and the compare copy, and the copy keeps the state
		// at open for onBackPressed.
		mListCompare.addAll(list);

		setIDs();
		setDefaultVisibleFilters();

		// for Localytics
		values.put("Provider", "Car2Go");
		Localytics.tagEvent("Provider Page Opened", values);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Binds every view and click listener, then sets the login button from the stored session.
	 */
	public void setIDs() {
		LinearLayout parkingsLayout = (LinearLayout) findViewById(R.id.parkingspots_layout);

		SharedPreferences prefs = getSharedPreferences("SyriNex", MODE_PRIVATE);

		// The parking-spot section is made visible only when the stored cityID is 200; a missing
		// key reads as 100, so by default the section is left as the layout sets it.
		if (prefs.getInt("cityID", 100) == 200) {
			parkingsLayout.setVisibility(View.VISIBLE);
		}

		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_Smart);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_sPoints);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_GasStation);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_homeArea);
		mCheckBox5 = (CheckBox) findViewById(R.id.checkBox_parkspots);

		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);
		mCheckBox5.setOnClickListener(this);

		mArrowFiltri = (Button) findViewById(R.id.button_arrow_filtri);
		mArrowFiltri.setOnClickListener(this);
		mArrowTariffe = (Button) findViewById(R.id.button_arrow_tariffe);
		mArrowTariffe.setOnClickListener(this);

		mArrowUpFiltri = (ImageButton) findViewById(R.id.arrow_up_filtri);
		mArrowDownFiltri = (ImageButton) findViewById(R.id.arrow_down_filtri);
		mArrowUpTariffe = (ImageButton) findViewById(R.id.arrow_up_tariffe);
		mArrowDownTariffe = (ImageButton) findViewById(R.id.arrow_down_tariffe);

		lFiltrShow = (LinearLayout) findViewById(R.id.layout_filtr_show);
		lFiltrClick = (LinearLayout) findViewById(R.id.layout_filtr_click);
		lFiltrClick.setOnClickListener(this);

		lTariffeShow = (LinearLayout) findViewById(R.id.layout_tariffe_show);
		lTariffeClick = (LinearLayout) findViewById(R.id.layout_tariffe_click);
		lTariffeClick.setOnClickListener(this);

		mLayoutMain = (LinearLayout) findViewById(R.id.layout_popup);

		mPhone = (RelativeLayout) findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);

		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		mLoginButton = (Button) findViewById(R.id.button_login);

		car2Go = new Car2GoNetwork(Car2GoActivity.this);

		// A logged-in session shows logout text and a non-null tag; otherwise the tag stays null
		// and the next tap takes the login path.
		if (car2Go.isUserLogged()) {
			mLoginButton.setText(getString(R.string.logout));
			mLoginButton.setTag(true);
		}
		mLoginButton.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		if (fromMain && !compareLists(list, mListCompare)) { 
			backToMap();
		} else {
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked() && !mCheckBox3.isChecked() && !mCheckBox4.isChecked()
					&& !mCheckBox5.isChecked()) {
				removeAllItems();
			}
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_login:

			Localytics.tagEvent("Login Opened", values);

			// A null tag means logged out. This branch checks the session again through a fresh
			// Car2GoNetwork, which hides the field of the same name inside this block.
			if (mLoginButton.getTag() == null) {
				Car2GoNetwork car2Go = new Car2GoNetwork(Car2GoActivity.this);
				final String[] number_acc = { null };
				if (car2Go.isUserLogged()) {
					ArrayList<Car2Go> mCar2GoAccount = car2Go.getAccounts();
					// When accounts come back, the id of the first one is read into number_acc;
					// when getAccounts returns null, an error toast is shown and a failed login is
					// tagged.
					if (mCar2GoAccount != null) {
						Localytics.tagEvent("Login Done", values);
						number_acc[0] = mCar2GoAccount.get(0).getAccountId();

					} else {
						Localytics.tagEvent("Login Error", values);
						Toast.makeText(Car2GoActivity.this, getString(R.string.account_zero_car2go), Toast.LENGTH_LONG).show();
					}
				} else {
					// The button is made unclickable before it is handed to Car2GoLogin, so
					// further taps do nothing until it is made clickable again.
					mLoginButton.setClickable(false);
					new Car2GoLogin(Car2GoActivity.this, mLoginButton);
				}
			} else {
				Localytics.tagEvent("Logout", values);
				// Logout uses the field made in setIDs, then clears the tag and restores the login
				// text so the next tap goes down the login branch.
				car2Go.deAuthorize();
				mLoginButton.setTag(null);
				mLoginButton.setText(getString(R.string.login));
			}
			break;
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			// The market: scheme opens the store app. When no activity handles it, startActivity
			// throws ActivityNotFoundException and the same package id is opened as a web page
			// instead.
			Uri uri = Uri.parse("market://details?id=" + getString(R.string.car2go_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
						+ getString(R.string.car2go_appstore))));
			}
			break;
		case R.id.provider_www:
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("SyriNex", MODE_PRIVATE);
			Localytics.tagEvent("Provider WebPage Opened", values);

			// The site is chosen by cityID, read with default 100: 100, 200 and 400 pick the
			// milano, roma and firenze strings, and any other value, such as 300, opens the
			// general site.
			if (prefs.getInt("cityID", 100) == 100) {
				DataStatic.openWebURL(Car2GoActivity.this, getResources().getString(R.string.www_car2go_milano));
			} else if (prefs.getInt("cityID", 100) == 200) {
				DataStatic.openWebURL(Car2GoActivity.this, getResources().getString(R.string.www_car2go_roma));
			} else if (prefs.getInt("cityID", 100) == 400) {
				DataStatic.openWebURL(Car2GoActivity.this, getResources().getString(R.string.www_car2go_firenze));
			} else {
				DataStatic.openWebURL(Car2GoActivity.this, "https://www.car2go.com");
			}
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(Car2GoActivity.this, getResources().getString(R.string.car2go_number));
			break;
		case R.id.link_info:
			Intent i = new Intent(Car2GoActivity.this, InfoActivity.class);
			i.putExtra("id", 100);
			// InfoActivity gets id 100 and request code 231.
			startActivityForResult(i, 231);
			break;
		case R.id.layout_filtr_click:
			// Every tap increases the counter passed to setLayout; setCheckBoxes then refreshes
			// the boxes from list.
			countFiltri++;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
			break;
		case R.id.button_arrow_filtri:
			countFiltri++;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
			break;

		case R.id.layout_tariffe_click:
			// createListView must run only once, so the flag is cleared after the first tap on
			// either tariff control. Only the layout tap tags the cost event.
			if (isFirstShowTariffe) {
				Localytics.tagEvent("Provider Cost Opened", values);
				createListView();
				isFirstShowTariffe = false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
		case R.id.button_arrow_tariffe:
			if (isFirstShowTariffe) {
				createListView();
				isFirstShowTariffe = false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
		case R.id.checkBox_sPoints:
			if (mCheckBox2.isChecked())
				Localytics.tagEvent("Show Subscription Point", values);
			// Layer codes are fixed here: 100 vehicles, 101 gas stations, 102 subscription points,
			// 103 park spots, 105 home area. They must stay in step with the id offsets
			// setCheckBoxes uses.
			checkBoxUpdate(mCheckBox2, 102, Car2GoActivity.this);
			break;
		case R.id.checkBox_Smart:
			checkBoxUpdate(mCheckBox1, 100, Car2GoActivity.this);
			break;
		case R.id.checkBox_GasStation:
			if (mCheckBox3.isChecked())
				Localytics.tagEvent("Show Gas Station", values);
			checkBoxUpdate(mCheckBox3, 101, Car2GoActivity.this);
			break;
		case R.id.checkBox_homeArea:
			if (mCheckBox4.isChecked())
				Localytics.tagEvent("Show Home Area", values);
			checkBoxUpdate(mCheckBox4, 105, Car2GoActivity.this);
			break;
		case R.id.checkBox_parkspots:
			if (mCheckBox5.isChecked())
				Localytics.tagEvent("Show Park Spots", values);
			checkBoxUpdate(mCheckBox5, 103, Car2GoActivity.this);
			break;

		}
	}

	/**
	 * Builds a one-row sign-up section and an eight-row rate section. It expects section to start
	 * empty so the two new lists land at indexes 0 and 1.
	 */
	private void createListView() {
		section.add(new LinkedList<Map<String, String>>());
		section.get(0).add(
				createItem(getString(R.string.fee_one_shot), String.format(Locale.getDefault(), "%.2f", 19.0)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(1).add(
				createItem(getString(R.string.fee_per_minute), String.format(Locale.getDefault(), "%.2f", 0.29)));
		section.get(1).add(
				createItem(getString(R.string.fee_per_minute_non_driving),
						String.format(Locale.getDefault(), "%.2f", 0.29)));
		section.get(1).add(
				createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 14.9)));
		section.get(1).add(
				createItem(getString(R.string.fee_per_km_before_50km), getString(R.string.desc_none)));
		section.get(1).add(
				createItem(getString(R.string.fee_per_km_after_51km),
						String.format(Locale.getDefault(), "%.2f", 0.29)));
		section.get(1).add(
				createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 59.0)));
		section.get(1).add(
				createItem(getString(R.string.tCar2Go_smart6), String.format(Locale.getDefault(), "%.2f", 39.0)));
		section.get(1).add(
				createItem(getString(R.string.fee_airport), String.format(Locale.getDefault(), "%.2f", 4.9)));

		// The two sections get their headers and SimpleAdapters that map the title and caption
		// keys onto the row layout's two text views.
		TariffeListAdapter adapter = new TariffeListAdapter(Car2GoActivity.this);
		adapter.addSection(
				getString(R.string.desc_iscrizione),
				new SimpleAdapter(Car2GoActivity.this, section.get(0), R.layout.row_tariffe_list, new String[] { "title", "caption" },
						new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(
				getString(R.string.desc_Smart),
				new SimpleAdapter(Car2GoActivity.this, section.get(1), R.layout.row_tariffe_list, new String[] { "title", "caption" },
						new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		LinearLayout v = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
		NestedListView list = (NestedListView) v.findViewById(R.id.tariffe_list_view);
		list.setAdapter(adapter);		
	}

	@Override
	protected void setCheckBoxes() {
		// All five boxes are cleared first, so only codes still present in list end up checked.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		mCheckBox5.setChecked(false);

		// Each entry is tested against id plus 0, 2, 1, 5 and 3 in that order. With id 100, an
		// entry of 103 checks the park-spot box and 104 checks nothing.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == id) {
				mCheckBox1.setChecked(true);
			}
			else if (list.get(i) == id + 2) {
				mCheckBox2.setChecked(true);
			}
			else if (list.get(i) == id + 1) {
				mCheckBox3.setChecked(true);
			}
			else if (list.get(i) == id + 5) {
				mCheckBox4.setChecked(true);
			}
			else if (list.get(i) == id + 3) {
				mCheckBox5.setChecked(true);
			}
		}

	}

}
