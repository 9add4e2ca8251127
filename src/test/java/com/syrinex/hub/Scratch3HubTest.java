package com.syrinex.hub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.SettingsActivity;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Scratch3HubTest.Places.class)
public class Scratch3HubTest {
	@Implements(Geocoder.class)
	public static class Places {
		static Address place(String line, String city, double lat, double lng) {
			Address a = new Address(Locale.ITALY); a.setAddressLine(0, line); a.setLocality(city); a.setLatitude(lat); a.setLongitude(lng); return a;
		}
		static final Address[] ALL = {place("Piazza del Duomo", "Milano", 45.4641, 9.1919), place("Via Roma 1", "Torino", 45.07, 7.68), place("Via Roma 2", "Firenze", 43.77, 11.25)};
		@Implementation protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
			List<Address> r = new java.util.ArrayList<>();
			for (Address x : ALL) if (x.getAddressLine(0).contains(name) && r.size() < max) r.add(x);
			return r;
		}
		@Implementation protected List<Address> getFromLocationName(String name, int max) { return getFromLocationName(name, max, 0, 0, 0, 0); }
		@Implementation protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address best = ALL[0];
			for (Address x : ALL) if (Math.hypot(x.getLatitude() - lat, x.getLongitude() - lng) < Math.hypot(best.getLatitude() - lat, best.getLongitude() - lng)) best = x;
			return java.util.Collections.singletonList(best);
		}
	}
	void show(AppDriver app) {
		System.out.println("SCREEN " + app.top().getClass().getSimpleName() + ": " + app.texts());
	}
	Intent peek() { return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity(); }
	@Test public void settings() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("SyriNex", 0).edit().putBoolean("TutorialActive", false).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.syrinex.REGISTRATION", 0).edit().putString("com.syrinex.REGISTRATION.STATE", "SKIPPED").commit();
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("SyriNex", 0);
		try {
			List<Address> l = new Geocoder(RuntimeEnvironment.getApplication()).getFromLocationName("Duomo", 5, 35.69, 4.65, 46.89, 20.23);
			System.out.println("GEO " + l);
		} catch (Throwable e) { System.out.println("GEO " + e); }
		AppDriver app = new AppDriver();
		app.launch();
		app.run(4000);
		shadowOf(app.top()).clickMenuItem(R.id.action_options); app.run(500);
		app.tap("options_settings"); app.run(500);
		((EditText) app.top().findViewById(R.id.et_destination)).setText("Duomo");
		app.tap("image_ok"); app.run(2000); show(app);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " dest=" + p.getBoolean("isDestinationEnabled", false));
		System.out.println("MARK " + com.syrinex.constans.StaticVar.sDestinyMarker + " " + SettingsActivity.mMap.getMarkers().contains(com.syrinex.constans.StaticVar.sDestinyMarker));
		((EditText) app.top().findViewById(R.id.et_destination)).setText("Roma");
		app.tap("image_ok"); app.run(1000); show(app);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); app.run(500);
		show(app);
		System.out.println("dest=" + p.getString("destinyAdress", null) + p.getFloat("destinyLatitude", 0));
		app.tap("image_cancel"); app.run(500); show(app);
		System.out.println("dest=" + p.getBoolean("isDestinationEnabled", true) + SettingsActivity.mMap.getMarkers().contains(com.syrinex.constans.StaticVar.sDestinyMarker));
		((EditText) app.top().findViewById(R.id.et_destination)).setText("Duomo");
		app.tap("image_ok"); app.run(1000);
		app.tap("relative_money"); app.run(2000); show(app);
		app.top().onBackPressed(); app.run(500); show(app);
		app.top().onBackPressed(); app.run(500); show(app);
		app.top().onBackPressed(); app.run(500); show(app);
		// home
		shadowOf(app.top()).clickMenuItem(android.R.id.home); app.run(500); show(app);
		app.tap("rate_button"); System.out.println("NEXT " + peek()); app.run(200);
		app.tap("button_fb"); System.out.println("NEXT " + peek()); app.run(200);
		app.tap("tutorial_button"); app.run(4000); show(app);
		app.tap("skip_button"); app.run(1000); show(app);
		app.top().onBackPressed(); app.run(500); show(app);
		// taxi sms
		Location loc = new Location(LocationManager.GPS_PROVIDER); loc.setLatitude(45.4642); loc.setLongitude(9.19); loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location")).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		shadowOf(app.top()).clickMenuItem(R.id.action_options); app.run(500);
		app.tap("options_settings"); app.run(500);
		app.tap("relative_taxi"); app.run(3000); show(app);
		app.tap("button_message"); Intent sms = peek(); System.out.println("NEXT " + sms + " " + (sms == null ? "" : sms.getStringExtra("sms_body")) + " toast " + ShadowToast.getTextOfLatestToast()); app.run(200);
		android.widget.ListView lv = (android.widget.ListView) app.top().findViewById(R.id.list_of_taxi);
		lv.getChildAt(0).findViewById(R.id.image_taxi_background).performClick(); System.out.println("NEXT " + peek()); app.run(200);
		app.top().onBackPressed(); app.run(500); show(app);
		app.tap("relative_news"); app.run(3000);
		android.widget.ListView nv = (android.widget.ListView) app.top().findViewById(R.id.listView_news);
		nv.getChildAt(1).findViewById(R.id.linear_list_elem_news).performClick(); System.out.println("NEXT " + peek()); app.run(200);
	}
}
