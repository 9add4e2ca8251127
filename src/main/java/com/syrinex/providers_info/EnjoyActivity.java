/*
 * Shows the provider info page for Enjoy, with contact rows, a login button, six filter checkboxes
 * and a collapsible tariff list with three sections. onCreate reads the launch extras, binds the
 * views through setIDs and loads the saved list with Serialize.loadArray, and mListCompare keeps a
 * copy so onBackPressed can tell whether filters changed. Each checkbox click passes a code
 * between 201 and 230 to checkBoxUpdate, and setCheckBoxes redraws the boxes from list using
 * offsets from id. The login button's tag records whether the user is logged in: null means logged
 * out, true means logged in.
 */
package com.syrinex.providers_info;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Enjoy.Enjoy;
import com.syrinex.activities.InfoActivity;
import com.syrinex.adapters.SimpleAdapter;
import com.syrinex.adapters.TariffeListAdapter;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.EnjoyConnect;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class EnjoyActivity extends ProviderElement implements
View.OnClickListener{


	/**
	 * Holds the stored account; it is loaded in setIDs to label the login button and loaded again
	 * on logout.
	 */
	private Enjoy mEnjoyAccount;
	private Map<String, String> values = new HashMap<String, String>();
	
	public EnjoyActivity() {
		// The third argument, 200, is the same code sent to InfoActivity, and the filter codes 201
		// to 230 lie just above it.
		super(R.drawable.icon_enjoy,"Enjoy", 200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_enjoy);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// recover data passed from main activity
		if (getIntent().getExtras() != null){
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			// Coming from the main screen always forces isSwitcherSelected to true, whatever the
			// "isSel" extra held.
			if(fromMain)
			{
				isSwitcherSelected = true;
			}
		}
		setIDs();

		// Loaded after setIDs, so the checkboxes exist before anything reads list.
		list = Serialize.loadArray(this);
		//-- make a copy of list to compare in case we leave EnjoyActivity without doing nothing
		mListCompare.addAll(list);

		values.put("Provider", "Enjoy");
		Localytics.tagEvent("Provider Page Opened", values);


		// Runs after the analytics event, once views and both lists are ready.
		setDefaultVisibleFilters();

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	/**setup all controls in the view**/
	public void setIDs() {

		// Boxes 1 to 3 filter car types and boxes 4 to 6 show map layers; each has its own code in
		// onClick.
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_500cars);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_500Lcars);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_enjoymp3);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_GasStation);
		mCheckBox5 = (CheckBox) findViewById(R.id.checkBox_homeArea);
		mCheckBox6 = (CheckBox) findViewById(R.id.checkBox_parkspots);

		LinearLayout linear500l = (LinearLayout) findViewById(R.id.linear_enjoy_500l);
		LinearLayout linearmp3 = (LinearLayout) findViewById(R.id.linear_enjoy_mp3);

		//for cities 200 and 400 hide the 500L and MP3 filters
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		// The city ID defaults to 100 when none is stored, so the 500L and MP3 rows stay visible
		// unless the saved city is 200 or 400.
		if (sharedPref.getInt("cityID", 100) == 200 || sharedPref.getInt("cityID", 100) == 400){
			linear500l.setVisibility(View.GONE);
			linearmp3.setVisibility(View.GONE);
		}
		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);
		mCheckBox5.setOnClickListener(this);
		mCheckBox6.setOnClickListener(this);

		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		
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
		mScrollView = (ScrollView) findViewById(R.id.scrollview);

		mPhone = (RelativeLayout) findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);

		mEnjoyAccount = Enjoy.loadMe(this);
		mLoginButton = (Button) findViewById(R.id.button_login); 
		mLoginButton.setOnClickListener(this);
		// A missing account or a logged-out user leaves the tag null and keeps the button's
		// default text.
		if (mEnjoyAccount != null){
			if(mEnjoyAccount.isUserLogin()){
				mLoginButton.setText(getString(R.string.logout));
				mLoginButton.setTag(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Changes are judged by comparing list with the snapshot taken in onCreate.
		if(fromMain && !compareLists(list,mListCompare)){ //back method is called and we come from MainActivity and list have been changed
			backToMap();
		}
		else{
			//no filter is checked
			if(!mCheckBox1.isChecked() && 
					!mCheckBox2.isChecked() && 
					!mCheckBox3.isChecked() && 
					!mCheckBox4.isChecked() && 
					!mCheckBox5.isChecked() &&
					!mCheckBox6.isChecked()){
				// All six boxes must be unchecked for removeAllItems to run.
				removeAllItems();
			}
			finish();
		}
	}

	/** creation of menu button**/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	/** menu button click callback **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is handled by the superclass.
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**builds the tariff list**/
	private void createListView(){

		// Sections 0, 1 and 2 become the subscription, 500 and MP3 groups; the indexing assumes
		// section was empty, which the isFirstShowTariffe guard in onClick ensures.
		section.add((LinkedList<Map<String, String>>) new LinkedList());
		section.get(0).add(createItem(getString(R.string.fee_one_shot), getString(R.string.desc_none)));

		section.add((LinkedList<Map<String, String>>) new LinkedList());
		// Formatted with the device locale, so 0.25 becomes "0.25" in English and "0,25" in
		// Italian.
		section.get(1).add(createItem(getString(R.string.fee_per_minute), String.format(Locale.getDefault(), "%.2f", 0.25)));
		section.get(1).add(createItem(getString(R.string.fee_per_minute_non_driving), String.format(Locale.getDefault(), "%.2f", 0.10)));
		section.get(1).add(createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 15.00)));
		section.get(1).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 60.00)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_after_51km), String.format(Locale.getDefault(), "%.2f", 0.25)));

		section.add((LinkedList<Map<String, String>>) new LinkedList());
		section.get(2).add(createItem(getString(R.string.fee_per_minute), String.format(Locale.getDefault(), "%.2f", 0.35)));
		section.get(2).add(createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 21.00)));
		section.get(2).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 60.00)));
		section.get(2).add(createItem(getString(R.string.fee_per_km_after_51km), String.format(Locale.getDefault(), "%.2f", 0.35)));

		// Section titles come from string resources, and each section's SimpleAdapter maps the
		// "title" and "caption" keys of every row.
		TariffeListAdapter adapter = new TariffeListAdapter(this);
		adapter.addSection(getString(R.string.desc_iscrizione), new SimpleAdapter(this, section.get(0),
				R.layout.row_tariffe_list, new String[] {"title", "caption"}, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_500), new SimpleAdapter(this, section.get(1),
				R.layout.row_tariffe_list, new String[] {"title", "caption"}, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_MP3), new SimpleAdapter(this, section.get(2),
				R.layout.row_tariffe_list, new String[] {"title", "caption"}, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		LinearLayout lView = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
		NestedListView list = (NestedListView) lView.findViewById(R.id.tariffe_list_view);
		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_login:
			EnjoyConnect enjoy;
			enjoy = new EnjoyConnect();
			// A null tag means logged out, so this starts login; the button becomes unclickable
			// and is handed to gotoLogin with the progress bar.
			if (mLoginButton.getTag() == null){ // user not logged
				mLoginButton.setClickable(false);
				Localytics.tagEvent("Login Opened", values);
				enjoy.gotoLogin(this, mLoginButton, mProgress);
			}
			else /**if user is logged **/{ 
				// Logout reloads the stored account, clears its login flag and saves it, then
				// resets the tag and text so the next click starts login again.
				mEnjoyAccount = Enjoy.loadMe(this);
				mEnjoyAccount.setUserLogin(false);
				mEnjoyAccount.saveMe(this);
				mLoginButton.setTag(null);
				mLoginButton.setText(getString(R.string.login));
				Localytics.tagEvent("Logout", values);
				Toast.makeText(this, getString(R.string.logout_success), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			// If no store app handles the market scheme, the catch opens the web store page for
			// the same app ID.
			Uri uri = Uri.parse("market://details?id=" + getString(R.string.enjoy_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ getString(R.string.enjoy_appstore))));
				}
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
			// City 100 opens the Milano site and 200 the Roma site; any other city ID opens no
			// page, though the event is still logged.
			if (sharedPref.getInt("cityID", 100) == 100){
				DataStatic.openWebURL(this, getResources().getString(R.string.www_enjoy_milano));
			}
			else if (sharedPref.getInt("cityID", 100) == 200){
				DataStatic.openWebURL(this, getResources().getString(R.string.www_enjoy_roma));
			}
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(this, getResources().getString(R.string.enjoy_number));
			break;
		case R.id.link_info:
			Intent i = new Intent (this, InfoActivity.class);
			// Provider code 200 tells InfoActivity which provider to show; 231 is the request
			// code.
			i.putExtra("id", 200);
			startActivityForResult(i, 231);
			break;
		case R.id.layout_filtr_click:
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
			if(isFirstShowTariffe){
				createListView();
				Localytics.tagEvent("Provider Cost Opened", values);
				isFirstShowTariffe=false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
		case R.id.button_arrow_tariffe:
			if(isFirstShowTariffe){
				createListView();
				Localytics.tagEvent("Provider Cost Opened", values);
				isFirstShowTariffe=false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
		case R.id.checkBox_GasStation:
			// The box has already toggled when onClick runs, so the event fires only when it is
			// switched on.
			if(mCheckBox4.isChecked())
				Localytics.tagEvent("Show Gas Station", values);
			checkBoxUpdate(mCheckBox4, 201,this);
			break;
		case R.id.checkBox_homeArea:
			if(mCheckBox5.isChecked())
				Localytics.tagEvent("Show Home Area", values);
			checkBoxUpdate(mCheckBox5, 205, this);
			break;
		case R.id.checkBox_parkspots:
			if(mCheckBox6.isChecked())
				Localytics.tagEvent("Show Park Spots", values);
			checkBoxUpdate(mCheckBox6, 203, this);
			break;
		// The car-type filters log no event; they only pass their codes 210, 220 and 230 to
		// checkBoxUpdate.
		case R.id.checkBox_500cars:
			checkBoxUpdate(mCheckBox1, 210, this);
			break;
		case R.id.checkBox_500Lcars:
			checkBoxUpdate(mCheckBox2, 220, this);
			break;
		case R.id.checkBox_enjoymp3:
			checkBoxUpdate(mCheckBox3, 230, this);
			break;
		}
	}


	// --- update checkboxes ----------------------

	@Override
	protected void setCheckBoxes() {

		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		mCheckBox5.setChecked(false);
		mCheckBox6.setChecked(false);

		// When id is 200, the offsets 10, 20, 30, 1, 5 and 3 give 210, 220, 230, 201, 205 and 203,
		// the codes onClick passes for boxes 1 to 6.
		for (int i = 0; i < list.size(); i++) {
			// This test stands alone, so a value of id + 20 checks box 2 and then goes through the
			// chain below without matching.
			if (list.get(i) == id + 20) {
				mCheckBox2.setChecked(true);
			}
			if (list.get(i) == id + 30) {
				mCheckBox3.setChecked(true);
			}
			else if (list.get(i) == id + 10) {
				mCheckBox1.setChecked(true);
			}
			else if (list.get(i) == id + 1) {
				mCheckBox4.setChecked(true);
			}
			else if (list.get(i) == id + 5) {
				mCheckBox5.setChecked(true);
			}
			else if (list.get(i) == id + 3) {
				mCheckBox6.setChecked(true);
			}
		}
	}
}
