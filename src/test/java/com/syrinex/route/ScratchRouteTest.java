package com.syrinex.route;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.NearestCarsActivity;
import com.syrinex.activities.SettingsActivity;
import com.syrinex.classes.DataStatic;
import com.syrinex.constans.StaticVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchRouteTest {
	static void p(Object o) { System.out.println("RT: " + o); }

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("SyriNex", 0);
		prefs.edit().putBoolean("TutorialActive", false).commit();
		app.getSharedPreferences("com.syrinex.REGISTRATION", 0).edit().putString("com.syrinex.REGISTRATION.STATE", "SKIPPED").commit();
		Location loc = new Location(LocationManager.GPS_PROVIDER); loc.setLatitude(45.4642); loc.setLongitude(9.19); loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService("location")).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		AppDriver d = new AppDriver();
		d.launch();
		MainActivity main = d.runUntil(MainActivity.class, 20000);
		p("main " + main);
		GoogleMap map = SettingsActivity.mMap;
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end && map.getMarkers().size() < 10) d.step();
		d.run(3000);
		p("markers " + map.getMarkers().size() + " top " + d.top().getClass().getSimpleName() + " mypos " + StaticVar.mMyPosition);
		// long press
		map.longClick(new LatLng(45.4781, 9.2250));
		d.run(200);
		p("dialog " + d.texts());
		d.tap("linear_long_click_set_destination");
		d.run(2000);
		p("dest " + prefs.getBoolean("isDestinationEnabled", false) + " " + prefs.getString("destinyAdress", null) + " " + prefs.getFloat("destinyLatitude", 0) + " marker " + StaticVar.sDestinyMarker + " onmap " + map.getMarkers().contains(StaticVar.sDestinyMarker) + " box " + StaticVar.sCostAndTimeLayout.isShown());
		Marker car = null;
		for (Marker k : map.getMarkers()) if (DataStatic.Car2Go.equals(k.getTitle())) { car = k; break; }
		p("car " + car + " " + (car == null ? "" : car.getPosition()));
		map.clickMarker(car);
		d.run(3000);
		p("polylines " + map.getPolylines().size() + " box " + StaticVar.sCostAndTimeLayout.isShown() + " texts " + d.texts());
		for (Polyline pl : map.getPolylines()) p(" line " + pl.getPoints());
		d.tap("layout_options");
		NearestCarsActivity n = d.runUntil(NearestCarsActivity.class, 20000);
		p("nearest " + n + " toast " + ShadowToast.getTextOfLatestToast());
		if (n != null) {
			d.run(300);
			p("list " + d.texts());
			d.tap("but_order_cost"); d.run(300);
			p("by cost " + d.texts());
			d.tap("but_order_temp"); d.run(300);
			p("by time " + d.texts());
			ListView lv = (ListView) n.findViewById(R.id.list_of_sorts);
			lv.performItemClick(lv.getChildAt(2), 2, 0);
			d.run(2000);
			p("back " + d.top().getClass().getSimpleName() + " last " + main.mLastSelectedMarker + " info " + map.getInfoWindowMarker() + " " + (map.getInfoWindowMarker() == null ? "" : map.getInfoWindowMarker().getPosition()));
		}
	}
}
