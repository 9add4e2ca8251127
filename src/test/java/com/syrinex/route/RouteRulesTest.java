/*
 * Checks pricing and list rules directly, without launching the app.
 * ProvidersCost.getCostsByProvider is fed rows of trips and its result compared with the expected
 * euros, GasStationHelper is driven on the main looper, and NearestCarsActivity and
 * TimeDistanceActivity are built by Robolectric and clicked. Prices depend on the local hour,
 * which atHour sets by changing the JVM default time zone, and on destination and long-trip
 * preferences written before each call. tearDown restores the zone saved in setUp.
 */
package com.syrinex.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syrinex.R;
import com.syrinex.activities.NearestCarsActivity;
import com.syrinex.activities.TimeDistanceActivity;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.ProvidersCost;
import com.syrinex.map.GasStationHelper;
import com.syrinex.wheel.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The rules the cost box and the compare list rest on: tariffs, long trips, sort orders, the time wheel. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
	/**
	 * DUOMO has the same coordinates as CAR in RouteJobsTest; LINATE is the car position in the
	 * area-fee and gas-station tests.
	 */
	static final LatLng DUOMO = new LatLng(45.4655, 9.1885), LINATE = new LatLng(45.45, 9.28);

	Context app;
	SharedPreferences prefs;
	TimeZone zone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("SyriNex", 0);
		StaticVar.sContext = app;
		// atHour changes the zone for the whole JVM, so the original is kept here for tearDown.
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Moves the device clock's zone so that the local hour is h. */
	static void atHour(int h) {
		// Worked example: at 22 UTC, atHour(3) gives ((3 - 22) % 24 + 24) % 24 = 5 and zone
		// GMT+05:00; atHour(12) at 20 UTC gives 16, shifted to -8 and GMT-08:00, so the offset
		// stays within -11 to +12 hours.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = ((h - utc) % 24 + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
	}

	/** Rows of {city, provider, route seconds (with the added minute), route metres, euros}, priced one after another on one helper. */
	static void assertCosts(LatLng car, float[][] rows) {
		ProvidersCost cost = new ProvidersCost();
		for (float[] r : rows) {
			// Each row gets a fresh marker with id 0, the given car position, an empty name and
			// the row's provider; city and provider are also passed to the call itself.
			InfoMarker m = new InfoMarker(0, car, "", (int) r[1]);
			// The message names the row's inputs so a failing row can be found; a delta of 0.005
			// means the results must agree to half a cent.
			assertEquals("city " + r[0] + " provider " + r[1] + " " + r[2] + " s " + r[3] + " m", r[4],
					cost.getCostsByProvider(m, (int) r[0], (int) r[1], r[2], r[3]), 0.005);
		}
	}

	@Test
	public void tariffsPerProviderAndCityByDay() {
		// Noon lies outside the midnight-to-eight window tested next, so these rows are day
		// tariffs.
		atHour(12);
		// Besides prices, 0 is expected for provider 330 and for city 300, and -1 for provider
		// 1900; the first row's 2.90 for 600 s is the box RouteJobsTest reads as "2.90 € | 10
		// min".
		assertCosts(DUOMO, new float[][] {
				{100, 100, 600, 2900, 2.90f}, // Car2Go: 10 min
				{100, 100, 4800, 60000, 23.60f}, // 1 h + 20 min + 10 km over 50
				{100, 210, 2400, 60000, 12.50f}, // Enjoy: 40 min + 10 km over 50
				{100, 230, 2400, 60000, 17.50f}, // Enjoy scooter
				{100, 400, 4800, 10000, 20.30f}, // Twist: 1 h + 20 min
				{100, 1500, 2700, 5000, 12.60f}, // Sharengo: 45 min
				{100, 1500, 5400, 20000, 20.40f}, // first hour + 30 min
				{100, 1800, 600, 4000, 5.00f}, // Zego: least fare
				{100, 1800, 900, 10000, 11.40f},
				{100, 1800, 3600, 50000, 50.00f}, // highest fare
				{100, 500, 4500, 9000, 6.50f}, // BikeMi: 75 min
				{100, 500, 12000, 30000, 16.50f}, // 200 min
				{100, 310, 11400, 70000, 25.00f}, // GuidaMi economy: 4 started hours + 20 km over 50
				{100, 350, 11400, 70000, 42.00f}, // GuidaMi cargo
				{100, 330, 11400, 70000, 0f},
				{100, 600, 5400, 20000, 14.40f}, // E-vai: 2 started hours + 20 km
				{100, 620, 9000, 20000, 15.00f}, // E-vai electric: 3 started hours
				{100, 700, 2400, 10000, 5.85f}, // EQ: 40 min
				{100, 1900, 600, 3000, -1f}, // Uber: no price
				{200, 910, 5400, 20000, 12.60f}, // Roma city car
				{200, 900, 5400, 20000, 12.60f},
				{200, 1000, 2700, 8000, 1.00f}, // Roma bikes: two started half hours
				{200, 910, 1800, 5000, 4.35f}, // Roma city, comfort and electric under an hour: one hour
				{200, 920, 1800, 5000, 4.94f},
				{200, 930, 1800, 5000, 4.94f},
				{400, 800, 1800, 10000, 4.00f}, // Firenze under an hour: distance only
				{400, 800, 172800, 100000, 112.00f}, // two days
				{400, 100, 600, 2900, 2.90f},
				{500, 1110, 9000, 30000, 36.90f}, // Torino classic: 3 started hours + 30 km
				{500, 1130, 1200, 5000, 4.50f}, // Torino one way
				{500, 1130, 9000, 30000, 18.90f}, // one way and electric: 3 started hours + 30 km
				{500, 1120, 9000, 30000, 18.90f},
				{600, 1410, 5400, 30000, 27.90f}, // Berlin DriveNow Mini: 90 min
				{600, 1490, 10800, 230000, 69.90f}, // BMW i3: 180 min + 30 km over 200
				{1000, 1460, 1200, 8000, 6.20f}, // Hamburg prices as Berlin
				{300, 100, 600, 2900, 0f}}); // Rimini: no tariffs
	}

	@Test
	public void nightRatesFromMidnightToEight() {
		// At 3 o'clock, trips that also appear among the day rows cost less: provider 910 in city
		// 200 over 5400 s and 20 km costs 12.60 by day and 10.18 here, and under an hour 4.35
		// against 3.14.
		atHour(3);
		assertCosts(DUOMO, new float[][] {
				{200, 910, 5400, 20000, 10.18f},
				{200, 920, 7200, 160000, 66.48f}, // over 150 km: every km at the lower rate
				{200, 910, 1800, 5000, 3.14f}, // under an hour
				{400, 800, 7200, 30000, 15.00f},
				{500, 1130, 1200, 5000, 2.95f}, // under an hour
				{500, 1110, 9000, 30000, 31.50f}});
	}

	@Test
	public void areaFeeForEachTripEndInsideTheAirportArea() {
		atHour(12);
		// Enabling a destination at 45.455, 9.275 lets the destination end of each trip count
		// toward the fee.
		prefs.edit().putBoolean("isDestinationEnabled", true).putFloat("destinyLatitude", 45.455f).putFloat("destinyLongtitude", 9.275f).commit();
		assertCosts(LINATE, new float[][] {{100, 210, 1200, 10000, 14.00f}, {100, 400, 1200, 10000, 15.16f}, {100, 100, 1200, 10000, 15.60f}});
		// Same destination with the car at DUOMO: provider 210 costs 9.50 instead of 14.00 from
		// LINATE, so the car's end adds 4.50 there.
		assertCosts(DUOMO, new float[][] {{100, 210, 1200, 10000, 9.50f}});
	}

	@Test
	public void longTripUsesTheChosenHoursAndKilometresNotTheRoute() {
		atHour(12);
		// Rows are {city, provider, hours, km, euros}; every call passes the same 600 s and 2900 m
		// route, which by day gives 2.90 for provider 100 in city 100, yet with anotherCost set
		// that provider's 48 h and 120 km give 118.00.
		float[][] trips = {{100, 100, 48, 120, 118.00f}, {100, 210, 5, 100, 87.50f}, {100, 400, 2, 100, 43.30f},
				{100, 1500, 5, 0, 60.00f}, {600, 1410, 3, 120, 55.80f}, {100, 600, 24, 0, 60.00f}, {200, 910, 5, 100, 53.40f}};
		ProvidersCost cost = new ProvidersCost();
		for (float[] t : trips) {
			// Each row overwrites the three long-trip keys before pricing, so no earlier row's
			// hours or kilometres remain.
			prefs.edit().putBoolean("anotherCost", true).putInt("anotherTime", (int) t[2]).putInt("anotherKM", (int) t[3]).commit();
			InfoMarker m = new InfoMarker(0, DUOMO, "", (int) t[1]);
			assertEquals("provider " + t[1] + " " + t[2] + " h", t[4], cost.getCostsByProvider(m, (int) t[0], (int) t[1], 600, 2900), 0.005);
		}
	}

	@Test
	public void gasStationPickEndsAndSkipsAStationWithoutRoute() throws Exception {
		GasStationHelper pick = new GasStationHelper(new InfoMarker(0, DUOMO, "car", 100), null, null);
		ArrayList<InfoMarker> stations = new ArrayList<>();
		stations.add(new InfoMarker(1, new LatLng(45.47, 9.2), "near", 101));
		stations.add(new InfoMarker(2, new LatLng(1, 1), "no roads", 101));
		// The order is: stations handed over, distances measured against LINATE, then the route
		// search, whose end the loop below detects through isFinish.
		pick.selectGasStation(stations);
		pick.setDistanceBetweenMarkers(LINATE);
		pick.getNearestRoute(LINATE);
		// Idles the main looper every 50 ms, for up to 20 seconds, so that work posted to it runs;
		// the search must then have finished with the "near" station chosen.
		for (long end = System.currentTimeMillis() + 20000; !pick.isFinish && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pick.isFinish);
		assertEquals("near", pick.mSelectedGasStation.mName);
	}

	/**
	 * Only distance, driver time and cost are set, the values the sort buttons are checked
	 * against; every car is provider 100 at DUOMO.
	 */
	static InfoMarker car(String name, float metres, float seconds, float euros) {
		InfoMarker m = new InfoMarker(0, DUOMO, name, 100);
		m.setDistanceFromMyLocation(metres);
		m.setDriverTime(seconds);
		m.setDriverCost(euros);
		return m;
	}

	static String order(ListView rows) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) s.append(((InfoMarker) rows.getAdapter().getItem(i)).mName);
		return s.toString();
	}

	@Test
	public void compareListSortsByDistanceTimeOrCost() {
		ArrayList<InfoMarker> cars = new ArrayList<>();
		// Worked example: by distance, B 100, C 200, A 300 gives BCA; by time, C 300, A 600, B 900
		// gives CAB; by cost, B 2, A 5, C 9 gives BAC; before any tap the list keeps insertion
		// order ABC.
		cars.add(car("A", 300, 600, 5));
		cars.add(car("B", 100, 900, 2));
		cars.add(car("C", 200, 300, 9));
		NearestCarsActivity a = Robolectric.buildActivity(NearestCarsActivity.class,
				new Intent(app, NearestCarsActivity.class).putParcelableArrayListExtra("list", cars)).setup().get();
		ListView rows = (ListView) a.findViewById(R.id.list_of_sorts);
		assertEquals("ABC", order(rows));
		a.findViewById(R.id.but_order_dist).performClick();
		assertEquals("BCA", order(rows));
		a.findViewById(R.id.but_order_temp).performClick();
		assertEquals("CAB", order(rows));
		// The selected state follows the last pressed sort button and is taken off the one before.
		assertTrue(a.findViewById(R.id.but_order_temp).isSelected());
		a.findViewById(R.id.but_order_cost).performClick();
		assertEquals("BAC", order(rows));
		assertFalse(a.findViewById(R.id.but_order_temp).isSelected());
		// a longer list where many cars share a distance, time and cost: each sort keeps them in order
		for (int id : new int[] {R.id.but_order_dist, R.id.but_order_temp, R.id.but_order_cost}) {
			ArrayList<InfoMarker> many = new ArrayList<>();
			// Thirty-two cars alternate between name 0 with every value 0 and name 1 with every
			// value 1, so each sort must put the sixteen 0s first.
			for (int i = 0; i < 32; i++) many.add(car(String.valueOf(i % 2), i % 2, i % 2, i % 2));
			NearestCarsActivity b = Robolectric.buildActivity(NearestCarsActivity.class,
					new Intent(app, NearestCarsActivity.class).putParcelableArrayListExtra("list", many)).setup().get();
			b.findViewById(id).performClick();
			assertEquals("0000000000000000" + "1111111111111111", order((ListView) b.findViewById(R.id.list_of_sorts)));
		}
	}

	@Test
	public void wheelIndexGivesHoursThenDays() {
		TimeDistanceActivity a = Robolectric.buildActivity(TimeDistanceActivity.class).setup().get();
		a.findViewById(R.id.linear_time_dist_long).performClick();
		WheelView wheel = (WheelView) a.findViewById(R.id.wheel);
		((EditText) a.findViewById(R.id.txt_insideBorder)).setText("80");
		// Cases are {wheel index, stored hours, shown label}: index 0 stores 1 h and 23 stores 24
		// h, then 24 stores 48 h, shown as 2 days, and 29 stores 168 h, shown as 7 days.
		Object[][] cases = {{0, 1, "1 h"}, {23, 24, "24 h"}, {24, 48, "2 days"}, {29, 168, "7 days"}};
		for (Object[] c : cases) {
			wheel.setCurrentItem((Integer) c[0]);
			a.findViewById(R.id.button_confirm).performClick();
			assertEquals(c[1], prefs.getInt("anotherTime", -1));
			// The label is read from the wheel's third child view after each confirm.
			assertEquals(c[2], ((TextView) wheel.getChildAt(2).findViewById(R.id.text)).getText().toString());
		}
	}

	@Test
	public void longTripNeedsKilometresIsRestoredAndShortTripClearsIt() {
		TimeDistanceActivity a = Robolectric.buildActivity(TimeDistanceActivity.class).setup().get();
		a.findViewById(R.id.linear_time_dist_long).performClick();
		((WheelView) a.findViewById(R.id.wheel)).setCurrentItem(5);
		// With index 5 but no kilometres typed, confirming shows the set-km toast, keeps the
		// screen open and leaves anotherCost unset.
		a.findViewById(R.id.button_confirm).performClick();
		assertEquals(app.getString(R.string.time_distance_set_km), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(prefs.getBoolean("anotherCost", false));
		((EditText) a.findViewById(R.id.txt_insideBorder)).setText("80");
		// Once 80 km is typed, the same confirm stores the long trip.
		a.findViewById(R.id.button_confirm).performClick();
		assertTrue(prefs.getBoolean("anotherCost", false));

		// A new screen shows the saved index 5 and 80 km again; choosing the short trip and
		// confirming then sets anotherCost false and stores 0 hours and 0 km.
		TimeDistanceActivity again = Robolectric.buildActivity(TimeDistanceActivity.class).setup().get();
		assertEquals(5, ((WheelView) again.findViewById(R.id.wheel)).getCurrentItem());
		assertEquals("80", ((EditText) again.findViewById(R.id.txt_insideBorder)).getText().toString());
		again.findViewById(R.id.linear_time_dist_short).performClick();
		again.findViewById(R.id.button_confirm).performClick();
		assertFalse(prefs.getBoolean("anotherCost", true));
		assertEquals(0, prefs.getInt("anotherTime", -1));
		assertEquals(0, prefs.getInt("anotherKM", -1));
	}
}
