/*
 * Shows the info page for the Sharengo provider, with two map filter checkboxes and links to its
 * store listing, website and phone. onCreate loads the saved selection codes into list, copies
 * them into mListCompare, binds the views and then draws the boxes from list. Checkbox clicks pass
 * a code to checkBoxUpdate; on back, the page just finishes unless it came from main with changed
 * selections, in which case backToMap runs.
 */
package com.syrinex.providers_info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.syrinex.R;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.utils.ActionBarUtils;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class SharengoActivity extends ProviderElement implements
		View.OnClickListener {

	private Map<String, String> values = new HashMap<String, String>();

	public SharengoActivity() {
		// 1500 matches the codes used in onClick: 1500 for the main box and 1505 for the home
		// area, which setCheckBoxes checks as id and id plus 5.
		super(R.drawable.icon_sharengo, "Sharengo", 1500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_sharengo);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ActionBarUtils.setBackgroundHomeButton(this);

		if (getIntent().getExtras() != null) {
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain", false);
			if (fromMain) {
				isSwitcherSelected = true;
			}
		}
		
		// The list must be loaded before setCheckBoxes, which iterates it.
		list = Serialize.loadArray(SharengoActivity.this);
		mListCompare.addAll(list);

		// setIDs must come first because setCheckBoxes works on the two checkbox fields it
		// assigns.
		setIDs();
		setCheckBoxes();
		
		values.put("Provider", "Sharengo");
		Localytics.tagEvent("Provider Page Opened", values);
	}

	private void setIDs() {
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox_ZDSharengo);
		mCheckBox1.setOnClickListener(this);

		mCheckBox2 = (CheckBox) findViewById(R.id.checkBox_homeArea);
		mCheckBox2.setOnClickListener(this);

		mPhone = (RelativeLayout) findViewById(R.id.provider_number);
		mPhone.setOnClickListener(this);
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			Uri uri = Uri.parse("market://details?id="
					+ getString(R.string.sharengo_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						uri = Uri
								.parse("http://play.google.com/store/apps/details?id="
										+ getString(R.string.sharengo_appstore))));
			}
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			DataStatic
					.openWebURL(SharengoActivity.this, "http://www.sharengo.it");
			break;
		case R.id.provider_number:
			Localytics.tagEvent("Provider Phone Opened", values);
			DataStatic.call(SharengoActivity.this, getResources().getString(
					R.string.sharengo_number));
			break;
		case R.id.checkBox_homeArea:
			// The box has already toggled here, so the home area event is sent only when it is
			// being switched on.
			if(mCheckBox2.isChecked()) {
				Localytics.tagEvent("Show Home Area", values);
			}
			checkBoxUpdate(mCheckBox2, 1505, SharengoActivity.this);
			break;
		case R.id.checkBox_ZDSharengo:
			checkBoxUpdate(mCheckBox1, 1500, SharengoActivity.this);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Unchanged selections, or an entry not from main, simply close the page.
		if (!fromMain || compareLists(list, mListCompare))
			finish();
		else
			backToMap();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setCheckBoxes() {
		// Both boxes are cleared before being rebuilt from list.
		this.mCheckBox1.setChecked(false);
		this.mCheckBox2.setChecked(false);

		for (int i = 0; i < list.size(); i++) {
			// A code equal to id checks the first box and skips the home area test; id plus 5
			// checks the second box.
			if (list.get(i) == id) {
				mCheckBox1.setChecked(true);
				continue;
			}
			if (list.get(i) == id + 5) {
				mCheckBox2.setChecked(true);
			}
		}
	}
}
