// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Lacks the getters and draggable, rotation and alpha options of Maps.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;
	String title, snippet;
	boolean visible = true;

	public MarkerOptions position(LatLng latlng) {
		position = latlng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
