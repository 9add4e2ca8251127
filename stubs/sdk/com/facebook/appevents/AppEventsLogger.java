// Stand-in for the Facebook SDK's AppEventsLogger: app events are not sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
	}
}
