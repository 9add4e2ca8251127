/*
 * Shows how-to text for one sharing service, picked by the intent's "id" extra. The text is spread
 * over four collapsible sections: sign-up, booking, use and info. For ids 100 and 200, the saved
 * "cityID" preference also picks which city's text is shown. Each section has a header layout and
 * an arrow button that share one click counter, and setLayout expands or collapses the section by
 * that counter's parity. Back simply finishes the screen, while back-to-map finishes it with
 * RESULT_OK.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;

public class InfoActivity extends Activity implements View.OnClickListener {
	
	private TextView tSignUp;
	private TextView tBook;
	private TextView tUse;
	private TextView tInfo;
	private TextView tCity;
	private Button mSignUp;
	private Button mBook;
	private Button mUse;
	private Button mInfo;
	/**
	 * SharedPreferences named "SyriNex", opened in setText and used only to read cityID.
	 */
	private SharedPreferences prefs;
	/**
	 * One click counter per section. They start at 0 and only grow, so a section's first click
	 * always expands it.
	 */
	private int countSignUp = 0;
	private int countBook = 0;
	private int countUse = 0;
	private int countInfo = 0;
	/**
	 * Scroll container that is moved to the bottom when the info section expands.
	 */
	private ScrollView mScrollView; 
	private LinearLayout lSignUp;
	private LinearLayout lBook;
	private LinearLayout lUse;
	private LinearLayout lInfo;
	/**
	 * Arrow pairs, one per section: after any toggle, exactly one arrow of a pair is visible.
	 */
	private ImageButton mArrowDownSignup;
	private ImageButton mArrowUpSignUp; 
	private ImageButton mArrowDownBook; 
	private ImageButton mArrowUpBook;
	private ImageButton mArrowDownUse;  
	private ImageButton mArrowUpUse;  
	private ImageButton mArrowDownInfo; 
	private ImageButton mArrowUpInfo;
	/**
	 * Service logo, set by setText from the id.
	 */
	private ImageView icon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(InfoActivity.this);
		// Stores this activity in the static CheckReservations field, just as HomeActivity and
		// FeedbackActivity do.
		CheckReservations.sCurrentActivity = this;
		setIDs();
		// A missing "id" extra yields 0, which setText treats as an error.
		setText(getIntent().getIntExtra("id", 0));
	}
	
	/**
	 * Binds every section's header layout and arrow button to the single onClick; all lookups need
	 * setContentView to have run first.
	 */
	private void setIDs(){
		lSignUp = (LinearLayout) findViewById(R.id.layout_signup_click);
		lBook = (LinearLayout) findViewById(R.id.layout_book_click);
		lUse= (LinearLayout) findViewById(R.id.layout_use_click);
		lInfo = (LinearLayout) findViewById(R.id.layout_info_click);
		mSignUp= (Button) findViewById(R.id.button_arrow_signup);
		mBook = (Button) findViewById(R.id.button_arrow_book);
		mUse = (Button) findViewById(R.id.button_arrow_use);
		mInfo = (Button) findViewById(R.id.button_arrow_info);	
		tSignUp = (TextView) findViewById(R.id.txt_signup);
		tBook = (TextView) findViewById(R.id.txt_book);
		tUse= (TextView) findViewById(R.id.txt_use);
		tInfo= (TextView) findViewById(R.id.txt_info);
		tCity= (TextView) findViewById(R.id.city_bootom_image);
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		icon = (ImageView) findViewById(R.id.icon_label);
		mArrowUpSignUp = (ImageButton) findViewById(R.id.arrow_up_signup);
		mArrowDownSignup = (ImageButton) findViewById(R.id.arrow_down_signup);
		mArrowUpBook = (ImageButton) findViewById(R.id.arrow_up_book);
		mArrowDownBook = (ImageButton) findViewById(R.id.arrow_down_book);
		mArrowUpUse = (ImageButton) findViewById(R.id.arrow_up_use);
		mArrowDownUse = (ImageButton) findViewById(R.id.arrow_down_use);
		mArrowUpInfo = (ImageButton) findViewById(R.id.arrow_up_info);
		mArrowDownInfo = (ImageButton) findViewById(R.id.arrow_down_info);
	
		lSignUp.setOnClickListener(this);
		lBook.setOnClickListener(this);
		lUse.setOnClickListener(this);
		lInfo.setOnClickListener(this);
		mSignUp.setOnClickListener(this);
		mBook.setOnClickListener(this);
		mUse.setOnClickListener(this);
		mInfo.setOnClickListener(this);
	}
	
	// Even count collapses the section, odd count expands it
	public void setLayout(ImageButton mArrowDown, ImageButton mArrowUp, int count, TextView textView){
		// Example: the first click gives count 1, which shows the text and the up arrow. The
		// second click gives 2, which hides the text and shows the down arrow again.
		if (count%2==0){
			textView.setVisibility(View.GONE);
			mArrowDown.setVisibility(View.VISIBLE);
			mArrowUp.setVisibility(View.GONE);
		} else if (count%2==1){
			textView.setVisibility(View.VISIBLE);
			mArrowDown.setVisibility(View.GONE);
			mArrowUp.setVisibility(View.VISIBLE);
			// Only the info section, the last one, scrolls the page. The countInfo test repeats
			// the parity check for that section.
			if (countInfo%2 ==1 && textView.equals(tInfo))
			{			
			// Posting defers the scroll until after the pending layout pass. The newly shown text
			// is then part of the scroll range, so the view reaches its real bottom.
			mScrollView.post(new Runnable() {
		        @Override
		        public void run() {
		            mScrollView.fullScroll(View.FOCUS_DOWN);
		        }
		    });
			}
		}
	}
	
	public void setText(int id){
		// cityID is read with a default of 100, so ids 100 and 200 use their 100-city texts when
		// no city is saved.
		prefs = this.getSharedPreferences("SyriNex",Context.MODE_PRIVATE);
		// Ids with no case, such as 1000, set no icon and no text and show no toast.
		switch (id){
		case 0:
			// For id 0, the toast appears and the sections keep their layout texts.
			Toast.makeText(this, R.string.server_uknown_error, Toast.LENGTH_SHORT).show();
			break;
		
		case 100:
			icon.setImageResource(R.drawable.car2go_com);
			// A cityID without a case here, such as 300, sets the logo but leaves all four texts
			// and the city label unchanged.
			switch (prefs.getInt("cityID", 100)){
			case 100:
				tSignUp.setText(getString(R.string.txt_signup_car2go_milan));
				tBook.setText(getString(R.string.txt_book_car2go_milan));
				tUse.setText(getString(R.string.txt_use_car2go_milan));
				tInfo.setText(getString(R.string.txt_info_car2go_milan));
				tCity.setText(getString(R.string.city_mil));
			break;
			case 200:
				tSignUp.setText(getString(R.string.txt_signup_car2go_roma));
				tBook.setText(getString(R.string.txt_book_car2go_roma));
				tUse.setText(getString(R.string.txt_use_car2go_roma));
				tInfo.setText(getString(R.string.txt_info_car2go_roma));
				tCity.setText(getString(R.string.city_rom));
			break;
			case 400:
				tSignUp.setText(getString(R.string.txt_signup_car2go_firenze));
				tBook.setText(getString(R.string.txt_book_car2go_firenze));
				tUse.setText(getString(R.string.txt_use_car2go_firenze));
				tInfo.setText(getString(R.string.txt_info_car2go_firenze));
				tCity.setText(getString(R.string.city_fir));
			break;
			}
			break;
			
		case 200:
			icon.setImageResource(R.drawable.enjoy_com);
			// This inner switch covers a different set of cities than the one for id 100; its 100
			// case sets no city label.
			switch (prefs.getInt("cityID", 100)){
			case 100:
				tSignUp.setText(getString(R.string.txt_signup_enjoy_milan));
				tBook.setText(getString(R.string.txt_book_enjoy_milan));
				tUse.setText(getString(R.string.txt_use_enjoy_milan));
				tInfo.setText(getString(R.string.txt_info_enjoy_milan));
			break;
			case 200:
				tSignUp.setText(getString(R.string.txt_signup_enjoy_roma));
				tBook.setText(getString(R.string.txt_book_enjoy_roma));
				tUse.setText(getString(R.string.txt_use_enjoy_roma));
				tInfo.setText(getString(R.string.txt_info_enjoy_roma));
				tCity.setText(getString(R.string.city_rom));
			break;
			case 300:
				tSignUp.setText(getString(R.string.txt_signup_enjoy_rimini));
				tBook.setText(getString(R.string.txt_book_enjoy_rimini));
				tUse.setText(getString(R.string.txt_use_enjoy_rimini));
				tInfo.setText(getString(R.string.txt_info_enjoy_rimini));
				tCity.setText(getString(R.string.city_rim));
			break;
			}
			break;
			
		case 300:
			// From 300 upward, each id has one fixed set of texts and ignores cityID. Only some of
			// them also set the city label.
			icon.setImageResource(R.drawable.guidami_com);
			tSignUp.setText(getString(R.string.txt_signup_guidami_milan));
			tBook.setText(getString(R.string.txt_book_guidami_milan));
			tUse.setText(getString(R.string.txt_use_guidami_milan));
			tInfo.setText(getString(R.string.txt_info_guidami_milan));
			break;
		
		case 400:
			icon.setImageResource(R.drawable.twist_com);
			tSignUp.setText(getString(R.string.txt_signup_twist_milan));
			tBook.setText(getString(R.string.txt_book_twist_milan));
			tUse.setText(getString(R.string.txt_use_twist_milan));
			tInfo.setText(getString(R.string.txt_info_twist_milan));
			break;
			
		case 500:
			icon.setImageResource(R.drawable.bikemi_com);
			tSignUp.setText(getString(R.string.txt_signup_bikemi_milan));
			tBook.setText(getString(R.string.txt_book_bikemi_milan));
			tUse.setText(getString(R.string.txt_use_bikemi_milan));
			tInfo.setText(getString(R.string.txt_info_bikemi_milan));
			break;
			
		case 600:
			icon.setImageResource(R.drawable.evai_com);
			tSignUp.setText(getString(R.string.txt_signup_evai_milan));
			tBook.setText(getString(R.string.txt_book_evai_milan));
			tUse.setText(getString(R.string.txt_use_evai_milan));
			tInfo.setText(getString(R.string.txt_info_evai_milan));
			break;
			
		case 700:
			icon.setImageResource(R.drawable.eq_com);
			tSignUp.setText(getString(R.string.txt_signup_eqs));
			tBook.setText(getString(R.string.txt_book_eqs));
			tUse.setText(getString(R.string.txt_use_eqs));
			tInfo.setText(getString(R.string.txt_info_eqs));
			break;
			
		case 800:
			icon.setImageResource(R.drawable.giraci_com);
			tSignUp.setText(getString(R.string.txt_signup_carsharing_firenze));
			tBook.setText(getString(R.string.txt_book_carsharing_firenze));
			tUse.setText(getString(R.string.txt_use_carsharing_firenze));
			tInfo.setText(getString(R.string.txt_info_carsharing_firenze));
			tCity.setText(getString(R.string.city_fir));
			break;
			
		case 900:
			icon.setImageResource(R.drawable.roma_com);
			tSignUp.setText(getString(R.string.txt_signup_carsharing_roma));
			tBook.setText(getString(R.string.txt_book_carsharing_roma));
			tUse.setText(getString(R.string.txt_use_carsharing_roma));
			tInfo.setText(getString(R.string.txt_info_carsharing_roma));
			tCity.setText(getString(R.string.city_rom));
			break;
			
		case 1100:
			icon.setImageResource(R.drawable.torino_com);
			tSignUp.setText(getString(R.string.txt_signup_torino_car));
			tBook.setText(getString(R.string.txt_book_torino_car));
			tUse.setText(getString(R.string.txt_use_torino_car));
			tInfo.setText(getString(R.string.txt_info_torino_car));
			tCity.setText(getString(R.string.city_tor));
			break;
			
		case 1200:
			icon.setImageResource(R.drawable.torinobike_com);
			tSignUp.setText(getString(R.string.txt_signup_torino_bike));
			tBook.setText(getString(R.string.txt_book_torino_bike));
			tUse.setText(getString(R.string.txt_use_torino_bike));
			tInfo.setText(getString(R.string.txt_info_torino_bike));
			tCity.setText(getString(R.string.city_tor));
			break;	
		}
	}
	
	@Override
	public void onBackPressed() {
		// Returns to the caller without setting a result.
		finish();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		
		case android.R.id.home:
			onBackPressed();
			break;
			
		// Sets RESULT_OK so a caller that started this screen for a result can tell back-to-map
		// apart from a plain back. The method returns false in every case.
		case R.id.action_backToMap:
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);        
			this.finish();
		}
		return false;

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only delegates, so no option item is treated as handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// A section's header and arrow share one counter, so tapping either one toggles the same
		// section. For example, on a collapsed sign-up section, tapping the header and then the
		// arrow gives counts 1 and 2: it expands, then collapses.
		switch (v.getId()){
		case R.id.layout_signup_click:
			countSignUp++;
			setLayout(mArrowDownSignup,mArrowUpSignUp,countSignUp,tSignUp);
			break;
			
		case R.id.button_arrow_signup:
			countSignUp++;
			setLayout(mArrowDownSignup,mArrowUpSignUp,countSignUp,tSignUp);
			break;
			
		case R.id.layout_book_click:
			countBook++;
			setLayout(mArrowDownBook,mArrowUpBook,countBook,tBook);
			break;
			
		case R.id.button_arrow_book:
			countBook++;
			setLayout(mArrowDownBook,mArrowUpBook,countBook,tBook);
			break;
		
		case R.id.layout_use_click:
			countUse++;
			setLayout(mArrowDownUse,mArrowUpUse,countUse,tUse);
			break;
			
		case R.id.button_arrow_use:
			countUse++;
			setLayout(mArrowDownUse,mArrowUpUse,countUse,tUse);
			break;
			
		case R.id.layout_info_click:
			countInfo++;
			setLayout(mArrowDownInfo,mArrowUpInfo,countInfo,tInfo);
			break;
			
		case R.id.button_arrow_info:
			countInfo++;
			setLayout(mArrowDownInfo,mArrowUpInfo,countInfo,tInfo);
			break;
			
		}
	}
}
