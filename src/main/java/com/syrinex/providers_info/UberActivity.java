/*
 * Shows the Uber provider page: a website link, an info link, and collapsible filter and fee
 * panels driven by ProviderElement state. There are no checkboxes or login, so setCheckBoxes and
 * createListView are empty. Expanding the fee panel only toggles it and logs its first opening.
 * onCreate loads the saved selection before binding views, and onBackPressed uses the snapshot
 * taken on opening to choose between finishing and backToMap.
 */
package com.syrinex.providers_info;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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

public class UberActivity extends ProviderElement implements View.OnClickListener{

	private Map<String, String> values = new HashMap<String, String>();
		
	public UberActivity(){
		// Icon, display name and 1900 go to ProviderElement; onClick sends the same 1900 to
		// InfoActivity.
		super(R.drawable.icon_uber, "Uber", 1900);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infos_uber);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);
		
		if(getIntent().getExtras() != null){
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain",false);
			// Opening from the main screen forces isSwitcherSelected to true whatever isSel holds.
			if(fromMain) isSwitcherSelected = true;
		}
		
		//Adding deatails to List
		list = Serialize.loadArray(this);
		// mListCompare keeps the selection as it was on opening, so onBackPressed can pass both
		// lists to compareLists.
		mListCompare.addAll(list);
		
		setIDs();

		//Localytics Provider details
		values.put("Provider", "Uber");
		Localytics.tagEvent("Provider Page Opened", values);
		
		setDefaultVisibleFilters();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}
	
	public void setIDs(){
		//FILTRI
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
	}
	
	@Override
	public void onBackPressed() {
		// With no filter boxes, no items are removed on exit. Only a page opened from the main
		// screen can go to backToMap, and only when compareLists returns false.
		if(fromMain){
			if(compareLists(list,mListCompare)){
				finish();
			}else{
				backToMap();
			}
		}else{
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
	
	/**
	 * Picks the arrow icon from the parity of a tap counter: 0, 2 and 4 show arrow_down, while 1
	 * and 3 show arrow_up. A negative odd count gives a Java remainder of -1, so neither branch
	 * runs and the image stays as it was.
	 */
	public void setClick(int count, ImageButton Arrow){
		if(count%2 == 0){
			Arrow.setImageResource(R.drawable.arrow_down);
		}else if(count%2==1){
			Arrow.setImageResource(R.drawable.arrow_up);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.provider_www:
				Localytics.tagEvent("Provider WebPage Opened", values);
				DataStatic.openWebURL(UberActivity.this, getResources().getString(R.string.www_uber));
				break;
			case R.id.link_info:
				Intent i = new Intent(this, InfoActivity.class);
				i.putExtra("id", 1900);
				startActivityForResult(i, 231);
				break;
			case R.id.layout_filtr_click:
				countFiltri++;
				setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
				// setCheckBoxes is empty in this class, so this tap only toggles the filter panel.
				setCheckBoxes();
				break;
			case R.id.button_arrow_filtri:
				countFiltri++;
				setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
				setCheckBoxes();
				break;
			case R.id.layout_tariffe_click:
				// The flag limits the createListView call and the "Provider Cost Opened" event to
				// the first expansion of the fee panel.
				if(isFirstShowTariffe){
					createListView();
					Localytics.tagEvent("Provider Cost Opened", values);
					isFirstShowTariffe = false;
				}
				countTariffe++;
				setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
				break;
			case R.id.button_arrow_tariffe:
				if(isFirstShowTariffe){
					createListView();
					Localytics.tagEvent("Provider Cost Opened", values);
					isFirstShowTariffe = false;
				}
				countTariffe++;	
				setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
				break;
		}
	}
	private void createListView(){
		
	}
	@Override
	protected void setCheckBoxes() {
		
	}
}
