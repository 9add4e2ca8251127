// Stand-in for Google Maps' Polygon: kept and drawn by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed at construction, lacking Maps' setters and remove(); draw fills, then strokes, the closed
 * outline.
 */
public final class Polygon {
	private final List<LatLng> mPoints;
	private final float mStrokeWidth;
	private final int mStrokeColor, mFillColor;

	public Polygon(PolygonOptions options) {
		mPoints = new ArrayList<LatLng>(options.points);
		mStrokeWidth = options.strokeWidth;
		mStrokeColor = options.strokeColor;
		mFillColor = options.fillColor;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public void draw(Canvas canvas, Projection projection) {
		Path path = projection.toScreenPath(mPoints);
		path.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mFillColor);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mStrokeWidth);
		paint.setColor(mStrokeColor);
		canvas.drawPath(path, paint);
	}
}
