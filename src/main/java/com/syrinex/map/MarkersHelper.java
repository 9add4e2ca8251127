/*
 * Removes a given marker from the map, first making the clicked marker visible again, then
 * returning info-window clicks to the cluster manager when one exists.
 */
package com.syrinex.map;

import com.syrinex.cluster.InfoMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

public class MarkersHelper { 
	
	public static void removeUnusedMarkers(Marker myUnclusterMarker, Marker mClickedMarker, ClusterManager<InfoMarker> mClusterManager, GoogleMap mMap) {
		if (myUnclusterMarker != null) {
			if (mClickedMarker != null)		//DE-SET UNCLUSTERED MARKER RIDES 
				mClickedMarker.setVisible(true);
			
			myUnclusterMarker.remove();

			if (mClusterManager != null) 
				mMap.setOnInfoWindowClickListener(mClusterManager);
		}
	}
}
