/*
 * Shows the price and travel time of a drawn route, and turns a tap on that layout into a search
 * for nearby cars. manageCostAndTimeLayoutWhenRouteIsDrawed polls the DestinationHelper every 100
 * ms until its costs are flagged done, fills the two route text views and the static sPriceText
 * and sTimeText strings, then hands DestinationHelper a click listener. That listener measures
 * every marker's distance from the tapped marker, asks DestinationHelper for the nearest markers
 * and polls its counter. It then either opens NearestCarsActivity with the result or shows a
 * no-cars dialog. Both polling loops share waitingTime, and a static flag blocks overlapping
 * searches.
 */
package com.syrinex.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.activities.NearestCarsActivity;
import com.syrinex.cluster.InfoMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DistanceHelper {

    /**
     * All markers on the map; calculateAndSetDistanceBetweenMarkers overwrites the distance of
     * each one, and the whole list is passed to getNearestMarkers.
     */
    private List<InfoMarker> markersList;
    /**
     * Filled from destinationHelper.getList() when the counter poll ends; it is cast to ArrayList
     * when put in the Intent, so that list must be an ArrayList.
     */
    private List<InfoMarker> mNearestMarkers;
    public InfoMarker mClickedMarker;
    private final Activity activity;
    private final LatLng myPosition;
    /**
     * Static guard set on the first tap of the cost layout so repeated taps start no second
     * search; it is cleared on timeout, when no cars are found, when the own position is unknown
     * and by the constructor, but stays true after NearestCarsActivity is launched.
     */
    public static boolean isLayoutTimeAndCostClicked = false;
    /**
     * Static copies of the shown price and time, without units and with a dot as decimal
     * separator, readable from other classes once the layout is filled.
     */
    public static String sPriceText;
    public static String sTimeText;
    public static String sCostPerMinute;
    private GoogleMap mMap;
    /**
     * Tick counter for the 100 ms polling loops, where 150 ticks are about 15 seconds; both loops
     * share it and set it back to 0 when they end.
     */
    private int waitingTime = 0;

    public DistanceHelper(List<InfoMarker> markersList, LatLng myPosition, Activity activity, GoogleMap map)
    {
        this.markersList = markersList;
        this.myPosition = myPosition;
        this.activity = activity;
        this.mMap = map;
        // Resets the static click flag so a new instance starts with the layout clickable, even if
        // an earlier search left it set.
        isLayoutTimeAndCostClicked = false;
    }

    public void manageCostAndTimeLayoutWhenRouteIsDrawed(final LatLng position, final DestinationHelper destinationHelper, InfoMarker clickedMarker)
    {
        final TextView mPriceText = (TextView)activity.findViewById(R.id.txt_price_route);
        final TextView mTimeText = (TextView)activity.findViewById(R.id.txt_time_route);
        mClickedMarker = clickedMarker;
        final SharedPreferences prefs = activity.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);


        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, normally the UI thread, where the posted runnables then touch the views.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-posts itself every 100 ms while the cost lookup is not done and fewer than
                // 150 ticks have passed.
                if(!destinationHelper.isCostsDone && waitingTime < 150)
                {
                    if(waitingTime < 150)
                    {
                        waitingTime++;
                        handler.postDelayed(this, 100);
                    }
                    else
                    {
                        handler.removeCallbacks(this);
                        waitingTime = 0;
                        Toast.makeText(activity, R.string.internet_error,Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    handler.removeCallbacks(this);
                    // Clears the done flag so a later call waits for a fresh result instead of
                    // reading the old one.
                    destinationHelper.isCostsDone = false;
                    waitingTime = 0;
                    final float[] texts = destinationHelper.getmProvidersValuesList();
                    if (texts != null) {
                        // texts[0] is shown as the price with two decimals, e.g. 12.5 becomes
                        // "12.50 €", with a comma instead in locales that use one.
                        mPriceText.setText(String.format("%.2f", texts[0]) + " €");
                        sPriceText = String.format("%.2f", texts[0]);
                        // With the anotherCost preference the time comes from anotherTime in
                        // hours: 1 gives the hour string, 2 to 23 the hours string, 24 the day
                        // string, and anything else days by integer division, so 36 shows 1 day
                        // and 0 shows 0 days.
                        if (prefs.getBoolean("anotherCost", false)) {
                            final int time = prefs.getInt("anotherTime", 0);
                            if (time == 1)
                                mTimeText.setText(activity.getString(R.string.hour));
                            else if (time > 1 && time < 24)
                                mTimeText.setText(activity.getString(R.string.hours, time));
                            else if (time == 24)
                                mTimeText.setText(activity.getString(R.string.day));
                            else
                                mTimeText.setText(activity.getString(R.string.days, time / 24));

                            // Overwrites texts[1] in the returned array with the hours times 60,
                            // so 3 hours give 180 and sTimeText becomes "180".
                            texts[1] = time * 60;
                            sTimeText = String.format("%.0f", texts[1]);
                        } else {
                            // Otherwise texts[1] is divided by 60 for minutes, e.g. 900 shows "15
                            // min" and sets sTimeText to "15".
                            mTimeText.setText(String.format("%.0f", texts[1] / 60) + " min");
                            sTimeText = String.format("%.0f", texts[1] / 60);
                        }

                        // String.format uses the default locale, which may write a comma as
                        // decimal separator; replacing it keeps the static strings in dot form,
                        // e.g. "12,50" becomes "12.50".
                        if (sPriceText.contains(","))
                            sPriceText = sPriceText.replace(",", ".");
                        if (sTimeText.contains(","))
                            sTimeText = sTimeText.replace(",", ".");
                    } else {
                        // A null array only leaves placeholders; the click listener below is still
                        // installed.
                        mPriceText.setText("-- €");
                        mTimeText.setText("-- min");
                    }

                    View.OnClickListener mOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isLayoutTimeAndCostClicked) {
                                isLayoutTimeAndCostClicked = true;

                                final ImageView mImageCompare = (ImageView) activity.findViewById(R.id.image_compare);
                                final ProgressBar progressCompare = (ProgressBar) activity.findViewById(R.id.progress_compare);
                                mImageCompare.setVisibility(View.INVISIBLE);
                                // Swaps the compare icon for a spinner until the search ends; each
                                // path that ends the search swaps them back.
                                progressCompare.setVisibility(View.VISIBLE);

                                if (myPosition != null) {
                                    // Distances are measured from the tapped marker, not from
                                    // position. getNearestMarkers below receives position.
                                    LatLng selectedMarkerPosition = mClickedMarker.getPosition();
                                    calculateAndSetDistanceBetweenMarkers(selectedMarkerPosition);
                                    destinationHelper.getNearestMarkers(activity, markersList, position);
                                    // Reset before polling, because the loop below waits until
                                    // getCounter() reaches 10.
                                    destinationHelper.setCounter(0);

                                    // Second polling loop, again 100 ms ticks up to 150, reusing
                                    // the shared waitingTime.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (destinationHelper.getCounter() < 10) {
                                                if (waitingTime < 150) {
                                                    waitingTime++;
                                                    handler.postDelayed(this, 100);
                                                } else {
                                                    waitingTime = 0;
                                                    handler.removeCallbacks(this);
                                                    destinationHelper.setCounter(0);

                                                    // runOnUiThread keeps the toast and the view changes
                                                    // on the UI thread.
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(activity, R.string.internet_error, Toast.LENGTH_LONG).show();
                                                            mImageCompare.setVisibility(View.VISIBLE);
                                                            progressCompare.setVisibility(View.INVISIBLE);
                                                            isLayoutTimeAndCostClicked = false;

                                                        }
                                                    });
                                                }
                                            } else {
                                                destinationHelper.setCounter(0);
                                                waitingTime = 0;
                                                handler.removeCallbacks(this);
                                                mNearestMarkers = destinationHelper.getList();

                                                if (mNearestMarkers != null && mNearestMarkers.size() != 0) {
                                                    // The map goes through the static
                                                    // NearestCarsActivity.mMap field, so it is set
                                                    // before the activity starts; the result comes back
                                                    // to the calling activity with request code 12.
                                                    Intent intent = new Intent(activity, com.syrinex.activities.NearestCarsActivity.class);
                                                    NearestCarsActivity.mMap = mMap;
                                                    intent.putParcelableArrayListExtra("list", (ArrayList<InfoMarker>) mNearestMarkers);
                                                    intent.putExtra("clickedMarker", mClickedMarker);
                                                    activity.startActivityForResult(intent, 12);
                                                    mImageCompare.setVisibility(View.VISIBLE);
                                                    progressCompare.setVisibility(View.INVISIBLE);
                                                } else {

                                                    // With a null or empty list the user gets a dialog,
                                                    // and the flag is cleared so the layout can be
                                                    // tapped again.
                                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                                    alertDialog.setTitle("SyriNex");
                                                    alertDialog.setMessage(activity.getString(R.string.desc_route_compare_no_cars));
                                                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    alertDialog.show();
                                                    mImageCompare.setVisibility(View.VISIBLE);
                                                    progressCompare.setVisibility(View.INVISIBLE);
                                                    isLayoutTimeAndCostClicked = false;

                                                }

                                            }
                                        }
                                    }, 0);
                                } else {
                                    // Without a known own position no search runs and the layout
                                    // is made tappable again.
                                    Toast.makeText(activity, activity.getString(R.string.unknown_pos_nearest), Toast.LENGTH_LONG).show();
                                    mImageCompare.setVisibility(View.VISIBLE);
                                    progressCompare.setVisibility(View.INVISIBLE);
                                    isLayoutTimeAndCostClicked = false;
                                }
                            }
                        }
                    };
                    // The listener is registered through DestinationHelper only after the cost
                    // poll has ended.
                    destinationHelper.setUpWhenSetRouteIsClicked(mOnClickListener);
                }
            }
        }, 0);
    }

    /**
     * Sets each marker's distance to the straight-line distance in metres from the given position,
     * which Location.distanceBetween writes into results[0]; any earlier value is replaced.
     */
    private void calculateAndSetDistanceBetweenMarkers(LatLng accurateMarkerPosition)
    {
        for (InfoMarker iN : markersList) {
            float[] results = new float[1];
            Location.distanceBetween(iN.getPosition().latitude, iN.getPosition().longitude, accurateMarkerPosition.latitude, accurateMarkerPosition.longitude, results);
            iN.setDistance(results[0]);
        }
    }

}
