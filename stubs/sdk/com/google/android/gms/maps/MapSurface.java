// Stand-in for the Google Maps view: a plain view drawing the GoogleMap stand-in's polygons, polylines, markers and info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

final class MapSurface extends FrameLayout {
	private final GoogleMap mMap;

	MapSurface(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		map.mView = this;
		setWillNotDraw(false);
		View controls = new View(context);
		controls.setId(1);
		addView(controls, new FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mMap.loaded();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat background colour is painted under the shapes, while the real map view draws
		// map tiles.
		canvas.drawColor(0xFFEAE6DF);
		Projection projection = mMap.getProjection();
		for (Polygon p : copy(mMap.getPolygons()))
			p.draw(canvas, projection);
		for (Polyline p : copy(mMap.getPolylines()))
			p.draw(canvas, projection);
		Marker info = mMap.mInfoMarker;
		View infoView = mMap.mInfoView;
		Rect anchor = null;
		for (Marker m : copy(mMap.getMarkers())) {
			Rect r = m.draw(canvas, projection, getContext());
			if (m == info)
				anchor = r;
		}
		if (anchor != null && infoView != null) {
			infoView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			infoView.layout(0, 0, infoView.getMeasuredWidth(), infoView.getMeasuredHeight());
			canvas.save();
			canvas.translate(anchor.centerX() - infoView.getWidth() / 2f, anchor.top - infoView.getHeight());
			infoView.draw(canvas);
			canvas.restore();
		}
	}

	private static <T> List<T> copy(List<T> list) {
		synchronized (list) {
			return new ArrayList<T>(list);
		}
	}
}
