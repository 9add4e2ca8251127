/*
 * Robolectric tests that drive the app from its map screen through an AppDriver, one screen
 * reached from the map per test. Each test starts from flags written to shared preferences and a
 * fresh launch that must reach MainActivity. Steps are taps by view id name, menu clicks and timed
 * runs. Checks read the activity on top, the latest toast, stored preferences, intents sent to
 * other apps, and the JSON the backend at a fixed URL reports having received. State is shared
 * through the preferences file and the static map and marker on SettingsActivity and StaticVar, so
 * assertions read those after UI steps. Places is installed as a shadow through Config.
 */
package com.syrinex.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrinex.AppDriver;
import com.syrinex.Places;
import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.*;
import com.syrinex.classes.Serialize;
import com.syrinex.helpers.MySupportMapFragment;
import com.syrinex.constans.StaticVar;
import com.syrinex.providers_info.BikeMiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Issue 15: home, feedback, settings hub, news, taxis, radar, provider how-to page and the in-app browser, from the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.class)
public class HubTest {
	/**
	 * The Robolectric application context; preferences, system services and string resources used
	 * in assertions all come from it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is private mode; tests seed flags here and read back what the screens store, such as
	 * the destination, the radar area and the device token.
	 */
	private final SharedPreferences prefs = ctx.getSharedPreferences("SyriNex", 0);
	/**
	 * Replaced in every openMap run, so each test drives a newly launched app.
	 */
	private AppDriver app;

	/** A later run of the app (tutorial seen, welcome skipped): the map screen. */
	@Before
	public void openMap() {
		// commit writes synchronously, so both flags are on disk before launch() starts the app.
		prefs.edit().putBoolean("TutorialActive", false).commit();
		ctx.getSharedPreferences(Application.PREF_REGISTRATION, 0).edit().putString(Application.PREF_REGISTRATION_STATE, "SKIPPED").commit();
		app = new AppDriver();
		app.launch();
		// Setup fails here unless MainActivity is reached within 20000 ms; the extra 1500 ms run
		// lets the map screen finish its start-up work before a test taps anything.
		assertNotNull(app.runUntil(MainActivity.class, 20000));
		app.run(1500);
	}

	/**
	 * The run after the tap gives the next activity, dialog or network reply time to appear before
	 * the caller asserts.
	 */
	private void tap(String id, long ms) {
		app.tap(id);
		app.run(ms);
	}

	/**
	 * Clicks through the shadow of whichever activity is on top, so the caller must already be on
	 * the screen that owns the item, then runs 500 ms.
	 */
	private void menu(int id) {
		shadowOf(app.top()).clickMenuItem(id);
		app.run(500);
	}

	/** Map → options → settings hub. */
	private void settings() {
		menu(R.id.action_options);
		tap("options_settings", 500);
		assertTrue(app.top() instanceof SettingsActivity);
	}

	/**
	 * Sets the text directly, with no focus change or key events.
	 */
	private void type(int id, String text) {
		((EditText) app.top().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) app.top().findViewById(id)).getText().toString();
	}

	/** The intent the last tap sent to another app (market, browser, dialer, SMS). */
	private Intent outside() {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call returns
		// a different one; tests read it right after each tap so every intent lines up with its
		// button.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the app backend has received: feedback (a list) and the radar region by device token. */
	private JsonObject received() throws Exception {
		// Plain HTTP GET to the backend; the body is parsed as one JSON object holding a feedback
		// array and a regions object keyed by device token.
		try (InputStream in = new URL("http://api.rides.example/received").openStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** Metres from the radar region the backend holds for this device to the point. */
	private float regionFrom(LatLng p) throws Exception {
		// The region is looked up under the token the app saved in preferences.
		JsonObject region = received().getAsJsonObject("regions").getAsJsonObject(prefs.getString("token", null));
		float[] d = new float[1];
		// distanceBetween writes the distance in metres into d[0]; the other slots, for bearings,
		// are not requested.
		Location.distanceBetween(region.get("geoLat").getAsDouble(), region.get("geoLng").getAsDouble(), p.latitude, p.longitude, d);
		return d[0];
	}

	private View row(int list, int i, int id) {
		// getChildAt indexes only the rows currently laid out, so i must be a visible row, not an
		// adapter position further down.
		return ((ListView) app.top().findViewById(list)).getChildAt(i).findViewById(id);
	}

	@Test
	public void homeOpensStoreLinksAndTutorial() {
		menu(android.R.id.home);
		assertTrue(app.top() instanceof HomeActivity);
		app.tap("rate_button");
		// The rate button opens the store page by package id.
		assertEquals("market://details?id=com.syrinex", outside().getDataString());
		// Each pair is a button id name and the exact URL its intent must carry.
		String[][] links = {{"button_twitter", "https://twitter.com/tripnest"}, {"button_syrinex", "http://www.tripnest.example"},
				{"button_fb", "https://www.facebook.com/tripnest"}};
		for (String[] l : links) {
			app.tap(l[0]);
			assertEquals(l[1], outside().getDataString());
		}
		tap("tutorial_button", 500);
		assertTrue(app.top() instanceof TutorialActivity);
		// The extra tells TutorialActivity it was opened from the map; false is the default if
		// missing.
		assertTrue(app.top().getIntent().getBooleanExtra("mapOpened", false));
	}

	@Test
	public void feedbackIsSentThenBackHome() throws Exception {
		menu(android.R.id.home);
		tap("feedback_button", 500);
		type(R.id.feedback_text, "Servono più auto");
		type(R.id.contact_text, "mario.rossi@example.com");
		app.tap("ok_button");
		// one send at a time: OK is off until the reply
		assertFalse(app.top().findViewById(R.id.ok_button).isEnabled());
		assertNotNull(app.runUntil(HomeActivity.class, 10000));
		assertEquals(ctx.getString(R.string.feedback_message_send), toast());
		JsonArray sent = received().getAsJsonArray("feedback");
		// The feedback array is read from its end, so the newest message is checked even if
		// earlier tests sent others.
		assertEquals("Servono più auto", sent.get(sent.size() - 1).getAsJsonObject().get("message").getAsString());
	}

	@Test
	public void feedbackNeedsBothFieldsAndKeepsTheTextOnError() {
		menu(android.R.id.home);
		tap("feedback_button", 500);
		type(R.id.feedback_text, "Manca Lambrate");
		tap("ok_button", 500);
		// Text without a contact is refused before any request, and the screen stays open.
		assertEquals(ctx.getString(R.string.feedback_all_fields_required), toast());
		assertTrue(app.top() instanceof FeedbackActivity);
		// only spaces pass the app's check; the server refuses a blank message
		type(R.id.feedback_text, "   ");
		type(R.id.contact_text, "mario.rossi@example.com");
		tap("ok_button", 3000);
		assertEquals(ctx.getString(R.string.internet_error), toast());
		assertTrue(app.top() instanceof FeedbackActivity);
		// After the server error the contact field keeps its value and OK is enabled again for a
		// retry.
		assertEquals("mario.rossi@example.com", text(R.id.contact_text));
		assertTrue(app.top().findViewById(R.id.ok_button).isEnabled());
	}

	@Test
	public void destinationChosenFromSeveralOpensTheTripCosts() {
		settings();
		// a result with neither town nor country is left out of the chooser, the next one stays
		type(R.id.et_destination, "Corso Como");
		tap("image_ok", 1000);
		AlertDialog some = (AlertDialog) ShadowDialog.getLatestDialog();
		// The chooser for this query has one row; position 0 below picks it.
		assertEquals(1, some.getListView().getCount());
		some.getListView().performItemClick(null, 0, 0);
		app.run(300);
		assertEquals("Corso Como 2", text(R.id.et_destination));
		type(R.id.et_destination, "Via Roma");
		tap("image_ok", 1000);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, chooser.getListView().getCount());
		// Position 1 picks the second of the two rows, giving "Via Roma 2".
		chooser.getListView().performItemClick(null, 1, 1);
		app.run(300);
		assertEquals("Via Roma 2", text(R.id.et_destination));
		// Once a destination is set, the summary line switches to the money text.
		assertEquals(ctx.getString(R.string.txt_money), text(R.id.text_about_destination));
		assertTrue(prefs.getBoolean("isDestinationEnabled", false));
		assertEquals("Via Roma 2", prefs.getString("destinyAdress", null));
		// Coordinates are stored as floats, hence the 1e-4 tolerance.
		assertEquals(43.7696, prefs.getFloat("destinyLatitude", 0), 1e-4);
		// The destination marker is a static shared with the map, so its presence on mMap and its
		// position are checked directly.
		assertTrue(SettingsActivity.mMap.getMarkers().contains(StaticVar.sDestinyMarker));
		assertEquals(43.7696, StaticVar.sDestinyMarker.getPosition().latitude, 1e-4);
		tap("relative_money", 1000);
		assertTrue(app.top() instanceof TimeDistanceActivity);
	}

	@Test
	public void unknownDestinationAndClearLeaveTheCostsOff() {
		settings();
		type(R.id.et_destination, "Atlantide");
		tap("image_ok", 1000);
		// With no geocoder result, a toast is shown and the field is emptied.
		assertEquals(ctx.getString(R.string.unknown_address), toast());
		assertEquals("", text(R.id.et_destination));
		// Without a destination, the costs row does nothing and the settings hub stays on top.
		tap("relative_money", 300);
		assertTrue(app.top() instanceof SettingsActivity);
		// one hit is applied without a chooser, then cleared
		type(R.id.et_destination, "Duomo");
		tap("image_ok", 1000);
		Marker destination = StaticVar.sDestinyMarker;
		assertTrue(SettingsActivity.mMap.getMarkers().contains(destination));
		assertEquals("Piazza del Duomo", prefs.getString("destinyAdress", null));
		tap("image_cancel", 300);
		// The default is true, so false proves the flag was actually written.
		assertFalse(prefs.getBoolean("isDestinationEnabled", true));
		// The same marker object read before the clear must be gone from the map.
		assertFalse(SettingsActivity.mMap.getMarkers().contains(destination));
		assertEquals(ctx.getString(R.string.txt_empty), text(R.id.text_about_destination));
		tap("relative_money", 300);
		assertTrue(app.top() instanceof SettingsActivity);
	}

	@Test
	public void newsListsItemsAndOpensTheirPage() {
		settings();
		tap("relative_news", 500);
		assertTrue(app.top() instanceof NewsActivity);
		app.run(3000);
		String shown = app.texts();
		assertTrue(shown, shown.contains("Nuove auto a Milano") && shown.contains("Le aree di parcheggio gratuito crescono fino a Trastevere."));
		// All three news items reach the adapter.
		assertEquals(3, ((ListView) app.top().findViewById(R.id.listView_news)).getCount());
		// Once a row's image has loaded, its progress bar is gone and the image view holds a
		// drawable.
		assertEquals(View.GONE, row(R.id.listView_news, 0, R.id.progressBar_news).getVisibility());
		assertNotNull(((ImageView) row(R.id.listView_news, 0, R.id.imageView_news)).getDrawable());
		row(R.id.listView_news, 1, R.id.linear_list_elem_news).performClick();
		assertEquals("http://www.tripnest.example/news/2", outside().getDataString());
	}

	@Test
	public void taxisDialAndSmsMyAddress() {
		settings();
		tap("relative_taxi", 3000);
		String shown = app.texts();
		// Two taxi names are shown and a third from the same reply is not.
		assertTrue(shown, shown.contains("Taxi Blu") && shown.contains("Radiotaxi Milano") && !shown.contains("Radiotaxi 3570"));
		row(R.id.list_of_taxi, 0, R.id.image_taxi_background).performClick();
		// Tapping the first row's background dials that company's number.
		assertEquals("tel:+390240404040", outside().getDataString());
		// no position yet
		app.tap("button_message");
		Intent sms = outside();
		assertEquals("smsto:+15555550100", sms.getDataString());
		// With no known position the SMS body falls back to this text and a toast explains why.
		assertEquals("No address found", sms.getStringExtra("sms_body"));
		assertEquals(ctx.getString(R.string.unknown_position), toast());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.4642);
		here.setLongitude(9.19);
		// A last known GPS fix in central Milan lets the second message tap build the body from
		// the geocoded address.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		app.tap("txt_message");
		assertEquals("Milano, Piazza del Duomo", outside().getStringExtra("sms_body"));
		// leaving the screen ends its GPS updates
		ShadowLocationManager gps = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
		// Counted before leaving, so after back the GPS listener count must be exactly one lower.
		int listening = gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
		app.top().onBackPressed();
		app.run(300);
		assertEquals(listening - 1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void radarSetFromTheMapThenReplacedThenRemoved() throws Exception {
		LatLng pressed = new LatLng(45.47, 9.18);
		// A long press on the map shows the set-radar option at that point.
		SettingsActivity.mMap.longClick(pressed);
		app.run(300);
		tap("linear_long_click_set_radar", 2500);
		assertTrue(app.top() instanceof NotifyActivity);
		// Read before Done, so the stored end time should be before plus 15 × 60000 = 900000 ms;
		// the 5000 ms tolerance covers the run.
		long before = System.currentTimeMillis();
		tap("but_im_notify_done", 500);
		assertEquals(ctx.getString(R.string.notify_set_area), toast());
		assertTrue(app.top() instanceof MainActivity);
		long end = prefs.getLong("NotifyTime", 0);
		assertEquals(before + 15 * 60000, end, 5000);
		assertEquals(45.47, prefs.getFloat("NotifyLat", 0), 0.005);
		assertEquals(9.18, prefs.getFloat("NotifyLng", 0), 0.005);
		assertTrue(prefs.getFloat("NotifyRadius", 0) > 0);
		// The backend's region centre must be within 5 m of the pressed point.
		assertEquals(0, regionFrom(pressed), 5);
		// an active area: Done asks before replacing it
		settings();
		tap("relative_area", 2500);
		// back from the background and zoomed out one level, Done sends the wider area
		float radius = prefs.getFloat("NotifyRadius", 0);
		// Drives the last activity on the stack through pause, stop, restart and resume, as after
		// a trip to the background.
		app.stack.get(app.stack.size() - 1).pause().stop().restart().resume();
		((MySupportMapFragment) app.top().getFragmentManager().findFragmentById(R.id.map)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(pressed, 15));
		app.run(500);
		tap("but_im_notify_done", 300);
		// With an area already active, Done alone changes nothing; the end time moves only after
		// the dialog is confirmed.
		assertEquals(end, prefs.getLong("NotifyTime", 0));
		// android:button1 is the positive button of the confirm dialog.
		tap("android:button1", 500);
		assertTrue(prefs.getLong("NotifyTime", 0) > end);
		// Zooming out one level doubles the radius; for a stored 400 m the new value must lie
		// within 320 m of 800.
		assertEquals(2 * radius, prefs.getFloat("NotifyRadius", 0), radius / 5);
		assertEquals(0, regionFrom(pressed), 5);
		assertFalse(app.top() instanceof NotifyActivity);
		// the screen's back button offers to remove it
		settings();
		tap("relative_area", 500);
		tap("but_im_notify_back", 300);
		assertTrue(app.top() instanceof NotifyActivity);
		tap("android:button1", 500);
		// The default is -1, so 0 proves the end time was reset, not merely absent.
		assertEquals(0, prefs.getLong("NotifyTime", -1));
		assertEquals(ctx.getString(R.string.notify_remove_radar_info), toast());
		// no area: back just leaves
		settings();
		tap("relative_area", 500);
		// Counting dialogs first proves back adds none when no area is set.
		int dialogs = ShadowDialog.getShownDialogs().size();
		tap("but_im_notify_back", 300);
		assertFalse(app.top() instanceof NotifyActivity);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void moovitPromptOpensTheStore() {
		settings();
		tap("relative_area", 500);
		// The first tap shows a download prompt; tapping its button opens the store and dismisses
		// the prompt.
		tap("button_moovit", 300);
		assertTrue(app.texts().contains(ctx.getString(R.string.moovit_download)));
		app.tap("button_moovit");
		assertEquals("market://details?id=com.tranzmate", outside().getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void serverRefusalsShowErrors() {
		// A token this backend refuses, so news, taxis and the radar request all fail.
		prefs.edit().putString("token", "forgotten-device").commit();
		settings();
		tap("relative_news", 3000);
		assertEquals(ctx.getString(R.string.internet_error), toast());
		// On failure the news list stays empty.
		assertEquals(0, ((ListView) app.top().findViewById(R.id.listView_news)).getCount());
		app.top().onBackPressed();
		app.run(300);
		tap("options_settings", 500);
		tap("relative_taxi", 3000);
		assertEquals(ctx.getString(R.string.internet_error), toast());
		app.top().onBackPressed();
		app.run(300);
		tap("relative_area", 2500);
		tap("but_im_notify_done", 500);
		assertEquals(ctx.getString(R.string.notify_error), toast());
		assertTrue(app.top() instanceof NotifyActivity);
		// A failed radar request stores no area, and the notify screen stays open.
		assertEquals(0, prefs.getLong("NotifyTime", 0));
	}

	@Test
	public void providerHowToPageFromTheMap() {
		// a user who shows BikeMi bikes on the map
		prefs.edit().putBoolean("firstGenProviders", false).commit();
		Serialize.saveArray(ctx, Arrays.asList(500));
		// Refreshing, then zooming to central Milan at level 15, with a 3000 ms run, gives the
		// markers time to load.
		tap("button_refresh_map", 2000);
		SettingsActivity.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4642, 9.19), 15));
		app.run(3000);
		Marker bike = null;
		// Iterates over a copy of the marker list; if several markers are titled BikeMi, the last
		// one wins.
		for (Marker m : new ArrayList<>(SettingsActivity.mMap.getMarkers())) if ("BikeMi".equals(m.getTitle())) bike = m;
		// A marker click opens its info window, and clicking the window opens the provider's page.
		SettingsActivity.mMap.clickMarker(bike);
		app.run(300);
		SettingsActivity.mMap.clickInfoWindow();
		app.run(500);
		assertTrue(app.top() instanceof BikeMiActivity);
		tap("link_info", 300);
		assertTrue(app.top() instanceof InfoActivity);
		View book = app.top().findViewById(R.id.txt_book);
		// The booking text starts hidden; the layout tap shows it and the arrow button hides it
		// again.
		assertEquals(View.GONE, book.getVisibility());
		tap("layout_book_click", 100);
		assertEquals(View.VISIBLE, book.getVisibility());
		assertEquals(ctx.getString(R.string.txt_book_bikemi_milan), text(R.id.txt_book));
		tap("button_arrow_book", 100);
		assertEquals(View.GONE, book.getVisibility());
	}

	@Test
	public void faqOpensInTheInAppBrowser() {
		// Logs in through the account connection before the account screen is opened from options,
		// so the screen is shown to a signed-in user.
		Application.getInstance().getAccountConnection().login("mario", "Syrinex1", null, app.top());
		app.run(2000);
		menu(R.id.action_options);
		tap("options_account", 3000);
		menu(R.id.faq_button);
		assertTrue(app.top() instanceof InAppBrowser);
		WebView web = (WebView) app.top().findViewById(R.id.webBrowser);
		// The browser's first load must be the FAQ address, with JavaScript enabled on the view.
		assertEquals(ctx.getString(R.string.faq_url), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}
}
