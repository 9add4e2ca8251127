/*
 * Picks a gas station for a selected car to drive through on its way to a destination. Callers
 * first filter the station markers with selectGasStation and set their straight-line distance to
 * the destination with setDistanceBetweenMarkers. They then call getNearestRoute, which sorts the
 * stations and starts one Directions request for each of up to five of them. Each
 * JsonConnectDistance task passes its route length to processFinish on the UI thread, which stores
 * it under the station's index. Once all replies are in, processFinish sets mSelectedGasStation to
 * the station with the shortest route and raises isFinish.
 */
package com.syrinex.map;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;

import com.syrinex.cluster.InfoMarker;
import com.syrinex.helpers.AsyncResponse;
import com.syrinex.helpers.AsyncSimpleResponse;
import com.syrinex.helpersJSON.DistanceMarkers;
import com.syrinex.helpersJSON.Legs;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GasStationHelper implements AsyncSimpleResponse{
    /**
     * Number of finished route tasks; onPostExecute raises it before calling processFinish, so
     * counter - 1 is the index of the reply, and since it is never reset one instance serves a
     * single getNearestRoute round.
     */
    private int counter = 0;
    List<InfoMarker> mGasStationsList;
    private final InfoMarker selectedMarker;
    private final Activity activity;
    public InfoMarker mSelectedGasStation;
    /**
     * Route length keyed by the station's index in the sorted station list.
     */
    HashMap<Integer, Float> mDistanceList = new HashMap<>();
    /**
     * Set true once a station is chosen, or at once when there are no stations to route through.
     */
    public boolean isFinish;
    private GoogleMap mMap;

    public GasStationHelper(InfoMarker selectedMarker, Activity activity, GoogleMap map) {
        this.selectedMarker = selectedMarker;
        this.activity = activity;
        this.mMap = map;
    }

    public List<InfoMarker> selectGasStation(List<InfoMarker> allMarkersList) {
        mGasStationsList = new ArrayList<>();
        // The station ID comes from the selected marker's provider ID: integer division drops the
        // last two digits and 1 is added, e.g. 237 gives 201.
        int stationID = ((selectedMarker.getProviderID() / 100) * 100) + 1;

        for (InfoMarker iM : allMarkersList) {
            if (iM.getProviderID() == stationID) {
                mGasStationsList.add(iM);
            }
        }
        return mGasStationsList;
    }

    public void setDistanceBetweenMarkers(LatLng destinyPosition)
    {
        for (InfoMarker iM : mGasStationsList) {
            float[] results = new float[1];
            // Straight-line metres from destination to station, used only to order the stations
            // before the route requests.
            Location.distanceBetween(destinyPosition.latitude, destinyPosition.longitude, iM.getPosition().latitude, iM.getPosition().longitude, results);
            iM.setDistance(results[0]);
        }
    }

    public void getNearestRoute(LatLng destinyPosition)
    {
        // Sorts ascending by straight-line distance, so indexes 0 to 4 are the nearest stations
        // and match the keys processFinish stores.
        Collections.sort(mGasStationsList, new Comparator<InfoMarker>() {
            @Override
            public int compare(InfoMarker s1, InfoMarker s2) {
                int result = Float.compare(s1.getDistance(), s2.getDistance());
                return result;
            }
        });

        if(mGasStationsList != null && mGasStationsList.size() > 0) {
            // execute() runs the requests one after another, so the responses arrive in list
            // order.
            getRoute(mGasStationsList.get(0).getPosition(), destinyPosition);
            // route through up to five of the nearest stations
            for (int i = 1; i < 5 && i < mGasStationsList.size(); i++) {
                getRoute(mGasStationsList.get(i).getPosition(), destinyPosition);
            }
        }
        else {
            // No stations, so the search ends with mSelectedGasStation left unset.
            processFinish(null);
        }
    }

    public void getRoute(LatLng gasStation, LatLng destinyPosition)
    {

        routeWithGasStation(selectedMarker.getPosition(),destinyPosition, gasStation);
    }

    public void routeWithGasStation(LatLng origin, LatLng destination, LatLng via)
    {
        // The origin is the selected marker and the station is a via: waypoint, which the route
        // passes without a stop; the coordinates use Double's own formatting, so the decimal point
        // is always a dot.
        String request = "https://maps.googleapis.com/maps/api/directions/json?" +
                "origin=" + origin.latitude + "," + origin.longitude +
                "&destination=" + destination.latitude + "," + destination.longitude +
                "&waypoints=via:" + via.latitude + "," + via.longitude +
                "&sensor=false";
        new JsonConnectDistance(request, this).execute();
    }

    @Override
    public void processFinish(Object output) {

        // getNearestRoute passes null when there are no stations; any exception thrown below is
        // dropped and leaves isFinish unchanged.
        if (output != null) {
            try {
                mDistanceList.put(counter - 1, (Float) output);

                // All replies are in when counter reaches the number of requests started, min(5,
                // size), e.g. 3 for three stations.
                if (counter == Math.min(5, mGasStationsList.size())) {
                    int gasStation_index =  0;
                    // Starts at infinity with a strict comparison, so if every route failed no
                    // entry is taken and index 0, the nearest in a straight line, is chosen; e.g.
                    // {0: 5200, 1: 4800, 2: infinity} picks 1.
                    Float currentValue = Float.POSITIVE_INFINITY;

                    for (Map.Entry<Integer, Float> entry : mDistanceList.entrySet()) {
                        if(currentValue.compareTo(entry.getValue())>0){
                            gasStation_index = entry.getKey().intValue();
                            currentValue = entry.getValue();
                        }
                    }
                    mSelectedGasStation = mGasStationsList.get(gasStation_index);
                    isFinish = true;
                }
            }
            catch (Exception e)
            {

            }
        }
            else
                isFinish = true;

    }

    private class JsonConnectDistance extends AsyncTask<Void, Void, Legs> {
        private String url;
        private AsyncResponse delegate = null;

        public JsonConnectDistance(String url, AsyncResponse delegate) {
            super();
            this.url = url;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Legs doInBackground(Void... params) {
            HttpResponse response;
            String result;
            HttpClient httpclient = new DefaultHttpClient();
            DistanceMarkers inf = null;
            Legs legs = null;
            HttpGet request = new HttpGet(url);
            try {
                response = httpclient.execute(request);
                result = EntityUtils.toString(response.getEntity());
                Gson gson = new Gson();
                if (result != null) {

                    try
                    {
                        inf = gson.fromJson(result, DistanceMarkers.class);
                        legs = inf.getRoutes()[0].getLegs()[0];
                    }
                    catch (Exception e)
                    {

                    }

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return legs;
        }

        @Override
        protected void onPostExecute(Legs result) {
            // Counts every response, failed ones included. A failed route counts as endless, so
            // its station is never the shortest.
            counter++;
            if (result != null)
                ((AsyncSimpleResponse) delegate).processFinish(result.getDistance().getValue());
            else
                ((AsyncSimpleResponse) delegate).processFinish(Float.POSITIVE_INFINITY);

            super.onPostExecute(result);
        }
    }

}
