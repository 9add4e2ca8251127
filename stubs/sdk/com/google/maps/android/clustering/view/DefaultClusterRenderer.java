// Stand-in for the Maps utility library's DefaultClusterRenderer: one Marker per item (reused while it stays unclustered), a numbered dot per cluster.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
	private final GoogleMap mMap;
	private final float mDensity;
	private Map<T, Marker> mItemMarkers = new HashMap<T, Marker>();
	private final List<Marker> mClusterMarkers = new ArrayList<Marker>();
	private ClusterManager.OnClusterItemClickListener<T> mItemClickListener;
	private ClusterManager.OnClusterItemInfoWindowClickListener<T> mItemInfoWindowClickListener;

	/**
	 * The manager argument is unused; the real renderer takes its marker collections from it.
	 */
	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		mMap = map;
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Markers change at once, without the real renderer's animation of items into and out of
	 * clusters.
	 */
	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		for (Marker m : mClusterMarkers)
			m.remove();
		mClusterMarkers.clear();
		Map<T, Marker> previous = mItemMarkers;
		mItemMarkers = new HashMap<T, Marker>();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				mClusterMarkers.add(mMap.addMarker(options));
				continue;
			}
			for (T item : cluster.getItems()) {
				Marker marker = previous.remove(item);
				if (marker != null) {
					mItemMarkers.put(item, marker);
					continue;
				}
				MarkerOptions options = new MarkerOptions().position(item.getPosition());
				onBeforeClusterItemRendered(item, options);
				marker = mMap.addMarker(options);
				mItemMarkers.put(item, marker);
				onClusterItemRendered(item, marker);
			}
		}
		for (Marker m : previous.values())
			m.remove();
	}

	public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
		mItemClickListener = listener;
	}

	public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
		mItemInfoWindowClickListener = listener;
	}

	public boolean onMarkerClick(Marker marker) {
		T item = getClusterItem(marker);
		return item != null && mItemClickListener != null && mItemClickListener.onClusterItemClick(item);
	}

	public void onInfoWindowClick(Marker marker) {
		T item = getClusterItem(marker);
		if (item != null && mItemInfoWindowClickListener != null)
			mItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	protected void onClusterItemRendered(T clusterItem, Marker marker) {
	}

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
		int size = (int) (40 * mDensity);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getColor(cluster.getSize()));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(14 * mDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		// Prints the exact count; the real renderer shows sizes of 10 and up as buckets such as
		// 50+.
		canvas.drawText(String.valueOf(cluster.getSize()), size / 2f, size / 2f + 5 * mDensity, paint);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f);
	}

	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() > 4;
	}

	/**
	 * One colour for every size; the real renderer shifts the hue with cluster size.
	 */
	protected int getColor(int clusterSize) {
		return 0xFF1E88E5;
	}

	protected Marker getMarker(T clusterItem) {
		return mItemMarkers.get(clusterItem);
	}

	protected T getClusterItem(Marker marker) {
		for (Map.Entry<T, Marker> e : mItemMarkers.entrySet())
			if (e.getValue() == marker)
				return e.getKey();
		return null;
	}
}
