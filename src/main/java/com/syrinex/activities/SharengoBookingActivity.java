/*
 * Shows the booking web site in a WebView and drives it with injected JavaScript, using car data
 * passed in the starting intent. The action counter marks the step. The first finished page load
 * picks the city and then the car, and the next load checks the login and tags a Localytics event.
 * Later loads do nothing. Values are escaped before they are placed in script text, and Home or
 * the back-to-map item resets the counter to zero.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrinex.R;
import com.syrinex.constans.StaticVar;
import com.syrinex.utils.ActionBarUtils;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SharengoBookingActivity extends Activity {
	private String lat;
	private String lon; 
	private String level;
	private String plate;
	private String intLevel;
	private String extLevel;
	/**
	 * Step counter that onPageFinished reads and advances: 0 means the city and car are still to
	 * be selected, 2 means the login check is next, and 3 or more means no further step.
	 */
	private int action  = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharengo_booking);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// Lets the WebView store the site's cookies, so a session started through login lasts
		// across page loads.
		CookieManager.getInstance().setAcceptCookie(true);
		
		WebView myWebView = (WebView) findViewById(R.id.web_view_sharengo);
		myWebView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// All six extras must be present: getExtras() must not be null, and convertLevel calls
		// equals on both level strings.
		lat	=getIntent().getExtras().getString("lat");
		lon	=getIntent().getExtras().getString("lon");
		level	=getIntent().getExtras().getString("level");
		plate	=getIntent().getExtras().getString("plate"); 
		intLevel	=convertLevel(getIntent().getExtras().getString("intLevel"));
		extLevel	=convertLevel(getIntent().getExtras().getString("extLevel"));
		
		myWebView.setWebViewClient(new WebViewClient(){

			@Override
            public void onPageFinished(WebView view, String url) {
				// the first load selects the city and then the car, later loads check the login
				switch (action) {
				// Case 0 has no break, so the first load runs both selectCity and selectCar and
				// leaves action at 2. Case 2 then moves it to 3, which no case matches.
				case 0: selectCity(view);		action++;
				case 1: selectCar(view);		action++;break;
				case 2: checkLogin(view);		action++;
				}
				Log.d("sharengoBooking","pageLoaded");
            }
		
		});  
		myWebView.loadUrl("https://mobile.sharengo.it");

	}
	private void selectCity(WebView view){
		String city="Milano";
		if(StaticVar.SELECTED_CITY==400)
			city="Firenze";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.evaluateJavascript(
				    "(function() {changecurrcity('"+city+"');})();",
				    new ValueCallback<String>() {
				        @Override
				        public void onReceiveValue(String s) {
				        }
				    });
		} else {
			view.loadUrl("javascript:changecurrcity('"+city+"');");
		}
	}

	private void selectCar(WebView view){
		// Shadows the fields with escaped copies, so each value can sit between single quotes in
		// the script without closing them.
		String plate = escapeJs(this.plate);
		String lat = escapeJs(this.lat);
		String lon = escapeJs(this.lon);
		String level = escapeJs(this.level);
		String intLevel = escapeJs(this.intLevel);
		String extLevel = escapeJs(this.extLevel);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// INDEX becomes the position in the page's obj.data list whose plate equals ours, and
			// stays 0 when no entry matches.
			view.evaluateJavascript("(function() {"
					+"var INDEX=0; for(var j=0; j<(obj.data.length);j++){if(obj.data[j].plate=='"+plate+"'){INDEX=j; break;}}"
					+"setMarker('"+lat+"','"+lon+"','');"
					+"changeCI('"+level+"','"+plate+"','"+intLevel+"','"+extLevel+"','"+lat+"','"+lon+"',INDEX);"
					+"})();",
				    new ValueCallback<String>() {
				        @Override
				        public void onReceiveValue(String s) {
				        }
				    });
		} else {
			view.loadUrl("javascript:var INDEX=0; for(var j=0; j<(obj.data.length);j++){if(obj.data[j].plate=='"+plate+"'){INDEX=j; break;}}"
					+"setMarker('"+lat+"','"+lon+"','');"
					+"changeCI('"+level+"','"+plate+"','"+intLevel+"','"+extLevel+"','"+lat+"','"+lon+"',INDEX);");
		}
	}

	private void checkLogin(WebView view){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The page counts as logged out when its visible text holds that message; login() is
			// then called and 'doLogin' returned.
			view.evaluateJavascript("(function() {"
					+"if(document.body.innerText.indexOf('Non hai effettuato il login')!=-1)"
					+"{login(); return 'doLogin'; "
					+"}else{ return 'loggedIn'}"
					+"})();",
				    new ValueCallback<String>() {
				        @Override
				        public void onReceiveValue(String s) {
				        	Map<String, String> values = new HashMap<>();
							values.put("Provider", "Sharengo");

							// evaluateJavascript hands back the result JSON-encoded, with quotes
				        	if("\"loggedIn\"".equals(s) || "loggedIn".equals(s))
								Localytics.tagEvent ("Booking Completed", values);
							else
								Localytics.tagEvent ("Login Opened", values);

				        }
				    });
		} else {
			// Below KitKat the script cannot return a value, so the page reports back through the
			// bridge named android, which calls onData.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				view.addJavascriptInterface(this, "android");
			view.loadUrl("javascript:if(document.body.innerText.indexOf('Non hai effettuato il login')!=-1){login();}else{android.onData('loggedIn');}");
		}
	}

	@JavascriptInterface
	public void onData(String s){
		// Only "loggedIn" is handled, and the logged-out branch never calls the bridge, so this
		// path tags no Login Opened event.
		if(s.equals("loggedIn")){
			Map<String, String> values = new HashMap<>();
			values.put("Provider", "Sharengo");
			Localytics.tagEvent ("Booking Completed", values);
		}
	}

	private static String escapeJs(String value){
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '.' || c == '-' || c == '_' || c == ',')
				sb.append(c);
			else
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private String convertLevel(String level){
		// "GOOD" maps to clean, "BAD" maps to dirty, and any other value maps to average.
		return level.equals("GOOD") ? "clean" : (level.equals("BAD") ? "dirty" : "average");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_backToMap:
			action=0;
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			action=0;
			this.onBackPressed();
			break;
		case R.id.action_backToMap:
			action=0;
			finish();
			break;
		}
		return false;
	}
	
}
