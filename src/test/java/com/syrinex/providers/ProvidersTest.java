/*
 * Opens each provider info screen directly with the fromMain extra, then taps its filter boxes,
 * tariff table and link rows. The saved provider code list (Serialize) is the shared state every
 * test checks after its taps. SCREENS drives one table test over every screen, using view and
 * string names that are resolved at runtime. Further tests cover the return to the map with the
 * new selection, rows and websites that depend on the city, and logins through a web page or a
 * dialog. started() takes the next intent the application started, so each check sees only what
 * its own tap started.
 */
package com.syrinex.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.syrinex.AppDriver;
import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.accounts.Enjoy.Enjoy;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.accounts.Zego.Zego;
import com.syrinex.activities.InfoActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.SettingsActivity;
import com.syrinex.classes.DataStatic;
import com.syrinex.classes.Serialize;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.providers_info.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 11: the provider info screens opened from a map card (filters, tariffs, links, info page, provider logins). */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/** Per screen: boxes "id=code[+code]", tariff rows (headers included), phone, www, store, info id. */
	static final Object[][] SCREENS = {
		{BikeMiActivity.class, "checkBox_bikes=500 checkBox_sPoints=502", 9, "bikemi_number", "www_bikemi", null, 500},
		{Car2GoActivity.class, "checkBox_Smart=100 checkBox_sPoints=102 checkBox_GasStation=101 checkBox_homeArea=105 checkBox_parkspots=103",
			11, "car2go_number", "www_car2go_milano", "car2go_appstore", 100},
		{DriveNowActivity.class, "checkBox_Mini_cars=1410 checkBox_Mini_Cabrio_cars=1420 checkBox_Mini_Clubman_cars=1430 "
			+ "checkBox_Mini_Countryman_cars=1440 checkBox_Mini_New_cars=1450 checkBox_BMW_1er_cars=1460 checkBox_BMW_Activee_cars=1470 "
			+ "checkBox_BMW_X1_cars=1480 checkBox_BMW_I3_cars=1490 checkBox_sPoints=1402 checkBox_GasStation=1401+1404 "
			+ "checkBox_homeArea=1405 checkBox_parkspots=1403", 30, "drivenow_number", "www_drivenow", null, 1400},
		{EQActivity.class, "checkBox_freeduck=700 checkBox_sPoints=702", 7, "eq_number", "eq_url", "eq_appstore", 700},
		{EnjoyActivity.class, "checkBox_500cars=210 checkBox_500Lcars=220 checkBox_enjoymp3=230 checkBox_GasStation=201 "
			+ "checkBox_homeArea=205 checkBox_parkspots=203", 13, "enjoy_number", "www_enjoy_milano", "enjoy_appstore", 200},
		{EvaiActivity.class, "checkBox_hybrid=610 checkBox_Elettrici=620 checkBox_sPoints=602", 30, "evai_number", "www_evai", null, 600},
		{FirenzeActivity.class, "checkBox_PandaYpsilon=800 checkBox_sPoints=802", 16, "giraci_number", "www_giraci", "giraci_appstore", 800},
		{GuidamiActivity.class, "checkBox_Economy=310 checkBox_City=320 checkBox_Flexy=330 checkBox_Premium=340 checkBox_Cargo=350 "
			+ "checkBox_sPoints=302", 18, "guidami_number", "www_guidami", "guidami_appstore", 300},
		{RomaBikeSharingActivity.class, "checkBox_bikes=1000 checkBox_sPoints=1002", 8, "romaBike_number", "www_roma_bikesharing", null, 1000},
		{RomaCarSharingActivity.class, "checkBox_City=910 checkBox_ComfortFun=920 checkBox_Elettrici=930 checkBox_registrazione=902",
			24, "romaCar_number", "www_roma_carsharing", "romaCar_appstore", 900},
		{SharengoActivity.class, "checkBox_ZDSharengo=1500 checkBox_homeArea=1505", 0, "sharengo_number", "http://www.sharengo.it",
			"sharengo_appstore", null},
		{TaxiActivity.class, "", 0, null, "www_apptaxi", "apptaxi_appstore", 1400},
		{TorinoBikeActivity.class, "checkBox_bikes=1200 checkBox_sPoints=1202", 23, "torinobike_number", "www_torinobike",
			"torinoBike_appstore", 1200},
		{TorinoCarActivity.class, "checkBox_Classico=1110 checkBox_SoloAndata=1130 checkBox_Elettrici=1120 checkBox_sPoints=1102",
			221, "torinocar_number", "www_torinocar", "torinoCar_appstore", 1100},
		{TwistActivity.class, "checkBox_UpTwist=400 checkBox_sPoints=402 checkBox_GasStation=401 checkBox_homeArea=405", 8,
			"twist_number", "www_twist", "twist_appstore", 400},
		{UberActivity.class, "", 0, null, "www_uber", null, 1900},
		{ZegoActivity.class, "", 0, null, "http://www.zegoapp.com/", "zego_appstore", null},
	};

	/**
	 * Replaced with a new driver for each screen or city in the loop tests, so earlier activities
	 * do not stay on its stack.
	 */
	AppDriver d;

	@Before
	public void setUp() {
		d = new AppDriver();
	}

	Activity open(Class<?> screen) {
		// Opens the screen the way a map card does.
		return d.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("fromMain", true));
	}

	static int id(String name) {
		// Looks up ids by name, so the tables can hold plain strings.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.syrinex");
	}

	View view(String name) {
		return d.top().findViewById(id(name));
	}

	boolean shown(String name) {
		return view(name).getVisibility() == View.VISIBLE;
	}

	static void save(Integer... codes) {
		Serialize.saveArray(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(codes)));
	}

	static List<Integer> saved() {
		return Serialize.loadArray(RuntimeEnvironment.getApplication());
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String str(String name) {
		Context c = RuntimeEnvironment.getApplication();
		return c.getString(c.getResources().getIdentifier(name, "string", "com.syrinex"));
	}

	// ---- the shared rules (ProviderElement), shown on BikeMi
	@Test
	public void filterBoxesSaveCodesAndBackReturnsToMap() {
		// The saved 502 ticks the sPoints box. Tapping bikes appends 500 and tapping sPoints
		// removes 502, which leaves [550, 100, 500]; 550 and 100 are untouched.
		save(502, 550, 100);
		Activity a = open(BikeMiActivity.class);
		assertTrue(shown("layout_filtr_show"));
		assertFalse(((CheckBox) view("checkBox_bikes")).isChecked());
		assertTrue(((CheckBox) view("checkBox_sPoints")).isChecked());
		d.tap("checkBox_bikes");
		d.tap("checkBox_sPoints");
		assertEquals(Arrays.asList(550, 100, 500), saved());
		d.tap("layout_filtr_click");
		assertFalse(shown("layout_filtr_show"));
		d.tap("button_arrow_filtri");
		assertTrue(shown("layout_filtr_show") && ((CheckBox) view("checkBox_bikes")).isChecked());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void backWithoutChangeAndNoBoxTickedDropsTheProvider() {
		// Two taps on bikes undo each other and no box ends up ticked, so back cancels and drops
		// 550 as well, although no box shows it; 100 and 1200 stay.
		save(550, 100, 1200);
		Activity a = open(BikeMiActivity.class);
		d.tap("checkBox_bikes");
		d.tap("checkBox_bikes");
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(Arrays.asList(100, 1200), saved());
		// a ticked Clubman box keeps DriveNow; the Map item with nothing changed asks the map for no rebuild
		save(1430);
		open(DriveNowActivity.class).onBackPressed();
		assertEquals(Arrays.asList(1430), saved());
		Activity same = open(DriveNowActivity.class);
		// A RoboMenuItem with this id stands for the user's choice of the map menu item.
		same.onMenuItemSelected(0, new RoboMenuItem(R.id.action_backToMap));
		assertTrue(same.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(same).getResultCode());
	}

	@Test
	public void tariffTableOpensOnceBuiltAndCloses() {
		open(TwistActivity.class);
		assertFalse(shown("layout_tariffe_show"));
		d.tap("layout_tariffe_click");
		// Gives the table time to be built before its rows are read.
		d.run(300);
		assertTrue(shown("layout_tariffe_show") && shown("arrow_up_tariffe") && !shown("arrow_down_tariffe"));
		ListView lv = (ListView) view("tariffe_list_view");
		ListAdapter ad = lv.getAdapter();
		assertEquals(8, ad.getCount());
		assertEquals(ad.getCount(), lv.getChildCount());
		assertEquals(str("desc_iscrizione"), ((TextView) lv.getChildAt(0)).getText().toString());
		// Row 0 is a header that shows a string and cannot be selected; row 1 holds a price with
		// two decimals.
		assertFalse(ad.isEnabled(0));
		TextView price = lv.getChildAt(1).findViewById(R.id.list_complex_caption);
		assertTrue(price.getText().toString().matches("\\d+[.,]\\d\\d"));
		d.tap("button_arrow_tariffe");
		assertFalse(shown("layout_tariffe_show"));
		d.tap("layout_tariffe_click");
		assertTrue(shown("layout_tariffe_show"));
		// Reopening keeps 8 rows, so the table is not filled a second time.
		assertEquals(8, ((ListView) view("tariffe_list_view")).getAdapter().getCount());
	}

	@Test
	public void infoPageBackToMapClosesTheScreenToo() {
		Activity a = open(EQActivity.class);
		d.tap("link_info");
		d.step();
		InfoActivity info = (InfoActivity) d.top();
		// The info page receives the screen's id, 700 for this screen.
		assertEquals(700, info.getIntent().getIntExtra("id", 0));
		d.tap("layout_signup_click");
		assertTrue(shown("txt_signup"));
		assertEquals(str("txt_signup_eqs"), ((TextView) view("txt_signup")).getText().toString());
		// The screen started its activity for result with request code 231.
		assertEquals(231, shadowOf(a).getNextStartedActivityForResult().requestCode);
		// The map item on the info page must also finish the screen below it with RESULT_OK.
		info.onMenuItemSelected(0, new RoboMenuItem(R.id.action_backToMap));
		d.step();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void storeLinkFallsBackToTheWebStore() {
		open(Car2GoActivity.class);
		// With checkActivities on, starting an intent that nothing resolves throws, so only the
		// web store intent registered below can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + str("car2go_appstore")));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		d.tap("app_in_appstore");
		assertEquals(web.getData(), started().getData());
	}

	// ---- from the map card and back to the map, live (500) and static (502) BikeMi points
	@Test
	public void mapCardOpensTheScreenAndTheMapShowsTheNewSelection() {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("SyriNex", 0).edit().putBoolean("firstGenProviders", false).commit();
		// Marks push registration as skipped so the map starts without that step.
		c.getSharedPreferences(Application.PREF_REGISTRATION, 0).edit().putString(Application.PREF_REGISTRATION_STATE, "SKIPPED").commit();
		save(100, 500);
		MainActivity main = (MainActivity) d.start(new Intent(c, MainActivity.class));
		GoogleMap map = SettingsActivity.mMap;
		List<Marker> bikes = bikeMi(map, 3);
		assertEquals(3, bikes.size());
		map.clickMarker(bikes.get(0));
		d.run(500);
		map.clickInfoWindow();
		BikeMiActivity screen = d.runUntil(BikeMiActivity.class, 5000);
		assertTrue(((CheckBox) view("checkBox_bikes")).isChecked());
		// Before the taps the saved list is [100, 500], so bikes is ticked and sPoints is not;
		// after them it is [100, 502], and the map shows one BikeMi marker of provider 502.
		d.tap("checkBox_sPoints");
		d.tap("checkBox_bikes");
		screen.onMenuItemSelected(0, new RoboMenuItem(R.id.action_backToMap));
		assertEquals(main, d.runUntil(MainActivity.class, 5000));
		bikes = bikeMi(map, 1);
		assertEquals(1, bikes.size());
		map.clickMarker(bikes.get(0));
		assertEquals(502, main.mLastSelectedMarker.getProviderID());
	}

	/** The BikeMi markers the map shows once n of them are there (zoomed in, as a user does to tell them apart). */
	List<Marker> bikeMi(GoogleMap map, int n) {
		List<Marker> found = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; d.step()) {
			// Raises the zoom to 18 on every pass, since the map may reset its camera while
			// loading.
			if (map.getCameraPosition().zoom < 18) map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 18));
			found.clear();
			for (Marker m : map.getMarkers()) if (DataStatic.Bikemi.equals(m.getTitle())) found.add(m);
			if (found.size() == n) break;
		}
		return found;
	}

	// ---- each screen's own codes, tariff table and links
	@Test
	public void everyScreenSavesItsCodesShowsItsTariffsAndOpensItsLinks() {
		StringBuilder bad = new StringBuilder();
		for (Object[] s : SCREENS) {
			String name = ((Class<?>) s[0]).getSimpleName();
			// Clears the saved list, so what a screen saves equals its own codes in tap order.
			save();
			d = new AppDriver();
			Activity a = open((Class<?>) s[0]);
			// Without this check an empty string would split into one empty box name.
			String[] boxes = ((String) s[1]).isEmpty() ? new String[0] : ((String) s[1]).split(" ");
			List<Integer> want = new ArrayList<>();
			for (String b : boxes) {
				d.tap(b.split("=")[0]);
				// "+" lets one box stand for two codes: "checkBox_GasStation=1401+1404" expects
				// 1401 and then 1404.
				for (String c : b.split("=")[1].split("\\+")) want.add(Integer.valueOf(c));
			}
			// Failures are collected rather than asserted, so one run reports every screen.
			if (!want.equals(saved())) bad.append(name).append(" saved ").append(saved()).append('\n');
			if ((Integer) s[2] > 0) {
				d.tap("layout_tariffe_click");
				int n = ((ListView) view("tariffe_list_view")).getAdapter().getCount();
				if (n != (Integer) s[2]) bad.append(name).append(" tariff rows ").append(n).append('\n');
			}
			check(bad, name, "provider_number", s[3] == null ? null : "tel:" + str((String) s[3]));
			check(bad, name, "provider_www", ((String) s[4]).startsWith("http") ? (String) s[4] : str((String) s[4]));
			check(bad, name, "app_in_appstore", s[5] == null ? null : "market://details?id=" + str((String) s[5]));
			if (s[6] != null) {
				d.tap("link_info");
				Intent i = started();
				if (i.getIntExtra("id", 0) != (Integer) s[6]) bad.append(name).append(" info ").append(i.getIntExtra("id", 0)).append('\n');
			}
			// On a fresh start each box must come up ticked from the saved list; tapping them all
			// again must empty it.
			d = new AppDriver();
			open((Class<?>) s[0]);
			for (String b : boxes) {
				CheckBox cb = (CheckBox) view(b.split("=")[0]);
				if (!cb.isChecked()) bad.append(name).append(" not ticked again ").append(b).append('\n');
				d.tap(b.split("=")[0]);
			}
			if (!saved().isEmpty()) bad.append(name).append(" left ").append(saved()).append('\n');
		}
		assertEquals("", bad.toString());
	}

	// ---- city-dependent rows and pages (Car2Go, Enjoy), EQ's login
	@Test
	public void cityDecidesRowsAndWebsites() {
		// Each row holds the city code and the names of the expected website strings; null means
		// the default address for the first screen and no page for the second.
		String[][] cities = {{"100", "www_car2go_milano", "www_enjoy_milano"}, {"200", "www_car2go_roma", "www_enjoy_roma"},
				{"400", "www_car2go_firenze", null}, {"600", null, null}};
		for (String[] c : cities) {
			int city = Integer.parseInt(c[0]);
			RuntimeEnvironment.getApplication().getSharedPreferences("SyriNex", 0).edit().putInt("cityID", city).commit();
			d = new AppDriver();
			open(Car2GoActivity.class);
			// The parking spots row shows only for city 200.
			assertEquals(city == 200, shown("parkingspots_layout"));
			d.tap("provider_www");
			assertEquals(c[1] == null ? "https://www.car2go.com" : str(c[1]), started().getDataString());
			open(EnjoyActivity.class);
			assertEquals(city != 200 && city != 400, shown("linear_enjoy_500l") && shown("linear_enjoy_mp3"));
			d.tap("provider_www");
			Intent web = started();
			assertEquals(c[2] == null ? null : str(c[2]), web == null ? null : web.getDataString());
		}
		open(EQActivity.class);
		d.tap("button_login");
		// This screen answers the login button with a toast instead of a form.
		assertEquals(str("login_not_available"), ShadowToast.getTextOfLatestToast());
	}

	// ---- provider logins against the local servers
	@Test
	public void car2goLogsInOnItsPageAndOutAndInAgain() throws Exception {
		open(Car2GoActivity.class);
		// touch instead of performClick, so a button that is not clickable fails the test.
		touch(view("button_login"));
		WebView web = AppDriver.webIn(waitForDialog().getWindow().getDecorView());
		// Submits the login form to the loaded page and follows the redirect by hand through the
		// WebView client, which completes the login.
		String back = submit(shadowOf(web).getLastLoadedUrl(), "username=mario&password=car2go123");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
		d.run(300);
		assertTrue(new Car2GoNetwork(d.top()).isUserLogged());
		Button b = (Button) view("button_login");
		assertEquals(str("logout"), b.getText().toString());
		touch(b);
		assertFalse(new Car2GoNetwork(d.top()).isUserLogged());
		assertEquals(str("login"), b.getText().toString());
		// Clears the last dialog, so waitForDialog waits for the new one.
		ShadowDialog.reset();
		touch(b);
		assertTrue(waitForDialog().isShowing());
	}

	@Test
	public void enjoyZegoAndTwistLogInFromTheirDialogAndOut() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 10000;
		while (app.getServiceConnection().getServices() == null && System.currentTimeMillis() < end) d.step();
		Object[][] cases = {{EnjoyActivity.class, "mario.rossi@example.com", "enjoy123"}, {ZegoActivity.class, "mario", "zego123"},
				{TwistActivity.class, "mario", "twist123"}};
		for (Object[] c : cases) {
			open((Class<?>) c[0]);
			touch(view("button_login"));
			Dialog dlg = waitForDialog();
			((EditText) dlg.findViewById(R.id.text_login)).setText((String) c[1]);
			((EditText) dlg.findViewById(R.id.text_password)).setText("wrong");
			dlg.findViewById(R.id.button_login).performClick();
			d.run(1500);
			assertEquals(str("login"), ((Button) view("button_login")).getText().toString());
			((EditText) dlg.findViewById(R.id.text_password)).setText((String) c[2]);
			dlg.findViewById(R.id.button_login).performClick();
			end = System.currentTimeMillis() + 10000;
			while (!str("logout").equals(((Button) view("button_login")).getText().toString()) && System.currentTimeMillis() < end) d.step();
			assertFalse(c[0] + " dialog", dlg.isShowing());
			assertTrue(c[0] + " logged", loggedIn((Class<?>) c[0]));
			touch(view("button_login"));
			assertEquals(str("login"), ((Button) view("button_login")).getText().toString());
			assertFalse(c[0] + " out", loggedIn((Class<?>) c[0]));
			ShadowDialog.reset();
		}
	}

	/**
	 * Any class other than the first two falls through to the last check.
	 */
	static boolean loggedIn(Class<?> screen) {
		Context c = RuntimeEnvironment.getApplication();
		if (screen == EnjoyActivity.class) return Enjoy.loadMe(c).isUserLogin();
		if (screen == ZegoActivity.class) return Zego.loadMe(c).isUserLogin();
		return Twist.loadMe(c).isUserLogin();
	}

	Dialog waitForDialog() {
		long end = System.currentTimeMillis() + 10000;
		while ((ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) d.step();
		return ShadowDialog.getLatestDialog();
	}

	/** What a browser does with the login form: posts it and reads where the page sends it. */
	static String submit(String page, String fields) throws Exception {
		Uri u = Uri.parse(page);
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read; the form
		// also carries the oauth_token taken from the page's query.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.getOutputStream().write((fields + "&oauth_token=" + u.getQueryParameter("oauth_token")).getBytes("UTF-8"));
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** A finger's tap: unlike performClick it does nothing on a view that is not clickable. */
	void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at (1, 1) 50 ms apart, sent through dispatchTouchEvent so the view's own
		// click handling decides.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		d.step();
	}

	/** Taps a link row: null = the screen has none, "" = it does nothing, else the started intent's data. */
	void check(StringBuilder bad, String name, String row, String want) {
		View v = view(row);
		// A null expectation means the row must be missing or hidden.
		if (want == null) {
			if (v != null && v.isShown()) bad.append(name).append(" shows ").append(row).append('\n');
			return;
		}
		v.performClick();
		Intent i = started();
		// No started intent counts as "", so a row that does nothing matches an expectation of "".
		String got = i == null ? "" : i.getData().toString();
		if (!want.equals(got)) bad.append(name).append(' ').append(row).append(' ').append(got).append('\n');
	}
}
