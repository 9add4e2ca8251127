// Stand-in for Localytics' activity lifecycle callbacks: they record nothing.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Every callback is empty; the real ones open, close and upload sessions.
 */
public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	public LocalyticsActivityLifecycleCallbacks(Context context) {
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityResumed(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
