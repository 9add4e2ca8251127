package com.syrinex.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.syrinex.constans.StaticVar;
import com.google.android.gms.maps.GoogleMap;

public class SizeUtils {

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Keeps the map's own controls clear of the refresh button above them and, while it is shown,
	 * of the cost and time box at the bottom.
	 */
	public static void setPadding(GoogleMap map, Button refreshMapButton) {
		View box = StaticVar.sCostAndTimeLayout;
		int bottom = box.getVisibility() == View.VISIBLE ? box.getHeight() : 0;
		map.setPadding(0, refreshMapButton.getBottom(), 0, bottom);
	}
}
