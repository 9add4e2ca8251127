package com.syrinex.booking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.syrinex.AppDriver;
import com.syrinex.R;
import com.syrinex.activities.BookingActivity;
import com.syrinex.activities.BookingLoginActivity;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.helpersJSON.Points;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ScratchBookTest {
	static final String ENJOY = "{\"providerID\":210,\"geoLat\":45.4651,\"geoLng\":9.1915,\"address\":\"Via S R 10\",\"plates\":\"EN210AA\",\"fuel\":70,\"model\":\"Fiat 500\",\"seats\":\"4\",\"virtualRentalID\":\"7001\",\"virtualRentalTypeID\":\"1\",\"carCategoryID\":\"21\",\"carCategoryTypeID\":\"1\"}";
	static final String TWIST = "{\"providerID\":400,\"geoLat\":45.4645,\"geoLng\":9.195,\"plates\":\"TW401AA\",\"fuel\":77,\"model\":\"up\",\"seats\":\"4\"}";
	static final String C2G = "{\"providerID\":100,\"geoLat\":45.4655,\"geoLng\":9.1885,\"address\":\"Via Orefici 2\",\"plates\":\"GE101AB\",\"fuel\":82,\"interior\":\"GOOD\",\"exterior\":\"GOOD\",\"model\":\"smart\",\"seats\":\"2\",\"vin\":\"WME4513341K000101\"}";

	AppDriver d;

	Intent booking(String json) {
		Points p = new Gson().fromJson(json, Points.class);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class);
		i.putExtra("marker", new InfoMarker(R.drawable.marker_car2go, new LatLng(p.getGeoLat(), p.getGeoLng()), "x", p.getProviderID()));
		i.putExtra("point", p);
		return i;
	}

	void login(String user, String pw) {
		Dialog dl = ShadowDialog.getLatestDialog();
		((EditText) dl.findViewById(R.id.text_login)).setText(user);
		((EditText) dl.findViewById(R.id.text_password)).setText(pw);
		d.tap("button_login");
	}

	void log(String s) {
		System.out.println("SCR " + s + " | top=" + d.top().getClass().getSimpleName() + " toast=" + ShadowToast.getTextOfLatestToast() + " texts=" + d.texts());
	}

	@Test
	public void enjoy() {
		d = new AppDriver();
		d.start(booking(ENJOY));
		d.tap("button_confirm_booking");
		d.run(500);
		log("after tap1");
		login("mario.rossi@example.com", "wrong");
		d.run(3000);
		log("wrong pw");
		login("mario.rossi@example.com", "enjoy123");
		d.run(3000);
		log("right pw");
		d.tap("button_confirm_booking");
		d.runUntil(BookingLoginActivity.class, 8000);
		log("after book");
		d.tap("button_cancel_booking");
		d.run(3000);
		log("after cancel");
	}

	@Test
	public void twist() {
		d = new AppDriver();
		d.start(booking(TWIST));
		d.tap("button_confirm_booking");
		d.run(500);
		login("mario", "bad");
		d.run(1000);
		log("wrong pw");
		login("mario", "twist123");
		d.run(2000);
		log("right pw");
		d.tap("button_confirm_booking");
		d.runUntil(BookingLoginActivity.class, 8000);
		log("after book");
		d.tap("button_cancel_booking");
		d.run(2000);
		log("after cancel");
	}

	@Test
	public void car2go() throws Exception {
		d = new AppDriver();
		d.start(booking(C2G));
		d.tap("button_confirm_booking");
		d.run(3000);
		Dialog dl = ShadowDialog.getLatestDialog();
		WebView wv = find((ViewGroup) dl.getWindow().getDecorView());
		String url = shadowOf(wv).getLastLoadedUrl();
		log("url " + url);
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.car2go.com/api/authorize").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(("oauth_token=" + android.net.Uri.parse(url).getQueryParameter("oauth_token") + "&username=mario&password=car2go123").getBytes());
		String cb = c.getHeaderField("Location");
		log("cb " + c.getResponseCode() + " " + cb);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, cb);
		d.run(2000);
		log("after login");
		d.tap("button_confirm_booking");
		d.runUntil(BookingLoginActivity.class, 8000);
		log("after book");
		d.tap("button_cancel_booking");
		d.run(2000);
		log("after cancel");
	}

	static WebView find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof WebView) return (WebView) v;
			if (v instanceof ViewGroup) {
				WebView w = find((ViewGroup) v);
				if (w != null) return w;
			}
		}
		return null;
	}
}
