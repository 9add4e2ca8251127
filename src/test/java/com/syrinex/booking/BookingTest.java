/*
 * Drives the whole app through AppDriver against local stub servers to check booking. Each test
 * starts on the map, opens a vehicle's card by clicking its marker and info window, logs in
 * through the provider's dialog, and confirms or cancels. It then checks toasts, screens, the
 * countdown and the static booking state. Helper probes post straight to the stubs, either to read
 * the backend's listing and booking counter or to act as the provider's own app or another client,
 * so the app's polling can meet bookings made and cancelled outside it. openMap runs before every
 * test and resets the static state that earlier tests leave behind.
 */
package com.syrinex.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrinex.AppDriver;
import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.BookingActivity;
import com.syrinex.activities.BookingLoginActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.SettingsActivity;
import com.syrinex.activities.SharengoBookingActivity;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.connection.CreateEnjoyJSON;
import com.syrinex.connection.CreateFirenzeXML;
import com.syrinex.connection.EQSharingConnect;
import com.syrinex.connection.EnjoyConnect;
import com.syrinex.connection.GetReservationCars;
import com.syrinex.connection.GuidamiConnect;
import com.syrinex.connection.RomaConnect;
import com.syrinex.constans.StaticVar;
import com.syrinex.providers_info.ZegoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Issue 13: booking from the map (Enjoy, Car2Go, Twist), the booked screen, countdown, cancel, reservation polling and hand-offs. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	/**
	 * Base of the endpoints for provider 210; the helpers append the user and reservation port
	 * names to it.
	 */
	static final String ENJOY = "https://enjoy.mycarfleet.it/enjoy/enifoservices/";
	static final String TWIST = "https://api.twist.example/twist/";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * A new driver per test, created in openMap.
	 */
	private AppDriver app;
	/**
	 * Taken from the static field the settings activity fills, once the main activity is on top.
	 */
	private GoogleMap map;

	/** A later run of the app (tutorial seen, welcome skipped, stations shown as chosen), standing near the Duomo: the map. */
	@Before
	public void openMap() throws Exception {
		ctx.getSharedPreferences("SyriNex", 0).edit().putBoolean("TutorialActive", false).putBoolean("firstStatic", false).commit();
		ctx.getSharedPreferences(Application.PREF_REGISTRATION, 0).edit().putString(Application.PREF_REGISTRATION_STATE, "SKIPPED").commit();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.4641);
		here.setLongitude(9.1919);
		// This latitude is the one the hand-off test later expects in the launched app's userLat
		// extra.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Static fields outlive a single test in the same JVM, so any booking left over would leak
		// into the next test.
		StaticVar.isCarBooking = StaticVar.isTimer = false;
		StaticVar.bookedCarPlatesEnjoy = StaticVar.bookedCarPlatesCar2go = StaticVar.bookedCarPlatesTwist = null;
		MainActivity.mBookedPlates = null;
		BookingLoginActivity.activity = null;
		app = new AppDriver();
		app.launch();
		// Waits up to 20 s of real time; a null from the timeout fails the setup.
		assertNotNull(app.runUntil(MainActivity.class, 20000));
		map = SettingsActivity.mMap;
		// Two more seconds of stepping before the test body starts.
		app.run(2000);
	}

	/**
	 * Steps the app until the condition holds or time runs out, then checks it once more, so a
	 * timeout fails on the assertion.
	 */
	private void until(java.util.function.BooleanSupplier condition, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) app.step();
		assertTrue(condition.getAsBoolean());
	}

	/** Zooms in on a vehicle or station, taps its marker and then its card: the screen the card opens. */
	private Activity open(double lat, double lng) throws Exception {
		// Zoom 19 brings the camera close to the point before its markers are searched.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 19));
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; app.step()) {
			for (Marker m : map.getMarkers()) {
				// Positions are compared for exact equality, so callers must pass the marker's own
				// coordinates.
				if (!m.getPosition().equals(new LatLng(lat, lng))) continue;
				map.clickMarker(m);
				app.run(300);
				// If no info window opened, the marker loop is left and the outer loop keeps
				// stepping and retrying until its 20 s run out.
				if (map.getInfoWindowMarker() == null) break;
				map.clickInfoWindow();
				app.run(500);
				return app.top();
			}
		}
		// Twenty seconds passed without a card opening.
		throw new AssertionError("no card at " + lat + "," + lng);
	}

	private void login(String user, String password) throws Exception {
		typeLogin(user, password);
		app.run(2500);
	}

	/** Fills the provider's login dialog and taps its button; returns the dialog. */
	private Dialog typeLogin(String user, String password) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.text_login)).setText(user);
		((EditText) d.findViewById(R.id.text_password)).setText(password);
		// AppDriver.tap looks in the showing dialog first, so this reaches the login dialog's
		// button.
		app.tap("button_login");
		// Returned so callers can check whether the dialog closed.
		return d;
	}

	private String text(int id) {
		return ((TextView) app.top().findViewById(id)).getText().toString();
	}

	/**
	 * Only the latest toast is read, so an older toast still matches when no new one has appeared.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Reading takes the intent out of the shadow's list, and AppDriver.step takes them too, so
	 * this must be called right after the tap, with no step between.
	 */
	private Intent outside() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private TextView countdown() {
		return MainActivity.instance.getTimerValue();
	}

	/**
	 * Redirects are not followed, so a Location header is returned as the answer; the car2go test
	 * uses this to get its callback URL. A body starting with "{" goes as JSON, any other as a
	 * form.
	 */
	private static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		String location = c.getHeaderField("Location");
		return location != null ? location : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static JsonObject json(String url, String body) throws Exception {
		return JsonParser.parseString(post(url, body)).getAsJsonObject();
	}

	/** Whether the app backend's listing offers the vehicle (it leaves booked ones out). */
	private static boolean listed(int provider, String plate) throws Exception {
		// A plain substring search for the quoted plate in the listing for city 100 and one
		// provider.
		return post("http://api.mobility.example/api/", "json=" + Uri.encode("{\"token\":\"1234\",\"command\":\"ER_PROVIDERS\",\"data\":{\"cityID\":100,\"providersIDs\":[" + provider + "]}}"))
				.contains("\"" + plate + "\"");
	}

	/** How many ER_NEW_BOOKING the backend has had, this probe included. */
	private static int newBookings() throws Exception {
		// Each probe is itself a booking with provider 0, and the bookingID it gets back is the
		// running count.
		return json("http://api.rides.example/api/", "json=" + Uri.encode("{\"token\":\"1234\",\"command\":\"ER_NEW_BOOKING\",\"data\":{\"providerID\":0,\"geoLat\":0,\"geoLng\":0}}"))
				.getAsJsonObject("data").get("bookingID").getAsInt();
	}

	/** The Enjoy user's own ticket and contract, as the provider's own app gets them. */
	private static String[] enjoyTicket(String user, String password) throws Exception {
		// The password is sent as the Base64 of its MD5 digest.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
		JsonObject r = json(ENJOY + "UserJsonPort", "{\"authenticationService\":{\"arg0\":{\"username\":\"" + user + "\",\"password\":\"" + hash + "\"}}}")
				.getAsJsonObject("return");
		// Returns the ticket ID and the first contract's ID, in the order enjoyBook and
		// enjoyCancel read them.
		return new String[] {r.get("ticketID").getAsString(), r.getAsJsonObject("userData").getAsJsonArray("contractData").get(0).getAsJsonObject().get("contractId").getAsString()};
	}

	private static String enjoyBook(String[] ticket, String car) throws Exception {
		return json(ENJOY + "ReservationJsonPort", "{\"saveReservationProposalService\":{\"arg0\":{\"ticketID\":\"" + ticket[0] + "\",\"contractID\":\"" + ticket[1]
				+ "\",\"virtualRentalID\":\"" + car + "\"}}}").getAsJsonObject("return").getAsJsonObject("reservationData").get("reservationID").getAsString();
	}

	/**
	 * The stub's answer is ignored.
	 */
	private static void enjoyCancel(String[] ticket, String id) throws Exception {
		post(ENJOY + "ReservationJsonPort", "{\"cancelReservationProposalService\":{\"arg0\":{\"ticketID\":\"" + ticket[0] + "\",\"reservationID\":\"" + id + "\"}}}");
	}

	/** Back on the map: the countdown runs and the booked car is the one marked as booked. */
	private void assertBookedOnMap(String plate) throws Exception {
		// runUntil returns null on a timeout, which fails the assertion.
		assertTrue(app.runUntil(MainActivity.class, 3000) != null);
		app.run(1500);
		assertTrue(countdown().isShown());
		// Minutes and two-digit seconds, optionally followed by a second line, such as "14:59".
		assertTrue(countdown().getText().toString().matches("\\d+:\\d\\d(\\n.*)?"));
		assertEquals(plate, MainActivity.mBookedPlates);
		assertTrue(StaticVar.isCarBooking);
	}

	/** Logged in: confirm books the car at the backend (newBookings counts its own probe too), the car leaves the list and shows booked on the map, then is cancelled. */
	private void bookShowOnTheMapAndCancel(int before, int provider, String plate) throws Exception {
		app.tap("button_confirm_booking");
		assertNotNull(app.runUntil(BookingLoginActivity.class, 8000));
		// With before = 5, the app's booking makes 6 and this probe makes 7, which is before + 2.
		assertEquals(before + 2, newBookings());
		assertFalse(listed(provider, plate));
		// Leaves the booked screen for the map.
		app.tap("done_button");
		assertBookedOnMap(plate);
		cancelFromBookedScreen(provider, plate, ctx.getString(R.string.cancel_booking_complete));
	}

	/** Map → back to the booked screen → cancel: the car is free again and the map shows no booking. */
	private void cancelFromBookedScreen(int provider, String plate, String message) throws Exception {
		// runUntil below waits until the booked screen is back on top of AppDriver's stack.
		app.top().onBackPressed();
		assertNotNull(app.runUntil(BookingLoginActivity.class, 3000));
		app.tap("button_cancel_booking");
		// message is either the app's own string or the stub's text, depending on the caller.
		until(() -> message.equals(toast()), 3000);
		app.run(1000);
		assertFalse(StaticVar.isCarBooking);
		assertFalse(StaticVar.isTimer);
		assertNull(MainActivity.mBookedPlates);
		// After the cancel, the backend lists the car again.
		assertTrue(listed(provider, plate));
	}

	@Test
	public void enjoyCarIsBookedAfterLoginCountsDownOnTheMapAndIsCancelled() throws Exception {
		int before = newBookings();
		assertTrue(open(45.4651, 9.1915) instanceof BookingActivity);
		assertEquals("EN210AA", text(R.id.text_numberplate));
		// The first tap, while logged out, brings up the login dialog; the second tap below books.
		app.tap("button_confirm_booking");
		app.run(300);
		login("mario.rossi@example.com", "enjoy123");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		app.tap("button_confirm_booking");
		assertNotNull(app.runUntil(BookingLoginActivity.class, 8000));
		assertEquals(ctx.getString(R.string.booking_completed), toast());
		// The booked screen shows an end time in HH:mm form.
		assertTrue(text(R.id.hour_text).matches("\\d\\d:\\d\\d"));
		assertFalse(listed(210, "EN210AA"));
		assertEquals(before + 2, newBookings());
		// a poll's time on the booked screen: the booking is the app's own, not one made outside
		long poll = SystemClock.uptimeMillis() + 21000;
		// The looper clock moves 50 ms per step, so 21 s of uptime takes about 420 steps, each
		// with its 10 ms sleep, well within the 60 s.
		until(() -> SystemClock.uptimeMillis() > poll, 60000);
		assertTrue(app.top() instanceof BookingLoginActivity);
		// The booking flag stays down while the booked screen is open; it is checked as raised
		// only after returning to the map.
		assertFalse(StaticVar.isCarBooking);
		app.tap("done_button");
		assertBookedOnMap("EN210AA");
		// The stub's own cancel text, not a string resource.
		cancelFromBookedScreen(210, "EN210AA", "Reservation cancelled");
	}

	@Test
	public void car2goLogsInThroughItsPageBooksAndCancels() throws Exception {
		int before = newBookings();
		assertTrue(open(45.4628, 9.1932) instanceof BookingActivity);
		app.tap("button_confirm_booking");
		app.run(2500);
		// The login page is a WebView inside the dialog.
		WebView page = AppDriver.webIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The request token is read from the query of the page the WebView loaded.
		String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		// Signs in at the stub's authorize endpoint; the redirect target it returns is the
		// callback URL.
		String callback = post("https://www.car2go.com/api/authorize", "oauth_token=" + token + "&username=mario&password=car2go123");
		// Hands the callback to the app's WebViewClient, as the page would on redirecting.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
		// the token exchange finishes after the page has been let go
		assertFalse(ctx.getString(R.string.login_success_car2go).equals(toast()));
		until(() -> ctx.getString(R.string.login_success_car2go).equals(toast()), 8000);
		app.run(1500);
		// Provider 100, plate GE102AB.
		bookShowOnTheMapAndCancel(before, 100, "GE102AB");
	}

	@Test
	public void twistLogsInBooksAndCancels() throws Exception {
		int before = newBookings();
		assertTrue(open(45.4645, 9.195) instanceof BookingActivity);
		app.tap("button_confirm_booking");
		app.run(300);
		// This login dialog stays open until the answer arrives, so loginLater waits for it to
		// close.
		loginLater("mario", "twist123");
		app.run(2500);
		// Provider 400, plate TW401AA.
		bookShowOnTheMapAndCancel(before, 400, "TW401AA");
	}

	@Test
	public void enjoyBookingMadeOutsideShowsOnTheMapAndItsCancelClearsIt() throws Exception {
		// logged in on a car's screen, then back on the map
		open(45.4661, 9.1868);
		app.tap("button_confirm_booking");
		app.run(300);
		login("luca.bianchi@example.com", "enjoy456");
		// Back on the map, where only polling can notice the next booking.
		back();
		String[] ticket = enjoyTicket("luca.bianchi@example.com", "enjoy456");
		// Books rental 7002 for the same user through the provider's own interface; the app maps
		// it to plate EN211AA.
		String id = enjoyBook(ticket, "7002");
		until(() -> StaticVar.isCarBooking, 15000);
		assertEquals(ctx.getString(R.string.map_new_reservation_from_outside), dialogMessage());
		assertBookedOnMap("EN211AA");
		// a check whose request failed or came back empty keeps the booking
		new GetReservationCars(app.top()).processFinish(null, 1);
		new GetReservationCars(app.top()).processFinish("", 1);
		app.run(500);
		assertTrue(StaticVar.isCarBooking);
		// Cancelled outside the app, which the poll has to notice.
		enjoyCancel(ticket, id);
		until(() -> !StaticVar.isCarBooking, 15000);
		app.run(500);
		assertEquals(ctx.getString(R.string.map_cancel_reservation_from_outside), dialogMessage());
		assertFalse(countdown().isShown());
		assertNull(MainActivity.mBookedPlates);
		// a user with no reservations at all has an empty history
		GetReservationCars none = new GetReservationCars(app.top());
		none.processFinish("{\"statusFlag\":true,\"return\":{\"statusCode\":\"200\",\"reservationHistoryData\":[]}}", 1);
		// An empty history means no booking for this provider.
		assertFalse(none.isEnjoyBooked);
	}

	@Test
	public void handOffsOpenTheProvidersPagesAppsOrBookedStation() throws Exception {
		List<Integer> shown = Serialize.loadArray(ctx);
		shown.add(1900);
		shown.add(2000);
		shown.add(1410);
		// Adds provider IDs 1900, 2000 and 1410 to the saved selection, so the refresh below draws
		// their vehicles.
		Serialize.saveArray(ctx, shown);
		app.tap("button_refresh_map");
		app.run(2000);
		// Share'NGo: its web page, with the car
		open(45.4615, 9.195);
		app.tap("button_confirm_booking");
		app.run(500);
		assertTrue(app.top() instanceof SharengoBookingActivity);
		assertEquals("https://mobile.sharengo.it", shadowOf((WebView) app.top().findViewById(R.id.web_view_sharengo)).getLastLoadedUrl());
		assertEquals("SG501AA", app.top().getIntent().getStringExtra("plate"));
		back();
		// Uber and the taxi: the web page without their app, the app with it
		String[][] taxis = {{"45.4672", "9.1872", "com.ubercab", "https://m.uber.com/sign-up", "uber"}, {"45.4606", "9.1849", "it.ud.microtek.AppTaxi", "http://www.apptaxi.it/", null}};
		for (String[] t : taxis) {
			open(Double.parseDouble(t[0]), Double.parseDouble(t[1]));
			app.tap("button_confirm_booking");
			// Before the app is installed, the tap opens the web page.
			assertEquals(t[3], outside().getDataString());
			// After install, the same tap launches the app instead.
			install(t[2]);
			app.tap("button_confirm_booking");
			Intent i = outside();
			if (t[4] != null) assertEquals(t[4], i.getData().getScheme());
			else assertEquals(t[2], i.getComponent().getPackageName());
			back();
		}
		// Zego: its info screen, where the user logs in; then its app, with the user and position
		open(45.4638, 9.186);
		app.tap("button_confirm_booking");
		assertTrue(app.runUntil(ZegoActivity.class, 2000) != null);
		// The info screen has its own login button, which opens the login dialog.
		app.tap("button_login");
		app.run(300);
		login("mario", "zego123");
		app.top().onBackPressed();
		assertNotNull(app.runUntil(BookingActivity.class, 2000));
		install("it.sharethecity.mobile.letzgo");
		app.tap("button_confirm_booking");
		Intent letzgo = outside();
		assertEquals("it.sharethecity.mobile.letzgo", letzgo.getComponent().getPackageName());
		// The user ID is the one the stub returned at login, and the latitude is openMap's
		// position.
		assertEquals("42", letzgo.getStringExtra("userID"));
		assertEquals("45.4641", letzgo.getStringExtra("userLat"));
		back();
		// E-vai station: its booked screen
		open(45.481, 9.2);
		app.tap("button_confirm_booking");
		assertNotNull(app.runUntil(BookingLoginActivity.class, 2000));
		assertEquals("Via Melchiorre Gioia 8, Milano", text(R.id.address_marker));
		app.top().onBackPressed();
		assertNotNull(app.runUntil(MainActivity.class, 2000));
		// DriveNow (Berlin): no booking
		shadowOf(app.top()).clickMenuItem(R.id.action_city);
		app.run(500);
		app.tap("but_city_ber");
		app.run(4000);
		open(52.521, 13.409);
		assertEquals("B-DN1410", text(R.id.text_numberplate));
		// The booking button's layout is hidden for this provider.
		assertFalse(app.top().findViewById(R.id.button_confirm_booking_layout).isShown());
	}

	/** The station logins answer after the tap (the screen stays live meanwhile); E-Q Sharing keeps no password. */
	@Test
	public void stationLoginsOfEQSharingGuidamiAndRoma() throws Exception {
		// gotoLogin opens the login dialog on the current screen; loginLater checks that it is
		// open and then waits for it to close.
		new EQSharingConnect().gotoLogin(app.top());
		loginLater("mario.rossi", "eq123");
		assertTrue(new EQSharingConnect().isUserLogin(ctx));
		// The stored login data must not contain the typed password.
		assertFalse(ctx.getSharedPreferences("SyriNex", 0).getString("EQSharingData", "").contains("eq123"));
		new GuidamiConnect().gotoLogin(app.top());
		loginLater("mario.rossi", "guidami123");
		assertTrue(new GuidamiConnect().isUserLogin(ctx));
		new RomaConnect().gotoLogin(app.top());
		loginLater("mario.rossi", "roma123");
		assertTrue(new RomaConnect().isUserLogin(ctx));
	}

	/** Booking times carry the offset in force at their date; the Firenze XML goes as the UTF-8 it declares. */
	@Test
	public void bookingTimesInSummerAndXmlInUtf8() throws Exception {
		// Rome is at +02:00 on a summer date, which is 7200000 ms.
		Calendar july = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
		july.set(2026, Calendar.JULY, 1, 10, 0, 0);
		assertTrue(CreateFirenzeXML.getBookingCarInfo(july, "1", "1", "1", "1", "1", "T", "C").contains("<timezone>7200000</timezone>"));
		assertTrue(CreateEnjoyJSON.getBookingCarInfo(july, "1", "1", "1", "1", "1", "T", "C").contains("\"timezone\":7200000"));
		final byte[][] got = new byte[1][];
		// Port 0 lets the system pick a free port; the host comes from the stubs.ip property when
		// it is set.
		HttpServer echo = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.ip", "127.0.0.1"), 0), 0);
		// Records the request body and answers 200 with no body.
		echo.createContext("/", x -> {
			got[0] = x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		echo.start();
		try {
			new CreateFirenzeXML.XmlConnect("<name>Łódź</name>", "http://" + echo.getAddress().getHostString() + ":" + echo.getAddress().getPort() + "/").postData();
		} finally {
			echo.stop(0);
		}
		// The non-ASCII letters only come back intact if they were sent as UTF-8.
		assertEquals("<name>Łódź</name>", new String(got[0], StandardCharsets.UTF_8));
	}

	private void loginLater(String user, String password) throws Exception {
		Dialog d = typeLogin(user, password);
		// Still showing right after the tap: the answer has not arrived yet.
		assertTrue(d.isShowing());
		until(() -> !d.isShowing(), 8000);
	}

	@Test
	public void aWrongPasswordShowsTheProvidersMessageAndKeepsTheLogin() throws Exception {
		open(45.4661, 9.1868);
		app.tap("button_confirm_booking");
		app.run(300);
		login("mario.rossi@example.com", "enjoy999");
		// The stub's message is shown as it is.
		assertEquals("Wrong username or password", toast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A failed login stores nothing.
		assertFalse(new EnjoyConnect().isUserLogin(ctx));
		back();
		// Second vehicle, for provider 400.
		open(45.4675, 9.193);
		app.tap("button_confirm_booking");
		app.run(300);
		login("mario", "twist999");
		assertEquals("Credenziali errate", toast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Twist.loadMe(ctx));
	}

	@Test
	public void aCarBookedMeanwhileShowsItsMessage() throws Exception {
		open(45.4661, 9.1868);
		app.tap("button_confirm_booking");
		app.run(300);
		login("mario.rossi@example.com", "enjoy123");
		String[] luca = enjoyTicket("luca.bianchi@example.com", "enjoy456");
		// Another user books rental 7003 first, so the app's booking of the same car fails.
		String id = enjoyBook(luca, "7003");
		app.tap("button_confirm_booking");
		app.run(2500);
		assertEquals("Car already reserved", toast());
		assertTrue(app.top() instanceof BookingActivity);
		// a fault instead of return data shows the fault's message
		((BookingActivity) app.top()).processFinish("{\"statusFlag\":false,\"fault\":{\"localizedMessage\":\"Ticket not valid\"}}");
		assertEquals("Ticket not valid", toast());
		// Frees the car again for the following checks.
		enjoyCancel(luca, id);
		back();
		open(45.4675, 9.193);
		app.tap("button_confirm_booking");
		app.run(300);
		login("mario", "twist123");
		String other = "{\"username\":\"luca\",\"password\":\"twist456\",\"targa\":\"TW402AA\"}";
		// The other user books TW402AA directly at the stub, and the same body cancels it at the
		// end.
		post(TWIST + "prenota", other);
		app.tap("button_confirm_booking");
		app.run(500);
		assertEquals("Auto non disponibile", toast());
		assertTrue(app.top() instanceof BookingActivity);
		post(TWIST + "annulla", other);
	}

	@Test
	public void aCancelThatFailsKeepsTheBookedScreen() throws Exception {
		open(45.4661, 9.1868);
		app.tap("button_confirm_booking");
		app.run(300);
		login("mario.rossi@example.com", "enjoy123");
		app.tap("button_confirm_booking");
		assertNotNull(app.runUntil(BookingLoginActivity.class, 8000));
		// cancelled meanwhile in the provider's own app
		enjoyCancel(enjoyTicket("mario.rossi@example.com", "enjoy123"), app.top().getIntent().getStringExtra("bookingID"));
		app.tap("button_cancel_booking");
		app.run(2500);
		// The stub's failure text; the booked screen stays open.
		assertEquals("Reservation not found", toast());
		assertTrue(app.top() instanceof BookingLoginActivity);
		assertFalse(app.top().isFinishing());
	}

	@Test
	public void pollSeesAndLosesTwistAndCar2GoBookingsMadeOutside() throws Exception {
		Twist twist = new Twist();
		twist.setLogin("luca");
		twist.setPassword("twist456");
		twist.setUserLogin(true);
		// Saves a logged-in account for provider 400, so the poll queries that user's bookings.
		twist.saveMe(ctx);
		String other = "{\"username\":\"luca\",\"password\":\"twist456\",\"targa\":\"TW402AA\"}";
		post(TWIST + "prenota", other);
		until(() -> StaticVar.isCarBooking, 15000);
		assertEquals(ctx.getString(R.string.map_new_reservation_from_outside), dialogMessage());
		assertBookedOnMap("TW402AA");
		post(TWIST + "annulla", other);
		until(() -> !StaticVar.isCarBooking, 15000);
		assertEquals(ctx.getString(R.string.map_cancel_reservation_from_outside), dialogMessage());
		// Replaces the saved account with a blank one, so the provider 400 poll no longer sees
		// this user.
		new Twist().saveMe(ctx);
		// car2go: logged in in the app; the booking comes from another client of the same account
		Car2GoNetwork net = new Car2GoNetwork(ctx);
		String page = net.getLoginUrl();
		String callback = post("https://www.car2go.com/api/authorize", "oauth_token=" + Uri.parse(page).getQueryParameter("oauth_token") + "&username=mario&password=car2go123");
		// Exchanges the verifier from the callback for the access token the app keeps in its
		// preferences.
		assertTrue(net.retrieveToken(Uri.parse(callback).getQueryParameter("oauth_verifier")));
		// Books the vehicle as another client of the same account and keeps the booking ID.
		String id = car2go("POST", "v2.1/bookings?loc=milano&vin=WME4513341K000103&account=4711&format=json").getAsJsonArray("booking").get(0).getAsJsonObject().get("bookingId").getAsString();
		until(() -> StaticVar.isCarBooking, 15000);
		assertEquals(ctx.getString(R.string.map_new_reservation_from_outside), dialogMessage());
		assertBookedOnMap("GE103AB");
		// The app stored the same booking ID it learned through polling.
		assertEquals(Integer.parseInt(id), ctx.getSharedPreferences("Car2go", 0).getInt("bookingID", 0));
		car2go("DELETE", "v2.1/booking/" + id + "?format=json");
		until(() -> !StaticVar.isCarBooking, 15000);
		assertEquals(ctx.getString(R.string.map_cancel_reservation_from_outside), dialogMessage());
		assertFalse(countdown().isShown());
	}

	/** A car2go API call signed with the access token the app keeps. */
	private JsonObject car2go(String method, String path) throws Exception {
		android.content.SharedPreferences p = ctx.getSharedPreferences("Car2go", 0);
		// The path must already hold a query, since the OAuth parameters are appended with "&".
		// The PLAINTEXT signature is the consumer secret and the token secret joined by an encoded
		// ampersand.
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.car2go.com/api/" + path + "&oauth_consumer_key=syrinex&oauth_signature_method=PLAINTEXT&oauth_token="
				+ p.getString("accessToken", null) + "&oauth_signature=syrinex-secret%26" + p.getString("accessTokenSecret", null)).openConnection();
		c.setRequestMethod(method);
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	@Test
	public void theCountdownsEndClearsTheBookingAndClosesTheBookedScreen() throws Exception {
		Intent booked = new Intent(ctx, BookingLoginActivity.class);
		// The booking ends 4 s from now by the real clock, so the countdown runs out during the
		// test.
		booked.putExtra("point", new com.google.gson.Gson().fromJson("{\"providerID\":400,\"geoLat\":45.4645,\"geoLng\":9.195,\"plates\":\"TW401AA\",\"model\":\"Volkswagen up!\",\"reservationEndDate\":"
				+ (System.currentTimeMillis() + 4000) + "}", com.syrinex.helpersJSON.Points.class));
		booked.putExtra("selectedMarker", new com.syrinex.cluster.InfoMarker(R.drawable.marker_twist, new LatLng(45.4645, 9.195), "Twist", 400));
		// Started from the top screen; AppDriver.step picks up the intent and pushes the booked
		// screen.
		app.top().startActivity(booked);
		assertNotNull(app.runUntil(BookingLoginActivity.class, 2000));
		app.tap("done_button");
		assertBookedOnMap("TW401AA");
		// The end-of-booking dialog must appear within 8 s.
		until(() -> ctx.getString(R.string.booking_end).equals(dialogMessage()), 8000);
		// The dialog's positive button.
		app.tap("android:button1");
		app.run(500);
		assertFalse(StaticVar.isCarBooking);
		assertFalse(countdown().isShown());
		assertNull(MainActivity.mBookedPlates);
		// The static reference to the booked screen shows whether it has been closed.
		assertTrue(BookingLoginActivity.activity.isFinishing() || BookingLoginActivity.activity.isDestroyed());
	}

	private void back() throws Exception {
		while (!(app.top() instanceof MainActivity)) {
			// Each finish is handled by AppDriver.step during run, which pops the screen and
			// resumes the one below.
			app.top().finish();
			app.run(300);
		}
	}

	private void install(String pkg) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A MAIN and LAUNCHER filter lets the package manager resolve a launch intent for the
		// package.
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog is showing.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
	}
}
