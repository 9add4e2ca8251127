// Stand-in for Google Maps' Polyline: kept and drawn by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final GoogleMap mMap;
	private final List<LatLng> mPoints;
	private final float mWidth;
	private final int mColor;

	public Polyline(GoogleMap map, PolylineOptions options) {
		mMap = map;
		mPoints = new ArrayList<LatLng>(options.points);
		mWidth = options.width;
		mColor = options.color;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public void remove() {
		mMap.getPolylines().remove(this);
	}

	public void draw(Canvas canvas, Projection projection) {
		Path path = projection.toScreenPath(mPoints);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// Joins are rounded here; real polylines default to mitered joints.
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(mWidth);
		paint.setColor(mColor);
		canvas.drawPath(path, paint);
	}
}
