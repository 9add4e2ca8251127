/*
 * Shows one vehicle or ride option picked on the map and lets the user book it through the
 * connector for its provider id. onCreate reads the static marker, the Points entry and the
 * InfoMarker from the launching Intent and takes the provider id from the first two. It fills
 * distance and travel time from a route cached in shared preferences. setDynamicProvidersLayouts
 * then fills the views and wires the confirm button for that id. Several paths record the booking
 * with MethodsJSON.createNewBooking and move on to BookingLoginActivity. The Enjoy path is
 * asynchronous: it polls a login flag, sends the reservation, and gets the reply back in
 * processFinish because this activity is passed as the AsyncSimpleResponse callback.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.accounts.Car2Go.Car2Go;
import com.syrinex.accounts.EQSharing.EQSharing;
import com.syrinex.accounts.Enjoy.Enjoy;
import com.syrinex.accounts.Enjoy.EnjoyData;
import com.syrinex.accounts.Enjoy.EnjoyStatus;
import com.syrinex.accounts.Guidami.Guidami;
import com.syrinex.accounts.Roma.Roma;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.accounts.Zego.Zego;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.connection.Car2GoLogin;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.connection.CreateEnjoyJSON;
import com.syrinex.connection.EQSharingConnect;
import com.syrinex.connection.EnjoyConnect;
import com.syrinex.connection.GuidamiConnect;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.connection.RomaConnect;
import com.syrinex.connection.TwistConnect;
import com.syrinex.connection.ZegoConnect;
import com.syrinex.constans.DCities;
import com.syrinex.constans.StaticVar;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpersJSON.DistanceMarkers;
import com.syrinex.helpersJSON.Legs;
import com.syrinex.helpersJSON.Points;
import com.syrinex.map.DistanceHelper;
import com.syrinex.map.MapHelper;
import com.syrinex.providers_info.ZegoActivity;
import com.syrinex.utils.ActionBarUtils;
import com.syrinex.utils.CheckReservations;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements AsyncSimpleResponse so EnjoyConnect.Connect can hand its raw reply to processFinish
 * on this same instance.
 */
public class BookingActivity extends Activity implements AsyncSimpleResponse{

    /**
     * Views
     */

    // Icon label layout
    private ImageView mIconLabel;

    // Textviews
    private TextView mCarModel;
    private TextView mPlateNumber;
    private TextView mDistance;
    private TextView mFuel;
    private TextView mAddress;
    private TextView mCost;
    private TextView mTime;
    private TextView mDistanceTime;
    private TextView mCostsPerTime;
    private TextView mSeats;

    // Images
    private ImageView mEsterni;
    private ImageView mInterni;

    // Layout relatives + progress bar
    private RelativeLayout mConfirmBookingLayout;
    private RelativeLayout mBookingVehicleInfoLayout;
    private ProgressBar mProgress;

    // Confirm booking
    private TextView mConfirmBookingText;
    private ImageButton mConfirmBooking;

    /**
     * Selected marker
     */
    private InfoMarker mSelectedMarker;
    /**
     * Static marker from the Intent extra "static". Cases 700, 600 and 300 to 350 read it, and it
     * is checked first when choosing mProviderId.
     */
    private DbMarkerStatic markerStatic;
    /**
     * Vehicle entry from the Intent extra "point". Most provider cases read model, plates, fuel,
     * seats and coordinates from it, and it is passed on to BookingLoginActivity.
     */
    private Points point;
    /**
     * The activity itself, so anonymous listeners can pass it to login helpers and toasts without
     * qualifying this.
     */
    private Activity mActivity;
    /**
     * Data on account
     */
    private Enjoy mEnjoyAccount;
    /**
     * Refilled on each tap in the id 100 case from Car2GoNetwork.getAccounts. Only the first
     * entry's account id is used for booking.
     */
    private ArrayList <Car2Go> mCar2GoAccount;
    private Guidami mGuidamiAccount;
    private EQSharing mEQSharingAccount;
    /**
     * Connector for id 1800. At setup it is used only to check whether a login is stored.
     */
    private ZegoConnect zego;
    private Zego mZegoAccount;
    private Twist twist;
    private TwistConnect mTwistConnect;
    private Roma mRomaAccount;
    private RomaConnect mRomaConnect;

    /**
     * SharedPreferences
     */
    private SharedPreferences mPrefs;
    /**
     * Created by manageGuidami. loginAndBookCarInGuidami dereferences it, so manageGuidami must
     * have run first.
     */
    private GuidamiConnect mGuidamiConnect;

    /*
     * Variable
     */
    private int mProviderId;
    /**
     * Set in onCreate and cleared in onDestroy. Click listeners use it to reach the package
     * manager and to build Intents.
     */
    private static Context sContext;
    /**
     * Static slot that startBookingLoginActivity resets to null before handing over to the next
     * screen.
     */
    public static Activity previousActivity = null;

    /**
     * Shared by the four Enjoy cases (200, 210, 220, 230), loginAndBookCarInEnjoy and its polling
     * Runnable. Its loginSuccess flag is what the poll waits for.
     */
    private EnjoyConnect enjoy;

    /**
     * Returns the current instance as a Context. It is null before onCreate and after onDestroy.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Route leg values as read in onCreate, in metres and seconds. distance is overwritten with
     * kilometres from 1000 m up, and time with minutes from 3600 s up.
     */
    float distance, time;

    /**
     * Order matters here. setContentView must come before setIds, and setIds before any view is
     * written, because every view field is looked up there. The provider id must be known before
     * the cost-line check and before setDynamicProvidersLayouts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtils.setBackgroundHomeButton(this);
        // The same file is read again for the stored route.
        mPrefs = getSharedPreferences("SyriNex", MODE_PRIVATE);

        // Set before the views are filled, so getContext already returns this instance during
        // setup.
        sContext = this;

        Intent intent = getIntent();
        /** Take marker */
        mSelectedMarker = intent.getParcelableExtra("marker");
        /** Set current activity */
        CheckReservations.sCurrentActivity = this;

        /** Set all id that we need */
        setIds();
        mActivity = this;
        markerStatic = intent.getParcelableExtra("static");
        point = (Points) intent.getSerializableExtra("point");
        // When both extras are present, the static marker's id wins. When neither is present,
        // mProviderId stays 0 and setDynamicProvidersLayouts does nothing.
        if(markerStatic != null){
            mProviderId = markerStatic.getProviderID();
        } else if(point != null){
            mProviderId = point.getProviderID();
        }
        // Variables and initialization
        LatLng myLoc = MapHelper.getMyLocation(this);

        // Without a current location no route applies, so both route fields get a dash.
        if(myLoc == null){
            // Distance
            mDistance.setText("-");

            // Time
            mDistanceTime.setText("-");
        } else{
            // The cached route is a JSON string stored under "jsonResponse". Gson maps it to
            // DistanceMarkers, and only the first leg of the first route is used.
            String resp = getSharedPreferences("SyriNex", MODE_PRIVATE).getString("jsonResponse", null);
            Gson gson = new Gson();
            Legs legs = null;
            // Any failure leaves legs null and both fields fall back to a dash. Examples are no
            // stored string (fromJson returns null and getRoutes throws) or an empty routes or
            // legs array.
            try {
                DistanceMarkers distanceMarkers = gson.fromJson(resp, DistanceMarkers.class);
                legs = distanceMarkers.getRoutes()[0].getLegs()[0];
            } catch (Exception e){

            }

            if(legs != null) {
                // Distance
                distance = legs.getDistance().getValue();

                // Time
                time = legs.getDuration().getValue();

                // In metri -> in km
                if (distance < 1000) {
                    // Example: a leg of 850 m shows "850 m". The int cast drops any decimals.
                    mDistance.setText((int) distance + " m");
                } else {
                    // Example: 2345 m becomes 2.345 and shows as "2.35 km". String.format follows
                    // the default locale, so the decimal separator may be a comma.
                    distance = distance / 1000;
                    mDistance.setText(String.format("%.2f", distance) + " km");
                }

                // Only a leg of exactly 0 m reaches this with distance 0, since values in the km
                // branch stay at least 1. The dash replaces the "0 m" set above.
                if (distance == 0) {
                    mDistance.setText("-");
                }

                // Meno 1 minuto
                if (time < 60) {
                    // time is a float, so 45 s shows as "45.0 s".
                    mDistanceTime.setText(time + " s");
                } else if (time >= 60 && time < 3600) {
                    // Example: 600 s shows "10 min". %.0f rounds half up, so 150 s (2.5) shows "3
                    // min".
                    mDistanceTime.setText(String.format("%.0f", time / 60) + " min");
                } else {
                    // From here the field holds minutes. Example: 5400 s becomes 90 min; floor(90
                    // / 60) gives "1 h" and 90 % 60 gives "30 min". A fractional remainder is
                    // rounded by %.0f, so 5430 s gives "1 h 31 min".
                    time = time / 60;
                    mDistanceTime.setText(String.format("%.0f", Math.floor(time / 60)) + " h " + String.format("%.0f", time % 60) + " min");
                }
            } else{
                mDistanceTime.setText("-");
                mDistance.setText("-");
            }
        }

        // Cost, duration and per-minute price are filled only when all of these hold: a
        // destination is enabled in preferences, DistanceHelper holds both texts, and the id is
        // neither 2000 nor 1900. Otherwise these views keep their layout text.
        if(mPrefs.getBoolean("isDestinationEnabled", false) && DistanceHelper.sPriceText != null && DistanceHelper.sTimeText != null && mProviderId != 2000 && mProviderId != 1900){
            // Cost
            mCost.setText(DistanceHelper.sPriceText + " €");

            // Time
            mTime.setText(DistanceHelper.sTimeText + " min");

            // Costs per time
            float price = Float.valueOf(DistanceHelper.sPriceText);
            // This local shadows the field and holds the trip duration in minutes. Float.valueOf
            // throws NumberFormatException if either text is not a plain number.
            float time = Float.valueOf(DistanceHelper.sTimeText);
            // Example: price "6.30" and time "21" give 0.30 €/min.
            mCostsPerTime.setText(String.format("%.2f", (price/time)) + " €/min");
        }

        /** Provider dependent layout items setup */
        setDynamicProvidersLayouts();

        // The page view is tagged after the layout has been filled.
        Localytics.tagEvent("Booking Car Page");
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference before the superclass teardown stops getContext from
        // returning a destroyed activity.
        sContext = null;
        super.onDestroy();
    }

    /**
     * Passes both marker sources, the Points entry and the already formatted time and distance
     * strings, so the next screen shows the same text as this one. FLAG_ACTIVITY_CLEAR_TOP reuses
     * an existing BookingLoginActivity in the task and removes anything above it. finish then
     * closes this screen.
     */
    public void startBookingLoginActivity() {
        Intent i = new Intent(this, BookingLoginActivity.class);
        i.putExtra("selectedMarker", mSelectedMarker);
        i.putExtra("markerStatic", markerStatic);
        i.putExtra("point", point);
        i.putExtra("time", mDistanceTime.getText().toString());
        i.putExtra("distance", mDistance.getText().toString());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(BookingActivity.previousActivity != null){
            BookingActivity.previousActivity = null;
        }
        startActivity(i);
        finish();
    }

    /**
     * Dispatches on mProviderId. Most cases read point, while cases 700, 600 and 300 to 350 read
     * markerStatic, so the case taken must match the extra that was sent. An id with no case
     * leaves the layout defaults and the confirm button without a listener.
     */
    private void setDynamicProvidersLayouts(){
        if(point != null || markerStatic != null){
            switch (mProviderId) {
                // Ids 230, 220, 200 and 210 share identical Enjoy setup, so a change here has to
                // be repeated in the other three cases.
                case 230:
                    //enjoy
                    mIconLabel.setImageResource(R.drawable.enjoy_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mSeats.setText(point.getSeats());
                    mFuel.setText(point.getFuel() + "%");

                    // enjoy is assigned only in these four cases, and loginAndBookCarInEnjoy uses
                    // it later.
                    enjoy = new EnjoyConnect();

                    // Loading the account here is only an early read; loginAndBookCarInEnjoy loads
                    // it again if it is still null.
                    if (enjoy.isUserLogin(BookingActivity.this)) {
                        mEnjoyAccount = Enjoy.loadMe(this);
                    }

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loginAndBookCarInEnjoy();
                        }
                    });
                    break;

                case 220:
                    //enjoy
                    mIconLabel.setImageResource(R.drawable.enjoy_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mSeats.setText(point.getSeats());
                    mFuel.setText(point.getFuel() + "%");

                    enjoy = new EnjoyConnect();

                    if (enjoy.isUserLogin(BookingActivity.this)) {
                        mEnjoyAccount = Enjoy.loadMe(this);
                    }

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loginAndBookCarInEnjoy();
                        }
                    });
                    break;

                case 200:
                    //enjoy
                    mIconLabel.setImageResource(R.drawable.enjoy_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mSeats.setText(point.getSeats());
                    mFuel.setText(point.getFuel() + "%");

                    enjoy = new EnjoyConnect();

                    if (enjoy.isUserLogin(BookingActivity.this)) {
                        mEnjoyAccount = Enjoy.loadMe(this);
                    }

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loginAndBookCarInEnjoy();
                        }
                    });
                    break;
                case 210:
                    //enjoy
                    mIconLabel.setImageResource(R.drawable.enjoy_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mSeats.setText(point.getSeats());
                    mFuel.setText(point.getFuel() + "%");

                    enjoy = new EnjoyConnect();

                    if (enjoy.isUserLogin(BookingActivity.this)) {
                        mEnjoyAccount = Enjoy.loadMe(this);
                    }

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loginAndBookCarInEnjoy();
                        }
                    });
                    break;
                // Id 100 also sets the interior and exterior condition icons from point.
                case 100:
                    //car2go
                    mIconLabel.setImageResource(R.drawable.car2go_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mFuel.setText(point.getFuel() + "%");
                    mSeats.setText(point.getSeats());
                    setInterniEsterni(point);

                    final Car2GoNetwork car2Go = new Car2GoNetwork(this);

                    // An array, so the anonymous listener can store the account id in it; only
                    // index 0 is used.
                    final String[] number_acc = new String[3];
                    mConfirmBooking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map<String, String> values = new HashMap<String, String>();
                            values.put("Provider", "Car2Go");
                            // Login state is checked on every tap rather than once at setup, so a
                            // login made through Car2GoLogin counts on the next tap.
                            if (car2Go.isUserLogged()) {
                                mCar2GoAccount = car2Go.getAccounts();
                                if (mCar2GoAccount != null) {
                                    try {
                                        // On an empty account list, get(0) throws
                                        // IndexOutOfBoundsException. It is caught below and shown
                                        // as a missing-account message.
                                        number_acc[0] = mCar2GoAccount.get(0).getAccountId();

                                        // Checks run in order: missing access token, then missing
                                        // VIN, and only then the booking call. A true result
                                        // records the booking, tags it and moves to
                                        // BookingLoginActivity; false tags an error and shows a
                                        // toast.
                                        if (car2Go.getAccessToken() == null) {
                                            // Access token == null, va rifatto tutto
                                            Toast.makeText(BookingActivity.this, getString(R.string.car2go_invalid_token), Toast.LENGTH_LONG).show();
                                        } else if(point.getVin() == null){
                                            Toast.makeText(BookingActivity.this, getString(R.string.car2go_error), Toast.LENGTH_LONG).show();
                                        } else if (car2Go.book(number_acc[0], point.getVin())) {
                                            Toast.makeText(BookingActivity.this, getString(R.string.booking_completed), Toast.LENGTH_LONG).show();
                                            MethodsJSON.createNewBooking(point.getProviderID(), new LatLng(point.getGeoLat(), point.getGeoLng()));
                                            Localytics.tagEvent("Booking Completed", values);
                                            startBookingLoginActivity();
                                        } else {
                                            Localytics.tagEvent("Booking Error", values);
                                            Toast.makeText(BookingActivity.this, R.string.booking_error, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        // Reached when the account list exists but is empty.
                                        Localytics.tagEvent("Booking Account Error", values);
                                        Toast.makeText(mActivity, getString(R.string.car2go_no_account), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // The button is made unclickable before Car2GoLogin opens, and the
                                // button itself is passed to it.
                                mConfirmBooking.setClickable(false);
                                Localytics.tagEvent("Login Opened", values);
                                new Car2GoLogin(mActivity, mConfirmBooking);
                            }
                        }
                    });
                    break;

                // Id 400 shows no address and sets the condition icons from point.
                case 400:
                    //twist
                    mIconLabel.setImageResource(R.drawable.twist_com);
                    mAddress.setText("");
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mFuel.setText(point.getFuel() + "%");
                    mSeats.setText(point.getSeats());
                    setInterniEsterni(point);

                    // twist is read once here. If it is null or not logged in, a TwistConnect is
                    // created at setup.
                    twist = Twist.loadMe(this);
                    if(twist == null || (!twist.isUserLogin()) ){
                        mTwistConnect = new TwistConnect(this, mConfirmBooking);
                    }

                    mConfirmBooking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map<String, String> values = new HashMap<String, String>();
                            values.put("Provider", "Twist");
                            // A fresh TwistConnect is built on every tap, replacing any made at
                            // setup.
                            mTwistConnect = new TwistConnect(BookingActivity.this, mConfirmBooking);
                            // A twist that was null at setup opens the login screen, as does a
                            // stored but logged-out account. A logged-in account is reloaded and
                            // used to book by plate number.
                            if(twist != null) {
                                if (!twist.isUserLogin()) {
                                    Localytics.tagEvent("Login Opened", values);
                                    mConfirmBooking.setClickable(false);
                                    mTwistConnect.createLoginScreen();
                                } else {
                                    // Reloaded so the login and password passed to bookingTwist
                                    // are the ones stored now.
                                    twist = Twist.loadMe(getBaseContext());
                                    // A true result records the booking and moves on. false only
                                    // tags an error event and shows no toast.
                                    Boolean isBookingComplete = mTwistConnect.bookingTwist(twist.getLogin(), twist.getPassword(), point.getPlates());
                                    if(isBookingComplete){
                                        Toast.makeText(BookingActivity.this, getString(R.string.booking_completed), Toast.LENGTH_LONG).show();
                                        MethodsJSON.createNewBooking(point.getProviderID(), new LatLng(point.getGeoLat(), point.getGeoLng()));
                                        Localytics.tagEvent("Booking Completed", values);
                                        startBookingLoginActivity();
                                    } else{
                                        Localytics.tagEvent("Booking Error", values);
                                    }
                                }
                            } else {
                                mConfirmBooking.setClickable(false);
                                Localytics.tagEvent("Login Opened", values);
                                mTwistConnect = new TwistConnect(BookingActivity.this, mConfirmBooking);
                                mTwistConnect.createLoginScreen();
                            }
                        }
                    });
                    break;

                // Id 1900 hides address and plates, fixes the seat count at 5 and sets both
                // condition icons to good.
                case 1900:
                    //uber
                    mIconLabel.setImageResource(R.drawable.uber_com);
                    mAddress.setVisibility(View.GONE);
                    mCarModel.setText("Uber");
                    mSeats.setText("5");
                    mInterni.setImageResource(R.drawable.good);
                    mEsterni.setImageResource(R.drawable.good);
                    mPlateNumber.setVisibility(View.GONE);

                    mConfirmBooking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // getPackageInfo throws NameNotFoundException when the ride app is
                                // not installed. The catch block then opens its web sign-up page
                                // instead.
                                sContext.getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
                                // The pickup point is the position held in StaticVar.mMyPosition,
                                // written into the deep-link query in decimal degrees.
                                String uri ="uber://?action=setPickup&pickup[latitude]="
                                        + String.valueOf(StaticVar.mMyPosition.latitude) + "&pickup[longitude]="
                                        + String.valueOf(StaticVar.mMyPosition.longitude);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                String url = "https://m.uber.com/sign-up";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        }
                    });

                    break;

                // Id 2000 uses the same installed-app check as 1900, but starts the app's launch
                // Intent with no extra data.
                case 2000:
                    //taxi
                    mIconLabel.setImageResource(R.drawable.taxi_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText("Taxi");
                    mSeats.setText("5");
                    mInterni.setImageResource(R.drawable.good);
                    mEsterni.setImageResource(R.drawable.good);
                    mPlateNumber.setVisibility(View.GONE);

                    mConfirmBooking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The existence check throws before getLaunchIntentForPackage is
                                // reached when the package is absent, so the fallback web page
                                // opens.
                                sContext.getPackageManager().getPackageInfo("it.ud.microtek.AppTaxi", PackageManager.GET_ACTIVITIES);
                                Intent intent = getPackageManager().getLaunchIntentForPackage("it.ud.microtek.AppTaxi");
                                startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                String url = "http://www.apptaxi.it/";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        }
                    });

                    break;
                // Id 1800 hides address and plates and sets both condition icons to good.
                case 1800:
                    //zego
                    mIconLabel.setImageResource(R.drawable.zego_com);
                    mAddress.setVisibility(View.GONE);
                    mCarModel.setText(point.getModel());
                    mInterni.setImageResource(R.drawable.good);
                    mEsterni.setImageResource(R.drawable.good);
                    mPlateNumber.setVisibility(View.GONE);

                    zego = new ZegoConnect();

                    // caso utente già loggato nella nostra app
                    if (zego.isUserLogin(BookingActivity.this)) {
                        mZegoAccount = Zego.loadMe(this);
                    } else{
                        // caso utente non ancora loggato
                        mZegoAccount = null;
                    }

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The account is reloaded on every tap, so the value set at setup is
                            // only an early read.
                            mZegoAccount = Zego.loadMe(BookingActivity.this);
                            // controllo se utente loggato in app
                            if (mZegoAccount != null && mZegoAccount.isUserLogin()) {
                                // A null launch Intent means the other app is not installed, so
                                // ZegoActivity is shown instead.
                                Intent i = sContext.getPackageManager().getLaunchIntentForPackage("it.sharethecity.mobile.letzgo");
                                if (i == null) {
                                    // caso utente non ha Letzgo
                                    Intent zegoInfo = new Intent(sContext, ZegoActivity.class);
                                    BookingActivity.this.startActivity(zegoInfo);
                                } else {
                                    // caso utente ha zego e ci entra da noi
                                    Map<String, String> values = new HashMap<String, String>();
                                    values.put("Provider", "Zego");
                                    // Touch event in Localytics
                                    Localytics.tagEvent("Booking Completed", values);

                                    // invio parametri ad Intent
                                    i.putExtra("userID", mZegoAccount.getUserID());
                                    // The current position is sent as strings in decimal degrees
                                    // from StaticVar.mMyPosition.
                                    i.putExtra("userLat", String.valueOf(StaticVar.mMyPosition.latitude));
                                    i.putExtra("usertLng", String.valueOf(StaticVar.mMyPosition.longitude));

                                    // parametri destination se sono specificati
                                    if(mPrefs.getBoolean("isDestinationEnabled", false)){
                                        // Destination coordinates come from preferences as floats.
                                        // When a key is missing they default to DCities.MilanoLat.
                                        i.putExtra("destLat", String.valueOf(mPrefs.getFloat("destinyLatitude", (float) DCities.MilanoLat.latitude)));
                                        i.putExtra("destLng", String.valueOf(mPrefs.getFloat("destinyLongtitude", (float) DCities.MilanoLat.longitude)));
                                    }

                                    // The launcher category is added to the launch Intent before
                                    // starting it.
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(i);
                                }
                            } else {
                                // utente non loggato in app
                                Intent zegoInfo = new Intent(sContext, ZegoActivity.class);
                                BookingActivity.this.startActivity(zegoInfo);
                            }
                        }
                    });
                    break;

                // Id 700 reads only markerStatic. When no login is stored, the login screen opens
                // as soon as this page is set up.
                case 700:
                    //eqsharing
                    mIconLabel.setImageResource(R.drawable.eq_com);
                    mAddress.setText(markerStatic.getAddress());

                    EQSharingConnect mEQSharingConnect = new EQSharingConnect();

                    if (!mEQSharingConnect.isUserLogin(BookingActivity.this)) {
                        mEQSharingConnect.gotoLogin(this);
                    } else {
                        mEQSharingAccount = EQSharing.loadMe(this);
                    }

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    break;

                // Id 600 makes no provider call; a tap goes straight to BookingLoginActivity.
                case 600:
                    //evai
                    mIconLabel.setImageResource(R.drawable.evai_com);
                    mAddress.setText(markerStatic.getAddress());

                    mConfirmBooking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startBookingLoginActivity();
                        }
                    });
                    break;

                // All six ids share the setup in manageGuidami.
                case 310:
                case 320:
                case 330:
                case 340:
                case 350:
                case 300:
                    //guidami
                    manageGuidami();
                    break;

                // Ids 1400 to 1490 fill the vehicle details but hide the confirm layout, so this
                // screen offers no booking action for them.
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
                    //driveNow
                    mIconLabel.setImageResource(R.drawable.drivenow_com);
                    mAddress.setText(point.getAddress());
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mFuel.setText(point.getFuel() + "%");
                    mSeats.setText(point.getSeats());
                    setInterniEsterni(point);

                    mConfirmBookingLayout.setVisibility(View.GONE);

                    mConfirmBooking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                        break;

                case 1500:
                    //sharengo
                    mIconLabel.setImageResource(R.drawable.sharengo_com);
                    mAddress.setText("");
                    mCarModel.setText(point.getModel());
                    mPlateNumber.setText(point.getPlates());
                    mFuel.setText(point.getFuel() + "%");
                    mSeats.setText(point.getSeats());
                    setInterniEsterni(point);

                    // The point is stored as the button's tag and read back in onClick, so the
                    // listener uses whatever tag the button holds at tap time.
                    mConfirmBooking.setTag(point);
                    mConfirmBooking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Points p = (Points) view.getTag();

                            // Every value is passed as a string, including the fuel level and the
                            // raw interior and exterior texts.
                            Intent book = new Intent(sContext, SharengoBookingActivity.class);
                            book.putExtra("lat", String.valueOf(p.getGeoLat()));
                            book.putExtra("lon", String.valueOf(p.getGeoLng()));
                            book.putExtra("level", String.valueOf(p.getFuel()));
                            book.putExtra("plate", String.valueOf(p.getPlates()));
                            book.putExtra("intLevel", String.valueOf(p.getInterior()));
                            book.putExtra("extLevel", String.valueOf(p.getExterior()));
                            startActivity(book);
                        }
                    });
                        break;

            }
        }
    }

    /**
     * Fills the address from markerStatic. When no login is stored, the login screen opens at
     * once; otherwise the stored account is loaded.
     */
    private void manageGuidami() {
        mIconLabel.setImageResource(R.drawable.guidami_com);
        mAddress.setText(markerStatic.getAddress());
        mGuidamiConnect = new GuidamiConnect();
        if (!mGuidamiConnect.isUserLogin(this)) {
            mGuidamiConnect.gotoLogin(this);
        } else {
            mGuidamiAccount = Guidami.loadMe(this);
        }

        mConfirmBooking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Needs mGuidamiConnect from manageGuidami. It re-checks the login, loads the account if
     * needed and asks for a new login when the credentials are incomplete. It sends no booking
     * request.
     */
    private void loginAndBookCarInGuidami() {
        if (!mGuidamiConnect.isUserLogin(getBaseContext())) {
            Toast.makeText(getContext(), R.string.error_relogin, Toast.LENGTH_LONG).show();
            mGuidamiConnect.gotoLogin(mActivity);
        } else {
            if (mGuidamiAccount == null) {
                mGuidamiAccount = Guidami.loadMe(getBaseContext());
            }
            // A new login is requested only when both pairs are incomplete. Example: a null ticket
            // id with a null password asks for a new login, while a null ticket id with both login
            // and password set does nothing.
            if ((mGuidamiAccount.getTickedId() == null || mGuidamiAccount.getContractId() == null) && (mGuidamiAccount.getLogin() == null || mGuidamiAccount.getPassword() == null)) {
                Toast.makeText(getContext(), R.string.error_relogin, Toast.LENGTH_LONG).show();
                mGuidamiConnect.gotoLogin(mActivity);
            }
        }
    }

    /**
     * Has three branches. With no stored login, the login flow opens. With a ticket and contract
     * id, it logs in again and then books. With a missing ticket or contract id and a missing
     * login or password, it asks for a new login.
     */
    private void loginAndBookCarInEnjoy() {
        // Attributes attached to every Localytics event in this method.
        Map<String, String> values = new HashMap<String, String>();
        values.put("Provider", "Enjoy");
        if (!enjoy.isUserLogin(getBaseContext())) {
            // The button stays unclickable while the login flow runs; gotoLogin receives the
            // button and the progress bar.
            mConfirmBooking.setClickable(false);
            enjoy.gotoLogin(mActivity, mConfirmBooking, mProgress);
            Localytics.tagEvent("Login Opened", values);
        } else {
            if (mEnjoyAccount == null) {
                mEnjoyAccount = Enjoy.loadMe(getBaseContext());
            }
            // loginToApp is called with the stored login and password. The reservation itself
            // waits for that login through the polling below.
            if (mEnjoyAccount.getTickedId() != null && mEnjoyAccount.getContractId() != null) {
                enjoy.loginToApp(BookingActivity.this, mEnjoyAccount.getLogin(),
                        mEnjoyAccount.getPassword(), true, mProgress);

                // Poll until the login has completed, then send the booking request
                final Handler handler = new Handler();
                // The booking request is sent only after loginToApp has set enjoy.loginSuccess.
                // The first check runs at once (delay 0), and later checks run every 250 ms on
                // this thread's looper until the flag turns true or the screen is closed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!enjoy.loginSuccess) {
                            if (!isFinishing())
                                handler.postDelayed(this, 250);
                        } else {
                            // The flag is reset before sending, so a later tap waits for its own
                            // login instead of reusing this success.
                            enjoy.loginSuccess = false;
                            // Builds the reservation JSON from the current time, the rental and
                            // category ids on point, and the account's ticket and contract ids.
                            // The request id is a fixed prefix plus the current time in
                            // milliseconds, so each send gets a different id.
                            String bookingJSON = CreateEnjoyJSON.getBookingCarInfo(Calendar.getInstance(),
                                    point.getVirtualRentalTypeID(),
                                    point.getCarCategoryTypeID(),
                                    point.getVirtualRentalID(),
                                    point.getCarCategoryID(),
                                    "AND-1.0.9-" + System.currentTimeMillis(),
                                    mEnjoyAccount.getTickedId(),
                                    mEnjoyAccount.getContractId());

                            // Passing this as the callback routes the server reply to
                            // processFinish.
                            EnjoyConnect.Connect("https://enjoy.mycarfleet.it/enjoy/enifoservices/ReservationJsonPort", bookingJSON, BookingActivity.this, mProgress);
                        }
                    }
                }, 0);
            } else if (mEnjoyAccount.getLogin() == null || mEnjoyAccount.getPassword() == null) {
                // Without stored credentials the app cannot log in again, so the user is sent to
                // the login flow with the button disabled.
                Toast.makeText(getContext(), getString(R.string.error_relogin), Toast.LENGTH_LONG).show();
                mConfirmBooking.setClickable(false);
                Localytics.tagEvent("Login Opened", values);
                enjoy.gotoLogin(mActivity, mConfirmBooking, mProgress);
            }
        }
    }

    /**
     * Maps the first character of each condition string: 'G' gives good, 'N' neutral, 'B' bad and
     * anything else unknown. Example: "Good" gives good, while "" or null throws inside the try
     * and also gives unknown. Each view has its own try, so a bad interior string does not affect
     * the exterior icon.
     */
    private void setInterniEsterni(Points point) {
        try {
            char charInt = point.getInterior().charAt(0);
            switch (charInt) {
                case 'G':
                    mInterni.setImageResource(R.drawable.good);
                    break;
                case 'N':
                    mInterni.setImageResource(R.drawable.neutral);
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

        try {
            char charExt = point.getExterior().charAt(0);
            switch (charExt) {
                case 'G':
                    mEsterni.setImageResource(R.drawable.good);
                    break;
                case 'N':
                    mEsterni.setImageResource(R.drawable.neutral);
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
     * Must run after setContentView, because findViewById searches the layout set there.
     */
    private void setIds() {
        mConfirmBooking = (ImageButton) findViewById(R.id.button_confirm_booking);
        mConfirmBookingText = (TextView) findViewById(R.id.button_confirm_booking_text);
        mConfirmBookingLayout = (RelativeLayout) findViewById(R.id.button_confirm_booking_layout);
        mBookingVehicleInfoLayout = (RelativeLayout) findViewById(R.id.booking_vehicle_info);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);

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
        mDistanceTime = (TextView) findViewById(R.id.text_distance_time);
        mCostsPerTime = (TextView) findViewById(R.id.text_time_costs);
        mSeats = (TextView) findViewById(R.id.text_seats);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_back_to_map, menu);
        return true;
    }

    /**
     * Returns true for the back-to-map item without acting on it; closing the screen for that item
     * happens in onMenuItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return item.getItemId() == R.id.action_backToMap || super.onOptionsItemSelected(item);
    }

    /**
     * Home behaves like the back key and back-to-map finishes this screen. It returns false for
     * every item.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_backToMap:
                finish();
                break;
        }
        return false;
    }

    /**
     * Handles the reply to the reservation sent in loginAndBookCarInEnjoy; output is cast to a
     * String and parsed as EnjoyData.
     */
    @Override
    public void processFinish(Object output) {
        Gson gson = new Gson();
        EnjoyData data = gson.fromJson((String) output, EnjoyData.class);
        if (data != null) {
            // No return data means the server sent a fault, and its localized message is shown.
            if (data.getReturnData() == null) {
                EnjoyStatus status = data.getFault();
                Toast.makeText(getBaseContext(), status.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                EnjoyStatus status = data.getReturnData();
                // Success means the status code contains "200" as a substring. Any other code
                // shows the server's status message.
                if (!status.getStatusCode().contains("200")) {
                    // For the "CMN-TCK-401" code, the stored account is loaded if it is not
                    // already in memory before the message is shown.
                    if (status.getStatusCode().contains("CMN-TCK-401")) {
                        new EnjoyConnect();
                        if (mEnjoyAccount == null) mEnjoyAccount = Enjoy.loadMe(getBaseContext());
                    }

                    Toast.makeText(getBaseContext(), status.getStatusMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.booking_completed), Toast.LENGTH_LONG).show();
                    MethodsJSON.createNewBooking(point.getProviderID(), new LatLng(point.getGeoLat(), point.getGeoLng()));
                    // Adds the reservation id and the account's ticket id to the extras that
                    // startBookingLoginActivity also sends. Unlike that method, no CLEAR_TOP flag
                    // is set here.
                    String bookingID = status.getReservationData().getReservationID();
                    Intent i = new Intent(this, BookingLoginActivity.class);
                    i.putExtra("point", point);
                    i.putExtra("bookingID", bookingID);
                    i.putExtra("ticketID", mEnjoyAccount.getTickedId());
                    i.putExtra("selectedMarker", mSelectedMarker);
                    i.putExtra("markerStatic", markerStatic);
                    i.putExtra("time", mDistanceTime.getText().toString());
                    i.putExtra("distance", mDistance.getText().toString());
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("Provider", "Enjoy");
                    Localytics.tagEvent("Booking Completed", values);
                    startActivity(i);
                    finish();
                }
            }
        } else {
            // A null parse result, as for a null reply, is reported as an internet error.
            Toast.makeText(this, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }
}
