/*
 * Shows a booked car or static point and lets the user cancel the booking or go back to the map.
 * onCreate binds the views through setIds, then reads the selected marker, the end time and either
 * a Points or a DbMarkerStatic extra from the intent. It then branches on the provider id to fill
 * the layout and attach a cancel handler for that provider. Distance and travel time come from
 * intent extras, or else from the last route JSON stored in shared preferences. A successful
 * cancel resets shared flags in StaticVar and MainActivity.instance, either right away in the
 * click handler or later in processFinish when the reply arrives as an AsyncSimpleResponse
 * callback.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Enjoy.EnjoyData;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.connection.CreateEnjoyJSON;
import com.syrinex.connection.EnjoyConnect;
import com.syrinex.connection.TwistConnect;
import com.syrinex.constans.StaticVar;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpersJSON.DistanceMarkers;
import com.syrinex.helpersJSON.Legs;
import com.syrinex.helpersJSON.Points;
import com.syrinex.map.DistanceHelper;
import com.syrinex.map.MapHelper;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.localytics.android.Localytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives asynchronous replies through processFinish. The cancel handlers for provider ids 210,
 * 220 and 230 pass this activity to EnjoyConnect.Connect.
 */
public class BookingLoginActivity extends Activity implements
		AsyncSimpleResponse {

	private TextView mDistance;
	private TextView mCarModel;
	private TextView mFuel;
	private TextView mPlateNumber;
	private TextView mAddress;
	private TextView mCost;
	private ImageButton mCancelBooking;
	private ImageButton mDoneBooking;
	/**
	 * Set to the latest instance in onCreate so code outside this class can reach the screen; it
	 * is never cleared here.
	 */
	public static Activity activity;
	/**
	 * Reservation end time in epoch millis. It is -1 when the intent has no "bookingTimeEnd", and
	 * setDynamicProvidersLayouts overwrites it for every provider case. It is sent back to
	 * MainActivity as "endTime".
	 */
	private Long mTimeInMilis;
	private InfoMarker mSelectedMarker;
	private ImageView mIconLabel;
	/**
	 * Stays 0, which matches no switch case, when neither a point nor a static marker is passed.
	 */
	private int mProviderId;
	private TextView mHourText;
	private TextView mDistanceTime;
	/**
	 * Raw first-leg distance, shown in metres below 1000; otherwise it is divided in place and
	 * holds kilometres.
	 */
	float distance;
	/**
	 * Raw leg duration in seconds; the hour branch divides it in place so that it holds minutes.
	 */
	float time;
	private Intent mIntent;
	private TextView mTime;
	private Points point;
	private DbMarkerStatic markerStatic;
	private TextView mSeats;
	private ImageView mInterni;
	private ImageView mEsterni;

	private TextView mCostsPerTime;
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before setIds, because findViewById returns null until the
		// layout is inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_login);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtils.setBackgroundHomeButton(this);

		// Registers this screen with CheckReservations as the current activity.
		CheckReservations.sCurrentActivity = BookingLoginActivity.this;
		mPrefs = getSharedPreferences("SyriNex", MODE_PRIVATE);
		mIntent = getIntent();
		setIds();
		activity = this;
		// Passed back unchanged to MainActivity by backToMapHighlight.
		mSelectedMarker = mIntent.getParcelableExtra("selectedMarker");
		mTimeInMilis = mIntent.getLongExtra("bookingTimeEnd", -1);
		Log.e("BOOKINGSELECRED", mIntent.getExtras() + " "
				+ mSelectedMarker + " " + "");
		markerStatic = mIntent.getParcelableExtra("markerStatic");
		point = (Points) mIntent.getSerializableExtra("point");

		// Points carries a live car, DbMarkerStatic a fixed location. When both are present the
		// static marker is applied second, so its provider id wins.
		if (point != null) {
			mProviderId = point.getProviderID();
			setDynamicProvidersLayouts(point);
			Log.e("DATA BOOKING", point.getProviderID() + " "
					+ point.getPlates());
		}

		if (markerStatic != null) {
			mProviderId = markerStatic.getProviderID();
			setStaticProvidersLayouts(markerStatic);

		}

		// A missing "distance" extra makes getStringExtra return null, and TextView shows that as
		// empty text, which triggers the route fallback below.
		mDistance.setText(mIntent.getStringExtra("distance"));
		mDistanceTime.setText(mIntent.getStringExtra("time"));

		if (mDistance.getText().toString().isEmpty()) {
			LatLng myLoc = MapHelper.getMyLocation(this);
			if (myLoc == null) {
				mDistance.setText("-");
				mDistanceTime.setText("-");
			} else {
				String resp = getSharedPreferences("SyriNex", MODE_PRIVATE).getString(
						"jsonResponse", null);

				// distance and duration of the first leg of the last stored route
				Legs legs = null;
				// A null stored response, bad JSON or an empty routes or legs array all land in
				// the catch. In each case legs stays null and both fields show "-".
				try {
					Gson gson = new Gson();
					DistanceMarkers distanceMarkers = gson.fromJson(resp,
							DistanceMarkers.class);
					legs = distanceMarkers.getRoutes()[0].getLegs()[0];
				} catch (Exception e) {

				}

				if (legs != null) {
					distance = legs.getDistance().getValue();
					time = legs.getDuration().getValue();
					// Example: 850 shows "850 m". 2345 becomes 2.345 and shows "2.35 km", using
					// the default locale's decimal separator.
					if (distance < 1000) {
						mDistance.setText((int) distance + " m");
					} else {
						distance = distance / 1000;
						mDistance.setText(String.format("%.2f", distance)
								+ " km");
					}
					if (distance == 0) {
						mDistance.setText("-");
					}
					// Example: 45 shows "45.0 s" because time is a float. 600 shows "10 min". 5400
					// becomes 90 minutes, so (int)(90/60) = 1 and 90 % 60 = 30, giving "1 h 30
					// min".
					if (time < 60) {
						mDistanceTime.setText(time + " s");
					} else if (time >= 60 && time < 3600) {
						mDistanceTime.setText(String.format("%.0f", time / 60)
								+ " min");
					} else {

						time = time / 60;
						mDistanceTime.setText((int) (time / 60)
								+ " h " + String.format("%.0f", time % 60)
								+ " min");

					}
				} else {
					mDistanceTime.setText("-");
					mDistance.setText("-");
				}
			}
		}

		// Cost fields are filled only when the destination option is on and DistanceHelper holds
		// both texts; otherwise they keep their layout text.
		if (mPrefs.getBoolean("isDestinationEnabled", false)) {
			if (DistanceHelper.sPriceText != null
					&& DistanceHelper.sTimeText != null) {
				mCost.setText(DistanceHelper.sPriceText + " \u20ac");
				mTime.setText(DistanceHelper.sTimeText + " min");

				// Float.valueOf throws NumberFormatException on non-numeric text, and this is not
				// caught. The local time shadows the field of the same name. Example: "6.00" over
				// "20" gives "0.30 €/min".
				float price = Float.valueOf(DistanceHelper.sPriceText);
				float time = Float.valueOf(DistanceHelper.sTimeText);
				mCostsPerTime.setText(String.format("%.2f", (price / time))
						+ " \u20ac/min");

			}
		}
		// Analytics event sent on every creation of this screen.
		Localytics.tagEvent("Booked Car Page");
	}

	/**
	 * Each provider case sets the icon and car details, sets mTimeInMilis and mHourText, and
	 * attaches its own cancel handler. The default end is now plus 30 minutes, or plus 90 minutes
	 * for ids 210, 220 and 230, unless the point carries its own reservation end date. Ids with no
	 * case leave the views as the layout made them.
	 */
	private void setDynamicProvidersLayouts(final Points point) {
		if (point != null) {
			switch (mProviderId) {
			case 100:
				mIconLabel.setImageResource(R.drawable.car2go_com);
				mAddress.setText(point.getAddress());
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				// Fuel of 0 or less shows "-" instead of a percentage.
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				setInterniEsterni(point);
				mSeats.setText(point.getSeats());
				// now and df are declared in this case, and the later cases of the same switch
				// block reuse them by assignment.
				Calendar now = Calendar.getInstance();
				// timerEnjoyMode is true only for ids 210 and 220; every other case sets it false.
				StaticVar.timerEnjoyMode = false;
				now.add(Calendar.MINUTE, 30);
				mTimeInMilis = now.getTimeInMillis();
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				// Created once per layout setup and captured by the click listener below.
				final Car2GoNetwork car2GoNetwork = new Car2GoNetwork(this);
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					Calendar now1 = Calendar.getInstance();
					now1.setTimeInMillis(point.getReservationEndDate());
					mHourText.setText(df.format(now1.getTime()));
				}
				mCancelBooking.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The booking id comes as an int from a separate preferences file,
						// defaulting to 0, and is sent as a string. The call returns success
						// synchronously.
						if (car2GoNetwork
								.cancelBooking(""
										+ getSharedPreferences("Car2go", MODE_PRIVATE)
												.getInt("bookingID", 0))) {
							Toast.makeText(
									getBaseContext(),
									getString(R.string.cancel_booking_complete),
									Toast.LENGTH_LONG).show();
							// finish() does not stop this method. The state resets below still
							// run, and MainActivity.instance must be non-null by then.
							finish();
							// The timer is stopped only when StaticVar reports it running.
							if (StaticVar.isTimer)
								BookingMapActivity.stopTimer();
							StaticVar.isCarBooking = false;
							MainActivity.instance.setCarBooked(false);
							StaticVar.isCarCancelled = true;
							StaticVar.bookedCarPlatesCar2go = null;
							// These extras are removed so MainActivity no longer treats the car as
							// booked when its intent is read again.
							MainActivity.instance.getIntent().removeExtra(
									"bookingCar");
							MainActivity.instance.getIntent().removeExtra("provID");
							MainActivity.instance.getIntent().removeExtra("provData");
						} else {
							Toast.makeText(getBaseContext(),
									R.string.internet_error,
									Toast.LENGTH_LONG).show();
						}

						// The analytics event is sent whether or not the cancel succeeded.
						Map<String, String> values = new HashMap<>();
						values.put("Provider", "Car2Go");
						Localytics.tagEvent("Booking Delete", values);
					}
				});
				break;
			case 210:
				mIconLabel.setImageResource(R.drawable.enjoy_com);
				mAddress.setText(point.getAddress());
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				mSeats.setText(point.getSeats());
				StaticVar.timerEnjoyMode = true;
				now = Calendar.getInstance();
				now.add(Calendar.MINUTE, 90);
				mTimeInMilis = now.getTimeInMillis();
				df = new SimpleDateFormat("HH:mm");
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					Calendar now1 = Calendar.getInstance();
					now1.setTimeInMillis(point.getReservationEndDate());
					mHourText.setText(df.format(now1.getTime()));
				}
				mCancelBooking.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both ids come from the launching intent and are null if absent.
						String bookingId = mIntent
								.getStringExtra("bookingID");
						String ticketId = mIntent.getStringExtra("ticketID");
						// No state changes here; the outcome is applied in processFinish once the
						// reply arrives.
						EnjoyConnect
								.Connect(
										"https://enjoy.mycarfleet.it/enjoy/enifoservices/ReservationJsonPort",
										CreateEnjoyJSON.cancelBooking(bookingId,
												ticketId),
										BookingLoginActivity.this, null);
						Map<String, String> values = new HashMap<>();
						values.put("Provider", "Enjoy");
						Localytics.tagEvent("Booking Delete", values);
					}
				});
				break;

			case 220:
				mIconLabel.setImageResource(R.drawable.enjoy_com);
				mAddress.setText(point.getAddress());
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				mSeats.setText(point.getSeats());
				StaticVar.timerEnjoyMode = true;
				now = Calendar.getInstance();
				now.add(Calendar.MINUTE, 90);
				mTimeInMilis = now.getTimeInMillis();
				df = new SimpleDateFormat("HH:mm");
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					Calendar now1 = Calendar.getInstance();
					now1.setTimeInMillis(point.getReservationEndDate());
					mHourText.setText(df.format(now1.getTime()));
				}
				mCancelBooking.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String bookingId = mIntent
								.getStringExtra("bookingID");
						String ticketId = mIntent.getStringExtra("ticketID");
						EnjoyConnect
								.Connect(
										"https://enjoy.mycarfleet.it/enjoy/enifoservices/ReservationJsonPort",
										CreateEnjoyJSON.cancelBooking(bookingId,
												ticketId),
										BookingLoginActivity.this, null);
						Map<String, String> values = new HashMap<>();
						values.put("Provider", "Enjoy");
						Localytics.tagEvent("Booking Delete", values);
					}
				});
				break;

			case 230:
				mIconLabel.setImageResource(R.drawable.enjoy_com);
				mAddress.setText(point.getAddress());
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				mSeats.setText(point.getSeats());
				now = Calendar.getInstance();
				now.add(Calendar.MINUTE, 90);
				// Unlike ids 210 and 220, this case sets timerEnjoyMode false.
				StaticVar.timerEnjoyMode = false;
				mTimeInMilis = now.getTimeInMillis();
				df = new SimpleDateFormat("HH:mm");
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					Calendar now1 = Calendar.getInstance();
					now1.setTimeInMillis(point.getReservationEndDate());
					mHourText.setText(df.format(now1.getTime()));
				}
				mCancelBooking.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String bookingId = mIntent
								.getStringExtra("bookingID");
						String ticketId = mIntent.getStringExtra("ticketID");
						EnjoyConnect
								.Connect(
										"https://enjoy.mycarfleet.it/enjoy/enifoservices/ReservationJsonPort",
										CreateEnjoyJSON.cancelBooking(bookingId,
												ticketId),
										BookingLoginActivity.this, null);
						Map<String, String> values = new HashMap<>();
						values.put("Provider", "Enjoy");
						Localytics.tagEvent("Booking Delete", values);

					}
				});
				break;
			case 400:
				mIconLabel.setImageResource(R.drawable.twist_com);
				// No address is shown for this provider.
				mAddress.setText("");
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				mSeats.setText(point.getSeats());
				setInterniEsterni(point);
				now = Calendar.getInstance();
				StaticVar.timerEnjoyMode = false;
				now.add(Calendar.MINUTE, 30);
				mTimeInMilis = now.getTimeInMillis();
				df = new SimpleDateFormat("HH:mm");
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					// Formats the end time straight from a Date; the HH:mm result matches the
					// Calendar route of the other cases.
					Date d = new Date(mTimeInMilis);
					mHourText.setText(df.format(d));
				}
				mCancelBooking.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel request uses the stored account's login and password and
						// identifies the car by its plates.
						Twist twist = Twist
								.loadMe(BookingLoginActivity.this
										.getBaseContext());
						TwistConnect tc = new TwistConnect(
								BookingLoginActivity.this, mCancelBooking);
						if (tc.cancelBooking(twist.getLogin(),
								twist.getPassword(), point.getPlates())) {
							Toast.makeText(
									getBaseContext(),
									getString(R.string.cancel_booking_complete),
									Toast.LENGTH_LONG).show();
							// The state resets after finish() still run, as in the id 100 case.
							finish();
							if (StaticVar.isTimer)
								BookingMapActivity.stopTimer();
							StaticVar.isCarBooking = false;
							MainActivity.instance.setCarBooked(false);
							StaticVar.isCarCancelled = true;
							StaticVar.bookedCarPlatesTwist = null;
							MainActivity.instance.getIntent().removeExtra(
									"bookingCar");
							MainActivity.instance.getIntent().removeExtra("provID");
							MainActivity.instance.getIntent().removeExtra("provData");
						} else {
							Toast.makeText(getBaseContext(),
									R.string.internet_error,
									Toast.LENGTH_LONG).show();
						}
						Map<String, String> values = new HashMap<>();
						values.put("Provider", "Twist");
						Localytics.tagEvent("Booking Delete", values);

					}
				});
				break;

			case 1500:
				mIconLabel.setImageResource(R.drawable.sharengo_com);
				mAddress.setText(point.getAddress());
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				setInterniEsterni(point);
				mSeats.setText(point.getSeats());
				now = Calendar.getInstance();
				StaticVar.timerEnjoyMode = false;
				now.add(Calendar.MINUTE, 30);
				mTimeInMilis = now.getTimeInMillis();
				df = new SimpleDateFormat("HH:mm");
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					Calendar now1 = Calendar.getInstance();
					now1.setTimeInMillis(point.getReservationEndDate());
					mHourText.setText(df.format(now1.getTime()));
				}
				// Cancelling is not offered for this provider: the button is hidden and its
				// listener does nothing.
				mCancelBooking.setVisibility(View.GONE);
				mCancelBooking.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				break;
			// These ten ids share one layout and the same hidden cancel button.
			case 1400:
			case 1410:
			case 1420:
			case 1430:
			case 1440:
			case 1450:
			case 1460:
			case 1470:
			case 1480:
			case 1490:
				mIconLabel.setImageResource(R.drawable.drivenow_com);
				mAddress.setText(point.getAddress());
				mCarModel.setText(point.getModel());
				mPlateNumber.setText(point.getPlates());
				if (point.getFuel() > 0) {
					mFuel.setText(point.getFuel() + "%");
				} else {
					mFuel.setText("-");
				}
				setInterniEsterni(point);
				mSeats.setText(point.getSeats());
				now = Calendar.getInstance();
				StaticVar.timerEnjoyMode = false;
				now.add(Calendar.MINUTE, 30);
				mTimeInMilis = now.getTimeInMillis();
				df = new SimpleDateFormat("HH:mm");
				if (point.getReservationEndDate() == null) {
					mHourText.setText(df.format(now.getTime()));
				} else {
					mTimeInMilis = point.getReservationEndDate();
					Calendar now1 = Calendar.getInstance();
					now1.setTimeInMillis(point.getReservationEndDate());
					mHourText.setText(df.format(now1.getTime()));
				}
				mCancelBooking.setVisibility(View.GONE);
				mCancelBooking.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				break;
			}
		}
		// Clears this placeholder text for any provider, including ones that set the address from
		// the point.
		if (mAddress.getText().toString().equals("Address is not available")) {
			mAddress.setText("");
		}
	}

	/**
	 * Static points show only an icon and an address. Id 300 also gets a no-op cancel listener,
	 * and other ids change nothing.
	 */
	private void setStaticProvidersLayouts(DbMarkerStatic markerStatic) {
		if (markerStatic != null) {

			switch (mProviderId) {
			case 700:
				mIconLabel.setImageResource(R.drawable.icon_eq);
				mAddress.setText(markerStatic.getAddress());
				break;

			case 600:
				mIconLabel.setImageResource(R.drawable.icon_evai);
				mAddress.setText(markerStatic.getAddress());
				break;
			case 300:
				mIconLabel.setImageResource(R.drawable.icon_guidami);
				mAddress.setText(markerStatic.getAddress());
				mCancelBooking.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
				break;
			}
		}
	}

	/**
	 * Maps the first letter of the interior and exterior codes to an icon: N, G and B pick their
	 * icons, and any other letter shows unknown. A null or empty code throws inside the try and
	 * also shows unknown. Example: "Good" gives 'G' and the good icon.
	 */
	private void setInterniEsterni(Points point) {
		char charInt = 0;
		try {
			charInt = point.getInterior().charAt(0);
			switch (charInt) {
			case 'N':
				mInterni.setImageResource(R.drawable.neutral);
				break;
			case 'G':
				mInterni.setImageResource(R.drawable.good);
				break;
			case 'B':
				mInterni.setImageResource(R.drawable.bad);
				break;
			default:
				mInterni.setImageResource(R.drawable.unknown);
				break;
			}
		} catch (Exception e) {
			mInterni.setImageResource(R.drawable.unknown);
		}
		char charExt = 0;
		// Handled separately, so a bad interior code does not stop the exterior icon from being
		// set.
		try {
			charExt = point.getExterior().charAt(0);
			switch (charExt) {
			case 'N':
				mEsterni.setImageResource(R.drawable.neutral);
				break;
			case 'G':
				mEsterni.setImageResource(R.drawable.good);
				break;
			case 'B':
				mEsterni.setImageResource(R.drawable.bad);
				break;
			default:
				mEsterni.setImageResource(R.drawable.unknown);
				break;
			}
		} catch (Exception e) {
			mEsterni.setImageResource(R.drawable.unknown);
		}

	}

	/**
	 * Every view field is assigned here, and onCreate and the layout methods rely on them being
	 * non-null.
	 */
	private void setIds() {
		mCancelBooking = (ImageButton) findViewById(R.id.button_cancel_booking);
		mDoneBooking = (ImageButton) findViewById(R.id.done_button);
		mIconLabel = (ImageView) findViewById(R.id.icon_label);
		mInterni = (ImageView) findViewById(R.id.icon_interior);
		mEsterni = (ImageView) findViewById(R.id.icon_exterior);
		mCarModel = (TextView) findViewById(R.id.text_carmodel);
		mPlateNumber = (TextView) findViewById(R.id.text_numberplate);
		mDistance = (TextView) findViewById(R.id.text_distance);
		mFuel = (TextView) findViewById(R.id.text_fuel);
		mAddress = (TextView) findViewById(R.id.address_marker);
		mCost = (TextView) findViewById(R.id.text_cost);
		mTime = (TextView) findViewById(R.id.text_time);
		mHourText = (TextView) findViewById(R.id.hour_text);
		mTime = (TextView) findViewById(R.id.text_time);
		mDistanceTime = (TextView) findViewById(R.id.text_distance_time);
		mCostsPerTime = (TextView) findViewById(R.id.text_time_costs);
		mSeats = (TextView) findViewById(R.id.text_seats);
		
		// The done button behaves the same as back and home.
		mDoneBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMapHighlight();
			}
		});
		

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// if home was chosen go back to the main screen
		switch (item.getItemId()) {
		// Home and the back-to-map item both take the same path as the back key.
		case android.R.id.home:
			backToMapHighlight();
			break;
		case R.id.action_backToMap:
			backToMapHighlight();
			break;
		}
		// Returns false even after handling an item.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The default back behaviour is replaced, so back never simply pops this screen while a
		// point is shown.
		backToMapHighlight();
	}

	/**
	 * With no point, as for static markers, back and home close this screen. REORDER_TO_FRONT brings
	 * an existing MainActivity in the task to the front instead of stacking a new one.
	 */
	private void backToMapHighlight() {
		if (point != null) {
			// Marks a booking as active before MainActivity receives the point and the end time.
			StaticVar.isCarBooking = true;
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("bookingCar", true);
			i.putExtra("selectedMarker", mSelectedMarker);
			i.putExtra("point", point);
			i.putExtra("endTime", mTimeInMilis);
			startActivity(i);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_back_to_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The back-to-map item is consumed here with no further action.
		if (id == R.id.action_backToMap) {

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void processFinish(Object output) {

		// output is cast to String. A null reply makes fromJson return null, which leads to the
		// internet error toast.
		Gson gson = new Gson();
		EnjoyData data = gson.fromJson((String) output, EnjoyData.class);
		if (data == null) {
			Toast.makeText(getBaseContext(), R.string.internet_error,
					Toast.LENGTH_LONG).show();
		} else {
			// There are three outcomes. statusFlag false shows the fault message. A status code
			// without "200" shows the server message. A code containing "200" counts as a
			// successful cancel.
			if (data.isStatusFlag()) {
				if (!data.getReturnData().getStatusCode().contains("200")) {
					if (data.getReturnData().getStatusCode()
							.contains("CMN-TCK-401")) {

						new EnjoyConnect();

					}
					Toast.makeText(getBaseContext(),
							data.getReturnData().getStatusMessage(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(),
							data.getReturnData().getStatusMessage(),
							Toast.LENGTH_LONG).show();

					// Same reset as the synchronous cancel handlers, but finish() runs last here
					// and the plates cleared are the ones used for ids 210 to 230.
					StaticVar.isCarBooking = false;
					StaticVar.bookedCarPlatesEnjoy = null;
					MainActivity.instance.getIntent().removeExtra("bookingCar");
					MainActivity.instance.getIntent().removeExtra("provID");
					MainActivity.instance.getIntent().removeExtra("provData");
					if (StaticVar.isTimer)
						BookingMapActivity.stopTimer();
					MainActivity.instance.setCarBooked(false);
					StaticVar.isCarCancelled = true;
					finish();
				}
			} else {
				Toast.makeText(getBaseContext(),
						data.getFault().getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
