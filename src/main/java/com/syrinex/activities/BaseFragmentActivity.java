/*
 * Abstract base activity that hands its progress bar to registration fragments through
 * getProgressBar and refuses to start unless a subclass has assigned mProgress before onStart
 * runs.
 */
package com.syrinex.activities;

import android.support.v4.app.FragmentActivity;

import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RegistrationFragment;

public abstract class BaseFragmentActivity extends FragmentActivity implements RegistrationFragment.ProgressEnabledActivity {
	protected ProgressBar mProgress;

	@Override
	public ProgressBar getProgressBar() {
		// Returns whatever the subclass assigned, which onStart has checked is non-null.
		return this.mProgress;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// We require an instance of mProgress in order to display progress
		if (mProgress == null) {
			throw new IllegalStateException("No progress bar was set before activity startup. A ProgressBar is required.");
		}
	}
}
