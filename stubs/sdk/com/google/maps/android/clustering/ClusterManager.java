// Stand-in for the Maps utility library's ClusterManager: keeps items (thread-safe), groups them by screen distance, and has the renderer draw them.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
		void onClusterItemInfoWindowClick(T item);
	}

	private final GoogleMap mMap;
	private final float mDensity;
	private final List<T> mItems = new ArrayList<T>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ClusterRenderer<T> mRenderer;
	private OnClusterItemClickListener<T> mItemClickListener;
	private OnClusterItemInfoWindowClickListener<T> mItemInfoWindowClickListener;
	private CameraPosition mPreviousPosition;

	public ClusterManager(Context context, GoogleMap map) {
		mMap = map;
		mDensity = context.getResources().getDisplayMetrics().density;
		mRenderer = new DefaultClusterRenderer<T>(context, map, this);
	}

	/**
	 * The old renderer's markers stay and nothing is reclustered; the real setRenderer clears the
	 * old renderer and calls cluster().
	 */
	public void setRenderer(ClusterRenderer<T> renderer) {
		mRenderer = renderer;
		renderer.setOnClusterItemClickListener(mItemClickListener);
		renderer.setOnClusterItemInfoWindowClickListener(mItemInfoWindowClickListener);
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		mItemClickListener = listener;
		mRenderer.setOnClusterItemClickListener(listener);
	}

	public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
		mItemInfoWindowClickListener = listener;
		mRenderer.setOnClusterItemInfoWindowClickListener(listener);
	}

	public void addItem(T item) {
		synchronized (mItems) {
			mItems.add(item);
		}
	}

	/** Groups the items falling in the same 100 dp square at the current camera; the renderer draws them on the main thread. */
	public void cluster() {
		// Grouping is reposted to and runs on the main thread, whereas the real manager clusters
		// in a background task.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					cluster();
				}
			});
			return;
		}
		List<T> items;
		synchronized (mItems) {
			items = new ArrayList<T>(mItems);
		}
		Projection projection = mMap.getProjection();
		float cell = 100 * mDensity;
		Map<Long, Group<T>> groups = new LinkedHashMap<Long, Group<T>>();
		for (T item : items) {
			Point p = projection.toScreenLocation(item.getPosition());
			// Items fall into fixed screen-grid cells, so neighbours across a cell edge stay
			// apart, unlike the real distance-based algorithm.
			Long key = ((long) Math.floor(p.x / cell) << 32) + (long) Math.floor(p.y / cell);
			Group<T> group = groups.get(key);
			if (group == null)
				groups.put(key, group = new Group<T>(item.getPosition()));
			group.items.add(item);
		}
		mRenderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(groups.values()));
	}

	public void onCameraChange(CameraPosition position) {
		if (mPreviousPosition != null && mPreviousPosition.zoom == position.zoom)
			return;
		mPreviousPosition = position;
		cluster();
	}

	/** Unless the item-click listener consumes the tap, shows the marker's info window here (so a direct call does too). */
	public boolean onMarkerClick(Marker marker) {
		if (!mRenderer.onMarkerClick(marker))
			marker.showInfoWindow();
		return true;
	}

	public void onInfoWindowClick(Marker marker) {
		mRenderer.onInfoWindowClick(marker);
	}

	private static class Group<T extends ClusterItem> implements Cluster<T> {
		final LatLng position;
		final List<T> items = new ArrayList<T>();

		Group(LatLng position) {
			this.position = position;
		}

		public LatLng getPosition() {
			return position;
		}

		public Collection<T> getItems() {
			return items;
		}

		public int getSize() {
			return items.size();
		}
	}
}
