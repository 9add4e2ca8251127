package com.syrinex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syrinex.R;

/**
 * The map's options: settings, the account, and the map switches. Each check box's id is the
 * name of the "SyriNex" pref it writes.
 */
public class MenuOptionsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final int[] CHECK_BOXES = {R.id.checkBoxTrack, R.id.checkBoxNearestGasStation, R.id.checkBoxFuel,
			R.id.checkBoxFuelMin, R.id.checkBoxSeats};

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_options);
		mPrefs = getSharedPreferences("SyriNex", MODE_PRIVATE);
		findViewById(R.id.options_settings).setOnClickListener(this);
		findViewById(R.id.options_account).setOnClickListener(this);
		for (int id : CHECK_BOXES) {
			CheckBox cb = (CheckBox) findViewById(id);
			cb.setChecked(mPrefs.getBoolean(getResources().getResourceEntryName(id), false));
			cb.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.options_settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else
			startActivity(new Intent(this, ServicesActivity.class));
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		mPrefs.edit().putBoolean(getResources().getResourceEntryName(cb.getId()), isChecked).commit();
	}
}
