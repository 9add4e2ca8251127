/*
 * Reads the saved destination from preferences and redraws its marker, then decides whether to
 * draw a route for the selected marker. The selected marker's provider ID must pass a
 * last-two-digits filter and appear in the list Serialize loads. If it does, a route is drawn from
 * the marker to the destination, through the nearest gas station when that option is on. The gas
 * station search finishes later, so a Handler polls it every 100 ms. The cost-and-time layout is
 * then shown and handed to DistanceHelper; when the filter rejects the marker, the route is
 * cleared and the layout hidden.
 */
package com.syrinex.map;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syrinex.R;
import com.syrinex.classes.Serialize;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.ClusterItemClickHelper;
import com.syrinex.utils.SizeUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Extends StaticVar to use the destination marker, cost-and-time layout and current position
 * fields that it reads and replaces.
 */
public class CostAndTimeHelper extends StaticVar {
    /**
     * Counts 100 ms polling ticks while waiting for the gas station search. It lives on this
     * instance, so it carries over between calls, and it is reset to 0 when the wait gives up.
     */
    private int waitingTime;

    public void manageCostAndTime(Button mRefreshMapButton, final Activity a, final InfoMarker mLastSelectedMarker, final List < InfoMarker > markersList,
                                  final DestinationHelper mDestinationHelper, ProgressBar mProgress, final GoogleMap mMap) {

        // If no destination is saved, the coordinates fall back to 0, 0.
        final SharedPreferences mPrefs = a.getSharedPreferences("SyriNex", Activity.MODE_PRIVATE);
        // destination position
        final LatLng pos = new LatLng(mPrefs.getFloat("destinyLatitude", 0), mPrefs.getFloat("destinyLongtitude", 0));

        // Removes the previous destination marker so that only one is on the map.
        if (sDestinyMarker != null) {
            sDestinyMarker.remove();
        }

        sDestinyMarker = mMap.addMarker(new MarkerOptions().
                position(pos).icon(BitmapDescriptorFactory.
                        fromResource(R.drawable.destination)));

        // With no selected marker, only the destination marker is refreshed and the padding is
        // left alone.
        if (mLastSelectedMarker != null) {
            // Provider IDs whose last two digits are 01, 02 or 05 take the else branch, which
            // clears the route and hides the layout; for example 205 % 100 = 5.
            if (mLastSelectedMarker.getProviderID() % 100 != 2 && mLastSelectedMarker.getProviderID() % 100 != 1 && mLastSelectedMarker
                    .getProviderID() % 100 != 5)

            {
                // Clears any earlier route before a new one is requested.
                MapElementsHelper.removePolyline(AsyncMap.getPolyline());

                // A linear search of the saved ID list; a route is drawn only when the selected
                // provider ID is found.
                List < Integer > list = Serialize.loadArray(a);
                boolean flag = false;
                for (Integer x : list) {
                    if (x == mLastSelectedMarker.getProviderID()) {
                        flag = true;
                        break;
                    }
                }
                // When the ID is missing, the old route is already gone but no new one is drawn,
                // and the layout visibility is left unchanged.
                if (flag == true) {
                    if (mPrefs.getBoolean("checkBoxNearestGasStation", false)) {
                        // The helper selects a station and computes distances, then starts the
                        // route search, whose result arrives later and is signalled through
                        // isFinish.
                        final GasStationHelper gasStationHelper = new GasStationHelper(mLastSelectedMarker, a, mMap);
                        gasStationHelper.selectGasStation(markersList);
                        gasStationHelper.setDistanceBetweenMarkers(pos);
                        gasStationHelper.getNearestRoute(pos);

                        // The first check is posted with a 0 ms delay; each later check is
                        // rescheduled 100 ms after the previous one.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (gasStationHelper.isFinish == true) {
                                    handler.removeCallbacks(this);
                                    // The flag is reset so that the next request does not see a
                                    // stale true.
                                    gasStationHelper.isFinish = false;

                                    InfoMarker nearest = gasStationHelper.mSelectedGasStation;
                                    if (nearest != null) {
                                        // The station becomes a via waypoint on the route from the
                                        // selected marker to the destination.
                                        ClusterItemClickHelper.sDownloadTask = mDestinationHelper.drawRouteBetweenMarkers(null, a, pos, mLastSelectedMarker, nearest.getPosition(), "#005871", false);
                                    } else {
                                        ClusterItemClickHelper.sDownloadTask = mDestinationHelper.drawRouteBetweenMarkers(null, a, pos, mLastSelectedMarker, null, "#005871", false);
                                    }
                                } else {
                                    waitingTime++;

                                    // After more than 100 ticks (about ten seconds) the wait stops
                                    // and no route is drawn.
                                    if (waitingTime > 100) {
                                        handler.removeCallbacks(this);
                                        waitingTime = 0;
                                        gasStationHelper.isFinish = false;
                                    } else
                                        handler.postDelayed(this, 100);
                                }

                            }
                        }, 0);

                    } else {
                         // With the gas station option off, the route is drawn directly, without a
                         // waypoint.
                         ClusterItemClickHelper.sDownloadTask = mDestinationHelper.drawRouteBetweenMarkers(null, a, pos, mLastSelectedMarker, null, "#005871", false);
                    }


                    /* manage cost and time layout
                     * if ridensharing service is picked cost and time layout cannot accesable
                     * */
                    sCostAndTimeLayout.setVisibility(View.VISIBLE); 
                    // DistanceHelper gets the marker list, the current position and the map, and
                    // fills the layout for this destination and marker.
                    DistanceHelper h = new DistanceHelper(markersList, mMyPosition, a, mMap);
                    h.manageCostAndTimeLayoutWhenRouteIsDrawed(pos, mDestinationHelper, mLastSelectedMarker);
                }
            } else {
                MapElementsHelper.removePolyline(AsyncMap.getPolyline());
                sCostAndTimeLayout.setVisibility(View.INVISIBLE);
            }
            // Runs for every selected marker, whichever branch was taken.
            SizeUtils.setPadding(mMap, mRefreshMapButton);
        }
    }
}
