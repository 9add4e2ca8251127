/*
 * Polls three booking providers for reservations made outside the app, each on its own Handler
 * loop that first runs after the given delay and then every 20 seconds. The Enjoy loop fetches
 * bookings through GetReservationCars, while the Car2Go and Twist loops start asynchronous checks
 * only for a logged-in user. Car2Go results reach processFinish, which keeps the booked plate and
 * the isCarBooking flag in StaticVar: a new booking opens MainActivity with a notice, while an
 * error code or a changed plate clears it through cancelBookingCar2go. The context is cast to
 * Activity, so it must be one.
 */
package com.syrinex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.syrinex.R;
import com.syrinex.accounts.Car2Go.Car2GoData;
import com.syrinex.accounts.Twist.Twist;
import com.syrinex.activities.BookingLoginActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.connection.GetReservationCars;
import com.syrinex.connection.TwistConnect;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.AsyncMultipleResponse;

public class CheckReservations implements AsyncMultipleResponse {
    public static Activity sCurrentActivity = null;
    private Context c;
    private Handler mEnjoyHandler;
    private Handler mCar2GoHandler;
    private Handler mTwistHandler;
    private Runnable mEnjoyRunnable;
    private Runnable mCar2GoRunnable;
    private Runnable mTwistRunnable;

    public CheckReservations(Context c) {
        this.c = c;
    }

    /**
     * With a delay of 0, all three checks run as soon as the Looper is free, then each runs every
     * 20000 ms.
     */
    public void startListeners(Long delay) {
        startEnjoyListener(delay);
        startCar2goListener(delay);
        startTwistListener(delay);
    }

    public void startEnjoyListener(Long delay) {
        // Removing the previous runnable keeps a second start from running two loops for the same
        // provider.
        if (mEnjoyHandler != null)
            mEnjoyHandler.removeCallbacks(mEnjoyRunnable);

        // The Handler binds to the calling thread's Looper, so starts must come from a Looper
        // thread such as the UI thread, where the runnables then run.
        mEnjoyHandler = new Handler();

        mEnjoyRunnable = new Runnable() {
            @Override
            public void run() {
                // Both StaticVar flags are cleared on every pass before the new fetch.
                if (StaticVar.isCarCancelled) {
                    StaticVar.isCarCancelled = false;
                }
                if (StaticVar.isCarDone) {
                    StaticVar.isCarDone = false;
                }

                GetReservationCars booking = new GetReservationCars(c);
                booking.getBookingsByUserEnjoy();
                // Rescheduling itself keeps the loop alive until stopListeners or a restart
                // removes it.
                mEnjoyHandler.postDelayed(this, 20000);
            }
        };
        mEnjoyHandler.postDelayed(mEnjoyRunnable, delay);
    }

    public void startCar2goListener(Long delay) {
        if (mCar2GoHandler != null)
            mCar2GoHandler.removeCallbacks(mCar2GoRunnable);

        mCar2GoHandler = new Handler();

        mCar2GoRunnable = new Runnable() {
            @Override
            public void run() {
                Car2GoNetwork car2GoNetwork = new Car2GoNetwork(c);
                // The check runs only for a logged-in Car2Go user, and this object goes in as its
                // AsyncMultipleResponse.
                if (car2GoNetwork.isUserLogged()) {
                    Car2GoNetwork.AsyncCheckBooking asyncCheckBooking = car2GoNetwork.new AsyncCheckBooking((Activity) c, CheckReservations.this);
                    // The thread pool lets these checks run alongside other tasks instead of
                    // queueing on the serial default executor.
                    asyncCheckBooking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                mCar2GoHandler.postDelayed(this, 20000);
            }
        };
        mCar2GoHandler.postDelayed(mCar2GoRunnable, delay);
    }

    public void startTwistListener(Long delay) {
        if (mTwistHandler != null)
            mTwistHandler.removeCallbacks(mTwistRunnable);

        mTwistHandler = new Handler();

        mTwistRunnable = new Runnable() {
            @Override
            public void run() {
                TwistConnect twistConnect = new TwistConnect((Activity) c, null);
                Twist twist = Twist.loadMe(c);
                // Twist.loadMe may give null, which skips the check for this pass.
                if (twist != null && twist.isUserLogin()) {
                    TwistConnect.AsyncCheckBookingTwist asyncTwist = twistConnect.new AsyncCheckBookingTwist((Activity) c, twist);
                    asyncTwist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                mTwistHandler.postDelayed(this, 20000);
            }
        };
        mTwistHandler.postDelayed(mTwistRunnable, delay);
    }

    /**
     * Each loop can be restarted later by its start method.
     */
    public void stopListeners() {
        if (mEnjoyHandler != null)
            mEnjoyHandler.removeCallbacks(mEnjoyRunnable);
        if (mCar2GoHandler != null)
            mCar2GoHandler.removeCallbacks(mCar2GoRunnable);
        if (mTwistHandler != null)
            mTwistHandler.removeCallbacks(mTwistRunnable);
    }

    @Override
    public void processFinish(final Object output, Object provider) {
        if (output != null) {
            // provider carries the provider id as a boxed Integer. Only 2 is handled, and any other
            // id is ignored.
            int providerID = (int) provider;
            switch (providerID) {
                case 2:
                    Car2GoData response = (Car2GoData) output;
                    // Any nonzero code clears a known booking with a notice, posted to the UI
                    // thread.
                    if (response.getReturnValue().getCode() != 0) {
                        ((Activity) c).runOnUiThread(new Runnable() {
                            public void run() {
                                cancelBookingCar2go(true);
                            }
                        });
                    } else {
                        boolean flagToOpenNewBooking = true;
                        // Only the first booking is used, so a zero code must come with at least
                        // one booking.
                        String car2goPlate = response.getBooking()[0].getVehicle().getNumberPlate();
                        // With a slash, only the part after it counts: "B/123" is compared or
                        // stored as "123".
                        if (car2goPlate.indexOf("/") != -1) {
                            if (StaticVar.bookedCarPlatesCar2go != null && response.getBooking()[0].getVehicle().getNumberPlate().split("/")[1] != null && !response.getBooking()[0].getVehicle().getNumberPlate().split("/")[1].equals
                                    (StaticVar.bookedCarPlatesCar2go)) {
                                // A different plate clears the old booking silently and opens
                                // nothing; when a booking was marked, the clear also empties the
                                // stored plate, so the next poll stores the new plate and opens
                                // that booking.
                                cancelBookingCar2go(false);
                                flagToOpenNewBooking = false;
                            } else if (StaticVar.bookedCarPlatesCar2go == null) {
                                StaticVar.bookedCarPlatesCar2go = car2goPlate.split("/")[1];
                            }
                        } else {
                            if(StaticVar.bookedCarPlatesCar2go != null && response.getBooking()[0].getVehicle().getNumberPlate() != null &&!response.getBooking()[0].getVehicle().getNumberPlate().equals
                                    (StaticVar.bookedCarPlatesCar2go))
                            {
                                cancelBookingCar2go(false);
                                flagToOpenNewBooking = false;
                            }else if(StaticVar.bookedCarPlatesCar2go == null)
                                StaticVar.bookedCarPlatesCar2go = car2goPlate;
                        }
                        // isCarBooking stops every later 20-second poll of the same booking from
                        // reopening the screen and the notice.
                        if(!StaticVar.isCarBooking && flagToOpenNewBooking) {
                            StaticVar.isCarBooking = true;
                            Intent i = new Intent(StaticVar.sContext, MainActivity.class);
                            // REORDER_TO_FRONT brings a running MainActivity forward; the extras
                            // tell it the provider, 2, and the booking.
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            i.putExtra("bookingCar", true);
                            i.putExtra("provID", 2);
                            i.putExtra("provData", response.getBooking()[0]);
                            // The booking id is stored under "bookingID" in the "Car2go"
                            // preferences; commit writes it before returning.
                            SharedPreferences.Editor e = StaticVar.sContext.getSharedPreferences("Car2go", Context.MODE_PRIVATE).edit();
                            e.putInt("bookingID", response.getBooking()[0].getBookingId());
                            e.commit();
                            StaticVar.sContext.startActivity(i);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(StaticVar.sContext);
                            builder.setMessage(R.string.map_new_reservation_from_outside)
                                    .setCancelable(false).setPositiveButton(R.string
                                            .booking_time_end_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void processFinish(Object output, Object provider, boolean isNearestRoute) {

    }

    public void cancelBookingCar2go(boolean openDialog) {
        // Without both a marked booking and a known plate, nothing happens.
        if (StaticVar.isCarBooking && StaticVar.bookedCarPlatesCar2go != null) {
            StaticVar.isCarBooking = false;
            StaticVar.bookedCarPlatesCar2go = null;
            Intent intent = new Intent(StaticVar.sContext, MainActivity.class);
            // Needs MainActivity.instance; its intent drops the booking extras so it no longer
            // carries the booking.
            MainActivity.instance.getIntent().removeExtra("bookingCar");
            MainActivity.instance.getIntent().removeExtra("provID");
            MainActivity.instance.getIntent().removeExtra("provData");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The BookingLoginActivity, if one is open, is closed.
            if (BookingLoginActivity.activity != null)
                BookingLoginActivity.activity.finish();
            StaticVar.sContext.startActivity(intent);
            if (openDialog) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(StaticVar.sContext);
                builder.setMessage(R.string.map_cancel_reservation_from_outside)
                        .setCancelable(false).setPositiveButton(R.string.booking_time_end_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
