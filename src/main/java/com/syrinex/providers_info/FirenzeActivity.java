/*
 * Shows one car-sharing provider's info page with contact links, a collapsible filter panel and a
 * collapsible fee table. onCreate reads the launch flags, binds every view in setIDs, loads the
 * saved selection list and keeps a snapshot of it for comparison when leaving. Clicks open the
 * store, website, phone or info screen, toggle the panels through parity counters, or update the
 * selection list through the two checkboxes. The fee table is built only on its first expansion,
 * and onBackPressed uses the snapshot to choose between returning to the map and simply finishing.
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

public class FirenzeActivity extends ProviderElement implements View.OnClickListener {

	/**
	 * Analytics attributes sent with every tagged event on this page; filled once in onCreate, so
	 * events fired later all carry the same provider entry.
	 */
	private Map<String, String> values = new HashMap<>();

	public FirenzeActivity() {
		super(R.drawable.icon_giraci, "Giraci", 800);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infos_firenze);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		if (getIntent().getExtras() != null) {
			// Launching from the main screen overrides whatever "isSel" said and forces the
			// switcher on.
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain)
				isSwitcherSelected = true;
		}

		// Views must be bound before setDefaultVisibleFilters runs, since the filter and checkbox
		// fields stay null until then.
		setIDs();

		list = Serialize.loadArray(this);
		// mListCompare gets the loaded elements at open time, so onBackPressed can tell whether
		// the checkboxes changed the selection list during this visit.
		mListCompare.addAll(list);
		values.put("Provider", "Florence Carsharing");
		Localytics.tagEvent("Provider Page Opened", values);

		setDefaultVisibleFilters();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	public void setIDs() {
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_PandaYpsilon);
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

		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);

		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);

		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		// Opened from the main screen with a selection that no longer matches the open-time
		// snapshot (compareLists returns false), control goes to backToMap instead of finishing
		// here.
		if (fromMain && !compareLists(list, mListCompare)) {
			backToMap();
		} else {
			// With both checkboxes cleared, removeAllItems runs before the page closes.
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked())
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);

	}

	/**
	 * The panel counter's parity picks the arrow: even shows arrow_down, odd shows arrow_up, e.g.
	 * count 3 gives 3 % 2 = 1 and arrow_up; a negative count leaves the image unchanged because
	 * its remainder is -1.
	 */
	public void setClick(int count, ImageButton mArrow) {
		if (count % 2 == 0) {
			mArrow.setImageResource(R.drawable.arrow_down);
		} else if (count % 2 == 1) {
			mArrow.setImageResource(R.drawable.arrow_up);
		}

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			Uri uri = Uri.parse("market://details?id=" + getString(R.string.giraci_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.giraci_appstore))));
			}
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			DataStatic.openWebURL(FirenzeActivity.this, getResources().getString(R.string.www_giraci));
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(FirenzeActivity.this, getResources().getString(R.string.giraci_number));
			break;
		case R.id.link_info:
			Intent i = new Intent(this, InfoActivity.class);
			// 800 matches the value this class passes to its superclass constructor.
			i.putExtra("id", 800);
			startActivityForResult(i, 231);
			break;
		case R.id.layout_filtr_click:
			// The header layout and the arrow button share countFiltri, so a click on either flips
			// the same panel state, and each click resyncs the checkboxes from the list.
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
			// The fee rows are built and the event is tagged only on the first expansion; without
			// this flag each click would append the rows to section again.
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
			if (mCheckBox2.isChecked()) {
				Localytics.tagEvent("Show Subscription Point", values);
			}
			// The subscription-point checkbox is stored under id + 2, while the vehicle checkbox
			// uses id itself; the event is tagged only when the box ends up checked.
			checkBoxUpdate(mCheckBox2, id + 2, this);
			break;
		case R.id.checkBox_PandaYpsilon:
			checkBoxUpdate(mCheckBox1, id, this);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills two row lists, enrollment fees at index 0 and usage fees at index 1, then wraps each
	 * in a SimpleAdapter that maps "title" and "caption" to the row's two text views under its own
	 * section header.
	 */
	private void createListView() {
		section.add(new LinkedList<>());
		// Amounts go through the default locale, so 2.70 shows as "2,70" under an Italian locale
		// and "2.70" under an English one.
		section.get(0).add(createItem(getString(R.string.fee_three_month_trial), String.format(Locale.getDefault(), "%.2f", 40.00)));
		section.get(0).add(createItem(getString(R.string.fee_annual_sub), String.format(Locale.getDefault(), "%.2f", 120.00)));
		section.get(0).add(createItem(getString(R.string.fee_family_member_annual), String.format(Locale.getDefault(), "%.2f", 30.00)));

		// The usage list must land at index 1 because the rows below and the second addSection
		// read section.get(1).
		section.add(new LinkedList<>());
		section.get(1).add(createItem(getString(R.string.fee_hourly_daytime),
				String.format(Locale.getDefault(), "%.2f", 2.70)));
		section.get(1).add(createItem(getString(R.string.fee_hourly_nighttime_0_7),
				String.format(Locale.getDefault(), "%.2f", 1.00)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h),
				String.format(Locale.getDefault(), "%.2f", 0.60)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h),
				String.format(Locale.getDefault(), "%.2f", 0.40)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_301km_0_24h),
				String.format(Locale.getDefault(), "%.2f", 0.35)));
		section.get(1).add(createItem(getString(R.string.fee_24_hour),
				String.format(Locale.getDefault(), "%.2f", 50.00)));
		section.get(1).add(createItem(getString(R.string.fee_48_hour),
				String.format(Locale.getDefault(), "%.2f", 90.00)));
		section.get(1).add(createItem(getString(R.string.fee_72_hour),
				String.format(Locale.getDefault(), "%.2f", 125.00)));
		section.get(1).add(createItem(getString(R.string.tFirenze_pan9),
				String.format(Locale.getDefault(), "%.2f", 0.22)));
		section.get(1).add(createItem(getString(R.string.fee_weekly_without_fuel),
				String.format(Locale.getDefault(), "%.2f", 290.00)));
		section.get(1).add(createItem(getString(R.string.fee_daily_after_7_days),
				String.format(Locale.getDefault(), "%.2f", 41.00)));

		TariffeListAdapter adapter = new TariffeListAdapter(this);

		adapter.addSection(getString(R.string.desc_iscrizione), new SimpleAdapter(this, section.get(0),
				R.layout.row_tariffe_list, new String[] { "title", "caption" },
				new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		adapter.addSection(getString(R.string.desc_panda_ypsilon), new SimpleAdapter(this, section.get(1),
				R.layout.row_tariffe_list, new String[] { "title", "caption" },
				new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		LinearLayout mLinear = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);

		NestedListView mNestedListView = (NestedListView) mLinear.findViewById(R.id.tariffe_list_view);
		// NestedListView is placed inside the page's ScrollView rather than as a standalone
		// scrolling list.
		mNestedListView.setAdapter(adapter);
	}

	@Override
	protected void setCheckBoxes() {
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == id) {
				mCheckBox1.setChecked(true);
			} else if (list.get(i) == id + 2) {
				mCheckBox2.setChecked(true);
			} else if (list.get(i) == id + 30) {
			}
		}
	}

}
