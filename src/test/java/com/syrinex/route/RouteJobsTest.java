/*
 * Launches the whole app through AppDriver under Robolectric and acts as a user on the map screen:
 * long presses, marker taps, menu items and views tapped by id name. It then reads the outcome
 * from the map's markers, polylines and polygons, the cost-box text views and the "SyriNex"
 * preferences. Every test begins with openMap, which writes preferences, provider ids and a
 * last-known GPS fix before launch and fills the app, main, map and prefs fields that the other
 * helpers read. Results appear only as the app is stepped, so checks first poll with until or
 * waitFor and assert afterwards.
 */
package com.syrinex.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.syrinex.AppDriver;
import com.syrinex.Places;
import com.syrinex.R;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.NearestCarsActivity;
import com.syrinex.activities.SettingsActivity;
import com.syrinex.activities.TimeDistanceActivity;
import com.syrinex.classes.Serialize;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The destination, route, cost, compare, long-trip and home-area jobs, run from the map screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.class)
public class RouteJobsTest {
	static final LatLng ME = new LatLng(45.4642, 9.19), DEST = new LatLng(45.4781, 9.225);
	/**
	 * Each test passes to openMap the point it needs on screen: CAR with the base providers alone,
	 * STATION together with extra id 101, and GUIDAMI together with extra id 310.
	 */
	static final LatLng CAR = new LatLng(45.4655, 9.1885), STATION = new LatLng(45.473, 9.201), GUIDAMI = new LatLng(45.47, 9.19);

	AppDriver app;
	MainActivity main;
	GoogleMap map;
	SharedPreferences prefs;

	/** A returning user in Milan, by the Duomo, with these providers (static ones loaded) on the map, zoomed until shown appears. */
	void openMap(LatLng shown, Integer... extraIds) {
		// Any extra id stores days as 0 rather than Long.MAX_VALUE, the setting this helper pairs
		// with loading static providers.
		boolean statics = extraIds.length > 0;
		Context c = RuntimeEnvironment.getApplication();
		prefs = c.getSharedPreferences("SyriNex", 0);
		// commit writes synchronously, so these flags, days and cityID 100 are stored before the
		// app is launched below.
		prefs.edit().putBoolean("firstTime", false).putBoolean("firstInternetCheck", false).putBoolean("TutorialActive", false).putBoolean("firstGenProviders", false).putBoolean("firstStatic", false)
				.putLong("days", statics ? 0 : Long.MAX_VALUE).putInt("cityID", 100).commit();
		c.getSharedPreferences("com.syrinex.REGISTRATION", 0).edit().putString("com.syrinex.REGISTRATION.STATE", "SKIPPED").commit();
		// The eight base provider ids come first and the extras follow;
		// homeAreasAreDrawnOnceAnX05ProviderIsChosen later reloads and extends this same stored
		// list.
		List<Integer> ids = new ArrayList<>(Arrays.asList(100, 200, 210, 220, 230, 400, 1500, 1800));
		ids.addAll(Arrays.asList(extraIds));
		Serialize.saveArray(c, ids);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(ME.latitude);
		here.setLongitude(ME.longitude);
		here.setTime(System.currentTimeMillis());
		// Robolectric's location shadow then hands this fix at ME to the app as the last known GPS
		// position.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// These fields are static, so they are reset here rather than left over from an earlier
		// launch.
		StaticVar.mCameraPosition = null;
		StaticVar.isCarBooking = false;
		app = new AppDriver();
		app.launch();
		main = app.runUntil(MainActivity.class, 60000);
		// The map is read from a static field on SettingsActivity, not from main.
		map = SettingsActivity.mMap;
		// A marker at this fixed point is awaited at the opening zoom, so the camera is checked
		// only once markers have been placed.
		waitFor(new LatLng(45.4847, 9.204));
		// In my own city the map opens on me.
		assertEquals(ME, map.getCameraPosition().target);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		// The user zooms in on the Duomo, where the cars stand apart.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ME, 16));
		waitFor(shown);
	}

	void waitFor(final LatLng p) {
		until(() -> at(p) != null);
		// until gives up silently after a minute, so this assertion is what fails, and its message
		// names the point.
		assertNotNull("marker at " + p, at(p));
	}

	/** Lets the app run until the condition holds, for at most a minute. */
	void until(BooleanSupplier condition) {
		// The condition is tested before every step, so one that already holds costs no step; past
		// the deadline the loop just ends and the caller's assertion decides.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) app.step();
	}

	/**
	 * Matches by exact LatLng equality and skips untitled markers; the first titled match in map
	 * order is returned.
	 */
	Marker at(LatLng p) {
		for (Marker m : map.getMarkers())
			if (m.getTitle() != null && m.getPosition().equals(p)) return m;
		return null;
	}

	/** Taps the car and waits for its cost box to show the text. */
	void tapCarUntilBox(LatLng p, String expected) {
		map.clickMarker(at(p));
		until(() -> expected.equals(box()));
		assertEquals(expected, box());
	}

	/**
	 * The first pause lets the long-press popup appear before its set-destination view is tapped;
	 * the second gives the app 1500 ms to act on the new destination.
	 */
	void longPressDestination(LatLng p) {
		map.longClick(p);
		app.run(200);
		app.tap("linear_long_click_set_destination");
		app.run(1500);
	}

	void openSettings() {
		shadowOf(main).clickMenuItem(R.id.action_options);
		app.run(300);
		app.tap("options_settings");
		app.run(300);
	}

	void backToMap() {
		while (app.top() != main) {
			app.top().onBackPressed();
			app.run(300);
		}
	}

	/**
	 * The marker must still be on the map, not merely referenced from StaticVar, and sit exactly
	 * at p.
	 */
	boolean destinationShown(LatLng p) {
		return StaticVar.sDestinyMarker != null && map.getMarkers().contains(StaticVar.sDestinyMarker)
				&& StaticVar.sDestinyMarker.getPosition().equals(p);
	}

	Polyline lineFrom(LatLng p) {
		for (Polyline l : map.getPolylines())
			if (l.getPoints().get(0).equals(p)) return l;
		return null;
	}

	/** The cost-and-time box as shown, or null when hidden. */
	String box() {
		// Price and time are joined with " | ", giving text such as "2.90 € | 10 min".
		if (!StaticVar.sCostAndTimeLayout.isShown()) return null;
		return ((TextView) main.findViewById(R.id.txt_price_route)).getText() + " | " + ((TextView) main.findViewById(R.id.txt_time_route)).getText();
	}

	@Test
	public void destinationFromLongPressOrSearchShowsMarkerAndCostBoxUntilCleared() {
		openMap(CAR);
		map.clickMarker(at(CAR));
		app.run(1000);
		longPressDestination(DEST);
		until(() -> "2.90 € | 10 min".equals(box()));
		assertTrue(prefs.getBoolean("isDestinationEnabled", false));
		assertEquals("Milano, Via Pacini 20", prefs.getString("destinyAdress", null));
		// The destination is kept as floats in preferences, so its marker sits at float-rounded
		// coordinates, and DEST is rounded the same way so that the two compare equal.
		assertTrue(destinationShown(new LatLng((float) DEST.latitude, (float) DEST.longitude)));
		assertEquals("2.90 € | 10 min", box());

		openSettings();
		((EditText) app.top().findViewById(R.id.et_destination)).setText("Piazza del Duomo");
		// Confirming the typed address moves the destination; the stored latitude is a float,
		// hence the 45.4641f compared below.
		app.tap("image_ok");
		until(() -> destinationShown(new LatLng(45.4641, 9.1919)));
		assertEquals(45.4641f, prefs.getFloat("destinyLatitude", 0), 0);
		assertTrue(destinationShown(new LatLng(45.4641, 9.1919)));

		// image_cancel turns the destination off; the checks below require the flag, the marker,
		// every polyline and the cost box all to be cleared.
		app.tap("image_cancel");
		backToMap();
		assertFalse(prefs.getBoolean("isDestinationEnabled", true));
		assertFalse(map.getMarkers().contains(StaticVar.sDestinyMarker));
		assertTrue(map.getPolylines().isEmpty());
		assertFalse(StaticVar.sCostAndTimeLayout.isShown());
	}

	@Test
	public void tappedCarGetsItsRouteAndCostViaGasStationAndWalkFromMe() {
		openMap(STATION, 101);
		longPressDestination(DEST);
		tapCarUntilBox(CAR, "2.90 € | 10 min");
		// the line is drawn from the same answer as the box, once the tasks ahead of it are done
		until(() -> lineFrom(CAR) != null);
		// Three points: the car, a corner at the car's latitude and DEST's longitude, then DEST.
		assertEquals(Arrays.asList(CAR, new LatLng(45.4655, 9.225), new LatLng(45.4781, 9.225)), lineFrom(CAR).getPoints());

		shadowOf(main).clickMenuItem(R.id.action_options);
		app.run(300);
		// These two checkbox taps change the options that the map is rebuilt with once the user is
		// back on it.
		app.tap("checkBoxNearestGasStation");
		app.tap("checkBoxTrack");
		backToMap();
		// The changed options rebuild the map, whose camera goes back on me.
		until(() -> map.getCameraPosition().zoom == 15);
		assertEquals(ME, map.getCameraPosition().target);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ME, 16));
		// the route goes via a station only once the rebuilt map has loaded one
		waitFor(STATION);
		waitFor(CAR);
		map.clickMarker(at(CAR));
		// Two lines are then expected: the car's route, which passes through STATION, and one from
		// ME that ends at the car.
		until(() -> map.getPolylines().size() == 2 && lineFrom(CAR) != null && lineFrom(ME) != null);
		assertEquals(2, map.getPolylines().size());
		assertTrue(lineFrom(CAR).getPoints().contains(STATION));
		assertEquals(CAR, lineFrom(ME).getPoints().get(lineFrom(ME).getPoints().size() - 1));
	}

	@Test
	public void compareListsNearbyCarsSortedAndOpensTheChosenOnesCard() {
		openMap(CAR);
		longPressDestination(DEST);
		tapCarUntilBox(CAR, "2.90 € | 10 min");
		app.tap("layout_options");
		NearestCarsActivity list = app.runUntil(NearestCarsActivity.class, 60000);
		assertNotNull(list);
		ListView rows = (ListView) list.findViewById(R.id.list_of_sorts);
		assertTrue(rows.getCount() >= 5);
		// After the cost sort, each row's driver cost must be no more than the next row's, across
		// the five or more rows listed.
		app.tap("but_order_cost");
		for (int i = 1; i < rows.getCount(); i++)
			assertTrue(item(rows, i - 1).getDriverCost() <= item(rows, i).getDriverCost());
		InfoMarker chosen = item(rows, 2);
		// Row 2 is opened; that car must come back as main's info-window marker, still on the map,
		// with the compare image shown and its progress hidden.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		until(() -> app.top() == main && map.getInfoWindowMarker() != null);
		assertEquals(main, app.top());
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_compare).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progress_compare).getVisibility());
		assertEquals(chosen.getPosition(), map.getInfoWindowMarker().getPosition());
		assertTrue(map.getMarkers().contains(map.getInfoWindowMarker()));
	}

	static InfoMarker item(ListView rows, int i) {
		return (InfoMarker) rows.getAdapter().getItem(i);
	}

	@Test
	public void compareFromAStaticCarStation() {
		openMap(GUIDAMI, 310);
		longPressDestination(DEST);
		tapCarUntilBox(GUIDAMI, "5.00 € | 8 min");
		app.tap("layout_options");
		NearestCarsActivity list = app.runUntil(NearestCarsActivity.class, 60000);
		assertNotNull(list);
		// The first row belongs to provider 310, so cars of the static provider added through
		// openMap are listed too.
		assertEquals(310, item((ListView) list.findViewById(R.id.list_of_sorts), 0).getProviderID());
	}

	@Test
	public void longTripTimeAndDistanceSetTheCost() {
		openMap(CAR);
		longPressDestination(DEST);
		openSettings();
		app.tap("relative_money");
		TimeDistanceActivity options = app.runUntil(TimeDistanceActivity.class, 2000);
		// Wheel index 24 stores 48 hours, and 120 km is typed; RouteRulesTest prices 48 h and 120
		// km for provider 100 in city 100 at 118.00 €, the box expected below.
		app.tap("linear_time_dist_long");
		((WheelView) options.findViewById(R.id.wheel)).setCurrentItem(24);
		((EditText) options.findViewById(R.id.txt_insideBorder)).setText("120");
		app.tap("button_confirm");
		backToMap();
		// The changed options rebuild the map, whose camera goes back on me.
		until(() -> map.getCameraPosition().zoom == 15);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ME, 16));
		waitFor(CAR);
		tapCarUntilBox(CAR, "118.00 € | 2 days");
	}

	@Test
	public void homeAreasAreDrawnOnceAnX05ProviderIsChosen() {
		openMap(CAR);
		assertTrue(map.getPolygons().isEmpty());
		// Provider 105 is appended to the stored list and button_refresh_map reloads it, so
		// polygons can only appear after this change.
		List<Integer> ids = Serialize.loadArray(main);
		ids.add(105);
		Serialize.saveArray(main, ids);
		app.tap("button_refresh_map");
		until(() -> !map.getPolygons().isEmpty());
		// Four corners of a rectangle: north edge at 45.495, south at 45.44, west at 9.15 and east
		// at 9.23.
		List<LatLng> car2go = Arrays.asList(new LatLng(45.495, 9.15), new LatLng(45.495, 9.23), new LatLng(45.44, 9.23), new LatLng(45.44, 9.15));
		// only Car2Go's area: Enjoy, Twist and Share'NGo are shown but their areas are not ticked
		assertEquals(1, map.getPolygons().size());
		assertEquals(car2go, map.getPolygons().get(0).getPoints());
	}
}
