/*
 * Signs a user in by posting a JSON login body built by CreateZegoJSON and, on a successful
 * status, hands the account to a Zego object and turns the login button into a logout button.
 * gotoLogin must run first, because it sets mActivity and loginButton, which the callbacks use.
 * The inner JsonConnect posts off the UI thread, toggles an optional progress bar and reports back
 * through the two JsonResponseHandler methods this class implements. mLogin and mPassword carry
 * the typed credentials from loginToApp to requestCompleted.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Zego.Zego;
import com.syrinex.accounts.Zego.ZegoData;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZegoConnect implements JsonResponseHandler {

	private Activity mActivity;
	public AlertDialog mDialog;
	/**
	 * Kept between loginToApp and requestCompleted because only the reply's status and user id are
	 * read.
	 */
	private String mPassword;
	private String mLogin;
	private View loginButton;

	public ZegoConnect() {
	}

	public void gotoLogin(final Activity activity, View loginButton, final ProgressBar progress) {

		mActivity = activity;
		this.loginButton = loginButton;

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
		View layout = mActivity.getLayoutInflater().inflate(R.layout.activity_login, null);
		Button button = (Button) layout.findViewById(R.id.button_login);
		final EditText loginText = (EditText) layout.findViewById(R.id.text_login);
		final EditText passwordText = (EditText) layout.findViewById(R.id.text_password);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String login = loginText.getText().toString();
				String password = passwordText.getText().toString();
				if (login.isEmpty() || password.isEmpty()) {
					Toast.makeText(mActivity, R.string.feedback_all_fields_required, Toast.LENGTH_SHORT).show();
				} else {
					loginToApp(login, password, progress);
				}
			}
		});

		alertDialog.setView(layout);

		mDialog = alertDialog.create();

		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		mDialog.show();

		// The button passed in is made clickable again once the dialog shows.
		loginButton.setClickable(true);
	}

	/**
	 * Needs mActivity from gotoLogin, since the callbacks show toasts and read strings through it.
	 */
	public void loginToApp(String login, String password, ProgressBar progress) {
		mLogin = login;
		mPassword = password;
		new JsonConnect(CreateZegoJSON.getLoginZego(login, password), "https://www.zegoapp.com/zego/login", this, progress).execute();
	}

	public boolean isUserLogin(Context context) {

		Zego zego = Zego.loadMe(context);

		// A null from loadMe counts as not logged in.
		return zego != null && zego.isUserLogin();
	}

	@Override
	public void requestEndedWithError(int errorCode, String errorMessage) {
		Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	public void requestCompleted(JSONObject response) {

		// The reply is serialized back to text and parsed by Gson; getStatus alone decides success
		// or failure.
		ZegoData data = new Gson().fromJson(response.toString(), ZegoData.class);

		if (data.getStatus()) {
			Zego zego = new Zego();
			zego.setLogin(mLogin);
			zego.setPassword(mPassword);
			zego.setUserID(data.getUserID());
			zego.setUserLogin(true);
			zego.saveMe(mActivity);

			if (mDialog != null) {
				mDialog.dismiss();
			}

			// Only a Button has its text switched; setTag(true) stores Boolean.TRUE on the view.
			if (loginButton instanceof Button) {
				loginButton.setClickable(true);
				((Button) loginButton).setText(mActivity.getString(R.string.logout));
				loginButton.setTag(true);
			}
		} else {
			Toast.makeText(mActivity, data.getStatusMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private class JsonConnect extends AsyncTask<Void, Void, String> {

		private JSONObject json;
		private String url;
		private JsonResponseHandler handler;
		private ProgressBar mProgress;
		/**
		 * HTTP status of the reply; it stays 0 after an IOException and is reported only when the
		 * body is not JSON.
		 */
		private int status;

		public JsonConnect(JSONObject json, String url, JsonResponseHandler handler, ProgressBar progress) {
			this.json = json;
			this.url = url;
			this.handler = handler;
			this.mProgress = progress;
		}

		@Override
		protected void onPreExecute() {
			if (mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			try {
				httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				status = response.getStatusLine().getStatusCode();
				return EntityUtils.toString(response.getEntity());
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			// Null means the post threw an IOException, so the error code is 0.
			if (result == null) {
				handler.requestEndedWithError(0, mActivity.getString(R.string.internet_error));
				return;
			}
			try {
				handler.requestCompleted(new JSONObject(result));
			} catch (JSONException e) {
				// Example: a status of 500 with an HTML body gives requestEndedWithError(500,
				// server_uknown_error).
				handler.requestEndedWithError(status, mActivity.getString(R.string.server_uknown_error));
			}
		}
	}
}
