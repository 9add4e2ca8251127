/*
 * Signs a user in to the Roma account service and posts JSON to HTTP endpoints in the background.
 * gotoLogin shows a login dialog whose button calls loginToApp. loginToApp sends the login request
 * through JsonConnect and, on a 200 status, fills in and saves the returned Roma account, then
 * closes the dialog kept in mDialog. isUserLogin reads the saved account back.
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
import com.syrinex.accounts.Roma.Roma;
import com.syrinex.accounts.Roma.RomaData;
import com.syrinex.accounts.Roma.RomaStatus;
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

public class RomaConnect {

	private Activity mActivity;
	public AlertDialog mDialog;
	
	/**
	 * Starts JsonConnect and waits on get() for its result, so the calling thread blocks until the
	 * post finishes; an interruption or a failure inside the task yields null.
	 */
	public static String Connect(String url,String JSON)
	{
		try {
			return new JsonConnect(JSON,url).execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean bookACar(){
		return false;
	}
	
	/**
	 * The dialog is kept in mDialog so loginToApp can dismiss it after a successful sign-in.
	 */
	public void gotoLogin(final Activity activity){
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
				// Both fields must be non-empty; otherwise a toast asks for all fields and no
				// request is sent.
				if(login.isEmpty() || password.isEmpty()){
					Toast.makeText(mActivity, R.string.feedback_all_fields_required, Toast.LENGTH_SHORT).show();
				}else{
					loginToApp(activity, login, password);
				}
			}
		});
		alertDialog.setView(layout);
		mDialog = alertDialog.create();
		// Set before show so the keyboard opens together with the dialog.
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
		mDialog.show();
	}
	
	public void loginToApp(final Activity activity, final String login, final String password){
		// The request runs in the background; its answer is handled here on the UI thread.
		new JsonConnect(CreateEnjoyJSON.getLoginEnjoy(login, password), "https://www.icsprenoto.it/roma/icsfoservices/UserJsonPort"){
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				if(result != null){
					Gson gson = new Gson();
					RomaData data = null;
					try {
						data = gson.fromJson(result, RomaData.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// A body that is empty or no JSON is a server error
					if(data == null){
						Toast.makeText(activity, R.string.server_uknown_error, Toast.LENGTH_LONG).show();
						return;
					}
					RomaStatus status = data.getReturnData();
					// A status code without "200" shows the server's own message and leaves the
					// dialog open, so the user can try again.
					if(!status.getStatusCode().contains("200")){
						Toast.makeText(activity, status.getStatusMessage(), Toast.LENGTH_LONG).show();
					}else{
						// The ticket ID, the logged-in flag and the typed credentials are copied
						// into the account before saveMe, so the saved account holds them along
						// with the returned user data.
						Roma account = status.getUserData();
						account.setTickedId(status.getTicketID());
						account.setUserLogin(true);
						account.setLogin(login);
						account.setPassword(password);
						account.saveMe(activity);
						// mDialog stays null when loginToApp is called without gotoLogin first.
						if(mDialog != null) mDialog.dismiss();
					}
				}else{
					Toast.makeText(activity, R.string.internet_error, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	
	public boolean cancelBooking(String reservationID, String ticketID){
		return true;
	}
	
	public boolean isUserLogin(Context c){
		// True only when a saved account exists and is marked as logged in, as loginToApp marks
		// it.
		Roma roma = Roma.loadMe(c);
		return (roma != null && roma.isUserLogin());
	}
	
	/**
	 * AsyncTask that posts JSON to URL on a background thread and hands the response body, or
	 * null, to onPostExecute on the UI thread; loginToApp overrides onPostExecute to handle the
	 * answer.
	 */
	public static class JsonConnect extends AsyncTask<Void, Void, String>
	{
		private String JSON;
		private String URL;
		
		public JsonConnect(){};
		
		public JsonConnect(String JSON,String URL){
			super();
			this.JSON = JSON;
			this.URL = URL;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return postData();
		}
		
		/**
		 * Sends JSON as a UTF-8 body with JSON Accept and Content-type headers and returns the
		 * whole response body as text. Protocol and I/O failures are swallowed and yield null,
		 * which loginToApp reports as an internet error. HTTP status codes are not checked, so an
		 * error page still comes back as a body.
		 */
		public String postData(){
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			try {
				httppost.setEntity(new StringEntity(JSON, "UTF-8"));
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

}
