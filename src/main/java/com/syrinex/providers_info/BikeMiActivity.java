/*
 * Shows the BikeMi provider page: phone, website and info links, a collapsible filter panel with
 * two map-layer checkboxes, and a tariff list built on first use. onCreate reads the launch
 * extras, binds the views through setIDs, loads the saved selection into list and copies it into
 * mListCompare. Checkbox taps go through checkBoxUpdate with codes derived from the inherited id,
 * and setCheckBoxes turns list back into checkbox states. On back, the copy taken at open is
 * compared with list to choose between backToMap and finish. Each Localytics event is tagged with
 * the same one-entry values map.
 */
package com.syrinex.providers_info;

import android.app.ActionBar;
import android.content.Intent;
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

public class BikeMiActivity extends ProviderElement implements View.OnClickListener {

	/**
	 * Holds a single Provider entry, filled in onCreate and passed with every Localytics event the
	 * page sends.
	 */
	private Map<String, String> values = new HashMap<String, String>();

	public BikeMiActivity() {
		// The number 500 given to the superclass is also the id extra this page sends to
		// InfoActivity.
		super(R.drawable.icon_bikemi, "BikeMi", 500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_bike_mi);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Set custom background for the home button
		ActionBarUtils.setBackgroundHomeButton(this);

		// Without extras, isSwitcherSelected and fromMain keep their inherited values; when
		// fromMain is true, isSwitcherSelected is forced to true whatever isSel says.
		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain)
				isSwitcherSelected = true;
		}

		setIDs();
		// The loaded list is copied into mListCompare right away, so that copy keeps the selection
		// as it was when the page opened while later checkbox taps act on list.
		list = Serialize.loadArray(this);
		mListCompare.addAll(list);
		mArrowFiltri = (Button) findViewById(R.id.button_arrow_filtri);
		mArrowFiltri.setOnClickListener(this);
		mArrowTariffe = (Button) findViewById(R.id.button_arrow_tariffe);
		mArrowTariffe.setOnClickListener(this);
		setDefaultVisibleFilters();

		// for Localytics
		values.put("Provider", "Bikemi");
		Localytics.tagEvent("Provider Page Opened", values);

	}

	/**
	 * Binds the two checkboxes, the filter and tariff toggles with their arrow images and panels,
	 * the scroll view and the three link rows, and routes every click to onClick.
	 */
	public void setIDs() {
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_bikes);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_sPoints);

		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);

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
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// When opened from the main screen and compareLists does not report list and mListCompare
		// as matching, backToMap runs instead of finish.
		if (fromMain && !compareLists(list, mListCompare)) { 
			backToMap();
		} else {
			// If both layer checkboxes are off, removeAllItems runs before the page closes.
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked()) {
				removeAllItems();
			}
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.provider_www:
			DataStatic.openWebURL(BikeMiActivity.this, getResources().getString(R.string.www_bikemi));
			Localytics.tagEvent("Provider WebPage Opened", values);
			break;
		case R.id.provider_number:
			DataStatic.call(BikeMiActivity.this, getResources().getString(R.string.bikemi_number));
			Localytics.tagEvent("Provider Phone Opened", values);
			break;
		case R.id.link_info:
			Intent i = new Intent(BikeMiActivity.this, InfoActivity.class);
			// InfoActivity gets the same 500 that was passed to the superclass, with request code
			// 231.
			i.putExtra("id", 500);
			startActivityForResult(i, 231);
			break;

		case R.id.layout_filtr_click:
			// The counter grows on every tap and goes to setLayout together with the panel and its
			// arrow pair; setCheckBoxes then brings the boxes in line with list.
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
			// The flag lets createListView run only once, on the first tap on either tariff
			// control. Only this path tags the cost event; the arrow button builds the list
			// without tagging it.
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
		case R.id.checkBox_bikes:
			// The bike layer uses id itself and the subscription-point layer uses id + 2, the same
			// codes setCheckBoxes matches in list.
			checkBoxUpdate(mCheckBox1, id, BikeMiActivity.this);
			break;
		case R.id.checkBox_sPoints:
			if (mCheckBox2.isChecked())
				Localytics.tagEvent("Show Subscription Point", values);
			checkBoxUpdate(mCheckBox2, id + 2, BikeMiActivity.this);
			break;

		}
	}

	/**
	 * Builds two sections of title and caption rows. It relies on section being empty beforehand
	 * so the new lists sit at indexes 0 and 1; a second call would add the same rows to those
	 * first two lists again.
	 */
	private void createListView() {
		section.add(new LinkedList<Map<String, String>>());
		section.get(0).add(
				createItem(getString(R.string.fee_daily_sub), String.format(Locale.getDefault(), "%.2f", 2.5)));
		section.get(0).add(
				createItem(getString(R.string.fee_weekly_sub), String.format(Locale.getDefault(), "%.2f", 6.0)));
		section.get(0).add(
				createItem(getString(R.string.fee_annual_sub), String.format(Locale.getDefault(), "%.2f", 36.0)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(1).add(
				createItem(getString(R.string.fee_bike_first_30min), getString(R.string.desc_none)));
		section.get(1).add(
				createItem(getString(R.string.tBikeMi_bic2), String.format(Locale.getDefault(), "%.2f", 0.5)));
		section.get(1).add(
				createItem(getString(R.string.tBikeMi_bic3), String.format(Locale.getDefault(), "%.2f", 2.0)));
		section.get(1).add(
				createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 150.0)));

		// Each section gets a header string and a SimpleAdapter that maps the title and caption
		// keys onto the two text views of row_tariffe_list.
		TariffeListAdapter adapter = new TariffeListAdapter(BikeMiActivity.this);
		adapter.addSection(
				getString(R.string.desc_iscrizione),
				new SimpleAdapter(BikeMiActivity.this, section.get(0), R.layout.row_tariffe_list,
						new String[] { "title", "caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));
		adapter.addSection(
				getString(R.string.desc_torinoBike_2),
				new SimpleAdapter(BikeMiActivity.this, section.get(1), R.layout.row_tariffe_list,
						new String[] { "title", "caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));

		LinearLayout v = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
		NestedListView list = (NestedListView) v.findViewById(R.id.tariffe_list_view);
		list.setAdapter(adapter);		
	}

	@Override
	protected void setCheckBoxes() {
		// Both boxes are cleared first, so a layer whose code is no longer in list shows as
		// unchecked.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);

		// With id 500, an entry of 500 checks the bike box, 502 checks the subscription-point box,
		// and any other value, such as 501, checks nothing.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == id) {
				mCheckBox1.setChecked(true);
			}
			else if (list.get(i) == id + 2) {
				mCheckBox2.setChecked(true);
			}
		}

	}
}
