package com.syrinex.connection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.syrinex.accounts.Car2Go.Car2Go;
import com.syrinex.accounts.Car2Go.Car2GoData;
import com.syrinex.helpers.AsyncMultipleResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * car2go API: OAuth 1.0a (PLAINTEXT signature, parameters in the query) and the v2.1 REST calls.
 * The access token is kept in the "Car2go" preferences.
 */
public class Car2GoNetwork {

	private static final String API = "https://www.car2go.com/api/";
	private static final String CONSUMER_KEY = "syrinex";
	private static final String CONSUMER_SECRET = "syrinex-secret";
	private static final String CALLBACK = "https://www.car2go.com/c2g/callback";

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private String mRequestToken;
	private String mRequestTokenSecret;

	public Car2GoNetwork(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences("Car2go", Context.MODE_PRIVATE);
	}

	// Network, off the UI thread: fetches a request token and returns the login page for it
	public String getLoginUrl() {
		Uri reply = form(call(new HttpGet(oauthUrl("reqtoken", "oauth_callback=" + Uri.encode(CALLBACK), null, null))));
		mRequestToken = reply.getQueryParameter("oauth_token");
		mRequestTokenSecret = reply.getQueryParameter("oauth_token_secret");
		if (mRequestToken == null) {
			return null;
		}
		return API + "authorize?oauth_token=" + Uri.encode(mRequestToken);
	}

	// Network, off the UI thread: trades the authorized request token for the access token
	public boolean retrieveToken(String verifier) {
		Uri reply = form(call(new HttpGet(oauthUrl("accesstoken", "oauth_verifier=" + Uri.encode(verifier), mRequestToken, mRequestTokenSecret))));
		String token = reply.getQueryParameter("oauth_token");
		if (token == null || token.isEmpty()) {
			return false;
		}
		mPrefs.edit().putString("accessToken", token)
				.putString("accessTokenSecret", reply.getQueryParameter("oauth_token_secret")).commit();
		return true;
	}

	public boolean isUserLogged() {
		return getAccessToken() != null;
	}

	public String getAccessToken() {
		return mPrefs.getString("accessToken", null);
	}

	public void deAuthorize() {
		mPrefs.edit().remove("accessToken").remove("accessTokenSecret").commit();
	}

	public ArrayList<Car2Go> getAccounts() {
		String reply = Connect(new HttpGet(url("v2.1/accounts", "loc=" + getLoc() + "&format=json")));
		if (reply == null) {
			return null;
		}
		try {
			JSONArray accounts = new JSONObject(reply).getJSONArray("account");
			ArrayList<Car2Go> result = new ArrayList<Car2Go>();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				result.add(new Car2Go(account.getString("accountId"), account.optString("description")));
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean book(String accountId, String vin) {
		Car2GoData data = parse(Connect(new HttpPost(url("v2.1/bookings", "loc=" + getLoc() + "&vin=" + Uri.encode(vin)
				+ "&account=" + Uri.encode(accountId) + "&format=json"))));
		if (data == null || data.getReturnValue().getCode() != 0) {
			return false;
		}
		// The cancel button reads the booking id from here
		mPrefs.edit().putInt("bookingID", data.getBooking()[0].getBookingId()).commit();
		return true;
	}

	public boolean cancelBooking(String bookingId) {
		Car2GoData data = parse(Connect(new HttpDelete(url("v2.1/booking/" + bookingId, "format=json"))));
		return data != null && data.getReturnValue().getCode() == 0;
	}

	private String getLoc() {
		switch (mContext.getSharedPreferences("SyriNex", Context.MODE_PRIVATE).getInt("cityID", 100)) {
		case 200:
			return "roma";
		case 400:
			return "firenze";
		default:
			return "milano";
		}
	}

	private String url(String path, String params) {
		return oauthUrl(path, params, getAccessToken(), mPrefs.getString("accessTokenSecret", null));
	}

	private static String oauthUrl(String path, String params, String token, String tokenSecret) {
		String signature = Uri.encode(CONSUMER_SECRET) + "&" + (tokenSecret == null ? "" : Uri.encode(tokenSecret));
		return API + path + "?" + params + "&oauth_consumer_key=" + CONSUMER_KEY
				+ "&oauth_nonce=" + UUID.randomUUID().toString().replace("-", "")
				+ "&oauth_signature_method=PLAINTEXT&oauth_timestamp=" + System.currentTimeMillis() / 1000
				+ "&oauth_version=1.0" + (token == null ? "" : "&oauth_token=" + Uri.encode(token))
				+ "&oauth_signature=" + Uri.encode(signature);
	}

	// A form-encoded reply (a=1&b=2) as the query of a Uri
	private static Uri form(String reply) {
		return Uri.parse("http://localhost/?" + (reply == null ? "" : reply));
	}

	// Null when there is no reply or no returnValue
	private static Car2GoData parse(String reply) {
		try {
			Car2GoData data = new Gson().fromJson(reply, Car2GoData.class);
			return data != null && data.getReturnValue() != null ? data : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	private static String call(HttpUriRequest request) {
		request.setHeader("Accept", "application/json");
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			return null;
		}
	}

	// Blocks the caller until the reply is read
	private static String Connect(HttpUriRequest request) {
		try {
			return new JsonConnect().execute(request).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static class JsonConnect extends AsyncTask<HttpUriRequest, Void, String> {

		@Override
		protected String doInBackground(HttpUriRequest... request) {
			return call(request[0]);
		}
	}

	/**
	 * Reads the user's current booking and hands it (or null on a network error) to the delegate
	 * as provider 2.
	 */
	public class AsyncCheckBooking extends AsyncTask<Void, Void, Car2GoData> {

		private AsyncMultipleResponse delegate;

		public AsyncCheckBooking(Activity activity, AsyncMultipleResponse delegate) {
			this.delegate = delegate;
		}

		@Override
		protected Car2GoData doInBackground(Void... params) {
			return parse(call(new HttpGet(url("v2.1/booking", "loc=" + getLoc() + "&format=json"))));
		}

		@Override
		protected void onPostExecute(Car2GoData result) {
			delegate.processFinish(result, Integer.valueOf(2));
		}
	}
}
