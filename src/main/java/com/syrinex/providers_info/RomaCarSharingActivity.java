/*
 * Shows the info page for the Rome car sharing provider, with four map filter checkboxes, contact
 * links and two collapsible panels, one for filters and one for a tariff table. onCreate loads the
 * saved selection codes into list and copies them into mListCompare, so that back navigation can
 * tell whether anything changed. Each checkbox click passes a numeric code to checkBoxUpdate, and
 * setCheckBoxes redraws the boxes from list. The panels are driven by the click counters
 * countFiltri and countTariffe, whose parity setLayout turns into shown or hidden.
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

public class RomaCarSharingActivity extends ProviderElement implements
		View.OnClickListener {

	/**
	 * Analytics attributes sent with every Localytics event on this page; the single Provider
	 * entry is filled in onCreate.
	 */
	private Map<String, String> values = new HashMap<String, String>();

	public RomaCarSharingActivity() {
		// The 900 given here is the base for the filter codes: 910, 920, 930 and 902 in onClick
		// are 900 plus the offsets 10, 20, 30 and 2 that setCheckBoxes tests against id.
		super(R.drawable.icon_roma, "RomaCar", 900);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_roma_carsharing);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ActionBarUtils.setBackgroundHomeButton(this);

		// Without extras, both flags keep the values inherited from ProviderElement.
		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			// Coming from the main screen always forces the switcher on, whatever isSel held.
			if (fromMain) {
				isSwitcherSelected = true;
			}
		}

		// Must run before setDefaultVisibleFilters and any click handling, which work on the
		// checkbox and layout fields looked up here.
		setIDs();

		list = Serialize.loadArray(RomaCarSharingActivity.this);
		// Snapshot of the selections at entry; onBackPressed compares it with list to detect edits
		// made on this page.
		mListCompare.addAll(list);

		values.put("Provider", "Rome Carsharing");
		Localytics.tagEvent("Provider Page Opened", values);

		setDefaultVisibleFilters();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// Leaves with finish when the page was not opened from main or when the selections are
		// unchanged; otherwise backToMap runs instead.
		if (!fromMain || compareLists(list, mListCompare)) {
			if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked()
					&& !mCheckBox3.isChecked() && !mCheckBox4.isChecked()) {
				// With all four filters off, removeAllItems runs before the page closes.
				removeAllItems();
			}
			finish();
		} else
			backToMap();

	}

	/**
	 * Binds every view this activity uses and routes the checkboxes, arrows, panel headers and
	 * contact rows to onClick; the arrow ImageButtons and the ScrollView get no listener.
	 */
	public void setIDs() {
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_City);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_ComfortFun);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_Elettrici);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_registrazione);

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
		
		mScrollView = (ScrollView) findViewById(R.id.scrollview);

		mPhone = (RelativeLayout) findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
		mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
		mLinkInfo.setOnClickListener(this);
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);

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
	 * The counter's parity decides the state: 1 shows the panel with the up arrow, 2 hides it
	 * again with the down arrow, 3 shows it, and so on.
	 */
	public void setLayout(ImageButton mArrow, int count,
			final LinearLayout lLayout) {
		if (count % 2 == 0) {
			lLayout.setVisibility(View.GONE);
			mArrow.setImageResource(R.drawable.arrow_down);
		}

		else if (count % 2 == 1) {
			lLayout.setVisibility(View.VISIBLE);
			mArrow.setImageResource(R.drawable.arrow_up);

		    // On opening, jumps to the bottom when the tariff panel is closed or is the one being
		    // opened, unless countFiltri is exactly 1. For example, opening the tariffs with
		    // countTariffe 1 and countFiltri 2 scrolls down.
		    if ((countTariffe % 2 == 0 || lLayout.equals(lTariffeShow)) && countFiltri != 1) {
		        // Posting defers the scroll until after the next layout pass, so fullScroll sees
		        // the height of the newly visible panel.
		        mScrollView.post(new Runnable() {
		            @Override
		            public void run() {
		                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
		            }
		        });
		    }
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			// Tries the store app's market scheme first, using the package name held in a string
			// resource.
			Uri uri = Uri.parse("market://details?id="
					+ getString(R.string.romaCar_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						uri = Uri
								.parse("http://play.google.com/store/apps/details?id="
										+ getString(R.string.romaCar_appstore))));
			}
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			DataStatic.openWebURL(
					RomaCarSharingActivity.this,
					getResources().getString(R.string.www_roma_carsharing));
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(RomaCarSharingActivity.this, getResources()
					.getString(R.string.romaCar_number));
			break;
		case R.id.link_info:
			intent = new Intent(RomaCarSharingActivity.this, InfoActivity.class);
			// Passes this provider's 900 code to InfoActivity; 231 is only the request code for
			// the returned result.
			intent.putExtra("id", 900);
			startActivityForResult(intent, 231);
			break;
		case R.id.layout_filtr_click:
			// Header and arrow share this logic: each tap bumps the counter and flips the filter
			// panel.
			countFiltri++;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			// Resyncs the boxes from list each time the panel is toggled.
			setCheckBoxes();
			break;
		case R.id.button_arrow_filtri:
			countFiltri++;
			setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
			setCheckBoxes();
			break;
		case R.id.layout_tariffe_click:
			// Builds the tariff table and sends the cost event only on the first open; later taps
			// only toggle visibility.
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
		case R.id.checkBox_Elettrici:
			// Each box passes its own code to checkBoxUpdate, together with this activity.
			checkBoxUpdate(mCheckBox3, 930, RomaCarSharingActivity.this);
			break;
		case R.id.checkBox_City:
			checkBoxUpdate(mCheckBox1, 910, RomaCarSharingActivity.this);
			break;
		case R.id.checkBox_ComfortFun:
			checkBoxUpdate(mCheckBox2, 920, RomaCarSharingActivity.this);
			break;
		case R.id.checkBox_registrazione:
			// A CheckBox has already toggled when onClick runs, so this event is sent only when
			// the box is being turned on.
			if(mCheckBox4.isChecked()) {
				Localytics.tagEvent("Show Subscription Point", values);
			}
			checkBoxUpdate(mCheckBox4, 902, RomaCarSharingActivity.this);
			break;
		}
	}

	/**
	 * Crea la tabella delle tariffe di Roma CarSharing
	 */
	private void createListView() {
		// Carica nelle liste di interesse
		section.add(new LinkedList<Map<String, Object>>());
		// Section 0 holds the subscription fees. Every value is formatted with two decimals in the
		// device locale, so 40.63 reads 40.63 in English and 40,63 in Italian.
		section.get(0)
				.add(createItem(
						getString(R.string.fee_three_month_trial),
						String.format(Locale.getDefault(), "%.2f", 40.63)));
		section.get(0)
				.add(createItem(
						getString(R.string.fee_standard_annual),
						String.format(Locale.getDefault(), "%.2f", 101.63)));
		section.get(0).add(
				createItem(getString(R.string.fee_family_member_annual),
						String.format(Locale.getDefault(), "%.2f", 50.92)));
		section.get(0).add(
				createItem(getString(R.string.tRomaCar_isc4),
						String.format(Locale.getDefault(), "%.2f", 100.0)));
		section.get(0).add(
				createItem(getString(R.string.tRomaCar_isc5),
						String.format(Locale.getDefault(), "%.2f", 1.0)));

		// Sections 1 to 3 have the same five row labels; only the amounts differ, and sections 2
		// and 3 carry identical amounts.
		section.add(new LinkedList<Map<String, Object>>());
		section.get(1)
				.add(createItem(getString(R.string.fee_hourly_daytime),
						String.format(Locale.getDefault(), "%.2f", 2.03)));
		section.get(1)
				.add(createItem(
						getString(R.string.fee_hourly_nighttime_0_7),
						String.format(Locale.getDefault(), "%.2f", 1.02)));
		section.get(1).add(
				createItem(getString(R.string.tRomaCar_cit3),
						String.format(Locale.getDefault(), "%.2f", 1.02)));
		section.get(1).add(
				createItem(getString(R.string.tRomaCar_cit4),
						String.format(Locale.getDefault(), "%.2f", 0.34)));
		section.get(1).add(
				createItem(getString(R.string.tRomaCar_cit5),
						String.format(Locale.getDefault(), "%.2f", 0.23)));

		section.add(new LinkedList<Map<String, Object>>());
		section.get(2)
				.add(createItem(getString(R.string.fee_hourly_daytime),
						String.format(Locale.getDefault(), "%.2f", 2.69)));
		section.get(2)
				.add(createItem(
						getString(R.string.fee_hourly_nighttime_0_7),
						String.format(Locale.getDefault(), "%.2f", 1.36)));
		section.get(2).add(
				createItem(getString(R.string.tRomaCar_cit3),
						String.format(Locale.getDefault(), "%.2f", 1.36)));
		section.get(2).add(
				createItem(getString(R.string.tRomaCar_cit4),
						String.format(Locale.getDefault(), "%.2f", 0.45)));
		section.get(2).add(
				createItem(getString(R.string.tRomaCar_cit5),
						String.format(Locale.getDefault(), "%.2f", 0.39)));

		section.add(new LinkedList<Map<String, Object>>());
		section.get(3)
				.add(createItem(getString(R.string.fee_hourly_daytime),
						String.format(Locale.getDefault(), "%.2f", 2.69)));
		section.get(3)
				.add(createItem(
						getString(R.string.fee_hourly_nighttime_0_7),
						String.format(Locale.getDefault(), "%.2f", 1.36)));
		section.get(3).add(
				createItem(getString(R.string.tRomaCar_cit3),
						String.format(Locale.getDefault(), "%.2f", 1.36)));
		section.get(3).add(
				createItem(getString(R.string.tRomaCar_cit4),
						String.format(Locale.getDefault(), "%.2f", 0.45)));
		section.get(3).add(
				createItem(getString(R.string.tRomaCar_cit5),
						String.format(Locale.getDefault(), "%.2f", 0.39)));

		// Sections are added in the same order as the lists built above, each header paired with
		// its list through a SimpleAdapter that binds the title and caption keys to the two text
		// views of the row layout.
		TariffeListAdapter adapter = new TariffeListAdapter(RomaCarSharingActivity.this);
		adapter.addSection(
				getString(R.string.desc_iscrizione),
				new SimpleAdapter(RomaCarSharingActivity.this, section.get(0),
						R.layout.row_tariffe_list, new String[] { "title",
								"caption" }, new int[] { R.id.list_complex_title,
								R.id.list_complex_caption }));
		adapter.addSection(getString(R.string.desc_City), new SimpleAdapter(
				RomaCarSharingActivity.this, section.get(1),
				R.layout.row_tariffe_list, new String[] { "title", "caption" },
				new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		adapter.addSection(getString(R.string.desc_ComfortFun), new SimpleAdapter(
				RomaCarSharingActivity.this, section.get(2),
				R.layout.row_tariffe_list, new String[] { "title", "caption" },
				new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		adapter.addSection(getString(R.string.desc_Elettrici), new SimpleAdapter(
				RomaCarSharingActivity.this, section.get(3),
				R.layout.row_tariffe_list, new String[] { "title", "caption" },
				new int[] { R.id.list_complex_title, R.id.list_complex_caption }));

		// This local variable shadows the field list of saved selection codes only inside this
		// method.
		NestedListView list = ((NestedListView) ((LinearLayout) findViewById(R.id.linear_tarrife_list_view))
				.findViewById(R.id.tariffe_list_view));
		
		list.setAdapter(adapter);
	}

	@Override
	protected void setCheckBoxes() {
		// Clearing first lets codes removed from list turn their boxes off.
		this.mCheckBox1.setChecked(false);
		this.mCheckBox2.setChecked(false);
		this.mCheckBox3.setChecked(false);
		this.mCheckBox4.setChecked(false);

		// A matching code checks its box, and continue skips the remaining tests for that entry;
		// codes matching no offset are ignored.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == id + 10) {
				mCheckBox1.setChecked(true);
				continue;
			}

			if (list.get(i) == id + 20) {
				mCheckBox2.setChecked(true);
				continue;
			}

			if (list.get(i) == id + 30) {
				mCheckBox3.setChecked(true);
				continue;
			}

			if (list.get(i) == id + 2) {
				mCheckBox4.setChecked(true);
				continue;
			}
		}

	}
}
