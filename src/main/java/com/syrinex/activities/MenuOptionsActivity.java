package com.syrinex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syrinex.R;
import com.syrinex.classes.ProviderElement;
import com.syrinex.classes.Serialize;
import com.syrinex.providers_info.BikeMiActivity;
import com.syrinex.providers_info.Car2GoActivity;
import com.syrinex.providers_info.DriveNowActivity;
import com.syrinex.providers_info.EQActivity;
import com.syrinex.providers_info.EnjoyActivity;
import com.syrinex.providers_info.EvaiActivity;
import com.syrinex.providers_info.FirenzeActivity;
import com.syrinex.providers_info.GuidamiActivity;
import com.syrinex.providers_info.RomaBikeSharingActivity;
import com.syrinex.providers_info.RomaCarSharingActivity;
import com.syrinex.providers_info.SharengoActivity;
import com.syrinex.providers_info.TaxiActivity;
import com.syrinex.providers_info.TorinoBikeActivity;
import com.syrinex.providers_info.TorinoCarActivity;
import com.syrinex.providers_info.TwistActivity;
import com.syrinex.providers_info.UberActivity;
import com.syrinex.providers_info.ZegoActivity;

import java.util.Iterator;
import java.util.List;

/**
 * The map's options: the providers list, settings, the account, and the map switches. Each check
 * box's id is the name of the "SyriNex" pref it writes. Any change answers RESULT_OK, so the map
 * is rebuilt on return.
 */
public class MenuOptionsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final int[] CHECK_BOXES = {R.id.checkBoxTrack, R.id.checkBoxNearestGasStation, R.id.checkBoxFuel,
			R.id.checkBoxFuelMin, R.id.checkBoxSeats};

	private final ProviderElement[] mProviders = {new Car2GoActivity(), new EnjoyActivity(), new GuidamiActivity(),
			new TwistActivity(), new BikeMiActivity(), new EvaiActivity(), new EQActivity(), new FirenzeActivity(),
			new RomaCarSharingActivity(), new RomaBikeSharingActivity(), new TorinoCarActivity(), new TorinoBikeActivity(),
			new DriveNowActivity(), new SharengoActivity(), new ZegoActivity(), new UberActivity(), new TaxiActivity()};
	private final CompoundButton[] mSwitches = new CompoundButton[mProviders.length];
	private SharedPreferences mPrefs;
	private List<Integer> mListBefore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_options);
		mPrefs = getSharedPreferences("SyriNex", MODE_PRIVATE);
		ViewGroup rows = (ViewGroup) findViewById(R.id.options_providers);
		for (int k = 0; k < mProviders.length; k++) {
			View row = getLayoutInflater().inflate(R.layout.row_provider, rows, false);
			TextView name = (TextView) row.findViewById(R.id.provider_name);
			name.setText(mProviders[k].getName());
			name.setCompoundDrawablesWithIntrinsicBounds(mProviders[k].getIcon(), 0, R.drawable.options, 0);
			mSwitches[k] = (CompoundButton) row.findViewById(R.id.provider_switch);
			mSwitches[k].setTag(mProviders[k]);
			row.setTag(mProviders[k]);
			row.setOnClickListener(this);
			rows.addView(row);
		}
		showSwitches();
		for (CompoundButton s : mSwitches)
			s.setOnCheckedChangeListener(this);
		findViewById(R.id.options_settings).setOnClickListener(this);
		findViewById(R.id.options_account).setOnClickListener(this);
		for (int id : CHECK_BOXES) {
			CheckBox cb = (CheckBox) findViewById(id);
			cb.setChecked(mPrefs.getBoolean(getResources().getResourceEntryName(id), false));
			cb.setOnCheckedChangeListener(this);
		}
	}

	/** A provider is on while the saved list holds any of its codes (its id to id+99). */
	private void showSwitches() {
		List<Integer> list = Serialize.loadArray(this);
		for (int k = 0; k < mProviders.length; k++) {
			boolean on = false;
			for (Integer code : list)
				on |= code / 100 * 100 == mProviders[k].getId();
			mProviders[k].setSwitcher(on);
			mSwitches[k].setChecked(on);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof ProviderElement) {
			ProviderElement p = (ProviderElement) v.getTag();
			mListBefore = Serialize.loadArray(this);
			// isSel tells the screen whether the provider is on; no fromMain, it is not opened from the map
			startActivityForResult(new Intent(this, p.getClass()).putExtra("isSel", p.isSwitcher()), 1);
		} else if (v.getId() == R.id.options_settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else
			startActivity(new Intent(this, ServicesActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!Serialize.loadArray(this).equals(mListBefore))
			setResult(RESULT_OK);
		// the screen's Map item answers RESULT_OK (backToMap): on to the map; back answers nothing
		if (resultCode == RESULT_OK)
			finish();
		showSwitches();
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		if (cb.getTag() instanceof ProviderElement) {
			ProviderElement p = (ProviderElement) cb.getTag();
			// showSwitches sets the switcher first, so this only runs for the user's own taps
			if (p.isSwitcher() == isChecked)
				return;
			p.setSwitcher(isChecked);
			// on adds the provider's id; off drops all its codes, as its screen does with no box ticked
			List<Integer> list = Serialize.loadArray(this);
			if (isChecked)
				list.add(p.getId());
			else
				for (Iterator<Integer> i = list.iterator(); i.hasNext(); )
					if (i.next() / 100 * 100 == p.getId())
						i.remove();
			Serialize.saveArray(this, list);
		} else
			mPrefs.edit().putBoolean(getResources().getResourceEntryName(cb.getId()), isChecked).commit();
		setResult(RESULT_OK);
	}
}
