/*
 * Signs a user in to a car-booking backend and books or cancels a car by plate, posting JSON
 * bodies of username, password and plate to paths under a fixed base URL. createLoginScreen shows
 * a dialog whose button calls loginToApp, which posts in the background and, on an accepted reply,
 * hands the credentials to a Twist object and recreates the activity. bookingTwist and
 * cancelBooking instead wait for their reply on the calling thread. AsyncCheckBookingTwist polls
 * the current booking and keeps the shared StaticVar booking flag and plate in step with it. Every
 * reply is judged by isOk on its "esito" field.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Twist.Data;
import com.syrinex.accounts.Twist.Prenotazione;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.activities.BookingLoginActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.constans.StaticVar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TwistConnect {

	private static final String URL = "https://api.twist.example/twist/";
	/**
	 * Provider id sent as the "provID" extra when MainActivity is reopened for a booking found on
	 * the server.
	 */
	private static final int TWIST = 3;

	/**
	 * Null until createLoginScreen runs, which is why loginToApp checks it before dismissing.
	 */
	public AlertDialog mDialog;
	private Activity mActivity;
	/**
	 * May be null; it is only touched after the dialog is shown.
	 */
	private View mButton;

	public TwistConnect(Activity activity, View button) {
		mActivity = activity;
		mButton = button;
	}

	public void createLoginScreen() {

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
				// Empty fields stop here with a toast, and nothing is sent.
				if (login.isEmpty() || password.isEmpty()) {
					Toast.makeText(mActivity, R.string.feedback_all_fields_required, Toast.LENGTH_SHORT).show();
				} else {
					loginToApp(login, password);
				}
			}
		});

		alertDialog.setView(layout);

		mDialog = alertDialog.create();

		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		mDialog.show();

		// The button is made clickable again once the dialog is on screen.
		if (mButton != null) {
			mButton.setClickable(true);
		}
	}

	public void loginToApp(final String login, final String password) {

		// The request runs in the background; its answer is handled here on the UI thread.
		new JsonConnect() {
			@Override
			protected void onPostExecute(String reply) {
				// isOk has already shown a toast for a null, unparseable or refused reply.
				if (!isOk(reply, true)) {
					return;
				}
				Twist twist = new Twist();
				twist.setLogin(login);
				twist.setPassword(password);
				twist.setUserLogin(true);
				twist.saveMe(mActivity);

				if (mDialog != null) {
					mDialog.dismiss();
				}
				// Reload the screen so it reads the new account, as Car2GoLogin does
				mActivity.recreate();
			}
		}.execute("login", body(login, password, null));
	}

	/**
	 * Waits for the reply through Connect, so the calling thread is held until the post finishes;
	 * failures show a toast.
	 */
	public Boolean bookingTwist(String login, String password, String plates) {
		return isOk(Connect("prenota", login, password, plates), true);
	}

	/**
	 * Same wait as bookingTwist, but a failure returns false with no toast.
	 */
	public boolean cancelBooking(String login, String password, String plates) {
		return isOk(Connect("annulla", login, password, plates), false);
	}

	/**
	 * A reply counts as accepted only when "esito" is exactly "OK"; optString gives "" for a
	 * missing key, so that fails too. Example: {"esito":"KO","messaggio":"x"} returns false and
	 * toasts "x"; null toasts internet_error; text that is not JSON toasts server_uknown_error.
	 */
	private boolean isOk(String reply, boolean showError) {
		if (reply == null) {
			if (showError) {
				Toast.makeText(mActivity, R.string.internet_error, Toast.LENGTH_LONG).show();
			}
			return false;
		}
		try {
			JSONObject json = new JSONObject(reply);
			if ("OK".equals(json.optString("esito"))) {
				return true;
			}
			if (showError) {
				Toast.makeText(mActivity, json.optString("messaggio"), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			if (showError) {
				Toast.makeText(mActivity, R.string.server_uknown_error, Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	/**
	 * org.json's put with a null value removes the key, so with plates null the body holds only
	 * username and password.
	 */
	private static String body(String login, String password, String plates) {
		JSONObject json = new JSONObject();
		try {
			json.put("username", login);
			json.put("password", password);
			json.put("targa", plates);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	// Blocks the caller until the reply is read
	private static String Connect(String path, String login, String password, String plates) {
		try {
			// execute().get() waits for doInBackground; an interrupt or task failure yields null,
			// which isOk treats as a connection error.
			return new JsonConnect().execute(path, body(login, password, plates)).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The HTTP status is not checked: any body is returned as text, and an IOException gives null.
	 */
	private static String postData(String path, String JSON) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL + path);

		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-type", "application/json");
		try {
			httppost.setEntity(new StringEntity(JSON, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * args[0] is the path and args[1] the JSON body; loginToApp overrides onPostExecute, while
	 * Connect reads the result through get().
	 */
	private static class JsonConnect extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			return postData(args[0], args[1]);
		}
	}

	/**
	 * Polls the user's Twist booking and matches it with the booking shown, as GetReservationCars
	 * does for Enjoy.
	 */
	public class AsyncCheckBookingTwist extends AsyncTask<Void, Void, Data> {

		private Activity activity;
		private Twist twist;

		public AsyncCheckBookingTwist(Activity activity, Twist twist) {
			this.activity = activity;
			this.twist = twist;
		}

		@Override
		protected Data doInBackground(Void... params) {
			// Gson returns null for a null reply, so a failed post reaches onPostExecute as null
			// just like a malformed one.
			String reply = postData("prenotazione", body(twist.getLogin(), twist.getPassword(), null));
			try {
				return new Gson().fromJson(reply, Data.class);
			} catch (JsonSyntaxException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Data data) {
			// With no usable reply the shared booking state is left unchanged.
			if (data == null) {
				return;
			}
			Prenotazione booking = data.getPrenotazione();
			// The server has no booking, so any local booking is cleared and the cancellation
			// dialog is shown.
			if (booking == null) {
				cancelBookingTwist(true);
				return;
			}
			boolean flagToOpenNewBooking = true;
			// Example: local plate "A1", server plate "B2" clears the local booking silently and
			// opens nothing. A null server plate with a local one set matches neither branch.
			if (StaticVar.bookedCarPlatesTwist != null && booking.getTarga() != null && !booking.getTarga().equals(StaticVar.bookedCarPlatesTwist)) {
				cancelBookingTwist(false);
				flagToOpenNewBooking = false;
			} else if (StaticVar.bookedCarPlatesTwist == null) {
				StaticVar.bookedCarPlatesTwist = booking.getTarga();
			}
			// isCarBooking keeps repeated polls from reopening the booking view.
			if (!StaticVar.isCarBooking && flagToOpenNewBooking) {
				StaticVar.isCarBooking = true;
				Intent intent = new Intent(activity, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("bookingCar", true);
				intent.putExtra("provID", TWIST);
				intent.putExtra("provData", booking);
				StaticVar.sContext.startActivity(intent);
				showDialog(R.string.map_new_reservation_from_outside);
			}
		}

		private void cancelBookingTwist(boolean showDialog) {
			// Does nothing unless a booking is open with a known plate.
			if (StaticVar.isCarBooking && StaticVar.bookedCarPlatesTwist != null) {
				StaticVar.isCarBooking = false;
				StaticVar.bookedCarPlatesTwist = null;
				Intent intent = new Intent(activity, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Removes the three extras that onPostExecute adds when it opens a booking.
				MainActivity.instance.getIntent().removeExtra("bookingCar");
				MainActivity.instance.getIntent().removeExtra("provID");
				MainActivity.instance.getIntent().removeExtra("provData");
				// Closes the booking login screen if one is open.
				if (BookingLoginActivity.activity != null) {
					BookingLoginActivity.activity.finish();
				}
				StaticVar.sContext.startActivity(intent);
				if (showDialog) {
					showDialog(R.string.map_cancel_reservation_from_outside);
				}
			}
		}

		private void showDialog(int message) {
			// The OK listener is empty because the positive button dismisses the dialog by itself;
			// setCancelable(false) leaves that button as the only way out.
			AlertDialog.Builder builder = new AlertDialog.Builder(StaticVar.sContext);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.booking_time_end_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		}
	}
}
