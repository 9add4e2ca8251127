/*
 * Drives the app end to end under Robolectric through its first-run welcome screen, its four-step
 * registration wizard, its login screen and its account area, and checks the rules behind them.
 * Each test starts from a stored registration state, moves screens through the `AppDriver` helper
 * and polls with `until` while background work and the main looper advance. A separate
 * registration server is called directly through `api` to create accounts and to set or read their
 * state behind the app's back. Shared preferences, the application's account connection and the
 * static serial counter persist between steps, so helpers such as `login` and `refreshUser` wait
 * until their effect is visible before returning.
 */
package com.syrinex.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinex.AppDriver;
import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.InAppBrowser;
import com.syrinex.activities.LoginActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.MenuOptionsActivity;
import com.syrinex.activities.RegistrationActivity;
import com.syrinex.activities.ServicesActivity;
import com.syrinex.activities.WelcomeActivity;
import com.syrinex.activities.fragments.CompletedFragment;
import com.syrinex.activities.fragments.CredentialFragment;
import com.syrinex.activities.fragments.DetailsFragment;
import com.syrinex.activities.fragments.LicenceFragment;
import com.syrinex.activities.fragments.ServiceFragment;
import com.syrinex.activities.fragments.TermsFragment;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Gson;
import com.syrinex.utils.RegistrationFragment;
import com.syrinex.stubs.LocalServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs of the first-run welcome, the registration wizard, login and the account area, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Driver that starts activities, keeps their controllers in a stack, taps views by id name and
	 * runs the looper for a number of milliseconds.
	 */
	private AppDriver app;
	private Context ctx;
	/**
	 * Registration preferences of the app; tests both seed them before starting screens and read
	 * them back as the app's record of what happened.
	 */
	private SharedPreferences reg;
	/**
	 * Static, so it keeps counting across tests in the same JVM; appended to generated user names
	 * so two names made in the same clock tick still differ.
	 */
	private static int serial;

	/**
	 * Every test starts from the SKIPPED registration state; only the first job overrides it with
	 * INIT, and there starting the map leads to the welcome screen. commit() writes synchronously,
	 * so the value is in place before any activity reads it.
	 */
	@Before
	public void setUp() {
		app = new AppDriver();
		ctx = RuntimeEnvironment.getApplication();
		reg = ctx.getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE);
		reg.edit().putString(Application.PREF_REGISTRATION_STATE, Application.RegistrationState.SKIPPED.toString()).commit();
	}

	// ---- jobs ----

	@Test
	public void newUserRegistersFromTheMapAndComesBack() {
		// INIT is what sends the map on to the welcome screen, which the next lines wait for.
		reg.edit().putString(Application.PREF_REGISTRATION_STATE, Application.RegistrationState.INIT.toString()).commit();
		app.start(new Intent(ctx, MainActivity.class));
		WelcomeActivity welcome = app.runUntil(WelcomeActivity.class, 20000);
		assertNotNull(welcome);
		until("services of the town", () -> row("Car2go", R.id.service_list) != null);
		assertEquals("Milano", ((Spinner) welcome.findViewById(R.id.town)).getSelectedItem().toString());
		// The default ticks for the shown town: two services on, one off.
		assertTrue(ticked("Car2go") && ticked("Enjoy") && !ticked("Zego"));
		assertTrue(welcome.findViewById(R.id.redeem).isEnabled());
		// a service travels to its terms dialog in a Bundle, so it must come back out of a parcel
		com.syrinex.helpersJSON.ServiceList.Service car2go = Application.getInstance().getServiceConnection().getServices().get(1);
		// A Parcelable that reports no file descriptors returns 0 here.
		assertEquals(0, car2go.describeContents());
		android.os.Bundle args = new android.os.Bundle();
		args.putParcelable("service", car2go);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		parcel.writeBundle(args);
		// Rewinds the parcel so the read starts at the bundle just written; without it the read
		// would start past the end.
		parcel.setDataPosition(0);
		// The test class loader is passed so the bundle can find the service's Parcelable class
		// while unmarshalling.
		com.syrinex.helpersJSON.ServiceList.Service back = parcel.readBundle(getClass().getClassLoader()).getParcelable("service");
		assertEquals("Car2go", back.getName());
		// Compares the first term field by field as lists, since arrays are compared by identity
		// by assertEquals.
		assertEquals(Arrays.asList(car2go.getTerms().get(0)), Arrays.asList(back.getTerms().get(0)));
		// Ticks the third service, so the opt-in set saved on the next line holds all three ids.
		row("Zego", R.id.service_list).findViewById(R.id.checkbox).performClick();
		app.tap("welcome_next");
		assertNotNull(app.runUntil(RegistrationActivity.class, 20000));
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), reg.getStringSet(Application.PREF_REGISTRATION_OPTIN_SERVICES, null));
		assertStep(0);

		String name = fillCredentials();
		in(CredentialFragment.class, "welcome_next").performClick();
		step(1);
		click(ctx.getString(R.string.continue_registration));
		// the phone locked and unlocked: the birth city keeps its picker
		app.stack.get(app.stack.size() - 1).pause().resume();
		fillDetails();
		in(DetailsFragment.class, "welcome_next").performClick();
		step(2);
		fillLicence(0);
		in(LicenceFragment.class, "welcome_next").performClick();
		step(3);

		// Moving to page 2 and then 3 by hand, with time run after each, makes the pager rebuild
		// the terms page before its rows are counted.
		ViewPager pager = (ViewPager) app.top().findViewById(R.id.registration_pager);
		pager.setCurrentItem(2);
		app.run(500);
		pager.setCurrentItem(3);
		app.run(1000);
		ViewGroup rows = (ViewGroup) in(TermsFragment.class, "service_list");
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			// One service's row is answered with the negative button below; every other row is
			// accepted with all its terms ticked.
			boolean enjoy = "Enjoy".equals(((TextView) rows.getChildAt(i).findViewById(R.id.text_label)).getText().toString());
			rows.getChildAt(i).findViewById(R.id.checkbox).performClick();
			AlertDialog terms = dialog(AlertDialog.class);
			ViewGroup list = (ViewGroup) terms.findViewById(R.id.dialog_term_list);
			for (int j = 0; j < list.getChildCount(); j++)
				((CheckBox) list.getChildAt(j).findViewById(R.id.term_check)).setChecked(true);
			// For the declined service the result is the outcome asserted at the end: registered
			// services [1, 3] and ignored [2].
			terms.getButton(enjoy ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			until("terms answered", () -> !terms.isShowing());
		}
		in(TermsFragment.class, "welcome_next").performClick();
		step(4);
		// Only the two accepted services are listed on the completed page.
		assertEquals(2, ((ViewGroup) in(CompletedFragment.class, "service_list")).getChildCount());
		// back to the terms and on again: the same two services, once each
		refreshUser();
		pager.setCurrentItem(3);
		app.run(1000);
		in(TermsFragment.class, "welcome_next").performClick();
		step(4);
		assertEquals(2, ((ViewGroup) in(CompletedFragment.class, "service_list")).getChildCount());

		TextView code = (TextView) in(CompletedFragment.class, "friend_code");
		assertTrue(code.isEnabled());
		// A friend code the server does not know; the app must refuse it with an alert before
		// letting the user go on.
		code.setText("NOSUCHCODE");
		in(CompletedFragment.class, "welcome_next").performClick();
		until("friend code refused", () -> app.texts().contains(ctx.getString(R.string.alert_no_friend_code)));
		click(ctx.getString(R.string.proceed_without_friend_code));
		assertNotNull(app.runUntil(MainActivity.class, 10000));
		UserData user = Application.getInstance().getAccountConnection().getUser(ctx);
		assertEquals(name, user.user.username);
		assertEquals("[1, 3]", Arrays.toString(user.services));
		assertEquals("[2]", Arrays.toString(user.user.ignored_services));
		// A finished registration leaves the state at COMPLETED_ONCE rather than a plain completed
		// value.
		assertEquals(Application.RegistrationState.COMPLETED_ONCE.toString(), reg.getString(Application.PREF_REGISTRATION_STATE, null));
	}

	/**
	 * Covers the welcome screen alone: the services list catching up after a late answer, the
	 * redeem button following the ticks, a town change and the two ways out.
	 */
	@Test
	public void welcomeFollowsTownAndTicksAndLeavesToTheMap() throws Exception {
		// the services connection answers only after the country list: the town's services still show
		Application.ServicesConnection sc = Application.getInstance().getServiceConnection();
		until("services", () -> sc.getServices() != null);
		// The connection's private services field is cleared by reflection so the welcome screen
		// first sees no services, then restored and announced through update as the connection
		// would when its answer arrives.
		Field services = Application.ServicesConnection.class.getDeclaredField("services");
		services.setAccessible(true);
		Object known = services.get(sc);
		services.set(sc, null);
		WelcomeActivity welcome = (WelcomeActivity) app.start(new Intent(ctx, WelcomeActivity.class));
		until("towns", () -> ((Spinner) welcome.findViewById(R.id.town)).getCount() > 0);
		services.set(sc, known);
		welcome.update(sc, known);
		until("services of the town", () -> row("Enjoy", R.id.service_list) != null);
		View redeem = welcome.findViewById(R.id.redeem);
		row("Enjoy", R.id.service_list).findViewById(R.id.checkbox).performClick();
		// Unticking one default service disables redeem; ticking another enables it again, so
		// redeem depends on which services are ticked, not only on how many.
		assertFalse(redeem.isEnabled());
		row("Zego", R.id.service_list).findViewById(R.id.checkbox).performClick();
		assertTrue(redeem.isEnabled());
		((Spinner) welcome.findViewById(R.id.town)).setSelection(4);
		// Town position 4 is one where a single service is offered; the others are moved to the
		// list of services not present there.
		app.run(300);
		assertEquals(1, ((ViewGroup) welcome.findViewById(R.id.service_list)).getChildCount());
		// The tick made before the town change is kept.
		assertTrue(ticked("Enjoy") && redeem.isEnabled());
		assertNotNull(row("Car2go", R.id.non_present_service_list));

		// Back first asks whether to continue; choosing to continue keeps the welcome screen open.
		welcome.onBackPressed();
		click(ctx.getString(R.string.continue_registration));
		assertFalse(welcome.isFinishing());
		app.tap("welcome_skip");
		click(ctx.getString(R.string.go_to_map));
		assertNotNull(app.runUntil(MainActivity.class, 10000));
		assertTrue(welcome.isFinishing());
		// Leaving through skip and "go to the map" keeps the SKIPPED state.
		assertEquals(Application.RegistrationState.SKIPPED.toString(), reg.getString(Application.PREF_REGISTRATION_STATE, null));
	}

	/**
	 * An account whose registration is unfinished: opening the account area sends it into the
	 * wizard at step 1 with a toast, and leaving to the map records the cut.
	 */
	@Test
	public void unfinishedRegistrationContinuesLater() {
		Activity map = app.start(new Intent(ctx, MainActivity.class));
		login("anna", "Syrinex2");
		openAccount(map);
		assertNotNull(app.runUntil(RegistrationActivity.class, 10000));
		assertEquals(ctx.getString(R.string.registration_penging_toast), ShadowToast.getTextOfLatestToast());
		step(1);
		click(ctx.getString(R.string.go_to_map));
		map = app.runUntil(MainActivity.class, 10000);
		// The cut flag is what the second visit depends on: the wizard opens again at step 1
		// without its "continue the registration?" alert.
		assertTrue(reg.getBoolean(Application.PREF_REGISTRATION_CUT_DONE, false));

		openAccount(map);
		assertNotNull(app.runUntil(RegistrationActivity.class, 10000));
		step(1);
		app.run(300);
		assertFalse(app.texts().contains(ctx.getString(R.string.registration_continue_alert)));
		// Skipping from the details page now asks about leaving the registration instead.
		in(DetailsFragment.class, "welcome_skip").performClick();
		dialog(AlertDialog.class);
		assertTrue(app.texts().contains(ctx.getString(R.string.leaving_registration_alert)));
	}

	/**
	 * Login, its refusals, the password reset, logout, login again and login over a running
	 * session.
	 */
	@Test
	public void userLogsInLogsOutAndLogsInAgain() {
		Activity map = app.start(new Intent(ctx, MainActivity.class));
		openAccount(map);
		LoginActivity login = app.runUntil(LoginActivity.class, 10000);
		assertNotNull(login);
		// a login left before its answer: the closed screen no longer listens for it
		Application.AccountConnection ac = Application.getInstance().getAccountConnection();
		// Observer count before a throwaway login screen is built, used and destroyed before its
		// answer; the count must come back to the same number, so the destroyed screen has
		// unregistered.
		int listening = ac.countObservers();
		ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
		type(left.get(), R.id.username, "mario");
		type(left.get(), R.id.password, "wrong1");
		left.get().login(null);
		// Destroyed before the login answer arrives; the looper is then run so that late answer is
		// delivered with no screen listening.
		left.pause().stop().destroy();
		assertEquals(listening, ac.countObservers());
		app.run(1000);

		// An unknown identity and a known e-mail give two different toasts.
		forgot("nobody99");
		assertEquals(ctx.getString(R.string.unknown_username), ShadowToast.getTextOfLatestToast());
		forgot("mario.rossi@example.com");
		assertEquals(ctx.getString(R.string.check_email_toast), ShadowToast.getTextOfLatestToast());

		type(login, R.id.username, "mario.rossi@example.com");
		type(login, R.id.password, "wrong1");
		click(ctx.getString(R.string.login));
		until("login refused", () -> app.texts().contains(ctx.getString(R.string.login_failed)));
		// A refused login empties the password field and stores no shared password.
		assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
		assertNull(reg.getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, null));
		click(ctx.getString(android.R.string.ok));
		type(login, R.id.password, "Syrinex1");
		click(ctx.getString(R.string.login));
		// A successful login finishes the login screen.
		until("login", () -> login.isFinishing());

		openAccount(app.runUntil(MenuOptionsActivity.class, 10000));
		assertNotNull(app.runUntil(ServicesActivity.class, 10000));
		until("account", () -> "mario".equals(((TextView) in(ServiceFragment.class, "username")).getText().toString()));
		in(ServiceFragment.class, "button_logout").performClick();
		assertNotNull(app.runUntil(MainActivity.class, 10000));
		assertFalse(Application.getInstance().getAccountConnection().isLogged());
		// Logout drops the stored shared password but keeps COMPLETED_ONCE.
		assertNull(reg.getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, null));
		assertEquals(Application.RegistrationState.COMPLETED_ONCE.toString(), reg.getString(Application.PREF_REGISTRATION_STATE, null));

		openAccount(app.top());
		LoginActivity again = app.runUntil(LoginActivity.class, 10000);
		type(again, R.id.username, "mario");
		type(again, R.id.password, "Syrinex1");
		click(ctx.getString(R.string.login));
		until("login again", () -> again.isFinishing());
		assertTrue(Application.getInstance().getAccountConnection().isLogged());
		// A successful login stores the password in the registration preferences.
		assertEquals("Syrinex1", reg.getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, null));
		// a login over a running session logs that one out first, once
		int observers = ac.countObservers();
		String key = ac.getApiKey();
		ac.login("mario", "Syrinex1", null, ctx);
		until("login over the session", () -> ac.isLogged() && !key.equals(ac.getApiKey()));
		String relogged = ac.getApiKey();
		app.run(2000);
		assertEquals(relogged, ac.getApiKey());
		assertEquals(observers, ac.countObservers());
	}

	/**
	 * The account overview: masked password, copying the PIN, sharing the friend code, one row per
	 * service with its state, a login into a service, the help page and back to the map.
	 */
	@Test
	public void accountOverviewShowsServicesAndLogsIntoAService() {
		Activity map = launch();
		login("mario", "Syrinex1");
		openAccount(map);
		ServicesActivity account = app.runUntil(ServicesActivity.class, 10000);
		until("service rows", () -> service("Car2go").findViewById(R.id.error).isShown());
		TextView password = (TextView) in(ServiceFragment.class, "password");
		// Shown masked until show_password is pressed, then in clear.
		assertEquals("••••••••", password.getText().toString());
		in(ServiceFragment.class, "show_password").performClick();
		assertEquals("Syrinex1", password.getText().toString());
		in(ServiceFragment.class, "pin").performLongClick();
		// A long press on the PIN copies it to the clipboard as the first item of the primary
		// clip.
		assertEquals("1234", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		in(ServiceFragment.class, "share_button").performClick();
		// The share goes through a chooser, so the real share intent is the chooser's
		// EXTRA_INTENT; its text is the share message, a newline and the friend code.
		Intent share = shadowOf(account).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ctx.getString(R.string.friendcode_share_message) + "\nMARIO5", share.getStringExtra(Intent.EXTRA_TEXT));

		View car2go = service("Car2go");
		// Each row shows the registration state of its service: done for one, a register button
		// for another, a login button for a third.
		assertEquals(ctx.getString(R.string.registration_successful), ((TextView) car2go.findViewById(R.id.error)).getText().toString());
		assertTrue(service("Zego").findViewById(R.id.register).isShown());
		TextView enjoy = (TextView) service("Enjoy").findViewById(R.id.login);
		enjoy.performClick();
		AlertDialog enjoyLogin = dialog(AlertDialog.class);
		type(enjoyLogin, R.id.text_login, "mario.rossi@example.com");
		type(enjoyLogin, R.id.text_password, "enjoy123");
		enjoyLogin.findViewById(R.id.button_login).performClick();
		// The login button turns into a logout button once the service login succeeds; a second
		// click logs out and turns it back.
		until("Enjoy login", () -> ctx.getString(R.string.logout).equals(enjoy.getText().toString()));
		assertTrue(Application.LOGIN_SERVICES.get("Enjoy").isLoggedIn(ctx));
		String key = Application.getInstance().getAccountConnection().getApiKey();
		// The login name given in the dialog is kept by the account on the server, read through
		// the registration API with the current key.
		until("Enjoy login name kept by the account", () -> api("user/service_status", "service=2&api_token=" + key).contains("\"username\":\"mario.rossi@example.com\""));
		enjoy.performClick();
		assertEquals(ctx.getString(R.string.login), enjoy.getText().toString());
		assertFalse(Application.LOGIN_SERVICES.get("Enjoy").isLoggedIn(ctx));

		// The help menu item opens the in-app browser with the help URL from resources as its
		// "url" extra.
		shadowOf(account).clickMenuItem(R.id.faq_button);
		InAppBrowser faq = app.runUntil(InAppBrowser.class, 10000);
		assertEquals(ctx.getString(R.string.faq_url), faq.getIntent().getStringExtra("url"));
		faq.finish();
		app.runUntil(ServicesActivity.class, 10000);
		shadowOf(account).clickMenuItem(android.R.id.home);
		assertNotNull(app.runUntil(MainActivity.class, 10000));
	}

	/**
	 * Editing from the account area: a service's registration info, registering for a service
	 * through its terms, a service login that comes back with a verifier, the licence page and the
	 * personal data page.
	 */
	@Test
	public void accountEditsPersonalDataLicenceAndServiceInfo() throws Exception {
		Activity map = launch();
		login("giulia", "Syrinex3");
		// Personal data with birth and home abroad, so the data page must show a foreign home
		// country.
		api("user/add_personal_data", ABROAD + "&api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		openAccount(map);
		ServicesActivity account = app.runUntil(ServicesActivity.class, 10000);
		until("service rows", () -> service("Twist").findViewById(R.id.error).isShown());

		View twist = service("Twist");
		// The server reports a username problem for this service, shown as the row's error text.
		assertEquals(ctx.getString(R.string.registration_status_error_username), ((TextView) twist.findViewById(R.id.error)).getText().toString());
		twist.findViewById(R.id.edit_button).performClick();
		AlertDialog info = dialog(AlertDialog.class);
		type(info, R.id.syrinex_registration_username, "giulia.n");
		type(info, R.id.syrinex_registration_email, "giulia.n@example.com");
		type(info, R.id.syrinex_registration_mobile_prefix, "39");
		type(info, R.id.syrinex_registration_mobile, "3471112223");
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the dialog is saved the row shows the generic start state and its register button
		// reads "ongoing".
		until("service info changed", () -> ctx.getString(R.string.registration_status_start_generic).equals(((TextView) service("Twist").findViewById(R.id.error)).getText().toString()));
		assertEquals(ctx.getString(R.string.updated_info), ShadowToast.getTextOfLatestToast());
		assertEquals(ctx.getString(R.string.registration_status_start_generic), ((TextView) service("Twist").findViewById(R.id.error)).getText().toString());
		TextView twistRegistration = (TextView) service("Twist").findViewById(R.id.register);
		assertTrue(twistRegistration.isShown());
		assertEquals(ctx.getString(R.string.ongoing), twistRegistration.getText().toString());

		// Registering from the account area goes through the terms dialog; accepting it turns the
		// row into done and hides its register button.
		service("Zego").findViewById(R.id.register).performClick();
		AlertDialog terms = dialog(AlertDialog.class);
		((CheckBox) terms.findViewById(R.id.term_check)).setChecked(true);
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("Zego registered", () -> ctx.getString(R.string.registration_successful).equals(((TextView) service("Zego").findViewById(R.id.error)).getText().toString()));
		assertFalse(service("Zego").findViewById(R.id.register).isShown());

		// car2go's login page sends the user back with a verifier, and the screen is made anew
		service("Car2go").findViewById(R.id.login).performClick();
		WebView page = AppDriver.webIn(dialog(AlertDialog.class).getWindow().getDecorView());
		// Redirects are turned off so the server's redirect to the app, carrying the verifier,
		// stays in the Location header.
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.car2go.com/api/authorize").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		// Posts the login form with the oauth_token read from the URL the dialog's WebView last
		// loaded.
		c.getOutputStream().write(("oauth_token=" + Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token") + "&username=mario&password=car2go123").getBytes("UTF-8"));
		// Hands the redirect target to the WebView client as if the page had navigated there.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location"));
		app.run(500);
		assertTrue(Application.LOGIN_SERVICES.get("Car2go").isLoggedIn(ctx));
		// The account screen was recreated after the service login, so the new top activity is
		// used from here on.
		assertTrue(account != app.top());
		account = (ServicesActivity) app.top();

		// the Licence tab straight from the Account tab
		editLicence(account, 1, 2034, 2, "Monza");

		app.tap("user_infos");
		app.run(500);
		// The home country is read from the spinner's selected Country object; it is the one set
		// by ABROAD.
		assertEquals("AT", ((Application.Country) ((Spinner) in(DetailsFragment.class, "syrinex_registration_homecountry")).getSelectedItem()).code);
		shadowOf(account).clickMenuItem(R.id.edit_button);
		type(in(DetailsFragment.class, "syrinex_registration_homeaddress"), "Via Tortona");
		in(DetailsFragment.class, "welcome_next").performClick();
		// The address field turns disabled again once the save has finished, which is what the
		// wait polls for.
		until("details saved", () -> !in(DetailsFragment.class, "syrinex_registration_homeaddress").isEnabled());
		assertEquals("Via Tortona", Application.getInstance().getAccountConnection().getUser(ctx).personal_data.home_address);
		assertEquals("AT", Application.getInstance().getAccountConnection().getUser(ctx).personal_data.home_state);

		// Account -> Data -> Account -> Licence: the pager made the Licence page anew
		app.tap("user_services");
		app.run(500);
		// Editing the licence a second time, after visiting another tab, checks that the recreated
		// licence page reads back the first edit (position 2) and can be saved again.
		editLicence(account, 2, 2036, 0, "Como");
	}

	/** The licence page shows the saved type; edited, OK enables, the server keeps the values (and the stored Prefettura / Deutschland) and the page reads them back. */
	private void editLicence(ServicesActivity account, int shownType, int year, int type, String city) throws Exception {
		// Expects the licence type spinner at shownType and locked until the edit menu item is
		// pressed.
		app.tap("user_licence");
		app.run(500);
		Spinner types = (Spinner) in(LicenceFragment.class, "syrinex_registration_licence_type");
		assertEquals(shownType, types.getSelectedItemPosition());
		assertFalse(types.isEnabled());
		shadowOf(account).clickMenuItem(R.id.edit_button);
		// Months are zero-based in DatePickerDialog: month 2 and day 1 give the first of March,
		// sent as "01-03-" followed by the year, which the status check below expects.
		pickDate(in(LicenceFragment.class, "syrinex_registration_licence_expiry_date"), year, 2, 1);
		types.setSelection(type);
		type(in(LicenceFragment.class, "syrinex_registration_licence_city"), city);
		app.step();
		assertTrue(in(LicenceFragment.class, "welcome_next").isEnabled());
		in(LicenceFragment.class, "welcome_next").performClick();
		// The wait overlay must be on straight after the click, before any looper step.
		assertTrue("wait overlay while saving", account.getProgressBar().isWaiting());
		until("licence saved", () -> !types.isEnabled());
		String status = api("user/status", "api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		// The saved values are checked on the server's raw status JSON; the licence type is the
		// encoded string at the chosen position of the resource array.
		assertTrue(status, status.contains("\"authority\":\"2\"") && status.contains("\"release_state\":2")
				&& status.contains("\"release_city\":\"" + city + "\"") && status.contains("\"valid_until\":\"01-03-" + year
				+ "\",\"license_type\":\"" + ctx.getResources().getStringArray(R.array.encoded_licences_types)[type] + "\""));
	}

	/**
	 * Changing the password: a refusal, a success, and a change attempted after the session ended
	 * on the server.
	 */
	@Test
	public void accountChangesPassword() throws Exception {
		// A fresh account with only credentials; personal data and licence are added through the
		// API so the account area opens instead of the wizard.
		String name = newUser("");
		Activity map = app.start(new Intent(ctx, MainActivity.class));
		login(name, "secret1");
		api("user/add_personal_data", PERSONAL + "&api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		api("user/add_license", LICENCE + "&api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		openAccount(map);
		assertNotNull(app.runUntil(ServicesActivity.class, 10000));
		changePassword("secret1");
		// The first attempt reuses the current password and is refused with the invalid-password
		// toast.
		until("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
		// the refused dialog stays, emptied, for another try
		AlertDialog d = dialog(AlertDialog.class);
		assertEquals("", ((TextView) d.findViewById(R.id.syrinex_registration_password)).getText().toString());
		type(d, R.id.syrinex_registration_password, "secret2");
		type(d, R.id.syrinex_registration_confirm, "secret2");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Success is seen through the shared password stored in preferences; one more step lets
		// the dialog close.
		until("new password", () -> "secret2".equals(reg.getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, null)));
		app.step();
		assertFalse(d.isShowing());
		// The new password really works on the server: a direct login returns a token.
		assertTrue(api("user/login", "identity=" + name + "&password=secret2").contains("token"));
		// the session ended meanwhile: the app logs out and the dialog's wait overlay ends
		api("user/logout", "api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		AlertDialog ended = changePassword("secret3");
		until("logged out", () -> !Application.getInstance().getAccountConnection().isLogged() && app.top() instanceof MainActivity);
		app.run(500);
		// The dialog's wait overlay must not stay visible after the logout.
		assertEquals(View.GONE, ended.findViewById(R.id.wait_overlay).getVisibility());
	}

	@Test
	public void expiredSessionIsLoggedOut() throws Exception {
		Activity map = app.start(new Intent(ctx, MainActivity.class));
		login("mario", "Syrinex1");
		openAccount(map);
		ServicesActivity account = app.runUntil(ServicesActivity.class, 10000);
		shadowOf(account).clickMenuItem(R.id.faq_button);
		InAppBrowser faq = app.runUntil(InAppBrowser.class, 10000);
		api("user/logout", "api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		faq.finish();
		assertNotNull(app.runUntil(MainActivity.class, 10000));
		assertFalse(Application.getInstance().getAccountConnection().isLogged());
	}

	@Test
	public void pushTokenFollowsThisDevice() throws Exception {
		String name = newUser(TWO + "&push_token=other-device");
		app.start(new Intent(ctx, MainActivity.class));
		reg.edit().putString(Application.PREF_REGISTRATION_PUSH_KEY, "this-device").commit();
		login(name, "secret1");
		until("push token sent", () -> "this-device".equals(Application.getInstance().getAccountConnection().getUser(ctx).user.push_token));
		assertTrue(api("user/status", "api_token=" + Application.getInstance().getAccountConnection().getApiKey()).contains("\"push_token\":\"this-device\""));
	}

	@Test
	public void wizardLeftWhileTheTermsAreSavedStillCompletes() {
		// An account opted into two services with data and licence already given, so the wizard
		// opens at the terms step.
		String name = newUser(TWO);
		login(name, "secret1");
		String key = "&api_token=" + Application.getInstance().getAccountConnection().getApiKey();
		api("user/add_personal_data", PERSONAL + key);
		api("user/add_license", LICENCE + key);
		refreshUser();
		RegistrationActivity wizard = (RegistrationActivity) app.start(new Intent(ctx, RegistrationActivity.class));
		step(3);
		ViewGroup rows = (ViewGroup) in(TermsFragment.class, "service_list");
		until("services", () -> rows.getChildCount() == 2);
		rows.getChildAt(0).findViewById(R.id.checkbox).performClick();
		AlertDialog terms = dialog(AlertDialog.class);
		((CheckBox) terms.findViewById(R.id.term_check)).setChecked(true);
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("terms accepted", () -> !terms.isShowing());
		in(TermsFragment.class, "welcome_next").performClick();
		// Finishing and destroying the wizard right after Next, while the accepted terms are being
		// saved, must still end with the state COMPLETED_ONCE once the wait ends.
		wizard.finish();
		app.stack.get(app.stack.size() - 1).pause().stop().destroy();
		until("user fetched", () -> !wizard.getProgressBar().isWaiting());
		assertEquals(Application.RegistrationState.COMPLETED_ONCE.toString(), reg.getString(Application.PREF_REGISTRATION_STATE, null));
	}

	@Test
	public void serviceSignUpPagesFillInTheAccount() throws Exception {
		String name = newUser("");
		Activity map = app.start(new Intent(ctx, MainActivity.class));
		login(name, "secret1");
		String key = "&api_token=" + Application.getInstance().getAccountConnection().getApiKey();
		// Apostrophes in the surname and street check that they are escaped when put into the
		// script that fills the sign-up pages.
		api("user/add_personal_data", PERSONAL.replace("Gialli", "D'Amico").replace("Via+Po", "Via+dell'Orso") + key);
		api("user/add_license", LICENCE + key);
		openAccount(map);
		assertNotNull(app.runUntil(ServicesActivity.class, 10000));
		until("service rows", () -> service("BikeMi").findViewById(R.id.register).isShown());

		// Uber: the first page is filled in, and the wait of each page ends with it
		service("Uber").findViewById(R.id.register).performClick();
		AlertDialog uber = dialog(AlertDialog.class);
		WebView page = AppDriver.webIn(uber.getWindow().getDecorView());
		// Each page start shows the wait overlay and each page finish must remove it; the first
		// page's script gets the personal data.
		for (String url : new String[] {"https://get.uber.com/go/", "https://get.uber.com/go/step2"}) {
			shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
			shadowOf(page).getWebViewClient().onPageFinished(page, url);
		}
		// The surname is found among the string literals of the script, with its apostrophe
		// intact.
		assertTrue(jsStrings(page).contains("D'Amico"));
		assertEquals(View.GONE, uber.findViewById(R.id.wait_overlay).getVisibility());
		uber.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until("Uber left", () -> !uber.isShowing());

		// BikeMi: its two pages are filled in, and "done" is offered only after the second
		service("BikeMi").findViewById(R.id.register).performClick();
		AlertDialog bike = dialog(AlertDialog.class);
		WebView form = AppDriver.webIn(bike.getWindow().getDecorView());
		// The positive button stays disabled while each of the two pages loads and is enabled only
		// after the second page finishes.
		for (int i = 0; i < 2; i++) {
			shadowOf(form).getWebViewClient().onPageStarted(form, "https://wap.bikemi.com/it/abbonati!.aspx", null);
			assertFalse(bike.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
			shadowOf(form).getWebViewClient().onPageFinished(form, "https://wap.bikemi.com/it/abbonati!.aspx");
		}
		assertTrue(bike.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		List<String> filled = jsStrings(form);
		assertTrue(filled.toString(), filled.contains("D'Amico") && filled.contains("Via dell'Orso"));
	}

	// ---- rules ----

	@Test
	public void credentialFormKeepsNextDisabledUntilValidAndClearsRejectedFields() {
		// Opt-in and city are seeded so the wizard can start at step 0 without the welcome screen.
		reg.edit().putStringSet(Application.PREF_REGISTRATION_OPTIN_SERVICES, new HashSet<>(Arrays.asList("1"))).putString(Application.PREF_REGISTRATION_CITY, "101").commit();
		app.start(new Intent(ctx, RegistrationActivity.class));
		fillCredentials();
		View next = in(CredentialFragment.class, "welcome_next");
		assertTrue(next.isEnabled());
		// Each pair is a field and a value that must disable Next: empty username, e-mail without
		// a domain ending, PIN with a letter, confirmation differing from the password.
		String[][] bad = {{"syrinex_registration_username", ""}, {"syrinex_registration_email", "mario@example"},
				{"syrinex_registration_pin", "12a4"}, {"syrinex_registration_confirm", "secret2"}};
		for (String[] b : bad) {
			TextView field = (TextView) in(CredentialFragment.class, b[0]);
			String good = field.getText().toString();
			field.setText(b[1]);
			assertFalse(b[0] + "=" + b[1], next.isEnabled());
			// Putting the good value back must enable Next again, so each rule is tested alone.
			field.setText(good);
			assertTrue(next.isEnabled());
		}
		// Changing the password empties the confirmation, so Next is disabled until it is typed
		// again.
		type(in(CredentialFragment.class, "syrinex_registration_password"), "secret9");
		assertEquals("", ((TextView) in(CredentialFragment.class, "syrinex_registration_confirm")).getText().toString());
		assertFalse(next.isEnabled());
		type(in(CredentialFragment.class, "syrinex_registration_confirm"), "secret9");
		CheckBox term = (CheckBox) ((ViewGroup) in(CredentialFragment.class, "syrinex_registration_terms_list")).getChildAt(1).findViewById(R.id.term_check);
		// Every legal term must stay ticked; unticking the second one disables Next.
		term.setChecked(false);
		assertFalse(next.isEnabled());
		term.setChecked(true);

		// A username and an e-mail that already exist on the server.
		type(in(CredentialFragment.class, "syrinex_registration_username"), "mario");
		type(in(CredentialFragment.class, "syrinex_registration_email"), "anna.verdi@example.com");
		// Toasts are reset so the wait below sees only the refusal.
		ShadowToast.reset();
		next.performClick();
		until("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		// Both reasons arrive in one toast, each on its own line after "- "; the refused fields
		// are emptied while the password is kept and no login happens.
		assertEquals("\n- " + ctx.getString(R.string.registration_duplicated_username) + "\n- " + ctx.getString(R.string.registration_duplicated_email), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) in(CredentialFragment.class, "syrinex_registration_username")).getText().toString());
		assertEquals("", ((TextView) in(CredentialFragment.class, "syrinex_registration_email")).getText().toString());
		assertEquals("secret9", ((TextView) in(CredentialFragment.class, "syrinex_registration_password")).getText().toString());
		assertFalse(next.isEnabled());
		assertFalse(Application.getInstance().getAccountConnection().isLogged());

		// a page made anew after the pager dropped it lists each legal term once
		RegistrationActivity wizard = (RegistrationActivity) app.top();
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.registration_pager);
		// Jumping two pages away makes the pager drop the credentials page; coming back rebuilds
		// it, and its terms must be listed once each, two rows again.
		pager.setCurrentItem(2, false);
		app.run(500);
		pager.setCurrentItem(0, false);
		until("terms", () -> !wizard.getProgressBar().isWaiting());
		assertEquals(2, ((ViewGroup) in(CredentialFragment.class, "syrinex_registration_terms_list")).getChildCount());
	}

	@Test
	public void birthDateNeedsMinimumAgeAndLicenceDatesMustFitToday() {
		String name = newUser(TWO);
		app.start(new Intent(ctx, MainActivity.class));
		login(name, "secret1");
		app.start(new Intent(ctx, RegistrationActivity.class));
		step(1);
		click(ctx.getString(R.string.continue_registration));
		TextView birth = (TextView) in(DetailsFragment.class, "syrinex_registration_birthdate");
		// Born exactly eighteen years ago today is accepted; one day later means not yet eighteen
		// and gives an error.
		assertNull(dateError(birth, -18, 0));
		assertNotNull(dateError(birth, -18, 1));
		assertNull(dateError(birth, -30, 0));
		// An emptied birth date also shows an error.
		birth.setText("");
		assertNotNull(birth.getError());
		// a spinner reported invalid twice gets its label back once valid
		TextView genderLabel = (TextView) in(DetailsFragment.class, "syrinex_registration_gender_label");
		String label = genderLabel.getText().toString().trim();
		for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments())
			if (f instanceof DetailsFragment) {
				RegistrationFragment.RegistrationFields.RegistrationField gender = ((DetailsFragment) f).getRegistrationField(in(DetailsFragment.class, "syrinex_registration_gender"));
				// Marked invalid twice, then valid once: the label must come back as it was, not
				// keep a mark from the second call.
				gender.setValid(false);
				gender.setValid(false);
				gender.setValid(true);
			}
		assertEquals(label, genderLabel.getText().toString().trim());
		TextView issue = (TextView) in(LicenceFragment.class, "syrinex_registration_licence_issue_date");
		TextView expiry = (TextView) in(LicenceFragment.class, "syrinex_registration_licence_expiry_date");
		// An issue date must not be in the future: yesterday passes, tomorrow fails. An expiry
		// date must be in the future: tomorrow passes, yesterday fails.
		assertNull(dateError(issue, 0, -1));
		assertNotNull(dateError(issue, 0, 1));
		assertNull(dateError(expiry, 0, 1));
		assertNotNull(dateError(expiry, 0, -1));
	}

	@Test
	public void wizardStepFollowsAccountState() throws Exception {
		reg.edit().putStringSet(Application.PREF_REGISTRATION_OPTIN_SERVICES, new HashSet<>(Arrays.asList("1"))).commit();
		app.start(new Intent(ctx, RegistrationActivity.class));
		step(0);
		String name = newUser(TWO);
		// back on "continue the registration?" goes to the map as "go to the map" does
		login(name, "secret1");
		app.start(new Intent(ctx, RegistrationActivity.class));
		step(1);
		// Back on the "continue?" dialog behaves like "go to the map", including the cut flag.
		dialog(AlertDialog.class).onBackPressed();
		assertNotNull(app.runUntil(MainActivity.class, 10000));
		assertTrue(reg.getBoolean(Application.PREF_REGISTRATION_CUT_DONE, false));
		// Pairs of API path and body, applied one at a time; expected[i / 2] is the page for the
		// pair at index i. Personal data gives 2, the licence 3, ignoring service 2 still 3 since
		// service 1 is pending, registering service 1 gives 4.
		String[] steps = {"user/add_personal_data", PERSONAL, "user/add_license", LICENCE, "user/ignore_service", "service=2", "service/register", "service=1&password=secret1"};
		int[] expected = {2, 3, 3, 4};
		login(name, "secret1");
		for (int i = 0; i < steps.length; i += 2) {
			api(steps[i], steps[i + 1] + "&api_token=" + Application.getInstance().getAccountConnection().getApiKey());
			refreshUser();
			app.start(new Intent(ctx, RegistrationActivity.class));
			step(expected[i / 2]);
		}
		// An account with no services chosen and with data and licence complete skips the wizard
		// and lands on the account area.
		String none = newUser("");
		login(none, "secret1");
		api("user/add_personal_data", PERSONAL + "&api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		api("user/add_license", LICENCE + "&api_token=" + Application.getInstance().getAccountConnection().getApiKey());
		refreshUser();
		app.start(new Intent(ctx, RegistrationActivity.class));
		assertNotNull(app.runUntil(ServicesActivity.class, 10000));
	}

	@Test
	public void serverErrorsMapToTheirReasons() throws Exception {
		// The country lookup ignores case: a lower-case acronym finds the upper-case code.
		assertEquals("DE", Application.getInstance().getCountryByAcronym("de").code);
		RegistrationResponse r = Gson.get().fromJson("{\"status\":\"ERROR\",\"errors\":[{\"field\":\"username\",\"reason\":\"existing\"},"
				+ "{\"field\":\"email\",\"reason\":\"Not Valid\"},{\"field\":\"pin\",\"reason\":\"MISSING\"},{\"field\":\"identity\",\"reason\":\"User not found\"},"
				+ "{\"field\":\"city\",\"reason\":\"Too far\"},{\"field\":\"x\"}]}", RegistrationResponse.class);
		assertTrue(r.isError());
		RegistrationResponse.ErrorCause[] causes = new RegistrationResponse.ErrorCause[6];
		for (int i = 0; i < 6; i++) causes[i] = r.getErrors().get(i).getReason();
		// Reasons map by text: "existing" to DUPLICATE, "Not Valid" to NOT_VALID, "MISSING" to
		// MISSING, "User not found" to NOT_FOUND; an unknown text or a missing reason gives
		// UNKNOWN.
		assertEquals("[DUPLICATE, NOT_VALID, MISSING, NOT_FOUND, UNKNOWN, UNKNOWN]", Arrays.toString(causes));
		RegistrationResponse ok = Gson.get().fromJson("{\"status\":\"OK\",\"errors\":[{\"field\":\"username\"}]}", RegistrationResponse.class);
		// A status of OK means no error and an empty error list, even when errors were sent.
		assertFalse(ok.isError());
		assertTrue(ok.getErrors().isEmpty());
		// a 404 with no body is read as an empty one: no result
		HttpsServer empty = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		empty.setHttpsConfigurator(new HttpsConfigurator(LocalServers.sslContext()));
		empty.createContext("/", x -> {
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		empty.start();
		try {
			// The task reads the missing body as empty and yields null rather than failing; the
			// 20-second limit keeps the test from hanging.
			assertNull(new AsyncTask<RegistrationResponse>(ctx, "https://localhost:" + empty.getAddress().getPort() + "/", AsyncTask.HTTPMethod.GET, RegistrationResponse.class)
					.execute().get(20, TimeUnit.SECONDS));
		} finally {
			// Stopped in finally so the port is released even when the assertion fails.
			empty.stop(0);
		}
	}

	// ---- set-up and driving ----

	private static final String PERSONAL = "first_name=Paolo&last_name=Gialli&sex=M&birthday=01-01-1980&birth_state=IT&birth_town=Torino&birth_province=TO"
			+ "&security_number=GLLPLA80A01L219X&mobile_prefix=39&mobile_number=3201234567&home_city=Torino&home_province=TO&home_state=IT"
			+ "&home_address=Via+Po&home_number=2&home_cap=10124";
	/** Born in Germany, living in Austria. */
	private static final String ABROAD = PERSONAL.replace("birth_state=IT", "birth_state=DE").replace("home_state=IT", "home_state=AT");
	/**
	 * Licence fields for the API, in the same form-encoded style as PERSONAL.
	 */
	private static final String LICENCE = "number=TO1&name=Paolo+Gialli&authority=1&release_date=01-01-2000&release_state=1&valid_until=01-01-2040"
			+ "&license_type=B&release_city=Torino";

	/**
	 * Repeated services keys send the two service ids as a list; it begins with "&" because it is
	 * appended after other fields.
	 */
	private static final String TWO = "&services=1&services=2";

	/** An account made on the registration server with only its credentials (and what extra adds). */
	private static String newUser(String extra) {
		// The clock part modulo 100000000 keeps the name short and the serial separates names made
		// in the same tick.
		String name = "reg" + System.nanoTime() % 100000000 + (serial++);
		try {
			// The extra fields are appended as they are, so a non-empty value must begin with "&".
			api("user/create", "username=" + name + "&email=" + name + "@example.com&password=secret1&pin=1234&city=101&use_same_psw=1" + extra);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return name;
	}

	/**
	 * POSTs a form-encoded body to the registration server and returns the reply as text; for a
	 * status of 400 or more the error stream is read, so refusals come back as bodies instead of
	 * exceptions. IOException is rethrown unchecked so lambdas and helpers without throws clauses
	 * can call it.
	 */
	private static String api(String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://api.app-backend.example/registration/" + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The app as launched from its icon on a later run (tutorial seen): the map. */
	private Activity launch() {
		// Marks the tutorial as inactive so the launcher goes straight to the map.
		ctx.getSharedPreferences("SyriNex", 0).edit().putBoolean("TutorialActive", false).commit();
		app.launch();
		Activity map = app.runUntil(MainActivity.class, 20000);
		assertNotNull(map);
		return map;
	}

	/**
	 * Logs out any current session first and waits for it, then logs in and waits until both the
	 * session and the user data are there, so callers can read the user at once.
	 */
	private void login(String identity, String password) {
		Application.AccountConnection ac = Application.getInstance().getAccountConnection();
		if (ac.isLogged()) {
			ac.logout(null, ctx);
			until("logout", () -> !ac.isLogged());
		}
		ac.login(identity, password, null, ctx);
		until("login of " + identity, () -> ac.isLogged() && ac.getUser(ctx) != null);
	}

	/**
	 * Asks for a forced reload of the user and waits until getUser returns a different object; the
	 * comparison is by identity, so it needs the reload to store a new instance.
	 */
	private void refreshUser() {
		final Application.AccountConnection ac = Application.getInstance().getAccountConnection();
		final UserData old = ac.getUser(ctx);
		ac.getAsyncUser(true, null, ctx);
		until("user", () -> ac.getUser(ctx) != old);
	}

	/** Map menu → options → account, as the user reaches the account area. */
	private void openAccount(Activity from) {
		// When already on the options screen the menu step is skipped; otherwise the map's options
		// item is clicked and the options screen awaited.
		if (!(from instanceof MenuOptionsActivity)) {
			shadowOf(from).clickMenuItem(R.id.action_options);
			app.runUntil(MenuOptionsActivity.class, 10000);
		}
		app.tap("options_account");
		app.step();
	}

	/**
	 * Fills every credentials field with valid values and ticks both legal terms, which enables
	 * Next; returns the generated user name for later checks.
	 */
	private String fillCredentials() {
		String name = "new" + System.nanoTime() % 100000000 + (serial++);
		Class<CredentialFragment> c = CredentialFragment.class;
		type(in(c, "syrinex_registration_username"), name);
		type(in(c, "syrinex_registration_email"), name + "@example.com");
		type(in(c, "syrinex_registration_password"), "secret1");
		type(in(c, "syrinex_registration_confirm"), "secret1");
		type(in(c, "syrinex_registration_pin"), "1234");
		ViewGroup terms = (ViewGroup) in(c, "syrinex_registration_terms_list");
		assertEquals(2, terms.getChildCount());
		for (int i = 0; i < terms.getChildCount(); i++) ((CheckBox) terms.getChildAt(i).findViewById(R.id.term_check)).setChecked(true);
		return name;
	}

	/**
	 * Fills the personal data page; cities are chosen as the first item of their picker, and the
	 * last assertion pins which city that is.
	 */
	private void fillDetails() {
		Class<DetailsFragment> d = DetailsFragment.class;
		type(in(d, "syrinex_registration_firstname"), "Luca");
		type(in(d, "syrinex_registration_surname"), "Bianchi");
		pickDate(in(d, "syrinex_registration_birthdate"), 1990, 2, 14);
		pickCity(in(d, "syrinex_registration_birthplace"));
		type(in(d, "syrinex_registration_nationalid"), "BNCLCU90C14F205X");
		type(in(d, "syrinex_registration_mobile_national_prefix"), "333");
		type(in(d, "syrinex_registration_mobile"), "1234567");
		pickCity(in(d, "syrinex_registration_homecity"));
		type(in(d, "syrinex_registration_homeaddress"), "Via Roma");
		type(in(d, "syrinex_registration_homenumber"), "1");
		type(in(d, "syrinex_registration_postalcode"), "20100");
		assertEquals("Milano", ((TextView) in(d, "syrinex_registration_homecity")).getText().toString());
	}

	/**
	 * Fills the licence page with the type at the given spinner position; the issuing authority is
	 * not set here, and its default is asserted.
	 */
	private void fillLicence(int type) {
		Class<LicenceFragment> l = LicenceFragment.class;
		type(in(l, "syrinex_registration_licence_number"), "MI999");
		type(in(l, "syrinex_registration_licence_city"), "Milano");
		type(in(l, "syrinex_registration_licence_name"), "Luca Bianchi");
		pickDate(in(l, "syrinex_registration_licence_issue_date"), 2010, 0, 5);
		pickDate(in(l, "syrinex_registration_licence_expiry_date"), 2035, 0, 5);
		((Spinner) in(l, "syrinex_registration_licence_type")).setSelection(type);
		assertEquals("Motorizzazione civile", ((Spinner) in(l, "syrinex_registration_licence_authority")).getSelectedItem().toString());
	}

	/**
	 * Opens the change-password dialog, types the same value in both fields and submits; the toast
	 * is reset first so callers can wait for the reply, and the dialog is returned so it can be
	 * checked afterwards.
	 */
	private AlertDialog changePassword(String password) {
		in(ServiceFragment.class, "change_password").performClick();
		AlertDialog d = dialog(AlertDialog.class);
		type(d, R.id.syrinex_registration_password, password);
		type(d, R.id.syrinex_registration_confirm, password);
		ShadowToast.reset();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return d;
	}

	/**
	 * Submits a password reset for the identity from the login screen and waits for the toast that
	 * answers it.
	 */
	private void forgot(String identity) {
		click(ctx.getString(R.string.lay_forgot_password));
		AlertDialog d = dialog(AlertDialog.class);
		type(d, R.id.syrinex_registration_email, identity);
		ShadowToast.reset();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("reset reply", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** Sets a date days/years away from today in a date field and returns the error it then shows. */
	private CharSequence dateError(TextView field, int years, int days) {
		// Example: years -18 and days 1 give the date one day after today's date eighteen years
		// ago.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, years);
		c.add(Calendar.DAY_OF_MONTH, days);
		// Locale.ROOT keeps ASCII digits in the dd-MM-yyyy text whatever the default locale.
		field.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(c.getTime()));
		return field.getError();
	}

	/**
	 * Opens the field's date picker, sets the date (month zero-based) and confirms; one step lets
	 * the field take the value.
	 */
	private void pickDate(View field, int year, int month, int day) {
		field.performClick();
		DatePickerDialog picker = dialog(DatePickerDialog.class);
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.step();
	}

	/**
	 * Opens the field's picker list and clicks its first item.
	 */
	private void pickCity(View field) {
		field.performClick();
		shadowOf(dialog(AlertDialog.class)).clickOnItem(0);
		app.step();
	}

	/**
	 * Waits until the wizard is on top and its pager shows page n, lets 300 ms run so the step
	 * images can follow, then checks them.
	 */
	private void step(int n) {
		until("step " + n, () -> app.top() instanceof RegistrationActivity
				&& ((ViewPager) app.top().findViewById(R.id.registration_pager)).getCurrentItem() == n);
		app.run(300);
		assertStep(n);
	}

	/**
	 * Polls the condition, stepping the app in between, for up to 30 seconds of real time; on
	 * timeout it fails with the name of what was awaited.
	 */
	private void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			app.step();
		}
	}

	/**
	 * Checks the pager page and the first three step images: earlier steps show their "ok"
	 * drawable and the current one its "on" drawable. Later images compare -1 with -1, so they are
	 * not checked; for step 2, images 0 and 1 must be "ok" and image 2 "on".
	 */
	private void assertStep(int step) {
		RegistrationActivity a = (RegistrationActivity) app.top();
		assertEquals(step, ((ViewPager) a.findViewById(R.id.registration_pager)).getCurrentItem());
		int[] on = {R.drawable.button_user_on, R.drawable.button_data_on, R.drawable.button_license_on, R.drawable.button_ok_on};
		int[] ok = {R.drawable.button_user_ok, R.drawable.button_data_ok, R.drawable.button_license_ok, R.drawable.button_ok_on};
		int[] img = {R.id.registration_step_1_img, R.id.registration_step_2_img, R.id.registration_step_3_img, R.id.registration_step_4_img};
		for (int i = 0; i < 3; i++)
			assertEquals("step image " + i, i < step ? ok[i] : i == step ? on[i] : -1,
					i <= step ? shadowOf(((ImageView) a.findViewById(img[i])).getDrawable()).getCreatedFromResId() : -1);
	}

	/**
	 * Fails with a NullPointerException if no row of that service is shown.
	 */
	private boolean ticked(String service) {
		View r = row(service, R.id.service_list);
		return ((CheckBox) r.findViewById(R.id.checkbox)).isChecked();
	}

	/**
	 * Finds the row of the top screen's list whose label begins with the name followed by ":", so
	 * one name cannot match a longer one that merely starts with it; returns null when none
	 * matches.
	 */
	private View row(String name, int list) {
		ViewGroup rows = (ViewGroup) app.top().findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.text_label)).getText().toString().startsWith(name + ":")) return rows.getChildAt(i);
		return null;
	}

	/**
	 * Finds the account row whose name text is exactly the given name, failing the test when
	 * absent.
	 */
	private View service(String name) {
		ViewGroup rows = (ViewGroup) in(ServiceFragment.class, "service_list");
		for (int i = 0; i < rows.getChildCount(); i++)
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) return rows.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/**
	 * Looks in the top activity's fragments for the first one of the class that has a view and
	 * resolves the id from its resource name, so ids are given as strings; fails when no such
	 * fragment has a view.
	 */
	private View in(Class<? extends Fragment> c, String id) {
		for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments())
			if (c.isInstance(f) && f.getView() != null) return f.getView().findViewById(ctx.getResources().getIdentifier(id, "id", ctx.getPackageName()));
		throw new AssertionError("no " + c.getSimpleName());
	}

	/**
	 * Sets the text directly, as a user would type it, which fires the view's text listeners.
	 */
	private static void type(View v, String text) {
		((TextView) v).setText(text);
	}

	private static void type(Activity a, int id, String text) {
		type(a.findViewById(id), text);
	}

	private static void type(Dialog d, int id, String text) {
		type(d.findViewById(id), text);
	}

	/** The string literals, as JavaScript reads them, of the script that a page was last given to run. */
	private static List<String> jsStrings(WebView page) throws IOException {
		String url = shadowOf(page).getLastLoadedUrl();
		// The 6 skips the characters of "atob('" to reach the start of the encoded payload, which
		// ends at the next single quote.
		int at = url.indexOf("atob('") + 6;
		// The payload is Base64 and decodes to the script text as UTF-8.
		String script = new String(java.util.Base64.getDecoder().decode(url.substring(at, url.indexOf("'", at))), "UTF-8");
		List<String> strings = new ArrayList<>();
		// Matches single- or double-quoted literals that may contain backslash escapes; for a
		// script with f('D\'Amico') it yields D'Amico once the escapes are removed below.
		Matcher m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(script);
		while (m.find()) strings.add((m.group(1) != null ? m.group(1) : m.group(2)).replaceAll("\\\\(.)", "$1"));
		return strings;
	}

	/** The dialog of this kind that the screen opens next (or has just opened). */
	private <T extends Dialog> T dialog(Class<T> kind) {
		// Matches a dialog of the kind that is already showing as well as one that appears later.
		until(kind.getSimpleName(), () -> kind.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return kind.cast(ShadowDialog.getLatestDialog());
	}

	/** Clicks the shown view with this text, in the open dialog first. */
	private void click(String text) {
		// Waits until the text is shown, clicks it and steps once so the click's effects start.
		until(text, () -> shown(text) != null);
		shown(text).performClick();
		app.step();
	}

	/**
	 * Looks for the text in the latest dialog if it is showing, otherwise on the top activity's
	 * window.
	 */
	private View shown(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
		return v != null ? v : find(app.top().getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search in child order for a shown TextView whose text equals the given one
	 * exactly; returns the first match or null.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}
}
