/*
 * Runs a car2go login inside a dialog. The constructor fetches the login URL in the background,
 * then opens gotoLogin on the UI thread. gotoLogin shows a WebView, and once a loaded URL carries
 * both oauth_token and oauth_verifier, the verifier is stored and GetCar2goToken exchanges it. A
 * successful exchange closes the dialog, shows a toast and restarts the activity. loginurl,
 * verifier and mAlertDialog are shared between the tasks and callbacks, so this order of steps is
 * required.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrinex.R;

public class Car2GoLogin {

	private Activity activity;
	private Car2GoNetwork network;
	private AlertDialog mAlertDialog;
	private View mLoginButton;
	
	/**
	 * These stay empty until the background task or the WebView callback fills them.
	 */
	private String loginurl = "";
	private String verifier = "";

	// Start the connection to car2go by getting its URL
	public Car2GoLogin (Activity activity, View mLoginButton) {
		this.activity = activity;
		this.mLoginButton = mLoginButton;
		network = new Car2GoNetwork(activity);
		new GetCar2goLoginUrl().execute();
	}

	/**
	 * Call car2go web page 
	 */
	public void gotoLogin(final Activity activity)
	{
		this.activity = activity;
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		LinearLayout wrapper = new LinearLayout(activity);
		WebView webView = new WebView(activity);
		// This EditText stays hidden. It lets the dialog treat its content as text input, so the
		// soft keyboard can appear for the page's fields.
		EditText keyboardHack = new EditText(activity);

		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(keyboardHack, InputMethodManager.SHOW_IMPLICIT);
		keyboardHack.setVisibility(View.GONE);

		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wrapper.addView(keyboardHack, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				activity.setProgress(progress * 1000);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, ":( " + description, Toast.LENGTH_LONG).show();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String token = uri.getQueryParameter("oauth_token");
				String verifier = uri.getQueryParameter("oauth_verifier");

				// Both parameters must be present and non-empty. A URL such as
				// ...?oauth_token=x&oauth_verifier=y starts the exchange, and one missing either
				// parameter just loads.
				if (token != null && token.length() > 0 && verifier != null && verifier.length() > 0) {
					Car2GoLogin.this.verifier = verifier;

					// The token exchange runs in the background; its onPostExecute ends the login.
					new GetCar2goToken().execute();
				}
				// Returning false lets the WebView load every URL itself, including the callback
				// URL.
				return false;
			}
		});
		webView.loadUrl(loginurl);

		alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.setView(wrapper);
		// The dialog cannot be cancelled by back or outside taps, so it closes only through Exit
		// or a successful exchange.
		alert.setCancelable(false);
		mAlertDialog = alert.create();
		mAlertDialog.show();
		// Enable the button again if necessary
		if (mLoginButton != null) {
			mLoginButton.setClickable(true);
		}
	}
	
	class GetCar2goLoginUrl extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the UI thread. gotoLogin reads the value only after onPostExecute.
			loginurl = network.getLoginUrl();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// This runs on the UI thread, which creating the dialog and WebView needs.
			gotoLogin(activity);
		}
	}
	
	class GetCar2goToken extends AsyncTask<Boolean, Boolean, Boolean> {
		/**
		 * The task reads the verifier field, which shouldOverrideUrlLoading sets just before
		 * starting it.
		 */
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Receive a token using car2go network
			return network.retrieveToken(verifier);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// The dialog is closed and the activity restarted only when the exchange succeeded.
			if (success) {

				mAlertDialog.dismiss();

				Toast.makeText(Car2GoLogin.this.activity, Car2GoLogin.this.activity.getString(R.string.login_success_car2go), Toast.LENGTH_LONG).show();
				
				// Refresh activity once returning
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// recreate() is available from API level 11
					Car2GoLogin.this.activity.recreate();
				} else {
					// On older platforms the activity is restarted by relaunching its own intent
					// with loginSuccess set to true and then finishing this instance.
					Car2GoLogin.this.activity.startActivity(Car2GoLogin.this.activity.getIntent().putExtra("loginSuccess", true));
					Car2GoLogin.this.activity.finish();
				}
			}
		}
	}
}
