/*
 * Builds a list dialog of town names for the province passed to newInstance and reports the tapped
 * name to the listener given to setOnSelectionListener. The province travels in the fragment's
 * arguments, so it is still there when the platform recreates the fragment.
 */
package com.syrinex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lists the towns of one province, read from the string array "cities_" + province code
 * (e.g. R.array.cities_MI), and hands the chosen name to its listener.
 */
public class CityPickerFragment extends DialogFragment {

	public interface OnSelectionListener {
		void onSelection(String selectedItem);
	}

	private OnSelectionListener mListener;

	public static CityPickerFragment newInstance(String province) {
		CityPickerFragment fragment = new CityPickerFragment();
		Bundle args = new Bundle();
		args.putString("province", province);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnSelectionListener(OnSelectionListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String province = getArguments().getString("province");
		// The array is looked up by name at run time; if no array has that name, getIdentifier
		// gives 0 and getStringArray throws Resources.NotFoundException.
		final String[] cities = getResources().getStringArray(
				getResources().getIdentifier("cities_" + province, "array", getActivity().getPackageName()));
		return new AlertDialog.Builder(getActivity())
				.setTitle(province)
				.setItems(cities, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener is not null-checked, so it must be set before a row can be
						// tapped.
						mListener.onSelection(cities[which]);
					}
				})
				.create();
	}
}
