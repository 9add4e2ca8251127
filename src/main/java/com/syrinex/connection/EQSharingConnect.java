/*
 * Logs a user into the EQSharing account through a dialog and a JSON POST, and reports the stored
 * login state. gotoLogin inflates the shared login layout and shows it. Its button checks both
 * fields and calls loginToApp, which posts the credentials on an AsyncTask and parses the reply
 * with Gson into EQSharingData on the UI thread. A reply whose status code contains 200 fills in
 * the returned user, saves it and closes the dialog kept in mDialog; any other result ends in a
 * toast. The nested JsonConnect does the HTTP work and yields the response body, or null on a
 * network failure.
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
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.EQSharing.EQSharing;
import com.syrinex.accounts.EQSharing.EQSharingData;
import com.syrinex.accounts.EQSharing.EQSharingStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EQSharingConnect {

	/**
	 * Set by gotoLogin and dismissed by loginToApp after a successful login. It is still null if
	 * loginToApp runs without the dialog having been opened, which is why the dismiss is guarded.
	 */
	public  AlertDialog mDialog;
	private Activity mActivity;
	
	public void gotoLogin(final Activity activity) {
		
		// Kept for the listener's toast; the login call itself uses the activity parameter.
		mActivity = activity;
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
				// Both fields must be non-empty before anything is sent. isEmpty only checks for
				// length 0, so a single space counts as filled.
				if(login.isEmpty()  || password.isEmpty()){
					Toast.makeText(mActivity, R.string.feedback_all_fields_required, Toast.LENGTH_SHORT).show();
				}else{
					//Login to EQSharing
					loginToApp(activity, login, password);
				}
			}
		});
		
		alertDialog.setView(layout);
		
		mDialog = alertDialog.create();
		
		// Asks for the soft keyboard to appear with the dialog, so typing can start at once.
		mDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		mDialog.show();		

	}

	/**
	 * The password is sent and saved exactly as typed; nothing is hashed here. The body comes from
	 * the same CreateEnjoyJSON builder that the other login classes use.
	 */
	public void loginToApp(final Activity activity, final String login, final String password) {

		// The request runs in the background; its answer is handled here on the UI thread.
		new JsonConnect(CreateEnjoyJSON.getLoginEnjoy(login, password), "https://www.mycarfleet.it/bee/icsfoservices/UserJsonPort") {
			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				// Null means postData hit a protocol or I/O error, which ends in the internet
				// error toast below.
				if (response != null) {

					Gson gson = new Gson();
					EQSharingData mData = null;
					try {
						mData = gson.fromJson(response, EQSharingData.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// A body that is empty or no JSON is a server error
					if (mData == null) {
						Toast.makeText(activity, R.string.server_uknown_error, Toast.LENGTH_LONG).show();
						return;
					}
					EQSharingStatus qshareStatus = mData.getReturnData();

					// The code is a string and is tested by substring, so any code that contains
					// 200 counts as success.
					if (qshareStatus.getStatusCode().contains("200")) {

						// The ticket and the typed credentials are set on the returned user before
						// saveMe, so the saved account holds them and isUserLogin finds it marked
						// as logged in.
						EQSharing eqSharingAccount = qshareStatus.getUserData();

						eqSharingAccount.setTickedId(qshareStatus.getTicketID());
						eqSharingAccount.setUserLogin(true);
						eqSharingAccount.setLogin(login);
						eqSharingAccount.setPassword(password);
						eqSharingAccount.saveMe(activity);

						if (mDialog != null) {
							mDialog.dismiss();
						}
					} else {
						Toast.makeText(activity, qshareStatus.getStatusMessage(), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, R.string.internet_error,
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	
	
	/**
	 * Runs the POST synchronously. get() blocks the calling thread until doInBackground returns
	 * the body. It yields null after a network failure, an interrupt or a task exception.
	 */
	public static String Connect(String url, String JSON) {
		String s = null;
		
		try {
			s = new JsonConnect(JSON, url).execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return s;
	}	

	/**
	 * Posts a JSON string to a URL in the background and passes the response body, or null, to
	 * onPostExecute.
	 */
	public static class JsonConnect extends AsyncTask<Void, Void, String> {

		private String JSON;
		private String URL;

		public JsonConnect() {			
		}

		public JsonConnect(String JSON, String url) {
			this.JSON = JSON;
			this.URL = url;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return this.postData();
		}

		/**
		 * Sends the JSON as a UTF-8 body with JSON Accept and Content-type headers, and reads the
		 * whole response entity into a string. A protocol or I/O error returns null instead of an
		 * exception.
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	public boolean bookACar(){		
	
		return false;
	}
	
	/**
	 * True only when a stored account exists and is flagged as logged in; the null check covers
	 * loadMe returning null.
	 */
	public boolean isUserLogin(Context context){
		
		EQSharing eqSharing = EQSharing.loadMe(context);
		
		if(eqSharing!=null && eqSharing.isUserLogin()){
			return true;
		}
		else
			return false;
	}
		
	public boolean cancelBooking(String bookingID, String ticketID){
		
		return true;
	}
	
	
}
