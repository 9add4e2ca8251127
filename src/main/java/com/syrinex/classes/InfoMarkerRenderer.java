/*
 * Cluster renderer for InfoMarker items on a Google Map. During a car booking it hides and removes
 * the marker of the item whose plates match the booked plates. Every other rendered marker is
 * paired with its item in a static set, which getmMarker searches by item id. Groups of more than
 * five items are drawn as one cluster in a single fixed color, and public wrappers expose the
 * protected lookups.
 */
package com.syrinex.classes;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.syrinex.activities.MainActivity;
import com.syrinex.cluster.InfoMarker;
import com.syrinex.cluster.MarkersCompare;
import com.syrinex.constans.StaticVar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.HashSet;

public class InfoMarkerRenderer extends DefaultClusterRenderer<InfoMarker> {


    /**
     * Shared by every renderer instance and read by the static getmMarker. It is emptied whenever
     * it grows past 10000 entries, so lookups for earlier markers can then return null.
     */
    static HashSet<MarkersCompare> list = new HashSet<MarkersCompare>();


    public InfoMarkerRenderer(Context context, GoogleMap map, ClusterManager<InfoMarker> clusterManager) {
        super(context, map, clusterManager);
    }


    @Override
    protected void onBeforeClusterItemRendered(InfoMarker infomarker, MarkerOptions markerOptions) {

        // All branches set the same icon, snippet and title; only visibility depends on whether
        // this item carries the booked plates.
        if (StaticVar.isCarBooking) {
            if (infomarker.getPlates() != null && infomarker.getPlates().equals(MainActivity.mBookedPlates)) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(infomarker.mMarker)).snippet("SyriNex").title(infomarker.mName).visible(false);
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(infomarker.mMarker)).snippet("SyriNex").title(infomarker.mName).visible(true);
            }
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(infomarker.mMarker)).snippet("SyriNex").title(infomarker.mName).visible(true);
        }
    }

    @Override
    protected void onClusterItemRendered(InfoMarker clusterItem, Marker marker) {

        if (StaticVar.isCarBooking) {
            if (clusterItem.getPlates() != null && clusterItem.getPlates().equals(MainActivity.mBookedPlates)) {
                marker.setVisible(false);
                // The marker is taken off the map and not recorded in the set, so getmMarker
                // returns null for the booked item.
                marker.remove();
            } else {
                MarkersCompare m = new MarkersCompare(marker, clusterItem);
                if (list.size() > 10000)
                    list.clear();
                list.add(m);
                super.onClusterItemRendered(clusterItem, marker);
            }
        } else {
            MarkersCompare m = new MarkersCompare(marker, clusterItem);
            if (list.size() > 10000)
                list.clear();
            list.add(m);
            super.onClusterItemRendered(clusterItem, marker);
        }
    }

    @Override
    protected Marker getMarker(InfoMarker clusterItem) {
        return super.getMarker(clusterItem);
    }

    public Marker getRealMarker(InfoMarker clusterItem) {
        return getMarker(clusterItem);
    }

    @Override
    protected int getColor(int clusterSize) {
        // The same color is used for every cluster size.
        return Color.parseColor("#005871");
    }

    @Override
    protected InfoMarker getClusterItem(Marker marker) {
        return super.getClusterItem(marker);
    }

    public InfoMarker getInfoMarker(Marker marker) {
        InfoMarker m = getClusterItem(marker);
        // Logs each lookup at error level with the marker and the item found, which may be null.
        Log.e("GET MARKER", marker + " " + m);
        return m;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Clusters of 6 or more items render as one cluster; 5 or fewer are drawn as separate
        // markers.
        return cluster.getSize() > 5;
    }

    /**
     * Linear scan of the static set that compares ids with ==; returns null if no entry matches.
     */
    public static Marker getmMarker(InfoMarker clusterItem) {
        for (MarkersCompare mC : list) {
            if (mC.item.getId() == clusterItem.getId()) {
                return mC.marker;
            }
        }
        return null;
    }

}
