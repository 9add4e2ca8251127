/*
 * Picker screen that returns the chosen city to the activity that started it. onCreate finds each
 * city button and points it at the shared onClick. For a recognised button, onClick puts that
 * button's visible label in the result intent under "button_name", sets RESULT_OK, tags a "City
 * Changed" analytics event with a fixed city name, and finishes. The back-to-map menu item instead
 * finishes with RESULT_FIRST_USER. Back and the home icon finish with no result set, which Android
 * delivers as RESULT_CANCELED.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.syrinex.R;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class CitySelectActivity extends Activity implements View.OnClickListener {

    /**
     * Fields are kept so onClick can read the label of the pressed button.
     */
    private Button mAmburgo;
    private Button mMilano;
    private Button mRimini;
    private Button mRoma;
    private Button mFirenze;
    private Button mTorino;
    private Button mBerlino;
    private Button mMonaco;
	private Button mColonia;
	private Button mDusseldorf;
	private Button mStoccarda;
	private Button mVienna;
	private Button mFrancoforte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_select);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);
		CheckReservations.sCurrentActivity = this;

        mMilano = (Button) findViewById(R.id.but_city_mil);
        mMilano.setOnClickListener(this);

        mRoma = (Button) findViewById(R.id.but_city_rom);
        mRoma.setOnClickListener(this);

        mRimini = (Button) findViewById(R.id.but_city_rim);
        mRimini.setOnClickListener(this);
		// The Rimini button keeps its listener but is hidden, so its onClick case runs only if the
		// view is made visible again.
		mRimini.setVisibility(View.GONE);

        mFirenze = (Button) findViewById(R.id.but_city_fir);
        mFirenze.setOnClickListener(this);

        mTorino = (Button) findViewById(R.id.but_city_tor);
        mTorino.setOnClickListener(this);

        mBerlino = (Button) findViewById(R.id.but_city_ber);
        mBerlino.setOnClickListener(this);

        mMonaco = (Button) findViewById(R.id.but_city_mun);
        mMonaco.setOnClickListener(this);

		mColonia = (Button) findViewById(R.id.but_city_col);
		mColonia.setOnClickListener(this);

		mDusseldorf = (Button) findViewById(R.id.but_city_dus);
		mDusseldorf.setOnClickListener(this);

        mAmburgo = (Button) findViewById(R.id.but_city_ham);
        mAmburgo.setOnClickListener(this);

		mVienna = (Button) findViewById(R.id.but_city_wie);
		mVienna.setOnClickListener(this);

		mStoccarda = (Button) findViewById(R.id.but_city_stu);
		mStoccarda.setOnClickListener(this);

		mFrancoforte = (Button) findViewById(R.id.but_city_fra);
		mFrancoforte.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One intent and one map are built per click; the default case leaves both unused and the
        // screen open.
        Intent rIntent = new Intent();

        String button_name;
		Map<String,String> values = new HashMap<String,String>();
        switch (v.getId()){
            case R.id.but_city_mil:
                // The caller receives the button's displayed text, not the analytics name. For
                // example, tapping the Milan button returns that button's label and logs
                // City=Milan.
                button_name = mMilano.getText().toString();
                rIntent.putExtra("button_name", button_name);
                // setResult must come before finish so the caller receives RESULT_OK together with
                // this intent.
                setResult(RESULT_OK, rIntent);

				values.put("City", "Milan");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
            case R.id.but_city_rom:
                button_name = mRoma.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Rome");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
            case R.id.but_city_fir:
                button_name = mFirenze.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Florence");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
            case R.id.but_city_rim:
                button_name = mRimini.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Rimini");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
            case R.id.but_city_tor:
                button_name = mTorino.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Turin");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
            case R.id.but_city_ber:
                button_name = mBerlino.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Berlin");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
            case R.id.but_city_mun:
                button_name = mMonaco.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Munich");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
			case R.id.but_city_col:
				button_name = mColonia.getText().toString();
				rIntent.putExtra("button_name", button_name);
				setResult(RESULT_OK, rIntent);

				values.put("City", "Cologne");
				Localytics.tagEvent("City Changed", values);
				finish();
				break;
			case R.id.but_city_dus:
				button_name = mDusseldorf.getText().toString();
				rIntent.putExtra("button_name", button_name);
				setResult(RESULT_OK, rIntent);

				values.put("City", "Dusseldorf");
				Localytics.tagEvent("City Changed", values);
				finish();
				break;
            case R.id.but_city_ham:
                button_name = mAmburgo.getText().toString();
                rIntent.putExtra("button_name", button_name);
                setResult(RESULT_OK, rIntent);

				values.put("City", "Hamburg");
				Localytics.tagEvent("City Changed", values);
                finish();
                break;
			case R.id.but_city_stu:
				button_name = mStoccarda.getText().toString();
				rIntent.putExtra("button_name", button_name);
				setResult(RESULT_OK, rIntent);

				values.put("City", "Stuttgart");
				Localytics.tagEvent("City Changed", values);
				finish();
				break;
			case R.id.but_city_fra:
				button_name = mFrancoforte.getText().toString();
				rIntent.putExtra("button_name", button_name);
				setResult(RESULT_OK, rIntent);

				values.put("City", "Frankfurt");
				Localytics.tagEvent("City Changed", values);
				finish();
				break;
			case R.id.but_city_wie:
				button_name = mVienna.getText().toString();
				rIntent.putExtra("button_name", button_name);
				setResult(RESULT_OK, rIntent);

				// The analytics value for this button is "Wien", while the other cases use English
				// names.
				values.put("City", "Wien");
				Localytics.tagEvent("City Changed", values);
				finish();
				break;
            // Clicks from any other view set no result and leave the screen open.
            default:
                break;
        }
    }

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		//Обработка нажатия на элеметы меню
		int id = item.getItemId();
		switch (id) {

			// Finishes through onBackPressed, so no result is set.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_backToMap:
				// Gives this exit a code distinct from a plain back, which leaves the result at
				// RESULT_CANCELED.
				setResult(RESULT_FIRST_USER);
				finish();
				return false;
			default:
				return false;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Finishes without setResult, so the caller gets RESULT_CANCELED and no data.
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

		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_backToMap) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
