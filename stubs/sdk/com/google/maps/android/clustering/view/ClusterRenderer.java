// Stand-in for the Maps utility library's ClusterRenderer: draws clusters and answers taps on their markers.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> extends GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	void onClustersChanged(Set<? extends Cluster<T>> clusters);

	void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener);

	void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener);
}
