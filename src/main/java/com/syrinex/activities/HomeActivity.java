/*
 * Shows an information screen whose buttons are all handled in one onClick. They can rate the app
 * in the store, open the feedback form, replay the tutorial, or open the web, Twitter and Facebook
 * pages through DataStatic.openWebURL. Every creation logs an analytics event. Back, the home
 * arrow and the back-to-map item simply finish the screen.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.syrinex.R;
import com.syrinex.classes.DataStatic;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.localytics.android.Localytics;

public class HomeActivity extends Activity implements View.OnClickListener{
	private LinearLayout mRate;
	private LinearLayout mFeedback;
	private LinearLayout mTutorial;
	private LinearLayout mSyriNexButton;
	private LinearLayout mFacebookButton;
	private LinearLayout mTwitterButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(HomeActivity.this);
		// Stores this activity in the static CheckReservations field, which the other info screens
		// overwrite with themselves when they are created.
		CheckReservations.sCurrentActivity = this;
		setIDs();
		// Logged on every onCreate, including each return from FeedbackActivity, because that
		// return creates a new HomeActivity.
		Localytics.tagEvent("Info Page Opened");
	}
	
	/**
	 * Binds all six button layouts to this activity as the shared click listener; onClick tells
	 * them apart by view id.
	 */
	private void setIDs(){
		mRate = (LinearLayout) findViewById(R.id.rate_button);
		mFeedback = (LinearLayout) findViewById(R.id.feedback_button);
		mTutorial = (LinearLayout) findViewById(R.id.tutorial_button);
		mSyriNexButton = (LinearLayout) findViewById(R.id.button_syrinex);
		mFacebookButton = (LinearLayout) findViewById(R.id.button_fb);
		mTwitterButton = (LinearLayout) findViewById(R.id.button_twitter);
		mSyriNexButton.setOnClickListener(this);
		mTwitterButton.setOnClickListener(this);
		mFacebookButton.setOnClickListener(this);
		
		
		
		mRate.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mTutorial.setOnClickListener(this);
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

        int id = item.getItemId();
        boolean handled;
        switch (id) {
            // Both navigation cases only finish the screen and return false.
            case R.id.action_backToMap:

                onBackPressed();
                handled = false;
                break;

            case android.R.id.home:

                onBackPressed();
                handled = false;
                break;
            default:
                // Any other item goes to OnMenuItem.context, and its result is returned.
                handled = OnMenuItem.context(HomeActivity.this, item);
        }
        return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates no menu resource, so this screen adds no option items of its own.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rate_button:
			// The "market:" URI asks the installed store app for this package's page, built from
			// getPackageName.
			Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // No store app installed: open the store page in a browser
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
            }
			break;
			
		case R.id.feedback_button:
			// This screen finishes right after starting FeedbackActivity. That is why
			// FeedbackActivity's back handling starts a new HomeActivity rather than returning to
			// this one.
			Intent i = new Intent(HomeActivity.this, FeedbackActivity.class);
            this.startActivity(i);
            finish();
			break;
			
			
		case R.id.tutorial_button:
			Intent tutorial = new Intent(HomeActivity.this, TutorialActivity.class);
			// Passes mapOpened=true to TutorialActivity. Unlike the feedback case, this screen
			// stays open beneath it.
			tutorial.putExtra("mapOpened", true);
			startActivity(tutorial);
			break;
			
		case R.id.button_twitter:
			DataStatic.openWebURL(this,"https://twitter.com/tripnest");
			break;
			
		case R.id.button_syrinex:
			DataStatic.openWebURL(this,"http://www.tripnest.example");
			break;
			
		case R.id.button_fb:
			DataStatic.openWebURL(this,"https://www.facebook.com/tripnest");
			break;
		}
	}
}
