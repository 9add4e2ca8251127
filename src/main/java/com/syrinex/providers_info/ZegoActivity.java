/*
 * Shows the Zego provider page with store and website links and a login toggle, on top of
 * ProviderElement state. onCreate reads the launch flags, loads the saved selection and snapshots
 * it into mListCompare, then binds views. onBackPressed uses that snapshot to choose between
 * finishing and backToMap. Login state lives in the stored Zego account and is mirrored on the
 * button's tag and label.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Zego.Zego;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.ZegoConnect;
import com.syrinex.utils.ActionBarUtils;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class ZegoActivity extends ProviderElement implements View.OnClickListener{

	private Zego mZegoAccount;	
	private Map<String, String> values = new HashMap<String, String>();

	public ZegoActivity() {
		// Icon, display name and 1800 go to ProviderElement.
		super(R.drawable.icon_zego, "Zego", 1800);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infos_zego);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		if(getIntent().getExtras() != null){
			isSwitcherSelected = getIntent().getExtras().getBoolean("isSel");
			fromMain = getIntent().getExtras().getBoolean("fromMain",false);
			if(fromMain) isSwitcherSelected = true;
		}

		//Adding deatails to List
		list = Serialize.loadArray(this);
		mListCompare.addAll(list);

		setIDs();
		setCheckBoxes();

		//Localytics Provider details
		values.put("Provider", "Zego");
		Localytics.tagEvent("Provider Page Opened", values);
	}
	private void setIDs(){
		//LINKS
		mAppStore = (RelativeLayout) findViewById(R.id.app_in_appstore);
		mAppStore.setOnClickListener(this);
		mWebsite = (RelativeLayout) findViewById(R.id.provider_www);
		mWebsite.setOnClickListener(this);

		//BUTTON LOGIN
		mZegoAccount = Zego.loadMe(this);
		// A non-null tag marks the logged-in state that onClick tests.
		mLoginButton = (Button) findViewById(R.id.button_login);
		mLoginButton.setOnClickListener(this);
		//BUTTON LOGIN TEXT
		if(mZegoAccount != null && mZegoAccount.isUserLogin()){
			mLoginButton.setText(getString(R.string.logout));
			mLoginButton.setTag(true);
		}
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_login:
			// A null tag means logged out. The button is made unclickable before
			// ZegoConnect.gotoLogin receives it along with mProgress, and this method never
			// re-enables it. Logging out reloads the account from storage instead of using the
			// copy read in setIDs, then clears and saves its flag. It then resets the tag and
			// label so the next tap starts a login.
			ZegoConnect zego = new ZegoConnect();
			if(mLoginButton.getTag() == null){
				mLoginButton.setClickable(false);
				Localytics.tagEvent("Login Opened", values);
				zego.gotoLogin(ZegoActivity.this, mLoginButton,mProgress);
			}else{
				mZegoAccount = Zego.loadMe(this);
				mZegoAccount.setUserLogin(false);
				mZegoAccount.saveMe(this);
				mLoginButton.setTag(null);
				mLoginButton.setText(getString(R.string.login));
				Localytics.tagEvent("Logout", values);
				Toast.makeText(ZegoActivity.this, getString(R.string.logout_success), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.app_in_appstore:
			Localytics.tagEvent("Provider AppStore Opened", values);
			// The market: scheme targets the store app. Without a handler, the same package id
			// opens on the Play web page instead.
			Uri uri = Uri.parse("market://details?id="+getString(R.string.zego_appstore));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="+getString(R.string.zego_appstore))));
			}
			break;
		case R.id.provider_www:
			Localytics.tagEvent("Provider WebPage Opened", values);
			// Unlike the store id, this address is a literal rather than a string resource.
			DataStatic.openWebURL(ZegoActivity.this, "http://www.zegoapp.com/");
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// With no filter boxes, no items are removed on exit. Only a page opened from the main
		// screen can go to backToMap, and only when compareLists returns false.
		if(fromMain){
			if(compareLists(list,mListCompare)){
				finish();				
			}else{
				backToMap();
			}
		}else{
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater mMenuInflater = getMenuInflater();
		mMenuInflater.inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setCheckBoxes() {
	}
}
