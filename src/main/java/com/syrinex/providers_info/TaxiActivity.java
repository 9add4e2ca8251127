/*
 * Shows the AppTaxi provider page. onCreate reads the launch extras, loads the saved ID list
 * through Serialize, keeps a copy in mListCompare, binds views in setIDs and tags a page-opened
 * analytics event. onClick sends taps to the store, the website or the info screen, or advances
 * counters that expand the filter and fare panels. onBackPressed uses the copy made at start to
 * choose between backToMap and a plain finish.
 */
package com.syrinex.providers_info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.syrinex.R;
import com.syrinex.activities.InfoActivity;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.utils.ActionBarUtils;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class TaxiActivity extends ProviderElement  implements View.OnClickListener {
	
	/**
	 * Analytics attributes. onCreate puts the "Provider" entry in before any click is possible, so
	 * every event tagged from onClick carries it.
	 */
	private Map<String,String> values = new HashMap<String,String>();

	public TaxiActivity(){
		super(R.drawable.icon_apptaxi, "AppTaxi", 2000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_apptaxi);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		if (getIntent().getExtras()!= null){
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			// A launch from the main screen forces isSwitcherSelected to true, whatever "isSel"
			// said.
			if (fromMain) isSwitcherSelected = true;
		}
	
		list = Serialize.loadArray(this);
		// Copies the loaded entries so that later edits to list can be detected when the user
		// presses back.
		mListCompare.addAll(list);

		setIDs();
		
		values.put("Provider", "AppTaxi");
		Localytics.tagEvent("Provider Page Opened",values);
		
		setDefaultVisibleFilters();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	public void setIDs(){

		mArrowFiltri = (Button)findViewById(R.id.button_arrow_filtri);
		mArrowFiltri.setOnClickListener(this);

		mArrowTariffe = (Button)findViewById(R.id.button_arrow_tariffe);
		mArrowTariffe.setOnClickListener(this);

		mArrowUpFiltri = (ImageButton)findViewById(R.id.arrow_up_filtri);
		mArrowDownFiltri = (ImageButton)findViewById(R.id.arrow_down_filtri);
		mArrowUpTariffe = (ImageButton)findViewById(R.id.arrow_up_tariffe);
		mArrowDownTariffe = (ImageButton)findViewById(R.id.arrow_down_tariffe);

		lFiltrShow = (LinearLayout)findViewById(R.id.layout_filtr_show);
		lFiltrClick = (LinearLayout)findViewById(R.id.layout_filtr_click);
		lFiltrClick.setOnClickListener(this);

		lTariffeShow = (LinearLayout)findViewById(R.id.layout_tariffe_show);
		lTariffeClick = (LinearLayout)findViewById(R.id.layout_tariffe_click);
		lTariffeClick.setOnClickListener(this);

		mScrollView = (ScrollView)findViewById(R.id.scrollview);
		
		mAppStore = (RelativeLayout)findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);

		mWebsite = (RelativeLayout)findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);

		mLinkInfo = (RelativeLayout)findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);


	}
	
	@Override
	public void onBackPressed() {
		// Returns to the map only when the page was opened from the main screen and list now
		// differs from the copy taken in onCreate; otherwise the page just closes.
		if (fromMain && !compareLists(list, mListCompare)){
			backToMap();
		}else finish();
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

	/**
	 * Picks the arrow image from the parity of count: 0 or 2 give arrow_down, and 1 or 3 give
	 * arrow_up. A negative odd count gives -1 from %, which matches neither branch, so the image
	 * is left as it was.
	 */
	public void setClick(int count , ImageButton mArrow){
		if (count%2==0){
			mArrow.setImageResource(R.drawable.arrow_down);
		}else if (count%2==1){
			mArrow.setImageResource(R.drawable.arrow_up);				
		}
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		
		case R.id.app_in_appstore:
		{
			Localytics.tagEvent("Provider AppStore Opened",values);
			
			// The market: scheme needs an app that handles it. If none does,
			// ActivityNotFoundException is caught and the same package id is opened as a web page
			// instead.
			Uri uri = Uri.parse("market://details?id=" + getString(R.string.apptaxi_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.apptaxi_appstore))));
			}
			
		}
		break;
		case R.id.provider_www:
		{
			Localytics.tagEvent("Provider WebPage Opened",values);
			DataStatic.openWebURL(this, getResources().getString(R.string.www_apptaxi));

		}
		break;
		case R.id.link_info:
		{
			Intent i = new Intent(this, InfoActivity.class);
			i.putExtra("id",1400);
			startActivityForResult(i,231);
		}
		break;
		
		case R.id.layout_filtr_click:
		{
			// The header row and the arrow button run the same steps, so a tap on either one
			// advances the same counter.
			countFiltri = countFiltri + 1;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
		}
		break;
		case R.id.button_arrow_filtri:
		{
			countFiltri = countFiltri + 1;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
		}
		break;
		case R.id.layout_tariffe_click:
		{
			// The fare list is built and the cost event tagged only on the first opening; later
			// taps only toggle the panel.
			if (isFirstShowTariffe){
				createListView();
				Localytics.tagEvent("Provider Cost Opened",values);
				isFirstShowTariffe = false;
			}

			countTariffe = countTariffe + 1;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);

		}
		break;
		case R.id.button_arrow_tariffe:
		{
			if (isFirstShowTariffe){
				createListView();
				Localytics.tagEvent("Provider Cost Opened",values);
				isFirstShowTariffe = false;
			}

			countTariffe = countTariffe + 1;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
		}
		break;
		default:
			break;
		}
	}
	
	private void createListView(){
	}


	@Override
	protected void setCheckBoxes() {
	}

}
