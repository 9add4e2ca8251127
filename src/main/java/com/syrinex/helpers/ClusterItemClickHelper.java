/*
 * Handles a tap on a map cluster item by first recording the tapped point in shared static
 * selection fields. Flags saved in the SyriNex preferences then decide whether routes are cleared
 * or drawn, and whether the cost and time layout and the track refresh button are shown. A route
 * from the saved destination may pass a nearest gas station, which is found by polling a
 * GasStationHelper, and a separate route may be drawn from the user's position. Route download and
 * parser tasks are kept in static fields, so each new tap can cancel tasks still running from an
 * earlier tap before it starts new ones.
 */
package com.syrinex.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syrinex.R;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpersJSON.Points;
import com.syrinex.map.AsyncMap;
import com.syrinex.map.DestinationHelper;
import com.syrinex.map.DistanceHelper;
import com.syrinex.map.GasStationHelper;
import com.syrinex.map.MapElementsHelper;
import com.syrinex.utils.SizeUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.localytics.android.Localytics;

import java.util.List;

/**
 *Klasa asistująca kliknięcia w marker na mapie.<br>
 Rysuje info Windows i sprawdza czy przypadkiem gdzieś wcześnie nie rysujemy trasy (isDrawRunning)
 */
public class ClusterItemClickHelper extends StaticVar{
    /**
     * The point selected when the clicked item carries the special id checked below. It is fixed
     * for the life of this helper instance.
     */
    private final Points point;

    private GoogleMap mMap;
    private Activity mActivity;
    /**
     * Counts polling rounds while waiting for the gas station search to finish, and is reset when
     * the wait times out.
     */
    private int waitingTime;
    /**
     * Kept static so that a later click, even one handled by another helper instance, can find and
     * cancel a task started here.
     */
    public static AsyncMap.DownloadTask sMyPositionDownloadTask;
    public static AsyncMap.DownloadTask sDownloadTask;


    public ClusterItemClickHelper(GoogleMap googleMap, Points point) {
        this.mMap = googleMap;
        // The inherited static context must be an Activity, or this cast throws
        // ClassCastException.
        this.mActivity = (Activity) sContext;
        this.point = point;
    }

    /**Metoda otwierająca InfoWindow markera i manageruje co powinno być rysowane.
     * <br>Decyduje również czy rysować trasy tracka od naszej pozycji, destynacji</br>
     * @param refreshMapButton button do zmiany paddingu interfejsu
     * @param refreshTrackButton button do pojawienia się po rysowaniu trasy śledzenia
     * @param markersList mariabel ze wszystkimi punktami z bazy lub SP, w celu wyciągniecia najbliższej stacji
     *@param mProgress pasek postępu, aby pojawił się gdy rysuje trasę
     * @param mDestinationHelper klasa destynacji, potrzebna aby rysować trasy za pomocą niej
     * @param item CRI kliknięty
     * @param mPointsList lista ee
     * @param lPointsProvidersStaticDB lista pp
     *
     */
    public boolean openInfoWindowAndManageIt(Button refreshMapButton, Button refreshTrackButton, List<InfoMarker> markersList, ProgressBar mProgress, final DestinationHelper mDestinationHelper, final InfoMarker item, List<Points> mPointsList, List<DbMarkerStatic> lPointsProvidersStaticDB) {
        final LatLng pos;
        // Both selections are cleared first, so an id that matches nothing leaves them null
        // instead of pointing at the previously clicked marker.
        sSelectedPoint = null;
        sStaticSelectedPoint = null;

        SharedPreferences settings = mActivity.getSharedPreferences("SyriNex", Activity.MODE_PRIVATE);

        // A non-clickable item only hides the cost and time layout. When a destination is set, the
        // route polyline is removed as well.
        if (!item.isClickable()) {
           if (settings.getBoolean("isDestinationEnabled", false)) {
                MapElementsHelper.removePolyline(AsyncMap.getPolyline());
                sCostAndTimeLayout.setVisibility(View.INVISIBLE);
           }else{
               sCostAndTimeLayout.setVisibility(View.INVISIBLE);
           }
        } else {
            if (item.isStatic()) {
                // Static items are matched by database id against the loaded StaticMarkers rows.
                // When no row matches, sStaticSelectedPoint stays null.
                for (int i = 0; i < lPointsProvidersStaticDB.size(); i++) {
                    if (item.getId() == lPointsProvidersStaticDB.get(i).getId()) {
                        sStaticSelectedPoint = lPointsProvidersStaticDB.get(i);
                        break;
                    }
                }
            } else {
                // This id selects the point passed to the constructor instead of an entry from
                // mPointsList.
                if(item.getId()==696969){
                    Log.e("wybieram point",point.getProviderID() + " "+ point.getName());
                    sSelectedPoint = point;
                }
                else {
                    try {
                        // Other ids are offset by 2000 from their list index, so id 2005 reads
                        // index 5. An index outside the list is caught, and the selection is left
                        // null.
                        sSelectedPoint = mPointsList.get(item.getId() - 2000);
                    }catch(IndexOutOfBoundsException iou){
                        iou.printStackTrace();
                        sSelectedPoint = null;
                    }
                }
            }

            if (settings.getBoolean("isDestinationEnabled", false)) {
                // For these providers no destination route is drawn and any existing one is
                // cleared. This covers an ID whose value modulo 100 is 1, 2 or 3 (for example 1203
                // % 100 = 3) and the four exact IDs listed.
                if (item.getProviderID() % 100 == 2 || item.getProviderID() % 100 == 1 || item.getProviderID() % 100 == 3 || item.getProviderID() == 1200 || item.getProviderID() == 500 || item.getProviderID() == 1900 || item.getProviderID() == 2000) {
                    MapElementsHelper.removePolyline(AsyncMap.getPolyline());
                    sCostAndTimeLayout.setVisibility(View.INVISIBLE);
                }
                else {
                    // Tasks still running from an earlier draw are cancelled before the new route
                    // starts. The position-route tasks are touched only when tracking is enabled.
                    if (isDrawRunning) {
                        if (settings.getBoolean("checkBoxTrack", false)){
                            if (AsyncMap.sMyPositionParserTask != null && AsyncMap.sMyPositionParserTask.getStatus() == AsyncTask.Status.RUNNING)
                                AsyncMap.sMyPositionParserTask.cancel(true);
                            if (sMyPositionDownloadTask != null && sMyPositionDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
                                sMyPositionDownloadTask.cancel(true);
                        }
                        if (AsyncMap.sParserTask != null && AsyncMap.sParserTask.getStatus() == AsyncTask.Status.RUNNING)
                            AsyncMap.sParserTask.cancel(true);
                        if (sDownloadTask != null && sDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
                            sDownloadTask.cancel(true);
                    }
                    // The destination is read from floats saved in preferences. If it was never
                    // saved, both values default to 0, which gives LatLng(0, 0).
                    pos = new LatLng(settings.getFloat("destinyLatitude", 0), settings.getFloat("destinyLongtitude", 0));
                    // The destination marker is created once and then reused on later clicks. Its
                    // position is not updated here.
                    if (sDestinyMarker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(pos);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.destination));
                        sDestinyMarker = mMap.addMarker(markerOptions);
                    }
                    // The previous polyline is removed before the new asynchronous route is
                    // requested.
                    MapElementsHelper.removePolyline(AsyncMap.getPolyline());
                    if (settings.getBoolean("checkBoxNearestGasStation", false)) {
                        // The helper starts the nearest gas station search and sets isFinish when
                        // it is done. The handler below waits for that flag.
                        final GasStationHelper gasStationHelper = new GasStationHelper(item, mActivity, mMap);
                        gasStationHelper.selectGasStation(markersList);
                        gasStationHelper.setDistanceBetweenMarkers(pos);
                        gasStationHelper.getNearestRoute(pos);
                        final Handler handler = new Handler();
                        // czeka (max 100 prób co 100 ms) aż GasStationHelper znajdzie najbliższą stację
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The first check runs immediately because the initial delay is 0.
                                // Each later check is posted 100 ms after the previous one.
                                if (!gasStationHelper.isFinish) {
                                    waitingTime++;
                                    // Giving up draws no route at all. The counter and the flag
                                    // are reset so that the next click starts waiting from zero.
                                    if (waitingTime > 100) {
                                        handler.removeCallbacks(this);
                                        waitingTime = 0;
                                        gasStationHelper.isFinish = false; //resetowanie
                                    } else {
                                        handler.postDelayed(this, 100);
                                    }
                                } else {
                                    handler.removeCallbacks(this);
                                    gasStationHelper.isFinish = false; //resetowanie
                                    // A found station's position is passed to
                                    // drawRouteBetweenMarkers. When no station was found, null is
                                    // passed instead.
                                    InfoMarker gasStation = gasStationHelper.mSelectedGasStation;

                                    if (gasStation != null) {
                                        sDownloadTask = mDestinationHelper.drawRouteBetweenMarkers(null, mActivity, pos, item, gasStation.getPosition(), "#005871", false);
                                    } else {
                                        sDownloadTask = mDestinationHelper.drawRouteBetweenMarkers(null, mActivity, pos, item, null, "#005871", false);
                                    }
                                }
                            }
                        }, 0);
                    } else {
                        sDownloadTask = mDestinationHelper.drawRouteBetweenMarkers(null, mActivity, pos, item, null, "#005871", false);
                    }
                    // These lines run as soon as the draw has been requested, before the route
                    // task or the gas station wait has finished.
                    sCostAndTimeLayout.setVisibility(View.VISIBLE);
                    refreshTrackButton.setVisibility(View.VISIBLE);
                    DistanceHelper distanceHelper = new DistanceHelper(markersList, mMyPosition,mActivity,mMap);
                    distanceHelper.manageCostAndTimeLayoutWhenRouteIsDrawed(pos,mDestinationHelper,item);
                    Localytics.tagEvent("Compare Car");


                }
            } else {
                // Without a destination, only providers whose ID modulo 100 is 1 or 2 hide the
                // layout. For any other provider it stays as it was.
                if (item.getProviderID() % 100 == 2 || item.getProviderID() % 100 == 1) {
                    sCostAndTimeLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Tracking is handled after the destination logic and regardless of whether the item is
        // clickable.
        if (settings.getBoolean("checkBoxTrack", false)) {
            if (mMyPosition != null) {
                // Running tasks are cancelled here only when no destination is set. In destination
                // mode, cancelling happens in the branch above, and only for providers that get a
                // route.
                if (!settings.getBoolean("isDestinationEnabled", false)) {
                    if(isDrawRunning) {
                        if (AsyncMap.sMyPositionParserTask != null && AsyncMap.sMyPositionParserTask.getStatus() == AsyncTask.Status.RUNNING)
                            AsyncMap.sMyPositionParserTask.cancel(true);
                        if (sMyPositionDownloadTask != null && sMyPositionDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
                            sMyPositionDownloadTask.cancel(true);
                        if (AsyncMap.sParserTask != null && AsyncMap.sParserTask.getStatus() == AsyncTask.Status.RUNNING)
                            AsyncMap.sParserTask.cancel(true);
                        if (sDownloadTask != null && sDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
                            sDownloadTask.cancel(true);
                    }
                }
                // The task is stored in the static field so that a later click can cancel it.
                sMyPositionDownloadTask = mDestinationHelper.drawRoutefromMyPosition(null, mActivity, mMyPosition, item, null, "#005871", true);
                refreshTrackButton.setVisibility(View.VISIBLE);
                // The position marker is created once and then moved to the current position on
                // later clicks.
                if (mMyPositionMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(mMyPosition);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.position));
                    mMyPositionMarker = mMap.addMarker(markerOptions);

                } else {
                    mMyPositionMarker.setPosition(mMyPosition);
                }
                // Removes the polyline currently held by AsyncMap, after the new route task has
                // been started.
                MapElementsHelper.removePolyline(AsyncMap.getPolyline());
            }
        }

        // The map padding is recalculated on every click from refreshMapButton, whichever branch
        // ran above.
        SizeUtils.setPadding(mMap, refreshMapButton);

        return false;//returning false displays the title bar and infoWindow, true only shows the title bar.
    }
}
