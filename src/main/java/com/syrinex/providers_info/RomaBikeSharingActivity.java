/*
 * Shows the Rome bike-sharing provider page with two filter checkboxes, collapsible filter and
 * tariff panels, and phone, web and info rows handled in onClick. It follows the same lifecycle as
 * the other provider pages: views are bound, the saved selection is loaded and copied for
 * comparison on back, and an analytics event is tagged. Filter codes sent to checkBoxUpdate are
 * read back in setCheckBoxes as id and id plus 2. The two-section tariff list is built only on the
 * first tariff-panel click.
 */
package com.syrinex.providers_info;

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
import com.syrinex.classes.Serialize;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class RomaBikeSharingActivity extends com.syrinex.classes.ProviderElement implements 
View.OnClickListener{
	private Map<String, String> values = new HashMap<String, String>();
	
	
	public RomaBikeSharingActivity() {
		// The bikes filter uses id itself and the service-points filter uses 1002. The latter
		// matches setCheckBoxes' id + 2 only while id is the 1000 passed here.
		super(R.drawable.icon_romabike, "RomaBike", 1000);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_roma_bikesharing);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// Without extras both flags keep their inherited values; fromMain forces
		// isSwitcherSelected to true.
		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain)
				isSwitcherSelected = true;
		}
		
		setIDs();
		list = Serialize.loadArray(this);
		// The snapshot lets onBackPressed detect whether this page changed the selection.
		mListCompare.addAll(list);
		
		values.put("Provider", "Rome Bikesharing");
		Localytics.tagEvent("Provider Page Opened", values);
		
		setDefaultVisibleFilters();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// A changed selection opened from the main screen goes to backToMap; otherwise the page
		// finishes.
		if (fromMain && !compareLists(list, mListCompare))
			backToMap();
		else {
			// removeAllItems runs only when both filters are unchecked.
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked())
				removeAllItems();

			finish(); // stop this activity
		}
	}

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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The id is ignored; the superclass handles every item.
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_arrow_filtri:
		case R.id.layout_filtr_click:
			// Each click flips the counter's parity for setLayout, then the boxes are re-read from
			// list.
			countFiltri++;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
			break;
			
		case R.id.button_arrow_tariffe:
		case R.id.layout_tariffe_click:
			// prima volta che viene aperto ==> crea list view
			if (isFirstShowTariffe) {
				// Unlike the GuidaMi page, the event is tagged before the list is built; either
				// way it fires only on the first opening.
				Localytics.tagEvent("Provider Cost Opened", values);
				
				createListView();
				isFirstShowTariffe = false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
			
		case R.id.checkBox_sPoints:
			// The box has already toggled when the listener runs, so the event fires only when it
			// turns on.
			if (mCheckBox2.isChecked())
			Localytics.tagEvent("Show Subscription Point", values);
			
			checkBoxUpdate(mCheckBox2, 1002, this);
			break;
		case R.id.checkBox_bikes:
			// Passes id rather than a literal, so this code follows whatever value the superclass
			// holds.
			checkBoxUpdate(mCheckBox1, id, this);
			break;
			
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			
			DataStatic.call(this, getResources().getString(R.string.romaBike_number));
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			
			DataStatic.openWebURL(this, getResources().getString(R.string.www_roma_bikesharing));
			break;
		case R.id.link_info:
			Intent i = new Intent(this, InfoActivity.class);
			// Passes 1000 under the extra "id" and uses request code 231.
			i.putExtra("id", 1000);
			startActivityForResult(i, 231);
			break;
		}
	}

	/**
	 * Builds two sections whose indices 0 and 1 assume section starts out empty, which the
	 * first-show flag in onClick ensures.
	 */
	private void createListView() {
		section.add(new LinkedList<Map<String, String>>()); // prima section
		section.get(0).add(createItem(getString(R.string.fee_one_shot), String.format(Locale.getDefault(), "%.2f", 5.00)));
		section.get(0).add(createItem(getString(R.string.tRomaBike_isc2), String.format(Locale.getDefault(), "%.2f", 5.00)));
		section.get(0).add(createItem(getString(R.string.fee_annual_sub), String.format(Locale.getDefault(), "%.2f", 36.00)));

		section.add(new LinkedList<Map<String, String>>()); // seconda section
		// "%.2f" pads 0.5 to "0.50", with the decimal separator taken from the device locale.
		section.get(1).add(createItem(getString(R.string.fee_bike_first_30min), String.format(Locale.getDefault(), "%.2f", 0.5)));
		section.get(1).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 34.00)));
		section.get(1).add(createItem(getString(R.string.tRomaBike_bic3), String.format(Locale.getDefault(), "%.2f", 5.00)));
		
		TariffeListAdapter adapter = new TariffeListAdapter(this);
		adapter.addSection(getString(R.string.desc_iscrizione), new SimpleAdapter(this,
				section.get(0), R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		
		// The second section's header reuses the fee_bike_first_30min string that also titles its
		// first row.
		adapter.addSection(getString(R.string.fee_bike_first_30min), new SimpleAdapter(this,
				section.get(1), R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));

		LinearLayout fatherList = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
		// The local list hides the inherited list field within this method.
		NestedListView list = (NestedListView) fatherList.findViewById(R.id.tariffe_list_view);

		list.setAdapter(adapter);
	}

	@Override
	protected void setCheckBoxes() {
		// Both boxes are reset so that codes removed from list uncheck them.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		
		// Entries equal to id check the bikes box and entries equal to id + 2 check service
		// points; any other entry is skipped.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == id) {
				mCheckBox1.setChecked(true);
			}
			else if (list.get(i) == id + 2)
				mCheckBox2.setChecked(true);
		}
	}

}
