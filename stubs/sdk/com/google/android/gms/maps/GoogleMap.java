// Stand-in for Google Maps' GoogleMap: keeps markers, shapes, camera and listeners, calls them back as a map would; plus a few driver methods for tests.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = Collections.synchronizedList(new ArrayList<Marker>());
	private final List<Polyline> mPolylines = Collections.synchronizedList(new ArrayList<Polyline>());
	private final List<Polygon> mPolygons = Collections.synchronizedList(new ArrayList<Polygon>());
	private final UiSettings mUiSettings = new UiSettings();
	private final int[] mPadding = new int[4];
	private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean mMyLocationEnabled;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMapLongClickListener mMapLongClickListener;
	private OnMapLoadedCallback mMapLoadedCallback;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	volatile Marker mInfoMarker;
	volatile View mInfoView;
	View mView;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		mPolylines.add(polyline);
		invalidate();
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		mPolygons.add(polygon);
		invalidate();
		return polygon;
	}

	public void clear() {
		hideInfoWindow();
		mMarkers.clear();
		mPolylines.clear();
		mPolygons.clear();
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/**
	 * This stub ignores durationMs: the camera takes the new position at once and
	 * getCameraPosition shows it straight away, while the real map moves over that time. The
	 * change listener and onFinish run later on the main looper, and onCancel is never called.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		final CameraPosition position = resolve(update);
		mCamera = position;
		invalidate();
		mHandler.post(new Runnable() {
			public void run() {
				if (mCameraChangeListener != null)
					mCameraChangeListener.onCameraChange(position);
				if (callback != null)
					callback.onFinish();
			}
		});
	}

	private CameraPosition resolve(CameraUpdate update) {
		CameraPosition p = update.position;
		// Bounds are fitted here even when the view has no size, since width and height are raised
		// to at least one pixel; the real map throws IllegalStateException for a bounds update
		// applied before layout.
		if (update.bounds != null) {
			double x1 = Projection.x(update.bounds.southwest), x2 = Projection.x(update.bounds.northeast);
			double y1 = Projection.y(update.bounds.northeast), y2 = Projection.y(update.bounds.southwest);
			double w = Math.max(1, width() - 2 * update.padding), h = Math.max(1, height() - 2 * update.padding);
			double zoom = Math.log(Math.min(w / (x2 - x1), h / (y2 - y1)) / (256 * density())) / Math.log(2);
			p = new CameraPosition(Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2), (float) zoom);
		}
		return new CameraPosition(p.target, Math.max(2, Math.min(21, p.zoom)));
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		return new Projection(mCamera, width(), height(), density(), mPadding.clone());
	}

	private int width() {
		return mView == null ? 0 : mView.getWidth();
	}

	private int height() {
		return mView == null ? 0 : mView.getHeight();
	}

	private float density() {
		return mView == null ? 1 : mView.getResources().getDisplayMetrics().density;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		mPadding[0] = left;
		mPadding[1] = top;
		mPadding[2] = right;
		mPadding[3] = bottom;
		invalidate();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mMapLoadedCallback = callback;
		loaded();
	}

	/** Calls the map-loaded callback once the map's view has a size. */
	void loaded() {
		final OnMapLoadedCallback callback = mMapLoadedCallback;
		if (callback != null && width() > 0) {
			mMapLoadedCallback = null;
			mHandler.post(new Runnable() {
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	private void invalidate() {
		if (mView != null)
			mView.postInvalidate();
	}

	/** Shows the marker's info window from the InfoWindowAdapter (getInfoWindow, then getInfoContents), else a plain title/snippet box. */
	public void showInfoWindow(Marker marker) {
		if (marker.getTitle() == null && marker.getSnippet() == null)
			return;
		View view = null;
		if (mInfoWindowAdapter != null) {
			view = mInfoWindowAdapter.getInfoWindow(marker);
			if (view == null)
				view = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (view == null && mView != null && (marker.getTitle() != null || marker.getSnippet() != null)) {
			TextView text = new TextView(mView.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			text.setBackgroundColor(0xFFFFFFFF);
			text.setPadding(16, 16, 16, 16);
			view = text;
		}
		mInfoMarker = view == null ? null : marker;
		mInfoView = view;
		invalidate();
	}

	public void hideInfoWindow() {
		mInfoMarker = null;
		mInfoView = null;
		invalidate();
	}

	/** The marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return mInfoMarker;
	}

	/** The shown info window's view, or null. */
	public View getInfoWindowView() {
		return mInfoView;
	}

	/** Live lists of what the map holds. */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public List<Polygon> getPolygons() {
		return mPolygons;
	}

	/** A user's tap on the marker: the marker-click listener, and unless it returns true, the camera centres on it and its info window shows. */
	public void clickMarker(Marker marker) {
		if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker))
			return;
		animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
		marker.showInfoWindow();
	}

	/** A user's tap on the shown info window. */
	public void clickInfoWindow() {
		Marker marker = mInfoMarker;
		if (marker != null && mInfoWindowClickListener != null)
			mInfoWindowClickListener.onInfoWindowClick(marker);
	}

	/** A user's long press on the map at the given point. */
	public void longClick(LatLng point) {
		if (mMapLongClickListener != null)
			mMapLongClickListener.onMapLongClick(point);
	}
}
