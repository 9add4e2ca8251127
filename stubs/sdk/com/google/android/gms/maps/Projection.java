// Stand-in for Google Maps' Projection: Web-Mercator between LatLng and screen pixels for one camera.
package com.google.android.gms.maps;

import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;

public final class Projection {
	private final double mX, mY, mScale, mCx, mCy;
	private final int mWidth;

	Projection(CameraPosition camera, int width, int height, float density, int[] padding) {
		mX = x(camera.target);
		mY = y(camera.target);
		mScale = 256 * density * Math.pow(2, camera.zoom);
		mCx = padding[0] + (width - padding[0] - padding[2]) / 2.0;
		mCy = padding[1] + (height - padding[1] - padding[3]) / 2.0;
		mWidth = width;
	}

	static double x(LatLng l) {
		return (l.longitude + 180) / 360;
	}

	static double y(LatLng l) {
		double s = Math.sin(Math.toRadians(l.latitude));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(mCx + (x(location) - mX) * mScale), (int) Math.round(mCy + (y(location) - mY) * mScale));
	}

	/** The points joined on screen, for the stand-in's lines and polygons. */
	public Path toScreenPath(List<LatLng> points) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			Point p = toScreenLocation(points.get(i));
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		return path;
	}

	public LatLng fromScreenLocation(Point point) {
		return latLng(mX + (point.x - mCx) / mScale, mY + (point.y - mCy) / mScale);
	}

	/**
	 * Only the two top corners are set here, whereas the real VisibleRegion also carries the near
	 * corners and latLngBounds.
	 */
	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(mWidth, 0)));
	}
}
