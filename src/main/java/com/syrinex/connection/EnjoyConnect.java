/*
 * Handles the Enjoy login. A dialog collects the credentials, loginToApp hashes the password and
 * posts a JSON login request, and processFinish, called back by the nested JsonConnect, parses the
 * reply and saves the account. Fields carry the state between these steps. loginToApp sets
 * mActivity, mLogin and mPassword before the request starts, and processFinish reads them when the
 * answer arrives. mDialog and loginButton exist only when gotoLogin opened the dialog. JsonConnect
 * shows an optional progress bar during the request and hands the body, or null on a network
 * failure, to its delegate on the UI thread.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Enjoy.Enjoy;
import com.syrinex.accounts.Enjoy.EnjoyData;
import com.syrinex.accounts.Enjoy.EnjoyStatus;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EnjoyConnect implements AsyncSimpleResponse {

	private Activity mActivity;
	/**
	 * Null unless gotoLogin ran, as in a relogin started from elsewhere; processFinish dismisses
	 * it only when it is set.
	 */
	public AlertDialog mDialog;
	private String mPassword;
	private String mLogin;
	/**
	 * The view that opened the dialog. After a successful login, if it is a Button, its text
	 * becomes logout and its tag becomes true.
	 */
	private View loginButton;
	public boolean loginSuccess;
	 
	public EnjoyConnect(){
		
		loginSuccess = false;
	}
	
	/**
	 * Starts the POST without waiting for it. The delegate, which must also be an
	 * AsyncSimpleResponse, receives the body later. progress may be null.
	 */
	public static void Connect(String url, String JSON, AsyncResponse delegate, ProgressBar progress) {
		new JsonConnect(JSON, url, delegate,progress).execute();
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
				if(login.isEmpty()  || password.isEmpty()){
					Toast.makeText(mActivity, R.string.feedback_all_fields_required, Toast.LENGTH_SHORT).show();
				}else{
					//Login to Enjoy
					loginToApp(activity, login, password, false, progress);
				}
			}
		});
		
		alertDialog.setView(layout);

		mDialog = alertDialog.create();

		mDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		mDialog.show();		
							
		// The button is made clickable again as soon as the dialog is up, whether or not a login
		// follows.
		loginButton.setClickable(true);
	

	}
	
	
	/**
	 * isRelogin tells whether password is already the stored hash. A first login hashes the typed
	 * text, while a relogin sends the stored value unchanged, so the server gets the same form
	 * both times.
	 */
	public void loginToApp(Activity activity, String login, String password, boolean isRelogin, ProgressBar mProgress) {
		mActivity = activity;
		
		// A relogin reuses the stored password, which is already hashed
		if(!isRelogin){
			MessageDigest md;
			// If either exception occurs, the password is sent as typed, without hashing.
			try {
				byte[] bytesOfMessage = password.getBytes("UTF-8");
		
				md = MessageDigest.getInstance("MD5");
				byte[] theDigest = md.digest(bytesOfMessage);
				// MD5 yields 16 bytes, which Base64 writes as 24 characters ending in ==.
				// Base64.DEFAULT also appends a line break, and trim removes it so that the sent
				// and stored hash is exactly 24 characters.
				password =  Base64.encodeToString(theDigest,Base64.DEFAULT).trim();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}		

		// processFinish receives only the response body, so the credentials are kept here to be
		// saved with the account.
		mLogin = login;
		mPassword = password;
		

				
			Connect(
					"https://enjoy.mycarfleet.it/enjoy/enifoservices/UserJsonPort",
					CreateEnjoyJSON.getLoginEnjoy(login, password), this, mProgress);

	}

	public boolean bookACar() {

		return false;
	}

	public boolean isUserLogin(Context context) {

		Enjoy enjoy = Enjoy.loadMe(context);

		if (enjoy != null && enjoy.isUserLogin()) {
			return true;
		} else
			return false;
	}

	public boolean cancelBooking(String bookingID, String ticketID) {
		
		return true;
	}

	public static class JsonConnect extends AsyncTask<Void, Void, String> {

		private String JSON;
		private String URL;
		private AsyncResponse delegate;
		
		private ProgressBar mProgress;
		
		public JsonConnect() {
		}

		public JsonConnect(String JSON, String url, AsyncResponse delegate, ProgressBar progress) {
			this.JSON = JSON;
			this.URL = url;
			this.delegate = delegate;
			this.mProgress = progress;
		}

		/**
		 * Runs on the UI thread before the request. The progress bar is optional, hence the null
		 * checks here and in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			
			if(mProgress!=null){		
				mProgress.setVisibility(View.VISIBLE);
			}
		
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return this.postData();
		}

		/**
		 * Posts the JSON as a UTF-8 body with JSON headers and returns the response entity as a
		 * string. Any protocol or I/O error returns null.
		 */
		public String postData() {
			// Create a new HttpClient and Post Header
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);

			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			try {
				StringEntity se = new StringEntity(JSON, "UTF-8");
				// sets the JSON as the request body
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);

				return EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}
			return null;
		}

		/**
		 * Hides the progress bar first, then passes the body to the delegate. The cast fails
		 * unless the delegate implements AsyncSimpleResponse.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			if(mProgress!=null){				
				mProgress.setVisibility(View.GONE);
			}	
			
			((AsyncSimpleResponse) delegate).processFinish(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. Three cases end in a toast: a null body is shown
	 * as an internet error, an empty or unparsable body as a server error, and a status code
	 * without 200 as the server's own message.
	 */
	@Override
	public void processFinish(Object output) {
				
		String mOutputString = (String) output;
		
		if (mOutputString != null) {

			Gson gson = new Gson();
			EnjoyData mData = null;

			try {
				mData = gson.fromJson(mOutputString,EnjoyData.class);
				// An empty body parses to null and is a server error like one that is no JSON
				if (mData == null) throw new JsonSyntaxException("empty response");
				EnjoyStatus enjoyStatus = mData.getReturnData();

				// The status code is a string, and any value containing 200 counts as success.
				if (enjoyStatus.getStatusCode().contains("200")) {

					Enjoy mEnjoyAccount = enjoyStatus.getUserData();

					mEnjoyAccount.setTickedId(enjoyStatus.getTicketID());
					mEnjoyAccount.setUserLogin(true);
					mEnjoyAccount.setLogin(mLogin);
					mEnjoyAccount.setPassword(mPassword);
					
					// mActivity comes from loginToApp, which always runs before this callback, so
					// saveMe has a context.
					mEnjoyAccount.saveMe(mActivity);
					
					if(mDialog!=null){
						mDialog.dismiss();
					}					
					
					// Only a Button passed to gotoLogin is switched to logout. A relogin started
					// from elsewhere has none.
					if (loginButton != null) {
						if (loginButton instanceof Button) {
							loginButton.setClickable(true);
							((Button) loginButton).setText(mActivity.getString(R.string.logout));
							loginButton.setTag(true);
						}
					}
					
				} else {
					Toast.makeText(mActivity, enjoyStatus.getStatusMessage(), Toast.LENGTH_LONG).show();
				}

			} catch (JsonSyntaxException e) {
				Toast.makeText(mActivity, R.string.server_uknown_error, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

		} else {
			Toast.makeText(mActivity, R.string.internet_error,
					Toast.LENGTH_LONG).show();
		}		
		
		loginSuccess = true;

	}
}
