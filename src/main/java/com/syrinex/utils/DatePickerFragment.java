/*
 * Shows a date dialog opening on the current date and forwards the picked date, together with the
 * fragment, to the listener set through setOnDateSetListener; the fragment itself is the platform
 * dialog's callback.
 */
package com.syrinex.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date dialog that starts on today and hands the chosen date (month 0-based) to its listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDateSetListener {
		void onDateSet(DatePickerFragment datePickerFragment, int year, int monthOfYear, int dayOfMonth);
	}

	private OnDateSetListener mListener;

	public void setOnDateSetListener(OnDateSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The month stays 0-based as the platform gives it, so March arrives as 2. The listener is
		// not null-checked and must be set first.
		mListener.onDateSet(this, year, monthOfYear, dayOfMonth);
	}
}
