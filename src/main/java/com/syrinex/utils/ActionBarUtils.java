/*
 * Finds the view two levels above the action bar's home button, clears its background and returns
 * it; before Ice Cream Sandwich it returns null and changes nothing.
 */
package com.syrinex.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class ActionBarUtils {

	public static View setBackgroundHomeButton(Activity activity) {
		View view = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			view = (View) activity.findViewById(android.R.id.home).getParent().getParent();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			view = (View) activity.findViewById(android.R.id.home).getParent().getParent();
		}
		if (view != null) {
			view.setBackgroundDrawable(null);
		}
		return view;
	}

}
