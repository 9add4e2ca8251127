package com.syrinex.hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.SettingsActivity;
import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class Scratch2HubTest {
	void show(AppDriver app) {
		System.out.println("SCREEN " + app.top().getClass().getSimpleName() + ": " + app.texts());
	}
	Intent peek() { return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity(); }
	@Test public void radar() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("SyriNex", 0).edit().putBoolean("TutorialActive", false).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.syrinex.REGISTRATION", 0).edit().putString("com.syrinex.REGISTRATION.STATE", "SKIPPED").commit();
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("SyriNex", 0);
		AppDriver app = new AppDriver();
		app.launch();
		app.run(4000);
		show(app);
		SettingsActivity.mMap.longClick(new LatLng(45.47, 9.18));
		app.run(300); show(app);
		app.tap("linear_long_click_set_radar"); app.run(3000); show(app);
		System.out.println("CAM " + SettingsActivity.mMap.getCameraPosition());
		app.tap("but_im_notify_done"); app.run(1000); show(app);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " time=" + p.getLong("NotifyTime", 0) + " lat=" + p.getFloat("NotifyLat", 0) + " r=" + p.getFloat("NotifyRadius", 0));
		// replace from settings
		shadowOf(app.top()).clickMenuItem(R.id.action_options); app.run(500);
		app.tap("options_settings"); app.run(500);
		app.tap("relative_area"); app.run(3000); show(app);
		app.tap("but_im_notify_done"); app.run(500); show(app);
		app.tap("android:button1"); app.run(1000); show(app);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " time=" + p.getLong("NotifyTime", 0) + " lat=" + p.getFloat("NotifyLat", 0));
		// remove
		shadowOf(app.top()).clickMenuItem(R.id.action_options); app.run(500);
		app.tap("options_settings"); app.run(500);
		app.tap("relative_area"); app.run(3000); show(app);
		app.tap("but_im_notify_back"); app.run(500); show(app);
		app.tap("android:button1"); app.run(1000); show(app);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " time=" + p.getLong("NotifyTime", 0));
		// moovit
		shadowOf(app.top()).clickMenuItem(R.id.action_options); app.run(500);
		app.tap("options_settings"); app.run(500);
		app.tap("relative_area"); app.run(1000);
		app.tap("button_moovit"); app.run(300); show(app);
		app.tap("button_moovit"); System.out.println("NEXT " + peek()); app.run(500); show(app);
		app.tap("but_im_notify_back"); app.run(500); show(app);
	}
}
