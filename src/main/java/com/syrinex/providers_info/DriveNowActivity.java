/*
 * Shows the DriveNow provider page, with phone and website links, an info link, an expandable
 * filter panel of checkboxes and an expandable tariff list. Filter state lives in the inherited
 * integer list loaded through Serialize. Each checkbox click hands a code to checkBoxUpdate, and
 * opening the filter panel rebuilds every checkbox from that list through setCheckBoxes. Entries
 * copied into mListCompare in onCreate let onBackPressed tell whether filters changed when the
 * page was opened from the main screen. The tariff list is built on the first tap of its header,
 * and every analytics event carries the same provider map.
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
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class DriveNowActivity extends ProviderElement implements View.OnClickListener {

	/**
	 * Attributes sent with each Localytics event. The provider entry is put here in onCreate,
	 * before any event is tagged.
	 */
	private Map<String, String> values = new HashMap<>();

	public DriveNowActivity() {
		// Passes the icon, the display name and 1400 to ProviderElement. The filter codes used in
		// onClick are 1400 plus a small offset, for example 1410 for the first car box.
		super(R.drawable.icon_drivenow, "DriveNow", 1400);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_drivenow);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);		
		
		// Without extras the flags keep their inherited values. When opened from the main screen
		// the switcher is forced on, whatever isSel held.
		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain) isSwitcherSelected = true;
		}
		// mListCompare receives the loaded entries so that onBackPressed can later compare them
		// with the list as edited on this page.
		list = Serialize.loadArray(this);
		mListCompare.addAll(list);
		// setIDs must bind the views here, because the click handlers and onBackPressed read the
		// checkbox fields it assigns.
		setIDs();
		values.put("Provider", "Drivenow");

		// Tags the page-open event with the provider attribute added just above.
		Localytics.tagEvent("Provider Page Opened", values);

		setDefaultVisibleFilters();
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	// Method that doing inicialization
	public void setIDs() {
		// Boxes 1 to 9 are car models and 10 to 13 are map layers. onClick, onBackPressed and
		// setCheckBoxes all rely on this numbering.
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_Mini_cars);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_Mini_Cabrio_cars);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_Mini_Clubman_cars);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_Mini_Countryman_cars);
		mCheckBox5 = (CheckBox) findViewById(R.id.checkBox_Mini_New_cars);
		mCheckBox6 = (CheckBox) findViewById(R.id.checkBox_BMW_1er_cars);
		mCheckBox7 = (CheckBox) findViewById(R.id.checkBox_BMW_Activee_cars);
		mCheckBox8 = (CheckBox) findViewById(R.id.checkBox_BMW_X1_cars);
		mCheckBox9 = (CheckBox) findViewById(R.id.checkBox_BMW_I3_cars);

		mCheckBox10 = (CheckBox) findViewById(R.id.checkBox_sPoints);
		mCheckBox11 = (CheckBox) findViewById(R.id.checkBox_GasStation);
		mCheckBox12 = (CheckBox) findViewById(R.id.checkBox_homeArea);
		mCheckBox13 = (CheckBox) findViewById(R.id.checkBox_parkspots);

		// Every box shares this activity as its listener, so onClick dispatches on the view id.
		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);
		mCheckBox5.setOnClickListener(this);
		mCheckBox6.setOnClickListener(this);
		mCheckBox7.setOnClickListener(this);
		mCheckBox8.setOnClickListener(this);
		mCheckBox9.setOnClickListener(this);
		mCheckBox10.setOnClickListener(this);
		mCheckBox11.setOnClickListener(this);
		mCheckBox12.setOnClickListener(this);
		mCheckBox13.setOnClickListener(this);
		// Both the arrow buttons and the wider header layouts toggle their panels, and onClick
		// handles each pair the same way.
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
		mLinkInfo = (RelativeLayout)findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);
	}

	// Methods for doing something after pressing "Back"
	@Override
	public void onBackPressed() {
		// Opened from the main screen with a filter list that no longer matches mListCompare,
		// backToMap handles leaving and finish is not called here.
		if (fromMain && !compareLists(list,mListCompare)) backToMap();			
		else{
			// Only the nine car-model boxes are tested. With all of them unchecked, removeAllItems
			// runs before closing, even if layer boxes 10 to 13 are checked.
			if ((!mCheckBox1.isChecked() && !mCheckBox2.isChecked()
					&& !mCheckBox3.isChecked() && !mCheckBox4.isChecked() && !mCheckBox5.isChecked()
					&& !mCheckBox6.isChecked() && !mCheckBox7.isChecked()
					&& !mCheckBox8.isChecked() && !mCheckBox9.isChecked()))
				removeAllItems();
			finish();
		}
	}

	// Methods for creating menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the back-to-map menu, and returning true makes it shown.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	// Method for doing something after clicking item in menu
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * Picks the arrow image from the parity of the click count: 2 clicks gives the down arrow and
	 * 3 gives the up arrow.
	 */
	public void setClick(int count, ImageButton mArrow) {
		if (count % 2 == 0) { // if number of clicks is even
			mArrow.setImageResource(R.drawable.arrow_down);
		} else if (count % 2 == 1) { // if number of clicks is odd
			mArrow.setImageResource(R.drawable.arrow_up);
		}
	}

	@Override
	public void onClick(View mView) {
		switch (mView.getId()) {
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			DataStatic.openWebURL(this,
					getResources().getString(R.string.www_drivenow));
			break;

		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(this, getResources().getString(R.string.drivenow_number));
			break;
			
		case R.id.link_info:
			Intent i = new Intent(this, InfoActivity.class);
			// InfoActivity gets the same 1400 passed to the superclass, and 231 is the request
			// code for any result callback.
			i.putExtra("id", 1400);		
			startActivityForResult(i, 231);
			break;

		case R.id.layout_filtr_click:
			// The counter only grows. setLayout receives the new count with the panel and both
			// arrows, then setCheckBoxes resyncs every box from the list.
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

			// createListView appends six sections and reads them back by index 0 to 5, so this
			// flag limits it to one run. The cost event is likewise tagged only on the first open.
			if (isFirstShowTariffe) {
				createListView();
				Localytics.tagEvent("Provider Cost Opened", values);
				isFirstShowTariffe = false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
		case R.id.button_arrow_tariffe:
			if (isFirstShowTariffe) {
				createListView();
				Localytics.tagEvent("Provider Cost Opened", values);
				isFirstShowTariffe = false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;

		case R.id.checkBox_sPoints:
			// A CheckBox toggles before its click listener runs, so isChecked holds the new state
			// and the event is tagged only when the layer is switched on.
			if (mCheckBox10.isChecked()) {
				Localytics.tagEvent("Show Subscription Point", values);
			}
			checkBoxUpdate(mCheckBox10, 1402, this);
			break;

		case R.id.checkBox_GasStation:
			if (mCheckBox11.isChecked()) {
				Localytics.tagEvent("Show Gas Station", values);
			}
			// One gas-station box drives two codes, 1401 and 1404. setCheckBoxes checks this box
			// if either code is present.
			checkBoxUpdate(mCheckBox11, 1401, this);
			checkBoxUpdate(mCheckBox11, 1404, this);
			break;

		case R.id.checkBox_homeArea:
			if (mCheckBox12.isChecked()) {
				Localytics.tagEvent("Show Home Area", values);
			}
			checkBoxUpdate(mCheckBox12, 1405, this);
			break;

		case R.id.checkBox_parkspots:
			if (mCheckBox13.isChecked()) {
				Localytics.tagEvent("Show Park Spots", values);
			}
			checkBoxUpdate(mCheckBox13, 1403, this);
			break;

		case R.id.checkBox_Mini_cars:
			// Car-model codes run from 1410 to 1490 in steps of 10, matching id + 10 to id + 90 in
			// setCheckBoxes.
			checkBoxUpdate(mCheckBox1, 1410, this);
			break;

		case R.id.checkBox_Mini_Cabrio_cars:
			checkBoxUpdate(mCheckBox2, 1420, this);
			break;

		case R.id.checkBox_Mini_Clubman_cars:
			checkBoxUpdate(mCheckBox3, 1430, this);
			break;

		case R.id.checkBox_Mini_Countryman_cars:
			checkBoxUpdate(mCheckBox4, 1440, this);
			break;

		case R.id.checkBox_Mini_New_cars:
			checkBoxUpdate(mCheckBox5, 1450, this);
			break;

		case R.id.checkBox_BMW_1er_cars:
			checkBoxUpdate(mCheckBox6, 1460, this);
			break;
		case R.id.checkBox_BMW_Activee_cars:
			checkBoxUpdate(mCheckBox7, 1470, this);
			break;
		case R.id.checkBox_BMW_X1_cars:
			checkBoxUpdate(mCheckBox8, 1480, this);
			break;
		case R.id.checkBox_BMW_I3_cars:
			checkBoxUpdate(mCheckBox9, 1490, this);
			break;
		}
	}

	/**
	 * Fills six price sections and binds them to the nested tariff list. Sections 0 and 3 hold one
	 * row each, sections 1 and 2 hold five, and sections 4 and 5 hold six. The index lookups
	 * assume section was empty when this method began.
	 */
	private void createListView() {
		section.add(new LinkedList<Map<String, String>>());
		section.get(0).add(
				createItem(getString(R.string.tEvai_isc1), 
						String.format(Locale.getDefault(), "%.2f", 50.0)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(1).add(
				createItem(getString(R.string.fee_hourly),
						String.format(Locale.getDefault(), "%.2f", 5.00)));
		section.get(1).add(
				createItem(getString(R.string.fee_24_hour),
						String.format(Locale.getDefault(), "%.2f", 60.00)));
		section.get(1).add(
				createItem(getString(R.string.tEvai_ele3),
						String.format(Locale.getDefault(), "%.2f", 2.50)));
		// Rows with no amount show the desc_none string instead of a formatted number.
		section.get(1).add(
				createItem(getString(R.string.tEvai_ele4),
						getString(R.string.desc_none)));
		section.get(1).add(
				createItem(getString(R.string.tEvai_ele5),
						String.format(Locale.getDefault(), "%.2f", 15.00)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(2).add(
				createItem(getString(R.string.fee_hourly),
						String.format(Locale.getDefault(), "%.2f", 2.40)));
		section.get(2).add(
				createItem(getString(R.string.fee_24_hour),
						String.format(Locale.getDefault(), "%.2f", 28.80)));
		section.get(2).add(
				createItem(getString(R.string.tEvai_ele3),
						String.format(Locale.getDefault(), "%.2f", 1.20)));
		section.get(2).add(
				createItem(getString(R.string.tEvai_ele4),
						String.format(Locale.getDefault(), "%.2f", 0.48)));
		section.get(2).add(
				createItem(getString(R.string.tEvai_ele5),
						String.format(Locale.getDefault(), "%.2f", 15.00)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(3).add(
				createItem(getString(R.string.tEvai_isc1),
						getString(R.string.desc_none)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(4).add(
				createItem(getString(R.string.fee_hourly),
						String.format(Locale.getDefault(), "%.2f", 5.00)));
		section.get(4).add(
				createItem(getString(R.string.fee_24_hour),
						String.format(Locale.getDefault(), "%.2f", 60.00)));
		section.get(4).add(
				createItem(getString(R.string.tEvai_ele3),
						String.format(Locale.getDefault(), "%.2f", 2.50)));
		section.get(4).add(
				createItem(getString(R.string.tEvai_ele4),
						getString(R.string.desc_none)));
		section.get(4).add(
				createItem(getString(R.string.tEvai_ele5),
						String.format(Locale.getDefault(), "%.2f", 15.00)));
		section.get(4).add(
				createItem(getString(R.string.tEvai_ele6),
						String.format(Locale.getDefault(), "%.2f", 5.00)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(5).add(
				createItem(getString(R.string.fee_hourly),
						String.format(Locale.getDefault(), "%.2f", 2.40)));
		section.get(5).add(
				createItem(getString(R.string.fee_24_hour),
						String.format(Locale.getDefault(), "%.2f", 28.80)));
		section.get(5).add(
				createItem(getString(R.string.tEvai_ele3),
						String.format(Locale.getDefault(), "%.2f", 1.20)));
		section.get(5).add(
				createItem(getString(R.string.tEvai_ele4),
						String.format(Locale.getDefault(), "%.2f", 0.48)));
		section.get(5).add(
				createItem(getString(R.string.tEvai_ele5),
						String.format(Locale.getDefault(), "%.2f", 15.00)));
		section.get(5).add(
				createItem(getString(R.string.tEvai_ele6),
						String.format(Locale.getDefault(), "%.2f", 5.00)));

		// Sections are added in order 0 to 5. Each SimpleAdapter maps the title and caption keys
		// of its row maps onto the two text views of row_tariffe_list.
		TariffeListAdapter adapter = new TariffeListAdapter(this);

		adapter.addSection(getString(R.string.desc_tariffa_gold) + "\n"
				+ getString(R.string.desc_iscrizione), new SimpleAdapter(this,
				section.get(0), R.layout.row_tariffe_list, new String[] {
						"title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_eletrici_evai),
				new SimpleAdapter(this, section.get(1),
						R.layout.row_tariffe_list, new String[] { "title",
								"caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_endotermici),
				new SimpleAdapter(this, section.get(2),
						R.layout.row_tariffe_list, new String[] { "title",
								"caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_tariffa_silver) + "\n"
				+ getString(R.string.desc_iscrizione), new SimpleAdapter(this,
						section.get(3), R.layout.row_tariffe_list, new String[] {
								"title", "caption" }, new int[] {
								R.id.list_complex_title, R.id.list_complex_caption }));
		// The appended space makes this title a different string from the earlier electric section
		// title. The next section does the same with the earlier endothermic title.
		adapter.addSection(getString(R.string.desc_eletrici_evai) + " " ,
				new SimpleAdapter(this, section.get(4),
						R.layout.row_tariffe_list, new String[] { "title",
								"caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_endotermici) + " ",
				new SimpleAdapter(this, section.get(5),
						R.layout.row_tariffe_list, new String[] { "title",
								"caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));

		LinearLayout linLayScroolView = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);

		// The list view is looked up inside its container layout rather than the whole activity.
		NestedListView listView = (NestedListView) linLayScroolView
				.findViewById(R.id.tariffe_list_view);
		listView.setAdapter(adapter);
	}

	// Method for selecting types of rented cars
	protected void setCheckBoxes() {
		// Setting all checkboxes to false
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		mCheckBox5.setChecked(false);
		mCheckBox6.setChecked(false);
		mCheckBox7.setChecked(false);
		mCheckBox8.setChecked(false);
		mCheckBox9.setChecked(false);
		mCheckBox10.setChecked(false);
		mCheckBox11.setChecked(false);
		mCheckBox12.setChecked(false);
		mCheckBox13.setChecked(false);

		// if list contains something checkbox for that type is true
		for (int i = 0; i < list.size(); i++) {
			// Because every box was cleared first, a box ends up checked only if the list holds
			// its code. An entry equal to id + 30 checks the third car box, and id + 1 or id + 4
			// both check the gas-station box. Entries that match no offset leave every box
			// unchecked.
			if (list.get(i) == id + 10) {
				mCheckBox1.setChecked(true);
			} else if (list.get(i) == id + 20) {
				mCheckBox2.setChecked(true);
			} else if (list.get(i) == id + 30) {
				mCheckBox3.setChecked(true);
			} else if (list.get(i) == id + 40) {
				mCheckBox4.setChecked(true);
			} else if (list.get(i) == id + 50) {
				mCheckBox5.setChecked(true);
			} else if (list.get(i) == id + 60) {
				mCheckBox6.setChecked(true);
			} else if (list.get(i) == id + 70) {
				mCheckBox7.setChecked(true);
			} else if (list.get(i) == id + 80) {
				mCheckBox8.setChecked(true);
			} else if (list.get(i) == id + 90) {
				mCheckBox9.setChecked(true);
			} else if (list.get(i) == id + 2) {
				mCheckBox10.setChecked(true);
			} else if (list.get(i) == id + 1) {
				mCheckBox11.setChecked(true);
			} else if (list.get(i) == id + 5) {
				mCheckBox12.setChecked(true);
			} else if (list.get(i) == id + 3) {
				mCheckBox13.setChecked(true);
			} else if (list.get(i) == id + 4) {
				mCheckBox11.setChecked(true);
			}
		}
	}

}
