/*
 * Lists taxi companies for the saved city and lets the user dial one or send an SMS containing
 * their geocoded location. onCreate registers for GPS updates, wires the SMS button and its label,
 * and calls populateTaxi. The listener ignores every callback, and the fix is read later through
 * getLastKnownLocation. populateTaxi fires an APIConnect request and polls it on a Handler. On
 * success it parses the JSON into myTaxis and binds MyListAdapter, which reads rows from myTaxis
 * by position. GPS listening is removed in onStop and added again in onRestart.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.connection.APIConnect;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.helpersJSON.Response;
import com.syrinex.helpersJSON.Taxis;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallTaxiActivity extends Activity {

	private Geocoder geocoder;
	private ProgressBar mProgress;

	private ImageButton mMessage;
	private TextView mMessageText;
	/**
	 * Starts empty and is replaced by the parsed list; populateListView binds whatever this holds
	 * at that moment.
	 */
	private List<Taxis> myTaxis = new ArrayList<Taxis>();
	/**
	 * Poll counter for populateTaxi's runnable; reset to 0 whenever polling stops, whether by
	 * success or by giving up.
	 */
	private int waitingTime = 0;
	private LocationManager mLocationManager;
	private MyLocationListener locationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_taxi);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// Addresses are requested in the Italian locale, which sets the language of the locality
		// and address lines.
		geocoder= new Geocoder(this, Locale.ITALY);
		CheckReservations.sCurrentActivity = this;
		//Запускаем отслеживание локации пользователя
		locationListener = new MyLocationListener();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// minTime 1 ms and minDistance 1 m ask for nearly every GPS fix.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);

		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		mMessage = (ImageButton) findViewById(R.id.button_message);
		mMessageText = (TextView) findViewById(R.id.txt_message);

		mMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("smsto:+15555550100"));
				// getLastKnownLocation may return null; getCurrentLocation then throws inside its
				// try block and the body becomes the fallback text.
				sendIntent.putExtra("sms_body", getCurrentLocation(null, mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
				startActivity(sendIntent);
			}
		});
		mMessageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("smsto:+15555550100"));
				sendIntent.putExtra("sms_body", getCurrentLocation(null, mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
				startActivity(sendIntent);
			}
		});

		// Mirrors the label's touch state onto the image button so both look pressed together;
		// returning false lets the label's click listener still fire.
		mMessageText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN :
						mMessage.setPressed(true);
						break;
					case MotionEvent.ACTION_UP :
						mMessage.setPressed(false);
						break;
				}
				return false;
			}
		});

		populateTaxi();
	}

	// GPS is kept active only while the screen is visible.
	@Override
	protected void onRestart() {
		super.onRestart();
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);
	}

	@Override
	protected void onStop() {
		mLocationManager.removeUpdates(locationListener);
		super.onStop();
	}

	// Requests the city's taxi list from the API and polls until the response arrives
	private void populateTaxi() {

		SharedPreferences mPrefs = getSharedPreferences("SyriNex", MODE_PRIVATE);
		final APIConnect connect = new APIConnect();
		// cityID defaults to 100 when none is stored.
		connect.ConnectNew("https://api.app-backend.example/api/", MethodsJSON.generateTaxisJSON(mPrefs.getInt("cityID", 100), this), mProgress);
		final Handler handler = new Handler();
		// Runs first with no delay, then reposts itself every 100 ms until the request reports
		// success.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!connect.isSuccess()){
					// Gives up after 100 failed checks, about 10 s plus run time, without a
					// message and without binding the list.
					if(++waitingTime > 100) {
						handler.removeCallbacks(this);
						waitingTime = 0;
					} else
						handler.postDelayed(this, 100);
				} else {
					handler.removeCallbacks(this);
					waitingTime = 0;

					Gson gson = new GsonBuilder().setPrettyPrinting().create();
					String resp = connect.getData();
					if (resp == null) {
						Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
					} else {
						// The body is classified by substring, so any "error" text wins over
						// "success"; a body with neither leaves myTaxis unchanged.
						if (resp.contains("error")) {
							Toast.makeText(getBaseContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
						} else if (resp.contains("success")) {
							Response taxi = gson.fromJson(resp, Response.class);
							myTaxis = taxi.getData().getTaxisList();
						}
					}
					// Called after errors too, so the list then shows whatever myTaxis already
					// held, initially nothing.
					populateListView();
				}
			}
		},0);
	}

	private void populateListView() {
		// A new adapter is built on each call, backed by the current myTaxis list.
		ArrayAdapter<Taxis> adapter = new MyListAdapter();
		final ListView list = (ListView) findViewById(R.id.list_of_taxi);
		//Выводим лист при налличии данных.
		if(myTaxis!=null)
			list.setAdapter(adapter);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		//Обработка нажатия на элеметы меню
		int id = item.getItemId();
		// Home goes through onBackPressed, which opens SettingsActivity; backToMap only finishes;
		// other items are passed to OnMenuItem and its answer returned.
		switch (id) {

			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_backToMap:
				finish();
				return false;
			default:
				//Обработка нажатия на элеметы меню вынесена в OnMenuItem
				return OnMenuItem.context(this, item);
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Back always opens SettingsActivity and closes this screen instead of returning to the
		// previous one.
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	}

	/**
	 * Reverse-geocodes only params[0] into "locality, first address line". Any exception,
	 * including one from a null location, shows a toast and returns the fallback text. An empty
	 * result or a missing locality returns the fallback without a toast.
	 */
	private String getCurrentLocation(Locale locale, Location... params) {

		Location loc = params[0];
		String result="No address found";

		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		} catch (Exception ex) {
			Toast.makeText(this, R.string.unknown_position, Toast.LENGTH_LONG).show();
			return "No address found";
		}
		if(addresses != null && addresses.size() > 0 ){
			Address address = addresses.get(0);
			if (address.getLocality() == null){
				result = "No address found";
			}
			else {
				result = address.getLocality() + ", "
								+ address.getAddressLine(0);
			}
		}
		return result;
	}

	private class MyListAdapter extends ArrayAdapter<Taxis>
	{
		public MyListAdapter() {
			// myTaxis is the adapter's backing list, so the row count comes from it.
			super(CallTaxiActivity.this, R.layout.list_elem_taxi, myTaxis);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = convertView;
			// Reuses convertView when the ListView supplies one and inflates only for new rows.
			if (itemView == null)
				itemView = getLayoutInflater().inflate(R.layout.list_elem_taxi, parent, false);

			// Row data is read from the outer myTaxis field by position.
			final Taxis CurrentTaxiElement = myTaxis.get(position);
			// Taxi phone number
			final TextView number = (TextView) itemView.findViewById(R.id.txt_taxi_number);
			number.setText(CurrentTaxiElement.getTel());
			// Taxi name
			TextView name = (TextView) itemView.findViewById(R.id.txt_taxi_name);
			name.setText(CurrentTaxiElement.getName());
			// Taxi website
			TextView site = (TextView) itemView.findViewById(R.id.txtLinkTaxi);
			site.setText(CurrentTaxiElement.getWeb());
			final ImageView button = (ImageView) itemView.findViewById(R.id.image_taxi_background);

			// Tapping the background image opens the dialer with the company's number filled in;
			// ACTION_DIAL does not place the call itself.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + CurrentTaxiElement.getTel()));
					startActivity(callIntent);
				}
			});

			return itemView;
		}
	}


}
