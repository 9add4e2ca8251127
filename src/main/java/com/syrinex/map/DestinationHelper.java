/*
 * Builds Google Directions requests and turns their JSON answers into a cost and a time per
 * marker. getNearestMarkers sorts markers by distance from the user and sends driving requests
 * from up to ten eligible markers to the destination. Each answer is handled by the two-argument
 * processFinish, which prices the first leg through ProvidersCost and collects nearby markers in
 * list; the one-argument processFinish then increments licznik. Route drawing hands
 * AsyncMap.DownloadTask this object, and the three-argument processFinish stores a cost and
 * duration pair and sets isCostsDone. drawArea separately draws a coloured provider area polygon
 * for each area the city returns.
 */
package com.syrinex.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrinex.R;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.connection.MethodsJSON;
import com.syrinex.helpers.AsyncMultipleResponse;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpers.ProvidersCost;
import com.syrinex.helpersJSON.Areas;
import com.syrinex.helpersJSON.DistanceMarkers;
import com.syrinex.helpersJSON.Info;
import com.syrinex.helpersJSON.Legs;
import com.syrinex.helpersJSON.Points;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Acts as its own callback for both its internal distance task and the route download task, so the
 * three processFinish overloads share the fields below.
 */
public class DestinationHelper implements AsyncSimpleResponse,
        AsyncMultipleResponse {
    private GoogleMap mMap;
    private Activity c;
    public RelativeLayout mCompareCars;
    /**
     * Markers that were priced and are at most 1000 m from the user; cleared at the start of each
     * getNearestMarkers call.
     */
    private List < InfoMarker > list = new ArrayList < >();
    /**
     * Number of finished distance requests; set straight to 100 when no car is near, in which case
     * no requests are sent.
     */
    private int licznik = 0;
    private ProvidersCost providersCost = new ProvidersCost();
    /**
     * Holds the cost at index 0 and the duration at index 1 from the three-argument processFinish.
     */
    float[] mProvidersValuesList;
    /**
     * Assigned inside getNearestMarkers before any request starts, so the two-argument
     * processFinish can read the city ID from it.
     */
    private SharedPreferences mPrefs;
    /**
     * The last parsed route leg, overwritten by each successful parse in either processFinish
     * path.
     */
    private Legs l;
    private String resp;

    /**
     * Set to true when the three-argument processFinish finishes; nothing in this class sets it
     * back to false.
     */
    public boolean isCostsDone = false;

    public DestinationHelper(Activity c, GoogleMap mMap) {
        this.mMap = mMap;
        this.c = c;
    }

    /**
     * Leaves the Activity null, so setUpWhenSetRouteIsClicked and the preference lookup in the
     * three-argument processFinish need the other constructor.
     */
    public DestinationHelper(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public void setUpWhenSetRouteIsClicked(View.OnClickListener listener) {
        mCompareCars = (RelativeLayout) c.findViewById(R.id.layout_options);
        mCompareCars.setOnClickListener(listener);
    }

    public List < InfoMarker > getList() {
        return list;
    }

    public int getCounter() {
        return licznik;
    }

    public void setCounter(int licznik) {
        this.licznik = licznik;
    }

    /**
     * Sorts the caller's list in place by getDistance, ascending, which changes the order the
     * caller sees as well.
     */
    public void getNearestMarkers(Activity c, List < InfoMarker > mMarkerList,
                                  LatLng destinyPosition) {
        Collections.sort(mMarkerList, new Comparator < InfoMarker >() {
            @Override
            public int compare(InfoMarker s1, InfoMarker s2) {
                return Float
                        .compare(s1.getDistance(), s2.getDistance());

            }
        });
        list.clear();
        boolean isNearCars = false;
        // Because the list is sorted, this finds a near car exactly when the first marker is under
        // 1000 m away.
        for (int i = 0; i < 10 && i < mMarkerList.size(); i++) {
            final InfoMarker infoMarker = mMarkerList.get(i);
            if (infoMarker.getDistance() < 1000) {
                isNearCars = true;
                break;
            }
        }

        if (isNearCars == false) {
            licznik = 100;
        } else {
            // skipped markers extend the range so that up to 10 are requested
            int end = 10;
            // The loop ends at the end of the list through the IndexOutOfBoundsException caught
            // below.
            for (int i = 0; i < end; i++) {
                float[] results = new float[1];
                try {
                    mMarkerList.get(i).setDistanceFromMyLocation(mMarkerList
                            .get(i).getDistance());
                } catch (IndexOutOfBoundsException e) {
                    break;
                }

                // results[0] receives the distance in metres between the destination and the
                // marker.
                Location.distanceBetween(destinyPosition.latitude,
                        destinyPosition.longitude, mMarkerList.get(i)
                                .getPosition().latitude, mMarkerList.get(i)
                                .getPosition().longitude, results);
                mMarkerList.get(i).setDistance(results[0]);

                // Skips markers at exactly 0 m from the destination, markers that are not
                // clickable, providers ending in 01, 02 or 03, and the four listed IDs. For
                // example, 1203 is skipped, while 1204 is requested if clickable.
                if (mMarkerList.get(i).getDistance() != 0
                        && mMarkerList.get(i).isClickable() == true
                        && (mMarkerList.get(i).getProviderID() % 100 != 3)
                        && (mMarkerList.get(i).getProviderID() % 100 != 2)
                        && (mMarkerList.get(i).getProviderID() % 100 != 1)
                        && (mMarkerList.get(i).getProviderID() != 1200)
                        && (mMarkerList.get(i).getProviderID() != 500)
                        && (mMarkerList.get(i).getProviderID() != 2000)
                        && (mMarkerList.get(i).getProviderID() != 1900)) {

                    mPrefs = c.getSharedPreferences("SyriNex",
                            Context.MODE_PRIVATE);

                    // Sends a driving request from the marker to the destination; the answer
                    // arrives later on the UI thread.
                    generateDistanceLegs(mMarkerList.get(i).getPosition(),
                            destinyPosition, "driving", mMarkerList.get(i));
                } else {
                    end++;
                }
            }
        }
    }

    public float[] getmProvidersValuesList() {
        return mProvidersValuesList;
    }

    /**
     * Hands mMap to AsyncMap and starts a download with this object as the callback. The task is
     * returned so that the caller can keep hold of it.
     */
    public AsyncMap.DownloadTask drawRouteBetweenMarkers(ProgressBar pb, Context c,
                                                LatLng first, InfoMarker clickedMarker, LatLng via, String color, boolean isWalking) {
        final String url = getDirectionsUrl(first,
                clickedMarker.getPosition(), via, isWalking);
        AsyncMap.setMap(mMap);
        final AsyncMap.DownloadTask downloadTask = new AsyncMap.DownloadTask(
                color, c, pb, this, clickedMarker, isWalking);
        downloadTask.execute(url);
        return downloadTask;
    }

    public AsyncMap.DownloadTask drawRoutefromMyPosition(ProgressBar pb, Context c,
                                                LatLng first, InfoMarker clickedMarker, LatLng via, String color, boolean isWalking) {
        final String url = getDirectionsUrl(first,
                clickedMarker.getPosition(), via, isWalking);
        AsyncMap.setMap(mMap);
        // Unlike drawRouteBetweenMarkers, this passes no callback and adds a trailing true flag.
        final AsyncMap.DownloadTask downloadTask = new AsyncMap.DownloadTask(
                color, c, pb, null, clickedMarker, isWalking, true);
        downloadTask.execute(url);
        return downloadTask;
    }

    /**
     * The URL has no API key and no departure time, only origin, destination, sensor, an optional
     * waypoint and an optional mode.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest, LatLng via, boolean isWalkingMode) {
        // Origin of route
        String str_origin;
        String str_dest;
        // Walking keeps the given order, but driving swaps the points. For example,
        // first=(52.1,21.0) with the marker at (52.2,21.1) in driving mode gives
        // origin=52.2,21.1&destination=52.1,21.0.
        if (isWalkingMode) {
            str_origin = "origin=" + origin.latitude + ","
                    + origin.longitude;

            // Destination of route
            str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        } else {
            str_origin = "origin=" + dest.latitude + ","
                    + dest.longitude;

            // Destination of route
            str_dest = "destination=" + origin.latitude + "," + origin.longitude;
        }

        // Sensor enabled
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        if (via != null) {
            // The via: prefix makes the point a pass-through waypoint rather than a stop.
            parameters += "&waypoints=via:" + via.latitude + ","
                    + via.longitude;
        }

        if (isWalkingMode) {
            parameters += "&mode=walking";
        }

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"
                + output + "?" + parameters;

        return url;
    }

    public List < Polygon > drawArea(Context c) {
        List < Polygon > polygonList = new ArrayList < >();
        mPrefs = c.getSharedPreferences("SyriNex", Context.MODE_PRIVATE);
        // Uses the saved city ID, defaulting to 100, to fetch the provider areas.
        List < Areas > areas = MethodsJSON
                .generateProviderArea(c, mPrefs.getInt("cityID", 100));
        if (areas != null) {
            for (Areas a : areas) {
                // An alpha of 75 out of 255 gives a fill of about 29% opacity. Provider IDs other
                // than the four listed keep black.
                int alpha = 75;
                int r = 0, g = 0, b = 0;
                if (a.getProviderID() == 105) {
                    r = 1;
                    g = 221;
                    b = 159;
                } else if (a.getProviderID() == 205) {
                    r = 204;
                    g = 38;
                    b = 14;
                } else if (a.getProviderID() == 405) {
                    r = 20;
                    g = 26;
                    b = 26;
                } else if (a.getProviderID() == 1505) {
                    r = 10;
                    g = 140;
                    b = 0;
                }

                List < LatLng > latLngs = new ArrayList < LatLng >();

                // The order of the points sets the outline of the polygon.
                for (Points p : a.getListPoints()) {
                    latLngs.add(new LatLng(p.getGeoLat(), p.getGeoLng()));
                }
                final PolygonOptions rectOptions = new PolygonOptions()
                        .strokeColor(Color.rgb(r, g, b))
                        .fillColor(Color.argb(alpha, r, g, b)).strokeWidth(5)
                        .addAll(latLngs);

                // The polygons are returned so that the caller can remove them later.
                polygonList.add(mMap.addPolygon(rectOptions));
            }
        }

        return polygonList;

    }

    public void generateDistanceLegs(LatLng from, LatLng to, String mode,
                                     InfoMarker clickedMarker) {

        // The mode goes straight into the URL; getNearestMarkers always passes driving.
        String request = "";
        request += "https://maps.googleapis.com/maps/api/directions/json?"
                + "origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude
                + "&sensor=false&mode=" + mode;

        JsonConnectDistance json = new JsonConnectDistance(request, this,
                clickedMarker);
        json.execute();

    }

    /**
     * Runs the HTTP GET on a background thread and returns the body, or null on a protocol or I/O
     * error.
     */
    private class JsonConnectDistance extends AsyncTask < Void, Void, String > {
        private String url;
        private AsyncResponse delegate;
        private InfoMarker clickedMarker;

        public JsonConnectDistance(String url, AsyncResponse delegate,
                                   InfoMarker clickedMarker) {
            this.url = url;
            this.delegate = delegate;
            this.clickedMarker = clickedMarker;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();

            HttpGet request = new HttpGet(url);

            try {
                HttpResponse response = httpclient.execute(request);
                return EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Calls the two-argument callback before the counter callback, so a marker is already in
         * list by the time licznik counts its request. Both calls run even on a null result.
         */
        @Override
        protected void onPostExecute(String result) {
            ((AsyncMultipleResponse) delegate).processFinish(result, clickedMarker);
            ((AsyncSimpleResponse) delegate).processFinish(true);
            super.onPostExecute(result);
        }

    }

    /*
     * Counts finished distance requests.
     *
     * @see com.syrinex.helpers.AsyncSimpleResponse#processFinish(java.lang.Object)
     */
    @Override
    public void processFinish(Object output) {
        // Counts failed and empty responses too, so it reaches the number of requests sent even
        // when some fail.
        licznik += 1;
    }

    /*
     * Applies a distance response to the clicked marker.
     *
     * @see com.syrinex.helpers.AsyncMultipleResponse#processFinish(java.lang.
     * Object, java.lang.Object)
     */
    @Override
    public void processFinish(Object output, Object output2) {
        resp = (String) output;
        /* clicked marker params */
        InfoMarker clickedMarker = (InfoMarker) output2;
        if (resp != null) {
            try {
                // Create an instance of Gson
                Gson gson = new Gson();
                DistanceMarkers distanceMarkers = gson.fromJson(resp,
                        DistanceMarkers.class);
                // Takes the first leg of the first route; if the routes array is empty, the
                // exception is caught and the method returns without pricing.
                l = distanceMarkers.getRoutes()[0].getLegs()[0];
                Info d = l.getDuration();
                // Adds 60 seconds to the leg duration before pricing. For example, 540 s becomes
                // 600 s, and the longer value is also stored as the time.
                d.setValue(l.getDuration().getValue() + 60);
                l.setDuration(d);
            } catch (Exception e) {
                Log.d("Destination Helper Err", e.getMessage());
                return;
            }
            // This local array hides the field, so the getter's value is not changed here.
            Float[] mProvidersValuesList = new
                    Float[2];
            if (l != null) {
                // Prices the trip from the marker, the city ID, the provider ID, the duration in
                // seconds and the distance in metres.
                mProvidersValuesList[0] = providersCost
                        .getCostsByProvider(clickedMarker,
                                mPrefs.getInt("cityID", 100),
                                clickedMarker.getProviderID(), l
                                        .getDuration()
                                        .getValue(), l.getDistance()
                                        .getValue());
                mProvidersValuesList[1] = l.getDuration().getValue();

            }

            if (mProvidersValuesList.length == 0) {

            } else {
                clickedMarker.setDriverCost(mProvidersValuesList[0]);
                clickedMarker.setDriverTime(mProvidersValuesList[1]);
                // Uses the distance from the user saved earlier, not the distance to the
                // destination.
                if (clickedMarker.getDistanceFromMyLocation() <= 1000)
                    list.add(clickedMarker);
            }
        }
    }

    @Override
    public void processFinish(Object output, Object output2, boolean flag) {
        // Handles the route download result; the flag argument is not read.
        resp = (String) output;
        InfoMarker clickedMarker = (InfoMarker) output2;
        if (resp == null) {
            // A zeroed array, as on a parse failure, so the getter returns 0, 0 rather than an
            // older result.
            mProvidersValuesList = new float[2];
            isCostsDone = true;
        } else {
            try {
                // Create an instance of Gson
                Gson gson = new Gson();
                DistanceMarkers distanceMarkers = gson.fromJson(resp,
                        DistanceMarkers.class);
                l = distanceMarkers.getRoutes()[0].getLegs()[0];
                Info d = l.getDuration();
                d.setValue(l.getDuration().getValue() + 60);
                l.setDuration(d);
            } catch (Exception e) {
                mProvidersValuesList = new float[2];
                isCostsDone = true;
                return;
            }

            // Needs the Activity constructor, since the city ID is read through c.
            if (l != null && clickedMarker != null) {
                try {
                    mPrefs = c.getSharedPreferences("SyriNex",
                            Context.MODE_PRIVATE);

                    // Makes a new array on each success, so an array returned earlier by the
                    // getter keeps its old values.
                    mProvidersValuesList = new float[2];
                    mProvidersValuesList[0] = providersCost
                            .getCostsByProvider(clickedMarker,
                                    mPrefs.getInt("cityID", 100),
                                    clickedMarker.getProviderID(), l
                                            .getDuration().getValue(), l
                                            .getDistance().getValue());
                    mProvidersValuesList[1] = l.getDuration().getValue();
                } catch (Exception e) {
                    Log.d("Destination Helper Err", e.getMessage());
                }

            }
            // Set on the success path as well as both failure paths, so anything polling for the
            // result stops waiting.
            isCostsDone = true;
        }
    }
}
