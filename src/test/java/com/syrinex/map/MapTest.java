/*
 * Starts the map screen through AppDriver with a chosen list of provider codes, then checks what
 * the map draws: the camera, titled vehicle and station markers, untitled icons for the other
 * cities, and the text of each marker's info window. Before each test, setUp clears the static
 * fields on StaticVar, MainActivity and MapHelper and gives the location manager a fix at DUOMO,
 * so values set by an earlier test do not carry into this one. Each test calls openMap first. The
 * other helpers all read the map taken from SettingsActivity.mMap. card flattens an info window
 * into a "| a | b | " string, which the assertions and metres() match with regular expressions.
 */
package com.syrinex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.BookingActivity;
import com.syrinex.activities.CitySelectActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.MenuOptionsActivity;
import com.syrinex.activities.ServicesActivity;
import com.syrinex.activities.SettingsActivity;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.constans.DCities;
import com.syrinex.constans.StaticVar;
import com.syrinex.database.DatabaseManager;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpersJSON.Points;
import com.syrinex.providers_info.BikeMiActivity;
import com.syrinex.providers_info.Car2GoActivity;
import com.syrinex.providers_info.TorinoBikeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 3-7 of issue 10 on MainActivity: the map, marker cards, city, options and my position. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The location setUp reports before any activity starts, and the point zoomToDuomo moves the
	 * camera to; several marker positions in the tests lie a few hundred metres from it.
	 */
	private static final LatLng DUOMO = new LatLng(45.4641, 9.1919);
	private AppDriver app;
	private Context ctx;
	private SharedPreferences prefs;
	/**
	 * Read from SettingsActivity.mMap, not from main, and read again after every start of
	 * MainActivity, because each start replaces it.
	 */
	private GoogleMap map;
	private MainActivity main;
	/**
	 * The camera openMap captures once the zoom reaches 12, before it zooms in; tests compare its
	 * target with the DCities coordinates.
	 */
	private CameraPosition cityCamera;

	@Before
	public void setUp() {
		// Drops any helper OpenHelperManager still holds, so the DatabaseManager calls in this
		// test get a helper for this test's context.
		OpenHelperManager.setHelper(null);
		StaticVar.mCameraPosition = null;
		StaticVar.mMyPosition = null;
		StaticVar.mMyPositionMarker = null;
		StaticVar.isCarBooking = false;
		StaticVar.isTimer = false;
		MainActivity.mBookedPlates = null;
		MapHelper.isFinish = false;
		app = new AppDriver();
		ctx = RuntimeEnvironment.getApplication();
		// Must be the same preferences file the app uses, since the tests read and write its keys
		// directly (days, token, cityID, checkBoxTrack, jsonResponse).
		prefs = ctx.getSharedPreferences("SyriNex", 0);
		locate(DUOMO);
	}

	@Test
	public void theMapShowsTheCitysVehiclesAndStationsOfTheChosenProvidersAndTheOtherCities() throws Exception {
		// waitFor(11) below expects exactly the sum of the three per-title counts: 6 + 3 + 2 = 11.
		openMap(1, 100, 102, 500);
		assertEquals(DCities.MilanoLat, cityCamera.target);
		assertEquals(12f, cityCamera.zoom, 0);
		assertTrue(waitFor(11));
		assertEquals(6, count(ctx.getString(R.string.car2go_name)));
		assertEquals(3, count(ctx.getString(R.string.bikemi_name)));
		assertEquals(2, count("WiFi"));
		Set<LatLng> icons = new HashSet<>();
		// Untitled markers are the city icons; the set below has no entry for the current city, so
		// it gets no icon.
		for (Marker m : markers()) if (m.getTitle() == null) icons.add(m.getPosition());
		assertEquals(new HashSet<>(Arrays.asList(DCities.RomaLat, DCities.FirenzeLat, DCities.TorinoLat, DCities.BerlinoLat,
				DCities.MonacoLat, DCities.ColoniaLat, DCities.DusseldorfLat, DCities.AmburgoLat, DCities.ViennaLat,
				DCities.FrancoforteLat, DCities.StoccardaLat)), icons);

		assertFalse(ShadowToast.showedToast(ctx.getString(R.string.internet_error)));
		// The stored static points must include rows for city 200 and none for city 1300.
		assertEquals(0, rows(1300));
		assertTrue(rows(200) > 0);
		// "days" holds the time of the next station download: now + 432,000,000 ms, which is 5 ×
		// 86,400,000 ms or five days, with 120,000 ms of tolerance for the test's own run time.
		assertEquals(System.currentTimeMillis() + 432000000L, prefs.getLong("days", 0), 120000);
	}

	@Test
	public void stationsAreDownloadedAgainOnlyAfterFiveDays() throws Exception {
		// A single stored station at 45.47,9.18; rows(100) returning 1 shows it sits under cityID
		// 100.
		DbMarkerStatic old = new DbMarkerStatic(1, 100, 45.47, 9.18, "Old Wi-Fi");
		old.setEnable(true);
		new DatabaseManager().getHelper(ctx).getMarkerStaticDao().create(old);
		// The next download is a minute away, so the map must draw the stored row rather than
		// fetch new stations.
		prefs.edit().putLong("days", System.currentTimeMillis() + 60000).commit();
		openMap(1);
		assertTrue(waitFor(1));
		assertEquals(new LatLng(45.47, 9.18), titled().get(0).getPosition());
		assertEquals(1, rows(100));

		// Now the due time is 1 ms in the past, so the map fetches again and the seeded station
		// must no longer be among the two titled markers.
		prefs.edit().putLong("days", System.currentTimeMillis() - 1).commit();
		openMap(1);
		assertTrue(waitFor(2));
		for (Marker m : titled()) assertFalse(new LatLng(45.47, 9.18).equals(m.getPosition()));
	}

	@Test
	public void aServerErrorKeepsTheStationsAndTheirCardsOnTheMap() {
		openMap(1, 500);
		assertTrue(waitFor(5));
		// With this token the refresh is expected to fail with the internet error toast while the
		// already drawn stations stay.
		prefs.edit().putString("token", "expired").commit();
		// Clears earlier toasts, so the showedToast check below only sees what the refresh
		// produced.
		ShadowToast.reset();
		app.tap("button_refresh_map");
		app.run(3000);
		zoomToDuomo();
		assertTrue(waitFor(2));
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.internet_error)));
		assertEquals(2, count("WiFi"));
		// The card of a station that survived the failed refresh still shows its address.
		assertTrue(card(marker("WiFi", 0)).contains("Piazza Duomo, Milano"));
	}

	@Test
	public void aMarkerOpensItsCardAndTheCardOpensTheProviderOrTheBooking() {
		openMap(100, 102, 500);
		assertTrue(waitFor(9));
		// a second card opened before the first one's distance is in shows its own distance
		map.clickMarker(at(45.4641, 9.1916));
		// card waits 2.5 s after the click, which is long enough for the walking distance request
		// to return.
		String car = card(at(45.4655, 9.1885));
		assertTrue(car, car.contains("Via Orefici 2, Milano") && car.contains("82%"));
		// The distance row must read "| N m from you |", the same shape metres() parses.
		assertTrue(car, car.matches(".*\\| \\d+ m from you \\|.*"));
		// The last directions response the app kept in preferences must contain a legs field.
		assertTrue(prefs.getString("jsonResponse", "").contains("\"legs\""));
		String bikes = card(at(45.4641, 9.1916));
		assertTrue(bikes, bikes.contains("Bikes: 5") && bikes.contains("Free slots: 7"));

		String store = card(at(45.466, 9.195));
		assertTrue(store, store.contains("car2go Store") && store.contains("08:00-20:00"));
		// The store card's info window opens the provider screen, flagged with fromMain.
		map.clickInfoWindow();
		Activity info = app.runUntil(Car2GoActivity.class, 5000);
		assertNotNull(info);
		assertTrue(info.getIntent().getBooleanExtra("fromMain", false));
		info.finish();
		// Lets MainActivity resume before the next marker click.
		app.run(500);

		card(at(45.4655, 9.1885));
		map.clickInfoWindow();
		// The car card's info window opens the booking screen, carrying the tapped car's Points
		// with its plates.
		BookingActivity booking = app.runUntil(BookingActivity.class, 5000);
		assertNotNull(booking);
		assertEquals("GE101AB", ((Points) booking.getIntent().getSerializableExtra("point")).getPlates());
		// each card asked for my location; one GPS listener keeps it current
		assertEquals(1, shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void theCityScreenOpensTheMapOfThatCity() {
		openMap(100, 210, 220);
		shadowOf(main).clickMenuItem(R.id.action_city);
		assertNotNull(app.runUntil(CitySelectActivity.class, 3000));
		// This button should store cityID 200 and bring back the same MainActivity instance, not a
		// new one.
		app.tap("but_city_rom");
		assertEquals(main, app.runUntil(MainActivity.class, 3000));
		assertEquals(200, prefs.getInt("cityID", 0));
		// Steps the driver for up to 5 s until the camera has moved to the new city.
		for (long end = System.currentTimeMillis() + 5000; !DCities.RomaLat.equals(map.getCameraPosition().target) && System.currentTimeMillis() < end; ) app.step();
		assertEquals(DCities.RomaLat, map.getCameraPosition().target);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(DCities.RomaLat, 15));
		assertTrue(waitFor(6));
		// Rome is now the current city, so no city icon may sit on its coordinates.
		for (Marker m : markers()) if (m.getTitle() == null) assertFalse(DCities.RomaLat.equals(m.getPosition()));
		assertTrue(card(marker(ctx.getString(R.string.car2go_name), 0)).contains("Roma"));
	}

	@Test
	public void theOptionsChangeWhatTheMapAsksForAndWhatACarTapDraws() {
		openMap(210, 220, 230);
		assertTrue(waitFor(5));
		shadowOf(main).clickMenuItem(R.id.action_options);
		assertNotNull(app.runUntil(MenuOptionsActivity.class, 3000));
		// These three taps flip the fuel, seats and track options; the track one is what makes the
		// car tap below draw one polyline.
		app.tap("checkBoxFuel");
		app.tap("checkBoxSeats");
		app.tap("checkBoxTrack");
		app.tap("options_settings");
		// getNextStartedActivity consumes the intent it returns, so the next assertion only sees
		// the start made by the following tap.
		assertEquals(SettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		app.tap("options_account");
		assertEquals(ServicesActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Closes the screen the account row started, so MainActivity comes back to the top.
		app.top().finish();
		assertEquals(main, app.runUntil(MainActivity.class, 3000));

		// As in openMap, the test waits for the rebuilt camera at zoom 12 before zooming, so the
		// zoom is not replaced by the rebuild.
		waitForCityCamera();
		zoomToDuomo();
		assertTrue(waitFor(3));
		// One more second, so the exact count of three is not checked while markers are still
		// arriving.
		app.run(1000);
		assertEquals(3, titled().size());
		Marker car = titled().get(0);
		card(car);
		app.run(2000);
		// Tracking is on, so the car tap must leave exactly one polyline on the map.
		assertEquals(1, map.getPolylines().size());
		assertEquals(DUOMO, StaticVar.mMyPositionMarker.getPosition());
	}

	@Test
	public void theOptionsListTurnsAProviderOnForTheMapAndOpensItsScreen() {
		openMap(100);
		assertTrue(waitFor(5));
		shadowOf(main).clickMenuItem(R.id.action_options);
		assertNotNull(app.runUntil(MenuOptionsActivity.class, 3000));
		ViewGroup rows = (ViewGroup) app.top().findViewById(R.id.options_providers);
		// The rows follow a fixed order; the tests below reach entries by index 11 and 4.
		assertEquals(17, rows.getChildCount());
		View torinoBike = rows.getChildAt(11);
		assertEquals("[TO]BIKE", ((TextView) torinoBike.findViewById(R.id.provider_name)).getText().toString());
		torinoBike.performClick();
		// Opened from the options list, the screen's bikes box is expected to be disabled.
		assertFalse(app.runUntil(TorinoBikeActivity.class, 3000).findViewById(R.id.checkBox_bikes).isEnabled());
		app.top().onBackPressed();
		app.runUntil(MenuOptionsActivity.class, 3000);
		View bikeMi = rows.getChildAt(4);
		assertEquals("BikeMi", ((TextView) bikeMi.findViewById(R.id.provider_name)).getText().toString());
		// The row's switch appends 500 to the saved [100], giving [100, 500].
		bikeMi.findViewById(R.id.provider_switch).performClick();
		assertEquals(Arrays.asList(100, 500), Serialize.loadArray(ctx));
		bikeMi.performClick();
		shadowOf(app.runUntil(BikeMiActivity.class, 3000)).clickMenuItem(R.id.action_backToMap);
		waitForCityCamera();
		assertEquals(main, app.top());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(cityCamera.target, 17));
		// Eight titled markers: the five from openMap(100) plus the three BikeMi ones.
		assertTrue(waitFor(8));
		assertEquals(3, count(ctx.getString(R.string.bikemi_name)));
	}

	@Test
	public void aLocationFixMovesMyMarkerAndGoesIntoTheRequests() {
		// Starting from a fix in Turin, the map must choose city 500 and centre on TorinoLat.
		locate(new LatLng(45.07, 7.69));
		prefs.edit().putBoolean("checkBoxTrack", true).commit();
		openMap(1200);
		assertEquals(500, prefs.getInt("cityID", 0));
		assertEquals(DCities.TorinoLat, cityCamera.target);
		assertTrue(waitFor(2));
		Marker station = titled().get(0);
		String before = card(station);
		assertEquals(new LatLng(45.07, 7.69), StaticVar.mMyPositionMarker.getPosition());

		// 0.0005° of latitude is about 55 m (1° ≈ 111 km), so the new fix sits just north of the
		// station and the card's distance must shrink.
		LatLng near = new LatLng(station.getPosition().latitude + 0.0005, station.getPosition().longitude);
		locate(near);
		app.run(500);
		assertEquals(near, StaticVar.mMyPosition);
		assertEquals(near, StaticVar.mMyPositionMarker.getPosition());
		// The provider request built for city 500 must carry the latest fix as geoLat.
		assertTrue(MethodsJSON.generateProvidersJSON(500, ctx).contains("\"geoLat\":" + near.latitude));
		String after = card(station);
		// The message holds both cards, so a failure shows both distances.
		assertTrue(before + after, metres(after) < metres(before));
	}

	@Test
	public void onlyTheBookedCarLeavesTheMapAndTheOthersKeepTheirCards() throws Exception {
		openMap(400);
		assertTrue(waitFor(2));
		Marker first = at(45.4645, 9.195);
		card(first);
		// Set by the card tap to the Points of the tapped car.
		Points point = (Points) StaticVar.sSelectedPoint;
		// Books the car on the server from outside the app, the way another phone of the same user
		// would.
		assertEquals("OK", twist("prenota", point.getPlates()));
		try {
			// Rebuilds the intent that returns to the map after a booking; endTime lies 1,800,000
			// ms (30 minutes) ahead.
			Intent back = new Intent(ctx, MainActivity.class);
			back.putExtra("bookingCar", true);
			back.putExtra("selectedMarker", main.mLastSelectedMarker);
			back.putExtra("point", point);
			back.putExtra("endTime", System.currentTimeMillis() + 1800000L);
			StaticVar.isCarBooking = true;
			main = (MainActivity) app.start(back);
			// A new MainActivity means a new map object, so the field is read again.
			map = SettingsActivity.mMap;
			app.run(3000);
			zoomToDuomo();
			assertTrue(waitFor(2));
			Marker other = null;
			for (Marker m : titled()) if (!m.getPosition().equals(first.getPosition())) other = m;
			assertNotNull(other);
			// The other car's card must not show the booked car's address, so the cards have not
			// been mixed up.
			assertFalse(card(other).contains(point.getAddress()));
		} finally {
			// Frees the car even when an assertion fails, so later runs start with it available.
			twist("annulla", point.getPlates());
		}
	}

	private void locate(LatLng p) {
		// A GPS fix stamped with the current time; simulateLocation hands it to the shadow
		// location manager, which passes it to registered listeners.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(p.latitude);
		l.setLongitude(p.longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Starts the map as a later run does, with these providers selected; once the camera is on the city, zooms in on it. */
	private void openMap(Integer... providers) {
		// Both flags false make the start behave like a later run rather than a first one.
		prefs.edit().putBoolean("firstGenProviders", false).putBoolean("firstStatic", false).commit();
		Serialize.saveArray(ctx, new ArrayList<>(Arrays.asList(providers)));
		main = (MainActivity) app.start(new Intent(ctx, MainActivity.class));
		map = SettingsActivity.mMap;
		waitForCityCamera();
		cityCamera = map.getCameraPosition();
		// Zooms in on the city centre; markers are counted only after this.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(cityCamera.target, 17));
		app.run(300);
		// If the start left another activity above the map, close it so clicks and menu items
		// reach MainActivity.
		if (app.top() != main) {
			app.top().finish();
			app.run(300);
		}
	}

	private void zoomToDuomo() {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(DUOMO, 17));
		// Gives the camera change 200 ms to be handled before markers are counted.
		app.run(200);
	}

	/** Waits until n markers with a title (vehicles, stations) are on the map. */
	/** Waits until the map (re)built its camera on the city, at zoom 12. */
	private void waitForCityCamera() {
		// Steps the driver until the zoom is 12 or 20 s pass; it never fails by itself, so callers
		// assert on the camera afterwards.
		for (long end = System.currentTimeMillis() + 20000; map.getCameraPosition().zoom != 12 && System.currentTimeMillis() < end; ) app.step();
	}

	/**
	 * True only for exactly n titled markers; more than n also returns false.
	 */
	private boolean waitFor(int n) {
		for (long end = System.currentTimeMillis() + 20000; titled().size() < n && System.currentTimeMillis() < end; ) app.step();
		return titled().size() == n;
	}

	private List<Marker> markers() {
		// A copy, so later changes to the map do not affect a loop over the result.
		return new ArrayList<>(Arrays.asList(map.getMarkers().toArray(new Marker[0])));
	}

	private List<Marker> titled() {
		List<Marker> l = new ArrayList<>();
		for (Marker m : markers()) if (m.getTitle() != null) l.add(m);
		return l;
	}

	private int count(String title) {
		int n = 0;
		for (Marker m : titled()) if (m.getTitle().equals(title)) n++;
		return n;
	}

	private Marker marker(String title, int index) {
		List<Marker> l = new ArrayList<>();
		for (Marker m : titled()) if (m.getTitle().equals(title)) l.add(m);
		// Throws IndexOutOfBoundsException when fewer than index + 1 markers carry the title.
		return l.get(index);
	}

	private Marker at(double lat, double lng) {
		// Needs exact LatLng equality, so the coordinates must match the marker's position to the
		// last digit.
		for (Marker m : titled()) if (m.getPosition().equals(new LatLng(lat, lng))) return m;
		throw new AssertionError("no marker at " + lat + "," + lng);
	}

	/** Taps the marker and returns the texts of its card once the walking distance is in. */
	private String card(Marker m) {
		map.clickMarker(m);
		app.run(2500);
		// Checks that the info window opened on this marker and not on an earlier one.
		assertEquals(m, map.getInfoWindowMarker());
		// Starting with "| " puts "| " on both sides of every text, which the regular expressions
		// rely on.
		StringBuilder sb = new StringBuilder("| ");
		texts(map.getInfoWindowView(), sb);
		return sb.toString();
	}

	/**
	 * Depth first and in child order; a hidden view skips its whole subtree, and empty texts add
	 * nothing, so two visible texts A and B give "| A | B | ".
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	private static int metres(String card) {
		// The pattern covers the whole card, so replaceFirst leaves only the number: "| Via X |
		// 120 m from you | " becomes 120; a card without a distance row throws
		// NumberFormatException.
		return Integer.parseInt(card.replaceFirst(".*\\| (\\d+) m from you \\|.*", "$1"));
	}

	private long rows(int city) throws Exception {
		// Counts the stored static points whose cityID equals the argument.
		return new DatabaseManager().getHelper(ctx).getMarkerStaticDao().queryForEq("cityID", city).size();
	}

	/** Books or frees a car at Twist, as another phone of the user would. */
	private static String twist(String command, String plates) throws Exception {
		// POSTs a JSON body to the endpoint named by command, with the account and the plates.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.twist.example/twist/" + command).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"username\":\"luca\",\"password\":\"twist456\",\"targa\":\"" + plates + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Collapses a body containing "OK" to plain OK, and otherwise returns the body so it shows
		// in the failure message.
		return body.contains("\"OK\"") ? "OK" : body;
	}
}
