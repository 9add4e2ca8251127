/*
 * Shows the Twist provider page: contact links, a login toggle, four map filter checkboxes and a
 * fee table built on first use, on top of ProviderElement state. onCreate loads the saved
 * selection into list and snapshots it into mListCompare. Checkbox taps change the selection
 * through checkBoxUpdate, with each box tied to a fixed offset from id, and setCheckBoxes reads
 * list back onto the boxes. onBackPressed uses the snapshot to choose between finishing and
 * backToMap. The collapsible filter and fee panels each count taps and pass the count to
 * setLayout.
 */
package com.syrinex.providers_info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.activities.InfoActivity;
import com.syrinex.adapters.SimpleAdapter;
import com.syrinex.adapters.TariffeListAdapter;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.TwistConnect;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({ "unused", "deprecation" })
public class TwistActivity extends ProviderElement implements View.OnClickListener {
	
	// Loaded in setIDs. The login button only gets a tag when this account is non-null and logged
	// in, and the logout branch of onClick relies on that.
	private Twist mTwistAccount;
	// Attributes sent with every Localytics event on this page; onCreate adds the provider name
	// before the first event.
	private Map<String, String> values = new HashMap<String, String>();
	
	// Icon, display name and 400 go to ProviderElement; onClick sends the same 400 to
	// InfoActivity.
	public TwistActivity(){
		super(R.drawable.icon_twist,"Twist",400);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.infos_twist);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);
		
		// Extras are optional; without them both flags keep their inherited values. Opening from
		// the main screen forces isSwitcherSelected to true whatever isSel holds.
		if(getIntent().getExtras() != null){
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain",false);
			if(fromMain) isSwitcherSelected = true;
		}
				
		setIDs();
		
		//Adding deatails to List to compare
		list = Serialize.loadArray(this);
		// mListCompare keeps the entries present on opening; onBackPressed passes both lists to
		// compareLists to choose its exit.
		mListCompare.addAll(list);

		//Localytics Provider details
		values.put("Provider", "Twist");
		Localytics.tagEvent("Provider Page Opened", values);
		
		setDefaultVisibleFilters();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}
	
	public void setIDs(){
		//FILTRI
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_UpTwist);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_sPoints);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_GasStation);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_homeArea);
		
		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);				
		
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
		
		//Scroll ItemList
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		
		//TOP ACTIVITY
		//LINKS
		mPhone = (RelativeLayout) findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);
		
		//BUTTON LOGIN
		mLoginButton = (Button) findViewById(R.id.button_login);
		mLoginButton.setOnClickListener(this);
		
		//BUTTON LOGIN TEXT
		mTwistAccount = Twist.loadMe(this);
		// A true tag marks the logged-in state that onClick reads; a missing or logged-out account
		// leaves the tag null and the default label.
		if(mTwistAccount != null && mTwistAccount.isUserLogin()){
			mLoginButton.setText(getString(R.string.logout));
			mLoginButton.setTag(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Arriving from the main screen, compareLists decides: true finishes here, false hands
		// over to backToMap without touching items. From anywhere else the page always finishes.
		// On both finishing paths, if all four filter boxes are unchecked, removeAllItems runs
		// first.
		if(fromMain){
			if(compareLists(list,mListCompare)){
				if(!(mCheckBox1.isChecked())&&!(mCheckBox2.isChecked())&&!(mCheckBox3.isChecked())&&!(mCheckBox4.isChecked())){
					removeAllItems();
				}
				finish();				
			}else{
				backToMap();
			}
		}else{
			if(!(mCheckBox1.isChecked())&&!(mCheckBox2.isChecked())&&!(mCheckBox3.isChecked())&&!(mCheckBox4.isChecked())){
				removeAllItems();
			}
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater mMenuInflater = getMenuInflater();
		mMenuInflater.inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button_login:
				// A null tag means logged out. The button is made unclickable before the login
				// screen opens, and this method never re-enables it, though TwistConnect is given
				// the button. Logging out saves the cleared flag, then resets the tag and label so
				// the next tap starts a login again.
				TwistConnect twist = new TwistConnect(this, mLoginButton);
				if(mLoginButton.getTag() == null){
					mLoginButton.setClickable(false);
					twist.createLoginScreen();
					Localytics.tagEvent("Login Opened", values);
				}else{
					mTwistAccount.setUserLogin(false);
					mTwistAccount.saveMe(this);
					mLoginButton.setTag(null);
					mLoginButton.setText(getString(R.string.login));
					Toast.makeText(this, "Logout successfull", Toast.LENGTH_LONG).show();
					Localytics.tagEvent("Logout", values);
				}
				break;
			case R.id.app_in_appstore:
				Localytics.tagEvent("Provider AppStore Opened", values);
				// The market: scheme targets the store app. If no activity handles it,
				// ActivityNotFoundException falls back to the same package id on the Play web
				// page.
				Uri uri = Uri.parse("market://details?id="+getString(R.string.twist_appstore));
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="+getString(R.string.twist_appstore))));
				}
				break;
			case R.id.provider_www:
				Localytics.tagEvent("Provider WebPage Opened", values);
				DataStatic.openWebURL(TwistActivity.this, getResources().getString(R.string.www_twist));
				break;
			case R.id.provider_number:
				Localytics.tagEvent("Provider Phone Opened", values);
				DataStatic.call(TwistActivity.this, this.getResources().getString(R.string.twist_number));
				break;
			case R.id.link_info:
				Intent i = new Intent(this, InfoActivity.class);
				i.putExtra("id", 400);
				startActivityForResult(i, 231);
				break;
			case R.id.layout_filtr_click:
				// The filter panel's label and arrow share one counter. setCheckBoxes then redraws
				// the boxes from list each time the panel toggles.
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
				// The fee table is built only on first expansion. createListView appends to
				// section and fills indexes 0 and 1, so a second build would add duplicate rows.
				// Clearing the flag also limits "Provider Cost Opened" to one event per page.
				if(isFirstShowTariffe){
					Localytics.tagEvent("Provider Cost Opened", values);
					createListView();
					isFirstShowTariffe = false;
				}
				countTariffe++;
				setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
				break;
			case R.id.button_arrow_tariffe:
				if(isFirstShowTariffe){
					Localytics.tagEvent("Provider Cost Opened", values);
					createListView();
					isFirstShowTariffe = false;
				}
				countTariffe++;	
				setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
				break;
			case R.id.checkBox_sPoints:
				// CheckBox toggles before its click listener runs, so isChecked is the new state
				// and the event fires only when a box is switched on. The offsets must match
				// setCheckBoxes: sPoints is id+2, GasStation is id+1, homeArea is id+5 and UpTwist
				// is id.
				if(mCheckBox2.isChecked()) Localytics.tagEvent("Show Subscription Point", values);
				checkBoxUpdate(mCheckBox2,id+2,this);				
				break;
			case R.id.checkBox_GasStation:
				if(mCheckBox3.isChecked()) Localytics.tagEvent("Show Gas Station", values);
				checkBoxUpdate(mCheckBox3,id+1,this);							
				break;
			case R.id.checkBox_homeArea:
				if(mCheckBox4.isChecked()) Localytics.tagEvent("Show Home Area", values);
				checkBoxUpdate(mCheckBox4,id+5,TwistActivity.this);				
				break;
			case R.id.checkBox_UpTwist:				
				checkBoxUpdate(mCheckBox1,id,TwistActivity.this);				
				break;
		}
	}
	
	// Expects section to be empty on entry. Section 0 holds the single sign-up fee and section 1
	// the five usage fees. Each value is formatted to two decimals in the device locale, so 0.27
	// shows as "0.27" in English and "0,27" in Italian. Both SimpleAdapters pair the "title" and
	// "caption" keys with the list_complex_title and list_complex_caption views of the shared row
	// layout. TariffeListAdapter stacks the two sections under their headings.
	private void createListView(){
		section.add(new LinkedList<Map<String,Object>>());
		section.get(0).add(createItem(getString(R.string.fee_one_shot),String.format(Locale.getDefault(), "%.2f",15.00)));
		
		section.add(new LinkedList<Map<String,Object>>());
		section.get(1).add(createItem(getString(R.string.fee_per_minute),String.format(Locale.getDefault(), "%.2f",0.27)));
		section.get(1).add(createItem(getString(R.string.fee_per_minute_non_driving),String.format(Locale.getDefault(), "%.2f",0.17)));
		section.get(1).add(createItem(getString(R.string.fee_hourly),String.format(Locale.getDefault(), "%.2f",14.90)));
		section.get(1).add(createItem(getString(R.string.fee_24_hour),String.format(Locale.getDefault(), "%.2f",59.00)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_after_51km),String.format(Locale.getDefault(), "%.2f",0.27)));
		
		TariffeListAdapter ad = new TariffeListAdapter(this);
		ad.addSection(getString(R.string.desc_iscrizione), new SimpleAdapter
				(this, section.get(0), R.layout.row_tariffe_list,
			            new String[] { "title", "caption" }, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		ad.addSection(getString(R.string.desc_Smart), new SimpleAdapter
				(this, section.get(1), R.layout.row_tariffe_list,
			            new String[] { "title", "caption" }, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		NestedListView list = (NestedListView) ((LinearLayout) findViewById(R.id.linear_tarrife_list_view)).findViewById(R.id.tariffe_list_view);
		list.setAdapter(ad);
	}
	
	@Override
	protected void setCheckBoxes() {		
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		for(int i = 0; i < list.size();i++){
			if(list.get(i) == (id)){
				mCheckBox1.setChecked(true);
			}else if(list.get(i) == (id+2)){
				mCheckBox2.setChecked(true);
			}else if(list.get(i) == (id+1)){
				mCheckBox3.setChecked(true);
			}else if(list.get(i) == (id+5)){
				mCheckBox4.setChecked(true);
			}
		}
	}
}
