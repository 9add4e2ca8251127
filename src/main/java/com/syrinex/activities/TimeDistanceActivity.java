/*
 * Lets the user pick short or long travel and, for long travel, a duration on a wheel and a
 * distance in km, all saved to the "SyriNex" shared preferences. onCreate binds the wheel, then
 * setWheelScroll binds the remaining views, builds hoursAdapter and restores the saved state. The
 * short and long rows switch the screen through shortSelected and longSelected, which rely on the
 * views and adapter that setWheelScroll has already created. Confirm writes anotherCost,
 * anotherTime, currentItem, anotherKM and currentMode for the chosen mode and closes the screen;
 * cancel closes it without writing.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.syrinex.wheel.OnWheelChangedListener;
import com.syrinex.wheel.OnWheelClickedListener;
import com.syrinex.wheel.WheelView;
import com.syrinex.wheel.adapters.ArrayWheelAdapter;
import com.localytics.android.Localytics;

public class TimeDistanceActivity extends Activity {
	/**
	 * Wheel index to hours: indices 0–23 give 1–24 hours and indices 24–29 give 48 to 168 in steps
	 * of 24; confirm saves mTimeValue at the wheel's current index.
	 */
	private int mTimeValue [] = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,48,72,96,120,144,168};
	private SharedPreferences prefs;
	private WheelView hours;
	private String mTimeDriveItems[];
	private LinearLayout shortLinear, longLinear;
	private ImageView imageBorder, mConfirm, mCancel;
	private SharedPreferences.Editor editor;
	private EditText eInsideBorder;
	private TextView textKm;
	/**
	 * 1 for short and 2 for long; the confirm handler branches on this value.
	 */
	private int currentMode;
    /**
     * Read by DateArrayAdapter.getItem to color the highlighted row, so changing it only shows
     * once the wheel redraws its items.
     */
    private int wheelColor;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_distance);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		ActionBarUtils.setBackgroundHomeButton(TimeDistanceActivity.this);
		
		CheckReservations.sCurrentActivity = TimeDistanceActivity.this;
		prefs = getSharedPreferences("SyriNex", MODE_PRIVATE);
		
		// A stored mode of 2 gives blue; any other value, including the default 0 when nothing is
		// stored, gives gray.
		if(prefs.getInt("currentMode", 0) == 2)
			wheelColor = getResources().getColor(R.color.blue);
		else
			wheelColor = getResources().getColor(R.color.gray);		
		
		hours = (WheelView) findViewById(R.id.wheel);	
	    // Must run before the row listeners can fire, because it creates hoursAdapter and binds
	    // imageBorder and eInsideBorder, which shortSelected and longSelected use.
	    setWheelScroll();
	    
		shortLinear = (LinearLayout)findViewById(R.id.linear_time_dist_short);
		longLinear = (LinearLayout)findViewById(R.id.linear_time_dist_long);
		
		shortLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isSelected guard means a tap on the row that is already selected does
				// nothing and does not send the analytics event again.
				if(!shortLinear.isSelected()){
					shortLinear.setSelected(true);
					longLinear.setSelected(false);
					shortSelected();
					Localytics.tagEvent("Set Short Travel");
				}
			}
		});
		
		longLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!longLinear.isSelected()){
					longLinear.setSelected(true);
					shortLinear.setSelected(false);
					longSelected();
					Localytics.tagEvent("Set Long Travel");
				}
			}
		});	
	    
	    
	    // Only the selection state is set here; the wheel and field visibility were already
	    // restored in setWheelScroll.
	    if(prefs.getInt("currentMode", 0) == 2)
	    	longLinear.setSelected(true);
	    else
	    	shortLinear.setSelected(true);
	    
	    // Defaults to 1, so with nothing stored the screen starts in short mode, which matches the
	    // short row being selected.
	    currentMode = prefs.getInt("currentMode", 1);
	}
	
	public void shortSelected(){
		currentMode = 1;
		wheelColor = getResources().getColor(R.color.gray);
		// Setting the adapter again makes the wheel rebuild its items, so the new wheelColor takes
		// effect.
		hours.setViewAdapter(hoursAdapter);
		// Short mode locks the wheel and shows the border image in place of the km field.
		hours.setEnabled(false);
		imageBorder.setVisibility(View.VISIBLE);
		eInsideBorder.setVisibility(View.GONE);
	}
	
	public void longSelected(){
		currentMode = 2;
		wheelColor = getResources().getColor(R.color.blue);
		hours.setViewAdapter(hoursAdapter);
		hours.setEnabled(true);
		imageBorder.setVisibility(View.GONE);
		eInsideBorder.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Created in setWheelScroll, so it stays null until that method has run.
	 */
	DateArrayAdapter hoursAdapter;
    public void setWheelScroll(){
    	
    	imageBorder = (ImageView)findViewById(R.id.image_border);
    	mConfirm = (ImageView)findViewById(R.id.button_confirm);
    	mCancel = (ImageView)findViewById(R.id.button_cancel);
    	eInsideBorder = (EditText)findViewById(R.id.txt_insideBorder);
    	
    	String tempDistance = "";
    	// A stored 0 means no distance, so the field is left empty instead of showing "0".
    	if(prefs.getInt("anotherKM", 0) != 0)
    		tempDistance = String.valueOf(prefs.getInt("anotherKM", 0));
    	
    	eInsideBorder.setText(tempDistance);
    	eInsideBorder.setSelection(eInsideBorder.length());
    	
    	textKm = (TextView)findViewById(R.id.textKm);
    	
    	mTimeDriveItems = getResources().getStringArray(R.array.TimeDrive);
        
        getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        
        

        hoursAdapter = new DateArrayAdapter(TimeDistanceActivity.this, mTimeDriveItems);
        hoursAdapter.setItemResource(R.layout.wheel_text_item);
        hoursAdapter.setItemTextResource(R.id.text);

        hours.setViewAdapter(hoursAdapter);
      
        // Long mode restores the saved wheel index, highlights it and shows the stored km value.
        if(prefs.getInt("currentMode", -1) == 2){
        	wheelColor = getResources().getColor(R.color.blue);
        	hours.setEnabled(true); 
        	hours.setCurrentItem(prefs.getInt("currentItem", 0));
        	hoursAdapter.setCurrentValue(prefs.getInt("currentItem", 0));
        	hours.invalidateWheel(true);
        	if(hours.getCurrentItem()>=0){
        		imageBorder.setVisibility(View.GONE);
        		eInsideBorder.setVisibility(View.VISIBLE);
        		eInsideBorder.setText(prefs.getInt("anotherKM", 0) + "");
        		eInsideBorder.setSelection(eInsideBorder.length());
        		textKm.setTextColor(Color.parseColor("#ffa6a4ab"));
        	}
        }else{
        	// Any other mode resets the wheel to its first item, disables it and hides the km
        	// field.
        	hours.setCurrentItem(0);
        	hoursAdapter.setCurrentValue(0);
        	hours.invalidateWheel(true);
        	hours.setEnabled(false);
            imageBorder.setVisibility(View.VISIBLE);
        	eInsideBorder.setVisibility(View.GONE);
        	textKm.setTextColor(Color.parseColor("#ffd7d5dc"));
        }
        
        
        OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        
        hours.addClickingListener(click);
        hours.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Keeps the adapter's highlighted index in step with the wheel and redraws the
				// wheel, so the new current row gets wheelColor.
				hoursAdapter.setCurrentValue(newValue);
				wheel.invalidateWheel(true);
				
				if(newValue>=0){					
	        		imageBorder.setVisibility(View.GONE);
	        		eInsideBorder.setVisibility(View.VISIBLE);
	        		textKm.setTextColor(Color.parseColor("#ffa6a4ab"));
				}
				else{
	        		imageBorder.setVisibility(View.VISIBLE);
	        		eInsideBorder.setVisibility(View.GONE);
	        		textKm.setTextColor(Color.parseColor("#ffd7d5dc"));
				}
			}
		});
        

        	
        
        mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editor = prefs.edit();
				
				// Long mode needs a distance: with an empty field it shows a toast and stays open
				// without saving.
				if(currentMode == 2){
					if(!eInsideBorder.getText().toString().isEmpty()){
						int estimateKM = Integer.valueOf(eInsideBorder.getText().toString());
						
						editor.putBoolean("anotherCost", true);
						// For example, wheel index 25 saves anotherTime 72 and currentItem 25, so
						// the wheel reopens on the same item.
						editor.putInt("anotherTime", mTimeValue[hours.getCurrentItem()]);
						editor.putInt("currentItem", hours.getCurrentItem());
						editor.putInt("anotherKM", estimateKM);
						editor.putInt("currentMode", currentMode);
						// commit writes synchronously, so the values are stored before finish
						// closes the screen.
						editor.commit();
						finish();
					}
					else{
						Toast.makeText(TimeDistanceActivity.this, getString(R.string.time_distance_set_km), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else if(currentMode == 1){
					// Short mode clears every long-travel value to false or 0.
					editor.putBoolean("anotherCost", false);
					editor.putInt("anotherTime", 0);
					editor.putInt("currentItem", 0);
					editor.putInt("anotherKM", 0);
					editor.putInt("currentMode", currentMode);
					editor.commit();
					finish();
				}

			}
		});

        mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});        
    }
        
    
    /**
     * Highlights only the item whose index equals currentValue, using the activity's current
     * wheelColor.
     */
    private class DateArrayAdapter extends ArrayWheelAdapter<String> {
        // Index of current item
        int currentValue;
        int curItem;
        public void setCurrentValue(int currentValue){
        	this.currentValue = currentValue;
        }
        
        public DateArrayAdapter(Context context, String[] items) {
            super(context, items);
            
            setItemResource(R.layout.wheel_text_item);
            
            setItemTextResource(R.id.text);
        }
        /**
         * Left empty, so this class applies no text styling beyond the item layout.
         */
        @Override
        protected void configureTextView(TextView view) {
           
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	// curItem only mirrors the index being built, for the comparison below.
        	curItem = index;
            View view = super.getItem(index, cachedView, parent);
            TextView date = (TextView)view.findViewById(R.id.text);
            if (currentValue == curItem) {
                date.setTextColor(wheelColor);
            }
            return view;
        }
    }

	/**
	 * Home goes through onBackPressed and so opens SettingsActivity, while the back-to-map item
	 * just finishes; both paths return false.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_backToMap:
			finish();			
			break;	
			
		default:
			break;
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back always opens SettingsActivity before closing this screen.
		startActivity(new Intent(TimeDistanceActivity.this, SettingsActivity.class));
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
}
