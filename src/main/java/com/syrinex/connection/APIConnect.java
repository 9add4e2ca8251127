/*
 * Sends a JSON string by HTTP POST as a form field named "json" and returns the response body as
 * text. The static Connect blocks on JsonConnect until it finishes. ConnectNew instead starts
 * JsonConnectNew and returns at once, and the task later calls processFinish on this instance to
 * store the data. success only shows that processFinish has run, so getData and isSuccess mean
 * something only after the task's onPostExecute on the UI thread.
 */
package com.syrinex.connection;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class APIConnect implements AsyncSimpleResponse {
	private String data;
	private boolean success;
	
	public APIConnect() {
		
	}
	
	// Type = 0 -> posts the JSON on a background thread and waits for the response
	// Type = 1 -> returns an empty string; any other type returns null
	public static String Connect(String URL, String JSON, int type) {
		try {
			String res;
			if (type == 0) {
				// get() blocks the calling thread until doInBackground returns. If the request
				// fails, the result is null.
				res = new JsonConnect(JSON, URL).execute().get();
			} else if (type == 1) {
				res = "";
			} else {
				res = null;
			}
			return res;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// This line is reached only when the wait is interrupted or the task threw.
		return null;
	}
	
	public void ConnectNew(String URL, String JSON, ProgressBar pBar) {
		// The task gets this instance as its listener, so the result arrives later through
		// processFinish and not as a return value.
		new JsonConnectNew(JSON, URL, pBar, this).execute();
	}
	
	@Override
	public void processFinish(Object output) {
		// This is set whenever the task finishes, including when the request failed and output is
		// null.
		success = true;
		this.data = (String) output;
	}
	
	public String getData() {
		return data;
	}
	
	public boolean isSuccess() {
		return success;
	}
		
	// Connects to URL and tries to send and receive with param, using own thread
	public static class JsonConnect extends AsyncTask<Void, Void, String> {		
		private String JSON;
		private String URL;
		
		public JsonConnect(String JSON, String URL) {
			this.JSON = JSON;
			this.URL = URL;
		}
		
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(Void... voids) {
			return (postData());
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
		
		/**
		 * Returns the body decoded by EntityUtils, or null on a protocol or I/O error. Nothing is
		 * retried.
		 */
		public String postData() {
		    // Create a new HttpClient and Post Header
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(URL);
		    try {
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        // The form encoding URL-escapes the JSON, so {"a":1} is sent as
		        // json=%7B%22a%22%3A1%7D.
		        nameValuePairs.add(new BasicNameValuePair("json", JSON));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        // Execute HTTP Post Request
		        HttpResponse response = httpclient.execute(httppost);
		        return EntityUtils.toString(response.getEntity());
		    } catch (ClientProtocolException e) {
		        
		    } catch (IOException e) {

		    }
			return null;
		}
	}
	
	// Posts the JSON in the background and hands the result to the listener
	public static class JsonConnectNew extends AsyncTask<Void, Void, String> {		
		private String JSON;
		private String URL;
		private ProgressBar progress;
		private AsyncResponse response;
		
		public JsonConnectNew(String JSON, String URL, ProgressBar progress, AsyncResponse response) {
			this.JSON = JSON;
			this.URL = URL;	
			this.progress = progress;
			this.response = response;
		}
		
		@Override
		protected void onPreExecute() {
			// The bar is optional, and a null one is skipped both here and in onPostExecute.
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(Void... voids) {
		    // Create a new HttpClient and Post Header
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(URL);
		    try {
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("json", JSON));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        // Execute HTTP Post Request
		        HttpResponse response = httpclient.execute(httppost);
		        return EntityUtils.toString(response.getEntity());
		    } catch (ClientProtocolException e) {
		        
		    } catch (IOException e) {

		    }
		    return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The bar is hidden before the listener runs. The listener must also be an
			// AsyncSimpleResponse, as APIConnect is, or the cast fails.
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			
			((AsyncSimpleResponse) response).processFinish(result);
			super.onPostExecute(result);
		}
	}
}
