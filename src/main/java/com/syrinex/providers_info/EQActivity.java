/*
 * Shows one provider's info page, with contact rows, a collapsible filter section holding two
 * checkboxes and a collapsible tariff list, all wired to this activity as the one click listener.
 * onCreate reads the launch extras, binds the views, then loads the saved list with
 * Serialize.loadArray and copies it into mListCompare so onBackPressed can tell whether anything
 * changed. Checkbox clicks pass the codes 700 and 702 to checkBoxUpdate, and setCheckBoxes redraws
 * both boxes from list by matching id and id + 2. The tariff list is built only once, on its first
 * expansion.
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

public class EQActivity extends ProviderElement implements View.OnClickListener{

	/**
	 * Attributes sent with every Localytics event from this page; the "Provider" entry is put in
	 * onCreate before the first event is tagged.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	
	public EQActivity() {
		// The third argument, 700, is the same code sent to InfoActivity and to checkBoxUpdate for
		// the first checkbox.
		super(R.drawable.icon_eq,"Eq Sharing", 700);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_eq);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// recover data passed from main activity
		if (getIntent().getExtras() != null){
			// Without extras both flags keep whatever values ProviderElement gives them;
			// "fromMain" defaults to false when the key is absent.
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
		}
		// Views must be bound before the filter defaults are applied, because
		// setDefaultVisibleFilters runs after this and may touch them.
		setIDs();
		
		list = Serialize.loadArray(this);
		// The snapshot is taken before any checkbox click, so it holds the list exactly as loaded
		// and is never updated afterwards.
		mListCompare.addAll(list);
		setDefaultVisibleFilters();
		
		values.put("Provider", "EQSharing");
		Localytics.tagEvent("Provider Page Opened", values);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// Only when opened from the main screen and the filter list differs from the snapshot does
		// back return to the map; otherwise the page just closes.
		if(fromMain && !compareLists(list,mListCompare)){
			backToMap();
		}
		else{
			// With both filters unchecked, removeAllItems runs before finish.
			if(!mCheckBox1.isChecked() && !mCheckBox2.isChecked())
				removeAllItems();
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_back_to_map, menu);
	    return true;
	}

	/**
	 * Called once from onCreate; every clickable row, arrow, header and checkbox gets this
	 * activity as its listener, and onClick tells them apart by view id.
	 */
	public void setIDs() {

		mPhone = (RelativeLayout) findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);

		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_freeduck);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_sPoints);
		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);

		mScrollView = (ScrollView) findViewById(R.id.scrollview);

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
		
		mLoginButton = (Button) findViewById(R.id.button_login); 
		mLoginButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_login:
			// Login is not offered for this provider, so the button only shows a short message.
			Toast.makeText(this, getString(R.string.login_not_available), Toast.LENGTH_SHORT).show();
			break;
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			// The market scheme opens the store app; if no activity handles it, the catch block
			// opens the same app page on the Play Store web site instead.
			Uri uri = Uri.parse("market://details?id=" + getString(R.string.eq_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ getString(R.string.eq_appstore))));
			}
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			DataStatic.openWebURL(this, getString(R.string.eq_url));
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(this, getString(R.string.eq_number));
			break;
		case R.id.link_info:
			// Passes the provider code 700 so InfoActivity knows which provider to describe; 231
			// is the request code for the result.
			Intent i = new Intent (this, InfoActivity.class);
			i.putExtra("id", 700);
			startActivityForResult(i, 231);
			break;
		case R.id.layout_filtr_click:
			// Header and arrow clicks share this logic: the counter is incremented and handed to
			// setLayout with the section and its two arrows, and setCheckBoxes then redraws the
			// boxes from list so they match the current selection.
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
			// The flag makes the list build and the "Provider Cost Opened" event happen once per
			// activity, which also stops createListView from appending a second set of sections.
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
			// The checkbox has already toggled when onClick runs, so the event is logged only when
			// the box is turned on.
			if(mCheckBox2.isChecked())
				Localytics.tagEvent("Show Subscription Point", values);
			checkBoxUpdate(mCheckBox2, 702, this);
			break;
		case R.id.checkBox_freeduck:
			checkBoxUpdate(mCheckBox1, 700, this);
			break;
		}
	}

	/** builds the tariff list **/
	private void createListView() {

		// Indices 0 and 1 hold this page's rows only because section starts empty and this method
		// runs just once.
		section.add((LinkedList<Map<String, String>>) new LinkedList());
		// Each value is formatted with two decimals in the device locale, so 5.0 shows as "5.00"
		// in English and "5,00" in Italian.
		section.get(0).add(createItem(getString(R.string.fee_weekly_sub), String.format(Locale.getDefault(), "%.2f", 5.0)));
		section.get(0).add(createItem(getString(R.string.fee_annual_sub), String.format(Locale.getDefault(), "%.2f", 10.0)));

		section.add((LinkedList<Map<String, String>>) new LinkedList());
		section.get(1).add(createItem(getString(R.string.tEQs_1), String.format(Locale.getDefault(), "%.2f", 1.95)));
		section.get(1).add(createItem(getString(R.string.tEQs_2), String.format(Locale.getDefault(), "%.2f", 0.65)));
		section.get(1).add(createItem(getString(R.string.tEQs_3), String.format(Locale.getDefault(), "%.2f", 20.00)));

		// Each section gets its own SimpleAdapter that maps the "title" and "caption" keys of
		// every row map to the two text views of row_tariffe_list.
		TariffeListAdapter adapter = new TariffeListAdapter(this);
		adapter.addSection(getString(R.string.desc_iscrizione), new SimpleAdapter(this, section.get(0),
				R.layout.row_tariffe_list, new String[] {"title", "caption"}, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.tEQs_cars), new SimpleAdapter(this, section.get(1),
				R.layout.row_tariffe_list, new String[] {"title", "caption"}, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		LinearLayout lView = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
		NestedListView list = (NestedListView) lView.findViewById(R.id.tariffe_list_view);
		list.setAdapter(adapter);
		

	}

	// ---- update checkboxes ----------------------

	@Override
	protected void setCheckBoxes() {

		// Both boxes are cleared first so a code no longer in list leaves its box unchecked.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);

		// A list holding 700 and 702, with id equal to 700, checks both boxes; any other value is
		// ignored.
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
