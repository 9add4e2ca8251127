/*
 * Fetches a Directions answer off the main thread and passes it to the caller's callback. A second
 * AsyncTask then parses the first route's encoded line and adds it as a polyline to the map stored
 * by setMap. Both tasks share that static map, the list of drawn lines and
 * StaticVar.isDrawRunning. The flag is raised when a download starts and lowered by done once the
 * chain ends, whether by a null body, a finished parse or a cancel. setMap must be called before a
 * parse finishes, or nothing is drawn.
 */
package com.syrinex.map;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.syrinex.cluster.InfoMarker;
import com.syrinex.constans.StaticVar;
import com.syrinex.helpers.AsyncMultipleResponse;
import com.syrinex.helpers.AsyncResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Draws Directions routes: DownloadTask fetches the route and hands the body to its delegate, then
 * a ParserTask decodes the route line and draws it on the map given to setMap.
 */
public class AsyncMap {
    /**
     * Static, so every task draws on the last map set; while it is null, ParserTask skips drawing
     * but still calls done.
     */
    private static GoogleMap sMap;
    /**
     * Grows by one line per successful parse; nothing in this class takes entries out.
     */
    private static final List<Polyline> sPolyline = new ArrayList<Polyline>();
    /** The running route parsers: from the selected car, and from my position. */
    public static ParserTask sParserTask, sMyPositionParserTask;

    public static void setMap(GoogleMap map) {
        sMap = map;
    }

    /** Every route line drawn so far; MapElementsHelper.removePolyline takes them off the map. */
    public static List<Polyline> getPolyline() {
        return sPolyline;
    }

    public static class DownloadTask extends AsyncTask<String, Void, String> {
        private final String color;
        private final ProgressBar pb;
        private final AsyncResponse delegate;
        private final InfoMarker clickedMarker;
        private final boolean fromMyPosition;

        public DownloadTask(String color, Context c, ProgressBar pb, AsyncResponse delegate, InfoMarker clickedMarker, boolean isWalking) {
            this(color, c, pb, delegate, clickedMarker, isWalking, false);
        }

        public DownloadTask(String color, Context c, ProgressBar pb, AsyncResponse delegate, InfoMarker clickedMarker, boolean isWalking, boolean fromMyPosition) {
            this.color = color;
            this.pb = pb;
            this.delegate = delegate;
            this.clickedMarker = clickedMarker;
            this.fromMyPosition = fromMyPosition;
        }

        @Override
        protected void onPreExecute() {
            // Raised before the request; only done lowers it, so it stays up across both tasks
            // until the parse or a failure ends the chain.
            StaticVar.isDrawRunning = true;
            if (pb != null) pb.setVisibility(View.VISIBLE);
        }

        /** Returns the Directions body, or null on a network error. */
        @Override
        protected String doInBackground(String... url) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(new HttpGet(url[0]));
                return EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. A non-null delegate must be an AsyncMultipleResponse, since it
         * is cast before use, and it is called with the body even when the download failed.
         */
        @Override
        protected void onPostExecute(String result) {
            // The delegate computes the route's cost and time from the same body.
            if (delegate != null)
                ((AsyncMultipleResponse) delegate).processFinish(result, clickedMarker, true);
            // The delegate has already seen the null; only the flag and spinner are reset, and no
            // parse starts.
            if (result == null) {
                done(pb);
                return;
            }
            ParserTask parserTask = new ParserTask(color, pb);
            // Kept in one of two static slots by origin; a newer task of the same origin replaces
            // the older one in its slot.
            if (fromMyPosition) sMyPositionParserTask = parserTask;
            else sParserTask = parserTask;
            // The spinner stays visible until this parse reaches its onPostExecute or onCancelled.
            parserTask.execute(result);
        }

        @Override
        protected void onCancelled() {
            done(pb);
        }
    }

    public static class ParserTask extends AsyncTask<String, Void, List<LatLng>> {
        private final String color;
        private final ProgressBar pb;

        ParserTask(String color, ProgressBar pb) {
            this.color = color;
            this.pb = pb;
        }

        /** The first route's overview line; null when the body holds no route. */
        @Override
        protected List<LatLng> doInBackground(String... body) {
            // A missing routes key, an empty routes array or a missing field throws a
            // RuntimeException, which ends in null rather than a crash.
            try {
                String points = JsonParser.parseString(body[0]).getAsJsonObject()
                        .getAsJsonArray("routes").get(0).getAsJsonObject()
                        .getAsJsonObject("overview_polyline").get("points").getAsString();
                return decodePoly(points);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<LatLng> points) {
            if (points != null && sMap != null) {
                // color must be a string Color.parseColor accepts, such as "#RRGGBB"; the width is
                // in screen pixels.
                sPolyline.add(sMap.addPolyline(new PolylineOptions().addAll(points)
                        .width(8).color(Color.parseColor(color))));
            }
            done(pb);
        }

        @Override
        protected void onCancelled() {
            done(pb);
        }
    }

    /**
     * Shared end of both tasks: lowers the flag and hides the spinner if one was given.
     */
    private static void done(ProgressBar pb) {
        StaticVar.isDrawRunning = false;
        if (pb != null) pb.setVisibility(View.GONE);
    }

    /**
     * Decodes an encoded polyline (5-digit precision; each value a zig-zag signed delta in 5-bit
     * chunks, offset by 63).
     */
    static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        // lat and lng hold running totals in units of 1e-5 degrees, because each encoded pair is a
        // delta from the previous point.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 is a 6-bit chunk: bit 0x20 means another chunk
                    // follows, and the low 5 bits are data, least significant chunk first.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes the zig-zag: chunks 0x25 then 0x01 give 5 + (1 << 5) = 37, which is odd,
                // so the delta is ~(37 >> 1) = ~18 = -19; a result of 36 gives 18.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // A running total of 4512345 becomes 45.12345 degrees.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
