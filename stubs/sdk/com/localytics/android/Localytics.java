// Stand-in for the Localytics analytics SDK: events are dropped.
package com.localytics.android;

import java.util.Map;

public final class Localytics {
	public static void tagEvent(String eventName) {
	}

	public static void tagEvent(String eventName, Map<String, String> attributes) {
	}
}
