/*
 * Shows the information page for one car-sharing provider: contact links, a collapsible filter
 * panel with three checkboxes, and a collapsible price list. onCreate reads the launch extras,
 * binds the views, loads the saved selection list and keeps a copy of it for comparison on exit.
 * Clicks on the checkboxes pass fixed codes to checkBoxUpdate, and setCheckBoxes later rebuilds
 * the checkbox states from that list. The price table is built only on the first opening of its
 * panel. Each user action also sends an analytics event tagged with the provider name.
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

public class EvaiActivity extends ProviderElement implements View.OnClickListener {
    /**
     * Holds the single "Provider" attribute added in onCreate; every analytics event in this class
     * reuses the same map, so events sent from onClick carry it too.
     */
    private Map<String, String> values = new HashMap<String, String>();

    public EvaiActivity() {
        // The same 600 passed here is sent as the "id" extra when InfoActivity is opened from the
        // info link.
        super(R.drawable.icon_evai, "E-vai", 600);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infos_evai);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtils.setBackgroundHomeButton(this);
        // With no extras, the inherited flags keep whatever values they already had;
        // getBoolean("isSel") gives false if only fromMain was supplied.
        if (getIntent().getExtras() != null) {
            isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
            fromMain = getIntent().getExtras().getBoolean("fromMain", false);
            // Opening from the main screen forces the switcher flag on, whatever "isSel" said.
            if (fromMain) {
                isSwitcherSelected = true;
            }

        }

        // Must run before anything reads the checkbox, arrow or layout fields, since they stay
        // null until these lookups; onClick and onBackPressed both depend on them.
        setIDs();
        list = Serialize.loadArray(this);
        // Copies the loaded entries into mListCompare so onBackPressed can tell whether the user
        // changed the selection during this visit; the copy must follow loadArray or it would hold
        // the old contents.
        mListCompare.addAll(list);

        values.put("Provider", "EVai");
        Localytics.tagEvent("Provider Page Opened", values);

        // Called last, after the views and the loaded list are in place.
        setDefaultVisibleFilters();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Both the header layout and the arrow button of each panel get this activity as their
     * listener, so either one toggles the panel; the up/down arrow images are only looked up here
     * and never get a listener.
     */
    public void setIDs() {
        mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_hybrid);
        mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_Elettrici);
        mCheckBox3 = (CheckBox) findViewById(R.id.checkBox_sPoints);
        mCheckBox1.setOnClickListener(this);
        mCheckBox2.setOnClickListener(this);
        mCheckBox3.setOnClickListener(this);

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
    public void onBackPressed() {
        // When the page came from the main screen and compareLists(list, mListCompare) returns
        // false, control goes to backToMap instead of a plain finish.
        if (fromMain && !compareLists(list, mListCompare)) {
            backToMap();
        } else {
            // Otherwise, if the user left all three filters unchecked, the stored items are
            // removed before the activity closes.
            if (!mCheckBox1.isChecked() && !mCheckBox2.isChecked() && !mCheckBox3.isChecked()) {
                removeAllItems();
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show in the action bar.
        getMenuInflater().inflate(R.menu.main_back_to_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * The arrow image follows the parity of the click count, for example 1 shows the up arrow and
     * 2 the down arrow; a negative odd count gives a remainder of -1 in Java, matches neither
     * branch and leaves the image unchanged.
     */
    public void setClick(int count, ImageButton mArrow) {

        if (count % 2 == 0) {
            mArrow.setImageResource(R.drawable.arrow_down);
        } else if (count % 2 == 1) {
            mArrow.setImageResource(R.drawable.arrow_up);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_filtr_click:
                // The counter only grows; setLayout receives the new value, so each click flips
                // the panel between its two states.
                countFiltri++;

                setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
                // Reapplies the checkbox states from the current list each time the filter panel
                // is toggled, so they match the stored selection.
                setCheckBoxes();
                break;
            case R.id.button_arrow_filtri:
                countFiltri++;

                setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
                setCheckBoxes();
                break;
            case R.id.layout_tariffe_click:
                // The price table is built and the "cost opened" event sent only on the first
                // opening; later clicks only toggle visibility, so section is not filled a second
                // time.
                if(isFirstShowTariffe) {
                    Localytics.tagEvent("Provider Cost Opened", values);
                    createListView();
                    isFirstShowTariffe = false;
                }
                countTariffe++;
                setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);

                break;
            case R.id.button_arrow_tariffe:
                if(isFirstShowTariffe) {
                    Localytics.tagEvent("Provider Cost Opened", values);
                    createListView();
                    isFirstShowTariffe = false;
                }
                countTariffe++;
                setLayout(countTariffe, lTariffeShow, mArrowDownTariffe, mArrowUpTariffe);
                break;

            case R.id.provider_number:
                Localytics.tagEvent("Provider Phone Opened", values);
                DataStatic.call(this, getResources().getString(R.string.evai_number));
                break;
            case R.id.provider_www:
                Localytics.tagEvent("Provider WebPage Opened", values);
                DataStatic.openWebURL(this, getResources().getString(R.string.www_evai));
                break;
            case R.id.link_info: {
                Intent i = new Intent(this, InfoActivity.class);
                i.putExtra("id", 600);
                // Request code 231 identifies this launch if a result is handled on return.
                startActivityForResult(i, 231);
            }
            break;
            case R.id.checkBox_sPoints: {
                // CheckBox flips its checked state before calling the click listener, so this
                // event is sent only when the click turns subscription points on.
                if (mCheckBox3.isChecked()) {
                    Localytics.tagEvent("Show Subscription Point", values);
                }
                // Each checkbox sends its own fixed code (602, 610 or 620 here) together with the
                // checkbox, whose new state decides what happens to that code.
                checkBoxUpdate(mCheckBox3, 602, this);
            }
            break;
            case R.id.checkBox_hybrid:
                checkBoxUpdate(mCheckBox1, 610, this);
                break;
            case R.id.checkBox_Elettrici:
                checkBoxUpdate(mCheckBox2, 620, this);
                break;
            default:
                break;
        }
    }

    /**
     * Fills six row lists by index and then pairs each with an adapter section in the same order;
     * the index used in section.get must match the order of the add calls before it, or rows would
     * land under the wrong header.
     */
    private void createListView() {
        section.add(new LinkedList());
        // Prices are formatted with two decimals in the device locale, so 50.0 becomes "50.00"
        // with an English locale and "50,00" with an Italian one; rows without a price use the
        // desc_none text instead.
        section.get(0).add(createItem(getString(R.string.tEvai_isc1), String.format(Locale.getDefault(), "%.2f", 50.0)));
        section.add(new LinkedList());
        section.get(1).add(createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 5.00)));
        section.get(1).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 60.00)));
        section.get(1).add(createItem(getString(R.string.tEvai_ele3), String.format(Locale.getDefault(), "%.2f", 2.5)));
        section.get(1).add(createItem(getString(R.string.tEvai_ele4), getString(R.string.desc_none)));
        section.get(1).add(createItem(getString(R.string.tEvai_ele5), String.format(Locale.getDefault(), "%.2f", 15.0)));
        section.add(new LinkedList());
        // Same row titles as section 1 with lower amounts, for example 2.4 shown as "2.40" against
        // 5.00 shown as "5.00".
        section.get(2).add(createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 2.4)));
        section.get(2).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 28.8)));
        section.get(2).add(createItem(getString(R.string.tEvai_ele3), String.format(Locale.getDefault(), "%.2f", 1.2)));
        section.get(2).add(createItem(getString(R.string.tEvai_ele4), String.format(Locale.getDefault(), "%.2f", 0.48)));
        section.get(2).add(createItem(getString(R.string.tEvai_ele5), String.format(Locale.getDefault(), "%.2f", 15.0)));
        section.add(new LinkedList());
        section.get(3).add(createItem(getString(R.string.tEvai_isc1), getString(R.string.desc_none)));

        // Sections 4 and 5 repeat 1 and 2 and add a sixth row built from tEvai_ele6.
        section.add(new LinkedList());
        section.get(4).add(createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 5.00)));
        section.get(4).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 60.00)));
        section.get(4).add(createItem(getString(R.string.tEvai_ele3), String.format(Locale.getDefault(), "%.2f", 2.5)));
        section.get(4).add(createItem(getString(R.string.tEvai_ele4), getString(R.string.desc_none)));
        section.get(4).add(createItem(getString(R.string.tEvai_ele5), String.format(Locale.getDefault(), "%.2f", 15.0)));
        section.get(4).add(createItem(getString(R.string.tEvai_ele6), String.format(Locale.getDefault(), "%.2f", 5.0)));
        section.add(new LinkedList());
        section.get(5).add(createItem(getString(R.string.fee_hourly), String.format(Locale.getDefault(), "%.2f", 2.4)));
        section.get(5).add(createItem(getString(R.string.fee_24_hour), String.format(Locale.getDefault(), "%.2f", 28.8)));
        section.get(5).add(createItem(getString(R.string.tEvai_ele3), String.format(Locale.getDefault(), "%.2f", 1.2)));
        section.get(5).add(createItem(getString(R.string.tEvai_ele4), String.format(Locale.getDefault(), "%.2f", 0.48)));
        section.get(5).add(createItem(getString(R.string.tEvai_ele5), String.format(Locale.getDefault(), "%.2f", 15.0)));
        section.get(5).add(createItem(getString(R.string.tEvai_ele6), String.format(Locale.getDefault(), "%.2f", 5.00)));


        TariffeListAdapter adapter = new TariffeListAdapter(this);

        // Each SimpleAdapter maps the "title" and "caption" keys of every row to the two text
        // views of row_tariffe_list.
        adapter.addSection(getString(R.string.desc_tariffa_gold) + "\n" + getString(R.string.desc_iscrizione), new SimpleAdapter(this,
                section.get(0), R.layout.row_tariffe_list, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
        adapter.addSection(getString(R.string.desc_eletrici_evai), new SimpleAdapter(this,
                section.get(1), R.layout.row_tariffe_list, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
        adapter.addSection(getString(R.string.desc_endotermici), new SimpleAdapter(this,
                section.get(2), R.layout.row_tariffe_list, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
       adapter.addSection(getString(R.string.desc_tariffa_silver) + "\n" + getString(R.string.desc_iscrizione), new SimpleAdapter(this,
                section.get(3), R.layout.row_tariffe_list, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
        // The trailing space keeps these two headers textually different from the identical
        // headers used for sections 1 and 2.
        adapter.addSection(getString(R.string.desc_eletrici_evai) + " ", new SimpleAdapter(this,
                section.get(4), R.layout.row_tariffe_list, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
        adapter.addSection(getString(R.string.desc_endotermici) + " ", new SimpleAdapter(this,
                section.get(5), R.layout.row_tariffe_list, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));

        LinearLayout parent = (LinearLayout) findViewById(R.id.linear_tarrife_list_view);
        // The local list here hides the inherited list field only inside this method; the stored
        // selection list is not touched.
        NestedListView list = (NestedListView) parent.findViewById(R.id.tariffe_list_view);
        list.setAdapter(adapter);

    }



    @Override
    protected void setCheckBoxes() {
        // All three boxes are cleared first so a code no longer present does not leave its box
        // checked; with an empty list all stay unchecked.
        mCheckBox1.setChecked(false);
        mCheckBox2.setChecked(false);
        mCheckBox3.setChecked(false);
        // Each entry is checked against three offsets from id; repeated entries just set the same
        // box again, and values matching no offset are ignored.
        for (int i = 0; i < list.size(); i++) {

            if (list.get(i) == (id + 10)) {
                mCheckBox1.setChecked(true);
            } else if (list.get(i) == (id + 20)) {
                mCheckBox2.setChecked(true);
            } else if (list.get(i) == (id + 2)) {
                mCheckBox3.setChecked(true);
            }
        }
    }
}
