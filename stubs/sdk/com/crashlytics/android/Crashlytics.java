// Stand-in for the Crashlytics SDK: crash reporting does nothing here.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
