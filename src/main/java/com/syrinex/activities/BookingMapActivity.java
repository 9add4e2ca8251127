/*
 * Shows an active booking on the map and runs a countdown to its end. showBooking copies the end
 * time from the intent into shared static state, starts the once-per-second countdown unless one
 * is already flagged as running, and, when the route preference is on, draws a route from the
 * current location to the marker and fits the camera around both points. The countdown runnable
 * reposts itself on a static Handler until the remaining time runs out. It then shows a
 * non-cancellable dialog whose button stops the timer, clears the booking flags and brings
 * MainActivity forward.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.map.DestinationHelper;
import com.syrinex.map.LocationHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.localytics.android.Localytics;

import java.util.Calendar;

public class BookingMapActivity {

	private GoogleMap mMap;
	private Activity context;
	private Intent intent;

	/**
	 * Static so that the static stopTimer and the runnable can cancel the callback no matter which
	 * instance posted it.
	 */
	private static Handler customHandler = new Handler();
	static long updatedTime = 0L;
	private static TextView timerValue;

	public BookingMapActivity(GoogleMap mMap, Activity context, Intent intent) {
		super();

		this.mMap = mMap;
		this.context = context;
		this.intent = intent;
	}

	public void showBooking(InfoMarker clickedMarker) {
		// A missing extra yields 0, which makes the remaining time negative and ends the countdown
		// on its first tick.
		StaticVar.endTime = intent.getLongExtra("endTime", 0);
		// StaticVar.isTimer keeps a second runnable from being posted; if one is already running,
		// only the timer view is looked up and shown again.
		if(!StaticVar.isTimer)
			startTimer();
		else {
			timerValue = (TextView) context.findViewById(R.id.time_text);
			timerValue.setVisibility(View.VISIBLE);
		}


		Toast.makeText(context, R.string.booking_marker_info, Toast.LENGTH_SHORT).show();

		SharedPreferences mPrefs = context.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
		boolean mDrawRoute = mPrefs.getBoolean("checkBoxTrack", false);

		if(mDrawRoute) {
			Location loc = LocationHelper.getBestLocation(context);
			if (loc != null) {
				final LatLng mLatlng = new LatLng(loc.getLatitude(), loc.getLongitude());

				DestinationHelper destinationHelper = new DestinationHelper(mMap);
				destinationHelper.drawRouteBetweenMarkers(null, context, mLatlng, clickedMarker, null, "#005871", false);

				//Поиск расстояния между Двумя Маркерами и Установка камеры пропорционально расстоянию между ними.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(mLatlng);
				builder.include(clickedMarker.getPosition());
				final LatLngBounds bounds = builder.build();
				// The camera move waits for the map to load because newLatLngBounds needs the
				// map's laid-out size; 30 is the padding in pixels.
				mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						// Move camera.
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
					}
				});
			}
			else {
				Toast.makeText(context, R.string.unknown_position, Toast.LENGTH_LONG).show();
			}
		}
	}


	private void startTimer() {
		timerValue = MainActivity.instance.getTimerValue();

		timerValue.setVisibility(View.VISIBLE);
		customHandler.postDelayed(updateTimerThread, 0);

		StaticVar.isTimer = true;
	}

	public static void stopTimer() {
		timerValue = MainActivity.instance.getTimerValue();
		customHandler.removeCallbacks(updateTimerThread);
		timerValue.setVisibility(View.GONE);
		StaticVar.isTimer = false;
		Localytics.tagEvent("Booking Expired");
	}

	private static Runnable updateTimerThread = new Runnable() {
		public void run() {
			Calendar cal = Calendar.getInstance();
			if(StaticVar.timerEnjoyMode) {
				// Remaining milliseconds; in this mode a price line is added while under 4,500,000
				// ms (75 minutes), and the countdown ends once nothing remains.
				BookingMapActivity.updatedTime = (StaticVar.endTime - cal.getTimeInMillis());
				if(updatedTime>0 && (updatedTime-4500000)<0) {
					int secs = (int) (updatedTime / 1000);
					int mins = secs / 60;
					secs = secs % 60;

					// Example: 4,230,000 ms left gives 4230 s, so 70 min 30 s, shown as 70:30,
					// then 0.1 × (75 − 70) = 0.5, floored to two decimals, shown as 0.5€.
					timerValue.setText("" + mins + ":"
							+ String.format("%02d", secs) + "\n" + Math.floor((0.1f*(75-mins))*100.0)/100.0 + "€");
				}
				else if(updatedTime>0) {
					int secs = (int) (updatedTime / 1000);
					int mins = secs / 60;
					secs = secs % 60;

					timerValue.setText("" + mins + ":"
							+ String.format("%02d", secs));
				}
				else {
					BookingMapActivity.customHandler.removeCallbacks(BookingMapActivity.updateTimerThread);
					BookingMapActivity.showBookingTimeDialog();
					return;
				}
			}
			else {
				// Outside this mode the text is updated even when the value is negative; the check
				// below then ends the countdown.
				BookingMapActivity.updatedTime = (StaticVar.endTime - cal.getTimeInMillis());
				int secs = (int) (updatedTime / 1000);
				int mins = secs / 60;
				secs = secs % 60;

				timerValue.setText("" + mins + ":"
						+ String.format("%02d", secs));
			}
			if(updatedTime < 0) {
				BookingMapActivity.customHandler.removeCallbacks(BookingMapActivity.updateTimerThread);
				BookingMapActivity.showBookingTimeDialog();
				return;
			}
			// Reposting every 1000 ms keeps the countdown alive; the early returns and stopTimer
			// are what stop it.
			customHandler.postDelayed(this, 1000);

		}
	};

	public static void showBookingTimeDialog() {
		// When StaticVar.sContext is null no dialog appears, and isTimer and the booking flag stay
		// set even though the runnable has stopped.
		if(StaticVar.sContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StaticVar.sContext);
			builder.setMessage(R.string.booking_end)
					.setCancelable(false)
					.setPositiveButton(R.string.booking_time_end_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
								                    int id) {


									// Skips hiding the view and tagging the expiry event when the
									// timer was already stopped.
									if(StaticVar.isTimer)
										BookingMapActivity.stopTimer();

									StaticVar.isCarBooking = false;
									MainActivity.instance.setCarBooked(false);
									if (BookingLoginActivity.activity != null)
										BookingLoginActivity.activity.finish();
									Intent i = new Intent(StaticVar.sContext, MainActivity.class);
									// REORDER_TO_FRONT brings an existing MainActivity forward
									// instead of stacking a new copy.
									i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									StaticVar.sContext.startActivity(i);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
