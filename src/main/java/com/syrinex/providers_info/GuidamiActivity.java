/*
 * Shows the GuidaMi provider page with filter checkboxes, two collapsible panels (filters and
 * tariffs) and contact rows, all of which use this activity as their click listener. onCreate
 * looks up the views, loads the saved selection into list and copies it into mListCompare. onClick
 * then sends each filter checkbox to checkBoxUpdate with a fixed code, and setCheckBoxes reads
 * those same codes back from list as offsets from id. The tariff list is built only on the first
 * tariff-panel click. onBackPressed compares list with the snapshot to choose between backToMap
 * and finishing.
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
import com.syrinex.classes.Serialize;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.NestedListView;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class GuidamiActivity extends com.syrinex.classes.ProviderElement implements 
View.OnClickListener{
	/**
	 * Holds one "Provider" entry that is attached to every analytics event this page sends; it is
	 * filled in onCreate before the first event.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	
	public GuidamiActivity() {
		// The codes used in onClick (302, 310 to 350) equal 300 plus the offsets that
		// setCheckBoxes adds to id. The two therefore agree only while id holds the 300 passed
		// here.
		super(R.drawable.icon_guidami, "GuidaMi", 300);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_guidami);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// Extras are optional, and without them both flags keep their inherited values. When
		// fromMain is true, isSwitcherSelected is forced to true whatever "isSel" says.
		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain)
				isSwitcherSelected = true;
		}
		
		// Must run before any code that touches the checkboxes or panels, because those fields are
		// assigned here.
		setIDs();
		list = Serialize.loadArray(this);
		// The copy is taken right after loading, so later changes to list show up as differences
		// in onBackPressed.
		mListCompare.addAll(list);
		
		values.put("Provider", "Guidami");
		Localytics.tagEvent("Provider Page Opened", values);
		
		setDefaultVisibleFilters();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	public void setIDs() {
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_Economy);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_City);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_Flexy);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_Premium);
		mCheckBox5 = (CheckBox) findViewById(R.id.checkBox_Cargo);
		mCheckBox6 = (CheckBox) findViewById(R.id.checkBox_sPoints);

		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);
		mCheckBox5.setOnClickListener(this);
		mCheckBox6.setOnClickListener(this);
		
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
	}

	@Override
	public void onBackPressed() {
		// From the main screen, a changed selection leads to backToMap instead of finishing;
		// otherwise the page closes here.
		if (fromMain && !compareLists(list, mListCompare))
			backToMap();
		else {
			// When all six filters are off, removeAllItems runs before the activity finishes.
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked()
					&& !mCheckBox3.isChecked() && !mCheckBox4.isChecked()
					&& !mCheckBox5.isChecked() && !mCheckBox6.isChecked())
				removeAllItems();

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
		// The returned id is discarded, so every item is handled by the superclass.
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Even counts show arrow_down and odd counts show arrow_up, so 3 gives arrow_up. Because
	 * Java's % keeps the sign, a negative odd count gives -1 and leaves the image unchanged.
	 */
	public void setClick(int count, ImageButton mArrow) {
		if ((count % 2) == 0) {
			mArrow.setImageResource(R.drawable.arrow_down);
		} else if ((count % 2) == 1) {
			mArrow.setImageResource(R.drawable.arrow_up);
		}
	}

	@Override
	public void onClick(View view) {
		Uri uri;
		switch (view.getId()) {
		case R.id.button_arrow_filtri:
		case R.id.layout_filtr_click:
			// Each click bumps the counter, so its parity alternates between clicks; setLayout
			// receives it with both arrow images. The checkboxes are then refreshed from list.
			countFiltri++;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
			break;
		case R.id.button_arrow_tariffe:
		case R.id.layout_tariffe_click:
			// prima volta che viene aperto ==> crea list view
			if (isFirstShowTariffe) {
				createListView();
				Localytics.tagEvent("Provider Cost Opened", values);
				// Clearing the flag means section is filled only once and the "Provider Cost
				// Opened" event fires only on the first opening; later clicks just toggle the
				// panel.
				isFirstShowTariffe = false;
			}
			countTariffe++;
			setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
			break;
		case R.id.checkBox_sPoints:
			// A CheckBox flips its state before its click listener runs, so this tags the event
			// only when the box has just been turned on.
			if (mCheckBox6.isChecked())
			Localytics.tagEvent("Show Subscription Point", values);
			
			// Codes: 302 service points, 310 Economy, 320 City, 330 Flexy, 340 Premium, 350 Cargo;
			// setCheckBoxes maps them back through id plus 2, 10, 20, 30, 40 and 50.
			checkBoxUpdate(mCheckBox6, 302, this);
			break;
		case R.id.checkBox_Economy:
			checkBoxUpdate(mCheckBox1, 310, this);
			break;
		case R.id.checkBox_City:
			checkBoxUpdate(mCheckBox2, 320, this);
			break;
		case R.id.checkBox_Flexy:
			checkBoxUpdate(mCheckBox3, 330, this);
			break;
		case R.id.checkBox_Premium:
			checkBoxUpdate(mCheckBox4, 340, this);
			break;
		case R.id.checkBox_Cargo:
			checkBoxUpdate(mCheckBox5, 350, this);
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			
			DataStatic.call(this, getResources().getString(R.string.guidami_number));
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			
			DataStatic.openWebURL(this, getResources().getString(R.string.www_guidami));
			break;
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			
		    // Tries the Play Store app's market URI first. If no activity handles it, the catch
		    // opens the same package id as a web page.
		    uri = Uri.parse("market://details?id=" + getString(R.string.guidami_appstore));
		    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    
		    try {
		        startActivity(goToMarket);
		    } catch (ActivityNotFoundException e) {
		        startActivity(new Intent(Intent.ACTION_VIEW,
		            Uri.parse("http://play.google.com/store/apps/details?id=" + 
		            		getString(R.string.guidami_appstore))));
		    }
			break;
		case R.id.link_info:
			Intent i = new Intent(this, InfoActivity.class);
			// Passes 300 under the extra "id" and uses request code 231.
			i.putExtra("id", 300);
			startActivityForResult(i, 231);
			break;
		}
	}
	
	/**
	 * Fills section with five lists of title and caption rows and wraps each one as a titled
	 * section of a TariffeListAdapter. The section.get(0) to get(4) indices assume section starts
	 * out empty, which the isFirstShowTariffe guard in onClick keeps true.
	 */
	private void createListView() {
		section.add(new LinkedList<Map<String, String>>()); // section for listview[0]
		// Amounts are formatted with two decimals in the device locale, so 0.250 becomes "0.25"
		// under an English locale and "0,25" under an Italian one.
		section.get(0).add(createItem(getString(R.string.fee_standard_annual), String.format(Locale.getDefault(), "%.2f", 20.00)));

		section.add(new LinkedList<Map<String, String>>()); // sections for listview[1]
		section.get(1).add(createItem(getString(R.string.fee_per_hour), String.format(Locale.getDefault(), "%.2f", 5.00)));
		section.get(1).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 50.00)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_after_51km), String.format(Locale.getDefault(), "%.2f", 0.250)));
		
		section.add(new LinkedList<Map<String, String>>()); // sections for listview[2]
		section.get(2).add(createItem(getString(R.string.fee_per_hour), String.format(Locale.getDefault(), "%.2f", 7.00)));
		section.get(2).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 70.00)));
		section.get(2).add(createItem(getString(R.string.fee_per_km_after_51km), String.format(Locale.getDefault(), "%.2f", 0.250)));
		
		section.add(new LinkedList<Map<String, String>>()); // sections for listview[3]
		section.get(3).add(createItem(getString(R.string.fee_per_hour), String.format(Locale.getDefault(), "%.2f", 8.00)));
		section.get(3).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 80.00)));
		section.get(3).add(createItem(getString(R.string.fee_per_km_after_51km), String.format(Locale.getDefault(), "%.2f", 0.300)));
		
		section.add(new LinkedList<Map<String, String>>()); // sections for listview[4]
		section.get(4).add(createItem(getString(R.string.fee_per_hour), String.format(Locale.getDefault(), "%.2f", 9.00)));
		section.get(4).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 90.00)));
		section.get(4).add(createItem(getString(R.string.fee_per_km_after_51km), String.format(Locale.getDefault(), "%.2f", 0.300)));
		
		TariffeListAdapter adapter = new TariffeListAdapter(this);
		// Headers pair with sections in order: 0 subscription, 1 Economy, 2 City, 3 Premium, 4
		// Cargo.
		adapter.addSection(getString(R.string.desc_iscrizione), new SimpleAdapter(this,
				section.get(0),
				R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_guidami_Economy), new SimpleAdapter(this,
				section.get(1),
				R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_guidami_City), new SimpleAdapter(this,
				section.get(2),
				R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_guidami_Premium), new SimpleAdapter(this,
				section.get(3),
				R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_guidami_Cargo), new SimpleAdapter(this,
				section.get(4),
				R.layout.row_tariffe_list,
				new String[] { "title", "caption" }, new int[] {
						R.id.list_complex_title, R.id.list_complex_caption }));
		
		LinearLayout fatherList = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
		// This local list hides the inherited field list for the rest of the method.
		NestedListView list = (NestedListView) fatherList.findViewById(R.id.tariffe_list_view);

		list.setAdapter(adapter);
	}

	@Override
	protected void setCheckBoxes() {
		// All boxes are cleared first, so a code that is no longer in list leaves its box
		// unchecked.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		mCheckBox5.setChecked(false);
		mCheckBox6.setChecked(false);
		
		// Each entry checks at most one box. Duplicate entries are harmless, and values matching
		// none of the offsets are ignored.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == id + 10)
				mCheckBox1.setChecked(true);
			else if (list.get(i) == id + 20)
				mCheckBox2.setChecked(true);
			else if (list.get(i) == id + 30)
				mCheckBox3.setChecked(true);
			else if (list.get(i) == id + 40)
				mCheckBox4.setChecked(true);
			else if (list.get(i) == id + 50)
				mCheckBox5.setChecked(true);
			else if (list.get(i) == id + 2)
				mCheckBox6.setChecked(true);
		}
	}

}
