/*
 * Shows the page for one car-sharing provider. It has four category checkboxes, two panels
 * (filters and fares) that open and close on taps, a fares table built the first time it is
 * opened, and rows to call, browse, read more info or open the store listing. onCreate reads the
 * launch extras, binds the views through setIDs, loads the saved selection list through Serialize
 * and copies it into mListCompare, so onBackPressed can tell whether the selection changed. The
 * checkboxes, counters, section lists and selection lists are fields inherited from
 * ProviderElement and shared by these methods, so setIDs must run before any handler that touches
 * a checkbox. Every analytics event goes out with the same values map, which is filled in
 * onCreate.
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

public class TorinoCarActivity extends ProviderElement implements View.OnClickListener {

	/* Analytics */
	private Map<String, String> values = new HashMap<String, String>();
	
	/**
	 * Hands the superclass this provider's icon, display name and the code 1100. The same 1100 is
	 * sent as the "id" extra to InfoActivity. Adding 10, 30, 20 and 2 to 1100 gives 1110, 1130,
	 * 1120 and 1102, the codes onClick passes for the four checkboxes.
	 */
	public TorinoCarActivity() {
		super(R.drawable.icon_torinocar, "CarCityClub", 1100);
	}
	/**
	 * Builds the screen in a fixed order: layout, action bar, launch flags, view binding, then the
	 * saved selection. setIDs reads isSwitcherSelected, so the flags must be set before it runs.
	 * setDefaultVisibleFilters is called last, after the views and the list are in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate has to run before the rest; if an activity skips it, the framework throws
		// SuperNotCalledException.
		super.onCreate(savedInstanceState);
		// The layout must be inflated here, before setIDs, because findViewById returns null for
		// views that are not yet in the content view.
		setContentView(R.layout.infos_torinocar);
		// getActionBar returns null when the theme has no action bar, so this screen needs a theme
		// that provides one.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtils.setBackgroundHomeButton(this);
        
        // verifico se provengo dalla switch map oppure dalla lista dei providers
        if(this.getIntent().getExtras()!=null) {
        	// booleano che determina se lo switch della lista è stato selezionato o meno
        	isSwitcherSelected = this.getIntent().getExtras().getBoolean("isSel");
        	// booleano che determina se provengo dalla mappa oppure dalla lista dei servizi
           	fromMain = this.getIntent().getExtras().getBoolean("fromMain",false);
           	// Bundle.getBoolean gives false for a missing key, so a launch without "isSel" leaves
           	// the checkboxes disabled unless "fromMain" is true. Arriving from the map forces them
           	// on, whatever "isSel" says. With no extras at all, neither flag is touched and
           	// isSwitcherSelected keeps the value it already had.
           	if(fromMain)
        		isSwitcherSelected = true;
        }
        		
    	// setIDs View
        setIDs();
        
        // get List of selected checkbox
    	list = Serialize.loadArray(this);
    	// Takes a snapshot of the loaded codes in mListCompare, and onBackPressed compares that
    	// snapshot with list. addAll appends, so mListCompare is expected to be empty at this
    	// point, or the snapshot would hold leftover entries.
    	mListCompare.addAll(list);
    	
    	// The "Provider" entry stays in values, so every tagEvent call in this class sends it,
    	// including the page-opened event.
    	values.put("Provider", "Turin Carsharing");
    	Localytics.tagEvent("Provider Page Opened", values);
    	
    	// Visualizzo i filtri se non ce n'è nessuno impostato
    	setDefaultVisibleFilters();	
	}

	/********************************************************************
	 * 							Menu                               		*
	 ********************************************************************/
	// ActionBar
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Passes action-bar selections straight to the base class and adds no handling of its own,
	    // so the Up arrow enabled in onCreate is dealt with there.
	    return super.onMenuItemSelected(featureId,item);
	}
	
	// back button
	@Override
	public void onBackPressed() {
		// When the page was opened from the map and compareLists reports that list no longer
		// matches the snapshot, the user is sent back to the map through backToMap. In every other
		// case the activity finishes, and if all four checkboxes are unchecked at that moment,
		// removeAllItems runs before finish.
		if(fromMain && (!(compareLists(list,mListCompare)))) {
			backToMap();
		}
        else {
        	if(!mCheckBox1.isChecked() && !mCheckBox2.isChecked() && !mCheckBox3.isChecked() && !mCheckBox4.isChecked())
        		removeAllItems();
        	finish();
		}
	}
	
	/**
	 * Looks up every view this screen uses and registers this activity as the click listener for
	 * the four checkboxes, the arrow button and the row of each panel, and the four contact rows.
	 * The up and down arrow images and the show layouts get no listener; they are only passed on
	 * to setLayout.
	 */
	public void setIDs() {
		// CheckBox
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_Classico);
		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_SoloAndata);
		mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_Elettrici);
		mCheckBox4 = (CheckBox) findViewById(R.id.checkBox_sPoints);
		
		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);
		
		// When the page was opened without the switch selected and not from the map, the boxes
		// stay visible but cannot be toggled. So none of the four checkBoxUpdate calls in onClick
		// can be reached from them.
		if(!isSwitcherSelected) {
			mCheckBox1.setEnabled(false);
			mCheckBox2.setEnabled(false);
			mCheckBox3.setEnabled(false);
			mCheckBox4.setEnabled(false);
		}
		// Button
		mArrowFiltri  = (Button) findViewById(R.id.button_arrow_filtri);
		mArrowFiltri.setOnClickListener(this);
		mArrowTariffe  = (Button) findViewById(R.id.button_arrow_tariffe);
		mArrowTariffe.setOnClickListener(this);
		
		// ImageButton
		mArrowUpFiltri = (ImageButton) findViewById(R.id.arrow_up_filtri);
		mArrowDownFiltri = (ImageButton) findViewById(R.id.arrow_down_filtri);
		
		mArrowUpTariffe = (ImageButton) findViewById(R.id.arrow_up_tariffe);
		mArrowDownTariffe = (ImageButton) findViewById(R.id.arrow_down_tariffe);
		
		// LinearLayout Filtri
		lFiltrShow = (LinearLayout) findViewById(R.id.layout_filtr_show);
		// Each panel has two tap targets, the arrow button and this row layout, and onClick gives
		// both the same handling. The layout_*_show views hold the content that is shown or
		// hidden.
		lFiltrClick = (LinearLayout) findViewById(R.id.layout_filtr_click);
		lFiltrClick.setOnClickListener(this);
		
		// LinearLayout Tariffe
		lTariffeShow =  (LinearLayout) findViewById(R.id.layout_tariffe_show);
		lTariffeClick = (LinearLayout) findViewById(R.id.layout_tariffe_click);
		lTariffeClick.setOnClickListener(this);
		
		// ScrollView
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
    		
    	// RelativeLayout Contatta il Provider
    	mPhone = (RelativeLayout) findViewById(R.id.provider_number);
    	// Each contact entry is a whole RelativeLayout row, so the full row is the tap target.
    	// onClick tells the rows apart by their ids.
    	mPhone.setOnClickListener(this);
    	
    	// RelativeLayout Contatta il Provider via Web
    	mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
    	mWebsite.setOnClickListener(this);
    	
    	// RelativeLayout LinkInfo
    	mLinkInfo = (RelativeLayout) findViewById(R.id.link_info);
    	mLinkInfo.setOnClickListener(this);
    	
    	// RelativeLayout AppStore
    	mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
    	mAppStore.setOnClickListener(this);
	}
	
	/**
	 * Inflates main_back_to_map into the options menu; returning true is what makes the menu
	 * appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main_back_to_map, menu);
	    return true;
	}
	
	// ActionBar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Delegates option items to the base class without handling any of them here.
	    return super.onOptionsItemSelected(item);
	}
	
	// Imposta il layout
	public void setLayout(ImageButton mArrow, int count, LinearLayout lLayout) {
		
		// count works as a tap counter. An even value hides lLayout and sets the down arrow; an
		// odd value shows it and sets the up arrow. For example, count 3 gives 3 % 2 = 1 and opens
		// the panel. In Java a negative odd count gives -1 here, which matches neither branch, so
		// nothing changes.
		if(count%2 == 0) {
			// set GONE
			lLayout.setVisibility(View.GONE);
			mArrow.setImageResource(R.drawable.arrow_down);
		}
		else if(count%2 == 1) {
			// set VISIBLE
			lLayout.setVisibility(View.VISIBLE);
			mArrow.setImageResource(R.drawable.arrow_up);
			
			// Scrolls to the bottom when the fares panel is the one opening, or when any panel
			// opens while countTariffe is even. No scroll happens while countFiltri is 1, even for
			// the fares panel. fullScroll is posted so that it runs from the UI thread's message
			// queue after this handler returns, once the visibility change has been queued for
			// layout.
			if(countTariffe%2 == 0 || lLayout.equals(lTariffeShow)) {
				if(countFiltri != 1)
					mScrollView.post(new Runnable() {
					        @Override
					        public void run() {
					                mScrollView.fullScroll(View.FOCUS_DOWN);
					        }
					});
			} 
		}
	}
	
	// implemento gli Click Listener
	@Override
	public void onClick(View view) {
		// Dispatches on the id of the clicked view; an id not listed matches no case and the click
		// does nothing.
		switch(view.getId()) {
		// A CheckBox toggles itself before its click listener runs, so isChecked here is the new
		// state, and the event is only tagged when the box has just become ticked.
		case R.id.checkBox_sPoints:
			// Se è selezionato il checkbox 
			if(mCheckBox4.isChecked())
				Localytics.tagEvent("Show Subscription Point", values);
			
			// Each box sends its own fixed code to checkBoxUpdate, here 1102. setCheckBoxes looks
			// for id + 2 for this box, which equals 1102 when id is 1100, so the two places must
			// change together.
			checkBoxUpdate(mCheckBox4,1102,this);
        	break;
        // 1120 pairs with id + 20 in setCheckBoxes, 1110 with id + 10 and 1130 with id + 30. The
        // case order differs from the box numbering, so match boxes by their ids, not by position.
        case R.id.checkBox_Elettrici:
        	checkBoxUpdate(mCheckBox3,1120,this);
        	break;
        case R.id.checkBox_Classico:
        	checkBoxUpdate(mCheckBox1,1110,this);
        	break;
        case R.id.checkBox_SoloAndata:
        	checkBoxUpdate(mCheckBox2,1130,this);
        	break;
        // Increments countFiltri and hands it, with the filters content and both arrow images, to
        // the four-argument setLayout. setCheckBoxes then re-ticks the boxes from list, so the
        // panel shows the stored selection each time it is toggled.
        case R.id.button_arrow_filtri:
        	countFiltri++;
        	setLayout(countFiltri,lFiltrShow,mArrowDownFiltri, mArrowUpFiltri);
        	setCheckBoxes();
			break;
        // Same steps as the arrow button, so a tap on either target moves the same counter, and
        // the panel state does not depend on which target was used.
        case R.id.layout_filtr_click:
        	countFiltri++;
        	setLayout(countFiltri,lFiltrShow,mArrowDownFiltri, mArrowUpFiltri);
        	setCheckBoxes();
			break;
        // The fares table is built on the first tap only. isFirstShowTariffe is cleared right
        // after, so createListView, which appends to section, runs at most once per activity
        // instance, and the cost event is tagged only that first time.
        case R.id.button_arrow_tariffe:
        	// lazy initialization of listview
        	if(isFirstShowTariffe) {
	        	createListView();
	        	Localytics.tagEvent("Provider Cost Opened", values);
				isFirstShowTariffe = false;
			}
        	countTariffe++;
        	setLayout(countTariffe,lTariffeShow,mArrowDownTariffe, mArrowUpTariffe);
			break;
        // Shares the isFirstShowTariffe flag and the countTariffe counter with the arrow case, so
        // whichever target is tapped first builds the table.
        case R.id.layout_tariffe_click:
        	// lazy initialization of listview
        	if(isFirstShowTariffe) {
	        	createListView();
	        	Localytics.tagEvent("Provider Cost Opened", values);
				isFirstShowTariffe = false;
			}
        	countTariffe++;
        	setLayout(countTariffe,lTariffeShow,mArrowDownTariffe, mArrowUpTariffe);
			break;
        // The phone number and web address come from string resources and are passed to DataStatic
        // helpers. The analytics event is tagged before the helper is called.
        case R.id.provider_number:
        	Localytics.tagEvent("Provider Phone Opened", values);
        	DataStatic.call(this, getResources().getString(R.string.torinocar_number));
        	break;
        case R.id.provider_www:
        	Localytics.tagEvent("Provider WebPage Opened", values);
        	DataStatic.openWebURL(this, getResources().getString(R.string.www_torinocar));
        	break;
        // Opens InfoActivity with id 1100 for this provider, using request code 231, so any result
        // it returns arrives tagged with 231.
        case R.id.link_info:
        	Intent i = new Intent(this,InfoActivity.class);
        	i.putExtra("id",1100);
        	startActivityForResult(i,231);
        	break;
        case R.id.app_in_appstore:
        	Localytics.tagEvent("Provider AppStore Opened", values);
        	Uri uri = Uri.parse("market://details?id=" + getString(R.string.torinoCar_appstore));
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
            	startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.torinoCar_appstore))));
            }
        	break;
		}		
	}
	/**
	 * Fills section with 20 row lists, indexes 0 to 19. Each list is wrapped in a SimpleAdapter
	 * under a header inside one TariffeListAdapter, which is then set on the nested list view. The
	 * section.get(n) calls assume section was empty on entry, because each add appends; onClick
	 * guards the call with isFirstShowTariffe for that reason.
	 */
	private void createListView() {
		
		// SECTION
		String[] from = new String[] { "title", "caption" };
		// The two arrays are passed together to every SimpleAdapter below: the keys "title" and
		// "caption" alongside the row views list_complex_title and list_complex_caption of
		// row_tariffe_list.
		int[] to = new int[] { R.id.list_complex_title, R.id.list_complex_caption };
		
		// Piano : abbonamento annuale
		section.add(new LinkedList<Map<String, String>>());
		// Section 0 holds the plan fees. Prices become text with two decimals in the device
		// locale, e.g. 59.00 shows as "59.00" in an English locale and "59,00" in an Italian one.
		// The row stores that string, not the number.
		section.get(0).add(createItem(getString(R.string.fee_annual_sub), String.format(Locale.getDefault(),"%.2f", 59.00)));
		section.get(0).add(createItem(getString(R.string.fee_family_member_annual), String.format(Locale.getDefault(),"%.2f", 30.00)));
		
		// Section 1 has twelve rows, the same layout used by sections 1 to 7 and 11 to 17: day and
		// night hourly rates, three per-km bands, 24, 48 and 72-hour fees, the tTorinoCar_pan9 and
		// tTorinoCar_pan10 rows, then the weekly and daily-after-7-days fees.
		section.add(new LinkedList<Map<String, String>>());
		section.get(1).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 2.45)));
		section.get(1).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.10)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.72)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.55)));
		section.get(1).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.45)));
		section.get(1).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 38.00)));
		section.get(1).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 68.00)));
		section.get(1).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 95.00)));
		section.get(1).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 118.00)));
		section.get(1).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(1).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 290.00)));
		section.get(1).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 41.41)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(2).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 2.70)));
		section.get(2).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.15)));
		section.get(2).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.90)));
		section.get(2).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.60)));
		section.get(2).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.50)));
		section.get(2).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 47.00)));
		section.get(2).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 85.00)));
		section.get(2).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 115.00)));
		section.get(2).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 145.00)));
		section.get(2).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(2).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 370.00)));
		section.get(2).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 52.86)));
		
		section.add(new LinkedList<Map<String, String>>());
		// A literal such as 2.8 is padded by %.2f, so this row reads "2.80" (or "2,80" in a locale
		// with a decimal comma).
		section.get(3).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 2.8)));
		section.get(3).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.2)));
		section.get(3).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.90)));
		section.get(3).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.60)));
		section.get(3).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.50)));
		section.get(3).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 43.00)));
		section.get(3).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 78.00)));
		section.get(3).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 109.00)));
		section.get(3).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 135.00)));
		section.get(3).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(3).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 390.00)));
		section.get(3).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 55.71)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(4).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 2.9)));
		section.get(4).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.2)));
		section.get(4).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.95)));
		section.get(4).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.62)));
		section.get(4).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.52)));
		section.get(4).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 46.00)));
		section.get(4).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 82.00)));
		section.get(4).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 115.00)));
		section.get(4).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 142.00)));
		section.get(4).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(4).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 395.00)));
		section.get(4).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 56.43)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(5).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 2.95)));
		section.get(5).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.25)));
		section.get(5).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.00)));
		section.get(5).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.66)));
		section.get(5).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.55)));
		section.get(5).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 49.00)));
		section.get(5).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 88.00)));
		section.get(5).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 122.00)));
		section.get(5).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 151.00)));
		section.get(5).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(5).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 400.00)));
		section.get(5).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 57.14)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(6).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 3.30)));
		section.get(6).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.25)));
		section.get(6).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.00)));
		section.get(6).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.70)));
		section.get(6).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.60)));
		section.get(6).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 55.00)));
		section.get(6).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 100.00)));
		section.get(6).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 135.00)));
		section.get(6).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 160.00)));
		section.get(6).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(6).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 450.00)));
		section.get(6).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 64.28)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(7).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 3.50)));
		section.get(7).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.30)));
		section.get(7).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.10)));
		section.get(7).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.75)));
		section.get(7).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.65)));
		section.get(7).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 60.00)));
		section.get(7).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 110.00)));
		section.get(7).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 150.00)));
		section.get(7).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 180.00)));
		section.get(7).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.35)));
		section.get(7).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 450.00)));
		section.get(7).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 64.28)));
		
		section.add(new LinkedList<Map<String, String>>());
		// Sections 8 and 18 stop after the tTorinoCar_pan10 row, ten rows in all, with no weekly
		// or daily-after-7-days entry.
		section.get(8).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.59)));
		section.get(8).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 2.06)));
		section.get(8).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.35)));
		section.get(8).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.03)));
		section.get(8).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.84)));
		section.get(8).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 38.0)));
		section.get(8).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 68.0)));
		section.get(8).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 95.0)));
		section.get(8).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 118.0)));
		section.get(8).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.66)));
		
		section.add(new LinkedList<Map<String, String>>());
		// Sections 9 and 19 have only five rows: the two hourly rates and the three per-km bands.
		section.get(9).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.05)));
		section.get(9).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.73)));
		section.get(9).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.54)));
		section.get(9).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.42)));
		section.get(9).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.35)));
		
		// One Shot
		section.add(new LinkedList<Map<String, String>>());
		// Section 10 is a single row with the one-shot fee and is shown under
		// desc_torinoCar_without_plan. Sections 11 to 19 after it repeat the row layouts of
		// sections 1 to 9 with their own prices.
		section.get(10).add(createItem(getString(R.string.fee_one_shot), String.format(Locale.getDefault(),"%.2f", 19.00)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(11).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 3.68)));
		section.get(11).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.65)));
		section.get(11).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.08)));
		section.get(11).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.83)));
		section.get(11).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.68)));
		section.get(11).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 57.00)));
		section.get(11).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 102.00)));
		section.get(11).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 142.00)));
		section.get(11).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 177.00)));
		section.get(11).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(11).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 348.00)));
		section.get(11).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 49.71)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(12).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.05)));
		section.get(12).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.73)));
		section.get(12).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.35)));
		section.get(12).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.90)));
		section.get(12).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.75)));
		section.get(12).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 70.5)));
		section.get(12).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 127.5)));
		section.get(12).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 172.5)));
		section.get(12).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 217.5)));
		section.get(12).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(12).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 444.00)));
		section.get(12).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 63.43)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(13).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.20)));
		section.get(13).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.8)));
		section.get(13).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.35)));
		section.get(13).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.90)));
		section.get(13).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.75)));
		section.get(13).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 64.50)));
		section.get(13).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 117.0)));
		section.get(13).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 163.5)));
		section.get(13).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 202.5)));
		section.get(13).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(13).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 468.00)));
		section.get(13).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 66.86)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(14).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.35)));
		section.get(14).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.8)));
		section.get(14).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.43)));
		section.get(14).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.93)));
		section.get(14).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.78)));
		section.get(14).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 69.00)));
		section.get(14).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 123.0)));
		section.get(14).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 172.0)));
		section.get(14).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 213.0)));
		section.get(14).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(14).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 474.00)));
		section.get(14).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 67.71)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(15).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.43)));
		section.get(15).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.88)));
		section.get(15).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.50)));
		section.get(15).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.98)));
		section.get(15).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.83)));
		section.get(15).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 73.50)));
		section.get(15).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 132.0)));
		section.get(15).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 183.0)));
		section.get(15).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 226.5)));
		section.get(15).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(15).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 480.00)));
		section.get(15).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 68.57)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(16).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 4.95)));
		section.get(16).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.88)));
		section.get(16).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.50)));
		section.get(16).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.05)));
		section.get(16).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.90)));
		section.get(16).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 82.50)));
		section.get(16).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 150.0)));
		section.get(16).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 202.5)));
		section.get(16).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 240.00)));
		section.get(16).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(16).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 540.00)));
		section.get(16).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 77.14)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(17).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 5.25)));
		section.get(17).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.95)));
		section.get(17).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.65)));
		section.get(17).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.13)));
		section.get(17).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.98)));
		section.get(17).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 90.00)));
		section.get(17).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 165.0)));
		section.get(17).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 225.0)));
		section.get(17).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 270.00)));
		section.get(17).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));
		section.get(17).add(createItem(getString(R.string.fee_weekly_without_fuel), String.format(Locale.getDefault(),"%.2f", 540.00)));
		section.get(17).add(createItem(getString(R.string.fee_daily_after_7_days), String.format(Locale.getDefault(),"%.2f", 77.14)));
		
		section.add(new LinkedList<Map<String, String>>());
		section.get(18).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 3.68)));
		section.get(18).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.65)));
		section.get(18).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 1.08)));
		section.get(18).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.83)));
		section.get(18).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.68)));
		section.get(18).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(),"%.2f", 38.00)));
		section.get(18).add(createItem(getString(R.string.fee_48_hour), String.format(Locale.getDefault(),"%.2f", 68.00)));
		section.get(18).add(createItem(getString(R.string.fee_72_hour), String.format(Locale.getDefault(),"%.2f", 95.00)));
		section.get(18).add(createItem(getString(R.string.tTorinoCar_pan9), String.format(Locale.getDefault(),"%.2f", 118.0)));
		section.get(18).add(createItem(getString(R.string.tTorinoCar_pan10), String.format(Locale.getDefault(),"%.2f", 0.53)));

		section.add(new LinkedList<Map<String, String>>());
		section.get(19).add(createItem(getString(R.string.fee_hourly_daytime_7_22), String.format(Locale.getDefault(),"%.2f", 2.70)));
		section.get(19).add(createItem(getString(R.string.fee_hourly_nighttime_22_7), String.format(Locale.getDefault(),"%.2f", 1.15)));
		section.get(19).add(createItem(getString(R.string.fee_per_km_0_100km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.36)));
		section.get(19).add(createItem(getString(R.string.fee_per_km_101_300km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.28)));
		section.get(19).add(createItem(getString(R.string.fee_per_km_301km_0_24h), String.format(Locale.getDefault(),"%.2f", 0.23)));
		
		// Sections are added to the adapter in index order, so they appear as 0, then 1 to 9, then
		// 10, then 11 to 19, each under the header string given with it.
		TariffeListAdapter adapter = new TariffeListAdapter(this);
		
		adapter.addSection(getString(R.string.desc_torinoCar_plan),
				new SimpleAdapter(this, section.get(0), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_1),
				new SimpleAdapter(this, section.get(1), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_2),
				new SimpleAdapter(this, section.get(2), R.layout.row_tariffe_list, from, to));
				
		adapter.addSection(getString(R.string.desc_torinoCar_3),
				new SimpleAdapter(this, section.get(3), R.layout.row_tariffe_list, from, to));
				
		adapter.addSection(getString(R.string.desc_torinoCar_4),
				new SimpleAdapter(this, section.get(4), R.layout.row_tariffe_list, from, to));
				
		adapter.addSection(getString(R.string.desc_torinoCar_5),
				new SimpleAdapter(this, section.get(5), R.layout.row_tariffe_list, from, to));
				
		adapter.addSection(getString(R.string.desc_torinoCar_6),
				new SimpleAdapter(this, section.get(6), R.layout.row_tariffe_list, from, to));
				
		adapter.addSection(getString(R.string.desc_torinoCar_7),
				new SimpleAdapter(this, section.get(7), R.layout.row_tariffe_list, from, to));
				
		adapter.addSection(getString(R.string.desc_torinoCar_8),
				new SimpleAdapter(this, section.get(8), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_9),
				new SimpleAdapter(this, section.get(9), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_without_plan),
				new SimpleAdapter(this, section.get(10), R.layout.row_tariffe_list, from, to));
		
		// Sections 11 to 19 reuse the header strings of sections 1 to 9 with a trailing space.
		// Each of these headers therefore differs, as a string, from its counterpart in sections 1
		// to 9, while looking the same on screen.
		adapter.addSection(getString(R.string.desc_torinoCar_1)+" ",
				new SimpleAdapter(this, section.get(11), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_2)+" ",
				new SimpleAdapter(this, section.get(12), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_3)+" ",
				new SimpleAdapter(this, section.get(13), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_4)+" ",
				new SimpleAdapter(this, section.get(14), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_5)+" ",
				new SimpleAdapter(this, section.get(15), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_6)+" ",
				new SimpleAdapter(this, section.get(16), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_7)+" ",
				new SimpleAdapter(this, section.get(17), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_8)+" ",
				new SimpleAdapter(this, section.get(18), R.layout.row_tariffe_list, from, to));
		
		adapter.addSection(getString(R.string.desc_torinoCar_9)+" ",
				new SimpleAdapter(this, section.get(19), R.layout.row_tariffe_list, from, to));
		
		// The list view is looked up inside linear_tarrife_list_view. The local name list here is
		// the NestedListView and hides the inherited field list that holds the selection codes, so
		// this method cannot reach that field by the bare name.
		LinearLayout l = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
    	NestedListView list = (NestedListView) l.findViewById(R.id.tariffe_list_view);
		// The adapter is set only after all 20 sections are registered, so the list gets the
		// complete table in one step.
		list.setAdapter(adapter);
	}
	
	/**
	 * Imposta se i checkbox sono stati selezionati
	 */
	@Override
	protected void setCheckBoxes() {
		
		// Clears all four boxes first, so a code no longer in list leaves its box unticked; with
		// an empty list every box ends up unchecked.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		
		// Compares each entry with id plus a per-box offset; with id at 1100 these are 1110, 1130,
		// 1120 and 1102, the codes onClick sends. An entry with any other code matches no branch
		// and is ignored, and a duplicate just ticks the same box again.
		for(int i=0;i<list.size();i++) {
			if(list.get(i) == (id+10)) {
				mCheckBox1.setChecked(true);
			}
			else if(list.get(i) == (id+30)) {
				mCheckBox2.setChecked(true);
			}
			else if(list.get(i) == (id+20)) {
				mCheckBox3.setChecked(true);
			}
			else if(list.get(i) == (id+2)) {
				mCheckBox4.setChecked(true);
			}
		}
	}
}
