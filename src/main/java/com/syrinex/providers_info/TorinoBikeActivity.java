/*
 * Shows the Turin bike-sharing provider page. Besides the store, website and info links, it offers
 * a phone link and two checkboxes, one for bikes and one for subscription points. onCreate reads
 * the launch extras before calling setIDs, because setIDs disables both checkboxes when
 * isSwitcherSelected is false; it then loads the saved ID list and keeps a copy for onBackPressed.
 * Checkbox taps go through checkBoxUpdate, while setCheckBoxes rebuilds the ticks from list each
 * time the filter panel is toggled. createListView builds the sectioned fare list on the panel's
 * first opening only.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.syrinex.R;
import com.syrinex.activities.InfoActivity;
import com.syrinex.adapters.SimpleAdapter;
import com.syrinex.adapters.TariffeListAdapter;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class TorinoBikeActivity extends ProviderElement implements View.OnClickListener {
	
	/**
	 * Analytics attributes. onCreate fills the "Provider" entry before any click is possible, so
	 * every event tagged from onClick carries it.
	 */
	private Map<String,String> values = new HashMap<String,String>();

	public TorinoBikeActivity() {
		super(R.drawable.icon_torinobike, "[TO]BIKE", 1200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_torinobike);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		if (getIntent().getExtras()!= null){
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			// Forcing isSwitcherSelected to true here keeps both checkboxes enabled when setIDs
			// runs.
			if (fromMain) isSwitcherSelected = true;
		}

		// Must come after the extras are read, because it checks isSwitcherSelected to decide
		// whether the checkboxes can be toggled.
		setIDs();

		list = Serialize.loadArray(this);
		// Copies the loaded entries so that onBackPressed can tell whether list was changed on
		// this page.
		mListCompare.addAll(list);
		
		values.put("Provider", "Turin Bikesharing");
		Localytics.tagEvent("Provider Page Opened",values);
		
		setDefaultVisibleFilters();

	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// After changes made during a main-screen launch, the page returns to the map. Otherwise,
		// leaving with neither box ticked calls removeAllItems before finishing.
		if (fromMain && !compareLists(list, mListCompare)){
			backToMap();
		}else {
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked()){
				removeAllItems();
			}
			finish();
		}
	}

	public void setIDs(){

		mCheckBox1 = (CheckBox)findViewById(R.id.checkBox_bikes);
		mCheckBox2 = (CheckBox)findViewById(R.id.checkBox_sPoints);
		mCheckBox1.setOnClickListener(this);

		mCheckBox2.setOnClickListener(this);
		// Without the switcher selected, the user cannot toggle either box.
		if (!isSwitcherSelected)
		{
			mCheckBox1.setEnabled(false);
			mCheckBox2.setEnabled(false);
		}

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

		mPhone = (RelativeLayout)findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);

		mWebsite = (RelativeLayout)findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);

		mLinkInfo = (RelativeLayout)findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);

		mAppStore = (RelativeLayout)findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()){
		
		case R.id.app_in_appstore:
		{
			Localytics.tagEvent("Provider AppStore Opened",values);
			
			// The market: scheme needs an app that handles it. If none does,
			// ActivityNotFoundException is caught and the same package id is opened as a Play
			// Store web page instead.
			Uri uri = Uri.parse("market://details?id=" + getString(R.string.torinoBike_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.torinoBike_appstore))));
			}
			
		}
		break;
		
		case R.id.provider_www:
		{
			Localytics.tagEvent("Provider WebPage Opened",values);
			DataStatic.openWebURL(this, getResources().getString(R.string.www_torinobike));

		}
		break;

		case R.id.provider_number:
		{
			Localytics.tagEvent("Provider Phone Opened",values);
			DataStatic.call(this, getResources().getString(R.string.torinobike_number));
		}
		break;

		case R.id.link_info:
		{
			Intent i = new Intent(this, InfoActivity.class);
			i.putExtra("id",1200);
			startActivityForResult(i,231);
		}
		break;
		
		case R.id.layout_filtr_click:
		{
			// The header row and the arrow button run the same steps, so a tap on either one
			// advances the same counter and then refreshes the checkboxes.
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

		case R.id.checkBox_bikes:
		{
			checkBoxUpdate(mCheckBox1, 1200, this);
		}
		break;

		case R.id.checkBox_sPoints:
		{
			// A CheckBox has already flipped its state when its click listener runs, so the event
			// is tagged only when the box is being ticked, not unticked.
			if(mCheckBox2.isChecked())
				Localytics.tagEvent("Show Subscription Point", values);
			// Each box is tied to its own ID, 1200 for bikes and 1202 for subscription points, and
			// checkBoxUpdate is given the box whose state it reads.
			checkBoxUpdate(mCheckBox2, 1202, this);
		}
		break;

		default:
			break;

		}
	}

	/**
	 * Fills eight sections, each a LinkedList of row maps from createItem. It then wraps each
	 * section in a SimpleAdapter that maps the "title" and "caption" keys onto the row's two text
	 * views, and registers it under a header in one TariffeListAdapter. The method writes to
	 * indices 0 to 7 of section, so section must start empty; the isFirstShowTariffe guard in
	 * onClick keeps it to a single call. Inside this method, the local NestedListView named list
	 * hides the inherited list field.
	 */
	private void createListView(){

		//inserisco i valori da stampare nella lista, ciascuna lista è una sezione

		//lista 1
		section.add(new LinkedList<HashMap<String,String>>());
		// Amounts are formatted to two decimals in the device locale: 8.0 becomes "8.00" under an
		// English locale and "8,00" under an Italian one.
		section.get(0).add(createItem(getString(R.string.fee_one_shot),
				String.format(Locale.getDefault(),"%.2f",8.0)));

		//lista 2
		section.add(new LinkedList<HashMap<String,String>>());
		section.get(1).add(createItem(getString(R.string.tTorinoBike_pan1),
				getString(R.string.desc_none)));

		//lista 3
		section.add(new LinkedList<HashMap<String,String>>());
		section.get(2).add(createItem(getString(R.string.fee_one_shot),
				String.format(Locale.getDefault(),"%.2f",13.0)));

		//lista 4
		section.add(new LinkedList<HashMap<String,String>>());
		section.get(3).add(createItem(getString(R.string.tTorinoBike_pan2),
				getString(R.string.desc_none)));

		//lista 5
		section.add(new LinkedList<HashMap<String,String>>());
		// A section can hold several rows; this one gets two, the daily fee and the weekly fee.
		section.get(4).add(createItem(getString(R.string.fee_daily_sub),
				String.format(Locale.getDefault(),"%.2f",5.0)));
		section.get(4).add(createItem(getString(R.string.fee_weekly_sub),
				String.format(Locale.getDefault(),"%.2f",8.0)));

		//lista 6
		section.add(new LinkedList<HashMap<String,String>>());
		section.get(5).add(createItem(getString(R.string.tTorinoBike_pan3),
				getString(R.string.desc_none)));
		section.get(5).add(createItem(getString(R.string.tTorinoBike_pan4),
				String.format(Locale.getDefault(),"%.2f",1.0)));
		section.get(5).add(createItem(getString(R.string.tTorinoBike_pan5),
				String.format(Locale.getDefault(),"%.2f",2.0)));
		section.get(5).add(createItem(getString(R.string.tTorinoBike_pan6),
				String.format(Locale.getDefault(),"%.2f",3.0)));

		//lista 7
		section.add(new LinkedList<HashMap<String,String>>());
		section.get(6).add(createItem(getString(R.string.fee_annual_sub),
				String.format(Locale.getDefault(),"%.2f",25.0)));

		//lista 8
		section.add(new LinkedList<HashMap<String,String>>());
		section.get(7).add(createItem(getString(R.string.tTorinoBike_pan3),
				getString(R.string.desc_none)));
		section.get(7).add(createItem(getString(R.string.tTorinoBike_pan4),
				String.format(Locale.getDefault(),"%.2f",0.8)));
		section.get(7).add(createItem(getString(R.string.tTorinoBike_pan5),
				String.format(Locale.getDefault(),"%.2f",1.5)));
		section.get(7).add(createItem(getString(R.string.tTorinoBike_pan6),
				String.format(Locale.getDefault(),"%.2f",2.0)));

		//megaAdapter

		TariffeListAdapter adapter = new TariffeListAdapter(this);

		//sezione per tariffe, devo farlo per ogni lista
		//aggiungo l'adapter all'  M E G A  adapter coi titoli
		adapter.addSection(getString(R.string.desc_torinoBike_1), new SimpleAdapter(this, section.get(0),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
		adapter.addSection(getString(R.string.desc_torinoBike_2), new SimpleAdapter(this, section.get(1),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));

		adapter.addSection(getString(R.string.desc_torinoBike_3),new SimpleAdapter(this, section.get(2),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
		// The trailing spaces make each repeat of the desc_torinoBike_2 header a different string:
		// one, two and three spaces for the sections at indices 3, 5 and 7.
		adapter.addSection(getString(R.string.desc_torinoBike_2)+" ", new SimpleAdapter(this, section.get(3),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));

		adapter.addSection(getString(R.string.desc_torinoBike_4),new SimpleAdapter(this, section.get(4),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
		adapter.addSection(getString(R.string.desc_torinoBike_2)+"  ", new SimpleAdapter(this, section.get(5),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));

		adapter.addSection(getString(R.string.desc_torinoBike_5),new SimpleAdapter(this, section.get(6),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
		adapter.addSection(getString(R.string.desc_torinoBike_2)+"   ", new SimpleAdapter(this, section.get(7),
				R.layout.row_tariffe_list,
				new String[]{"title","caption"},
				new int[]{R.id.list_complex_title, R.id.list_complex_caption}));

		//recupero il layout che fa da contenitore per la lista
		LinearLayout ly = (LinearLayout)findViewById(R.id.linear_tarrife_list_view);

		//recupero la lista dal layout
		NestedListView list = (NestedListView)ly.findViewById(R.id.tariffe_list_view);
		//assegno il megaAdapter alla listView
		list.setAdapter(adapter);

	}


	/**
	 * Clears both ticks, then scans list. An entry equal to id ticks the bikes box, and one equal
	 * to id+2 ticks the subscription-point box. If id were 1200 and list held {1202, 5, 1202},
	 * only the second box would end up ticked. An empty list leaves both boxes clear, and a
	 * duplicate entry only ticks its box again.
	 */
	@Override
	protected void setCheckBoxes() {
		// Clearing first drops the ticks for IDs that are no longer in list.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		for(int i=0;i<list.size();i++){
			if (list.get(i) == id){
				mCheckBox1.setChecked(true);
			}else if (list.get(i) == id+2){
				mCheckBox2.setChecked(true);
			}		
		}

	}

}
