// Stand-in for Google Maps' Marker: kept by the GoogleMap stand-in, which draws it and shows its info window.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

public final class Marker {
	private final GoogleMap mMap;
	private volatile LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private float mAnchorU, mAnchorV;
	private String mTitle, mSnippet;
	private boolean mVisible;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mIcon = options.icon;
		mAnchorU = options.anchorU;
		mAnchorV = options.anchorV;
		mTitle = options.title;
		mSnippet = options.snippet;
		mVisible = options.visible;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng latlng) {
		mPosition = latlng;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void setAnchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown())
			mMap.hideInfoWindow();
	}

	public boolean isInfoWindowShown() {
		return mMap.getInfoWindowMarker() == this;
	}

	public void remove() {
		hideInfoWindow();
		mMap.getMarkers().remove(this);
	}

	/** Draws the icon (a dot without one) at the projected position; returns its bounds, or null when hidden. */
	public Rect draw(Canvas canvas, Projection projection, Context context) {
		if (!mVisible)
			return null;
		Point p = projection.toScreenLocation(mPosition);
		Drawable d = mIcon == null ? null : mIcon.bitmap != null
				? new BitmapDrawable(context.getResources(), mIcon.bitmap) : context.getResources().getDrawable(mIcon.resId, null);
		int dot = (int) (16 * context.getResources().getDisplayMetrics().density);
		int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : dot;
		int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : dot;
		int left = p.x - Math.round(w * mAnchorU), top = p.y - Math.round(h * mAnchorV);
		Rect r = new Rect(left, top, left + w, top + h);
		// Without an icon the stub paints a plain red dot where the real map shows its default
		// pin.
		if (d == null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFE53935);
			canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), w / 2f, paint);
		} else {
			d.setBounds(r);
			d.draw(canvas);
		}
		return r;
	}
}
