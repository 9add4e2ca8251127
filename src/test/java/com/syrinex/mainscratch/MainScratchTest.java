package com.syrinex.mainscratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainScratchTest {
	static void p(Object o) { System.out.println("MS: " + o); }

	static String markers(GoogleMap m) {
		StringBuilder sb = new StringBuilder();
		int vis = 0;
		for (Marker k : m.getMarkers()) vis++;
		sb.append(m.getMarkers().size()).append(" markers, visible ").append(vis).append(" polygons ").append(m.getPolygons().size());
		return sb.toString();
	}

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppDriver d = new AppDriver();
		Activity top = d.start(new Intent(app, MainActivity.class));
		p("top after start " + d.top().getClass().getSimpleName());
		MainActivity main = (MainActivity) d.stack.get(0).get();
		GoogleMap map = SettingsActivity.mMap;
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end && map.getMarkers().size() < 5) d.step();
		d.run(3000);
		p("map: " + markers(map) + " cityID " + app.getSharedPreferences("SyriNex", 0).getInt("cityID", -1));
		p("top " + d.top().getClass().getSimpleName());
		if (d.top() != main) { d.top().finish(); d.run(500); }
		// tap a car
		Marker car = null;
		for (Marker k : map.getMarkers()) if (k.getTitle() != null && k.getTitle().equals(com.syrinex.classes.DataStatic.Car2Go)) { car = k; break; }
		p("car " + (car == null ? null : car.getTitle()));
		if (car != null) {
			map.clickMarker(car);
			d.run(3000);
			p("info window " + (map.getInfoWindowView() != null) + " last " + main.mLastSelectedMarker);
			map.clickInfoWindow();
			d.run(1000);
			p("after info click top " + d.top().getClass().getSimpleName());
			d.top().finish(); d.run(1000);
		}
		// options
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_options));
		d.run(1000);
		p("options top " + d.top().getClass().getSimpleName() + " " + d.texts());
		d.tap("checkBoxFuel"); d.tap("checkBoxTrack");
		p("prefs fuel " + app.getSharedPreferences("SyriNex", 0).getBoolean("checkBoxFuel", false) + " track " + app.getSharedPreferences("SyriNex", 0).getBoolean("checkBoxTrack", false));
		d.tap("options_settings"); d.run(1000);
		p("settings top " + d.top().getClass().getSimpleName());
		d.top().finish(); d.run(500);
		d.top().findViewById(R.id.options_account).performClick();
		p("account starts " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getShortClassName());
		d.top().finish(); d.run(500);
		p("back at " + d.top().getClass().getSimpleName());
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		d.run(1000);
		p("home top " + d.top().getClass().getSimpleName());
		d.top().finish(); d.run(500);
		// city
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_city));
		d.run(1000);
		p("city top " + d.top().getClass().getSimpleName());
		d.tap("but_city_ber");
		d.run(10000);
		p("after city: " + d.top().getClass().getSimpleName() + " cityID " + app.getSharedPreferences("SyriNex", 0).getInt("cityID", -1) + " camera " + map.getCameraPosition().target + " " + markers(map));
		// booking extras
		Intent b = new Intent(app, MainActivity.class);
		b.putExtra("bookingCar", true);
		b.putExtra("provID", 2);
		com.syrinex.accounts.Car2Go.Car2GoBookingData cd = new com.google.gson.Gson().fromJson("{\"bookingId\":1,\"reservationTime\":{\"timeInMillis\":" + System.currentTimeMillis() + "},\"vehicle\":{\"numberPlate\":\"GE101AB\",\"position\":{\"latitude\":45.46,\"longitude\":9.19}}}", com.syrinex.accounts.Car2Go.Car2GoBookingData.class);
		b.putExtra("provData", cd);
		com.syrinex.constans.StaticVar.isCarBooking = true;
		main.getIntent();
		java.lang.reflect.Method m = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(main, b);
		d.run(3000);
		TextView t = main.getTimerValue();
		p("timer " + t.isShown() + " " + t.getText() + " plates " + MainActivity.mBookedPlates + " " + markers(map));
		main.setCarBooked(false);
		d.run(2000);
		p("unbooked timer " + t.isShown() + " plates " + MainActivity.mBookedPlates);
		java.lang.reflect.Method r = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		r.setAccessible(true);
		java.util.List<Integer> ids = com.syrinex.classes.Serialize.loadArray(app);
		p("list " + ids);
		ids.add(105);
		com.syrinex.classes.Serialize.saveArray(app, ids);
		app.getSharedPreferences("SyriNex", 0).edit().putInt("cityID", 100).commit();
		r.invoke(main, 13, Activity.RESULT_OK, new Intent());
		p("days after 13 " + app.getSharedPreferences("SyriNex", 0).getLong("days", -1));
		d.run(10000);
		p("after 13 " + markers(map) + " days " + app.getSharedPreferences("SyriNex", 0).getLong("days", -1));
		// result 12
		Marker any = null;
		for (Marker k : map.getMarkers()) if (k.getTitle() != null && k.getTitle().equals(com.syrinex.classes.DataStatic.Enjoy)) { any = k; break; }
		p("enjoy marker " + any);
		com.syrinex.cluster.InfoMarker item = null;
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mapHelper"); f.setAccessible(true);
		for (com.syrinex.cluster.InfoMarker im : ((com.syrinex.map.MapHelper) f.get(main)).getMarkersList()) if (im.getProviderID() == 210 || im.getProviderID() == 200) { item = im; break; }
		p("item " + item);
		Intent res = new Intent(); res.putExtra("MARKER", item);
		r.invoke(main, 12, Activity.RESULT_OK, res);
		d.run(3000);
		p("after 12 last " + main.mLastSelectedMarker + " info " + (map.getInfoWindowView() != null) + " camera " + map.getCameraPosition().target + " item pos " + item.getPosition());
		// enjoy booking from poll
		Intent e = new Intent(app, MainActivity.class);
		e.putExtra("bookingCar", true);
		e.putExtra("provID", 1);
		com.syrinex.accounts.Enjoy.EnjoyReservationHistoryData ed = new com.google.gson.Gson().fromJson("{\"carPlate\":\"EN210AA\",\"reservationEndDate\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 3600000)) + "\",\"locationData\":{\"latitude\":45.46,\"longitude\":9.19}}", com.syrinex.accounts.Enjoy.EnjoyReservationHistoryData.class);
		e.putExtra("provData", ed);
		com.syrinex.constans.StaticVar.isCarBooking = true;
		m.invoke(main, e);
		d.run(3000);
		p("enjoy timer " + t.isShown() + " " + t.getText() + " plates " + MainActivity.mBookedPlates);
		// cancel from outside: poll removes extras and sends a plain intent
		com.syrinex.constans.StaticVar.isCarBooking = false;
		main.getIntent().removeExtra("bookingCar");
		m.invoke(main, new Intent(app, MainActivity.class));
		d.run(2000);
		p("cancelled timer " + t.isShown() + " plates " + MainActivity.mBookedPlates);
	}
}
