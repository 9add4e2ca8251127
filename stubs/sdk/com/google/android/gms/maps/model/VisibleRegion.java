// Stand-in for Google Maps' VisibleRegion: the top corners of the visible map.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLng farLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng farLeft, LatLng farRight) {
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
