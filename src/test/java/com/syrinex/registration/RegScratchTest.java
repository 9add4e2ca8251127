package com.syrinex.registration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinex.AppDriver;
import com.syrinex.activities.*;
import com.syrinex.activities.fragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegScratchTest {
	AppDriver app;
	void p(String s) { System.out.println("SCR " + s); }
	View in(Class<? extends Fragment> c, String id) {
		for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return f.getView().findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "com.syrinex"));
		throw new IllegalArgumentException(id);
	}
	void type(Class<? extends Fragment> c, String id, String t) { ((TextView) in(c, id)).setText(t); }
	void show() { app.run(300); p(app.top().getClass().getSimpleName() + " :: " + app.texts()); p("toast " + ShadowToast.getTextOfLatestToast()); }

	@Test public void wizard() {
		app = new AppDriver();

		app.start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
		app.run(4000);
		show();
		app.tap("welcome_next");
		app.run(4000);
		show();
		Class<CredentialFragment> C = CredentialFragment.class;
		String u = "user" + System.currentTimeMillis() % 100000;
		type(C, "syrinex_registration_username", u);
		type(C, "syrinex_registration_email", u + "@example.com");
		type(C, "syrinex_registration_password", "secret1");
		type(C, "syrinex_registration_confirm", "secret1");
		type(C, "syrinex_registration_pin", "1234");
		View terms = in(C, "syrinex_registration_terms_list");
		for (int i = 0; i < ((android.view.ViewGroup) terms).getChildCount(); i++)
			((android.widget.CheckBox) ((android.view.ViewGroup) terms).getChildAt(i).findViewById(com.syrinex.R.id.term_check)).setChecked(true);
		p("next enabled " + in(C, "welcome_next").isEnabled());
		in(C, "welcome_next").performClick();
		app.run(4000);
		show();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) { ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); app.run(500); }
		Class<DetailsFragment> D = DetailsFragment.class;
		type(D, "syrinex_registration_firstname", "Luca");
		type(D, "syrinex_registration_surname", "Bianchi");
		in(D, "syrinex_registration_birthdate").performClick();
		app.run(500);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(1990, 2, 14);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(300);
		p("birth " + ((TextView) in(D, "syrinex_registration_birthdate")).getText());
		in(D, "syrinex_registration_birthplace").performClick();
		app.run(500);
		AlertDialog cp = (AlertDialog) ShadowDialog.getLatestDialog();
		p("city dialog " + cp);
		shadowOf(cp).clickOnItem(0);
		app.run(300);
		p("birthplace " + ((TextView) in(D, "syrinex_registration_birthplace")).getText());
		type(D, "syrinex_registration_nationalid", "BNCLCU90C14F205X");
		type(D, "syrinex_registration_mobile_national_prefix", "333");
		type(D, "syrinex_registration_mobile", "1234567");
		in(D, "syrinex_registration_homecity").performClick();
		app.run(500);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		type(D, "syrinex_registration_homeaddress", "Via Roma");
		type(D, "syrinex_registration_homenumber", "1");
		type(D, "syrinex_registration_postalcode", "20100");
		p("details next enabled " + in(D, "welcome_next").isEnabled());
		in(D, "welcome_next").performClick();
		app.run(4000);
		show();
		Class<LicenceFragment> L = LicenceFragment.class;
		type(L, "syrinex_registration_licence_number", "MI999");
		type(L, "syrinex_registration_licence_city", "Milano");
		type(L, "syrinex_registration_licence_name", "Luca Bianchi");
		in(L, "syrinex_registration_licence_issue_date").performClick();
		app.run(500);
		dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2010, 0, 5);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		in(L, "syrinex_registration_licence_expiry_date").performClick();
		app.run(500);
		dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2035, 0, 5);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(300);
		p("licence next enabled " + in(L, "welcome_next").isEnabled() + " auth " + ((Spinner) in(L, "syrinex_registration_licence_authority")).getSelectedItem());
		in(L, "welcome_next").performClick();
		app.run(4000);
		show();
		Class<TermsFragment> T = TermsFragment.class;
		android.view.ViewGroup list = (android.view.ViewGroup) in(T, "service_list");
		p("terms rows " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).findViewById(com.syrinex.R.id.checkbox).performClick();
			app.run(500);
			AlertDialog td = (AlertDialog) ShadowDialog.getLatestDialog();
			android.view.ViewGroup tl = (android.view.ViewGroup) td.findViewById(com.syrinex.R.id.dialog_term_list);
			for (int j = 0; j < tl.getChildCount(); j++) ((android.widget.CheckBox) tl.getChildAt(j).findViewById(com.syrinex.R.id.term_check)).setChecked(true);
			td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.run(300);
		}
		in(T, "welcome_next").performClick();
		app.run(4000);
		show();
		Class<CompletedFragment> F = CompletedFragment.class;
		p("friend enabled " + in(F, "friend_code").isEnabled());
		in(F, "welcome_next").performClick();
		app.run(4000);
		p("top " + app.top().getClass().getSimpleName() + " finishing " + app.top().isFinishing());
		app.start(new Intent(RuntimeEnvironment.getApplication(), ServicesActivity.class));
		app.run(5000);
		show();
	}

	static View byText(View v, String t) {
		if (v instanceof TextView && t.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View r = byText(((android.view.ViewGroup) v).getChildAt(i), t);
			if (r != null) return r;
		}
		return null;
	}
	void click(String t) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? byText(d.getWindow().getDecorView(), t) : null;
		if (v == null) v = byText(app.top().getWindow().getDecorView(), t);
		p("click " + t + " -> " + v);
		v.performClick();
	}
	@Test public void account() {
		app = new AppDriver();
		app.start(new Intent(RuntimeEnvironment.getApplication(), ServicesActivity.class));
		app.run(3000);
		show();
		((TextView) app.top().findViewById(com.syrinex.R.id.username)).setText("mario.rossi@example.com");
		((TextView) app.top().findViewById(com.syrinex.R.id.password)).setText("wrong");
		click("Login");
		app.run(3000);
		show();
		click("OK");
		((TextView) app.top().findViewById(com.syrinex.R.id.password)).setText("Syrinex1");
		click("Login");
		app.run(4000);
		show();
		click("Personal details");
	}
}
