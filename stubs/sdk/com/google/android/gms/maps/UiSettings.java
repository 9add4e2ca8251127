// Stand-in for Google Maps' UiSettings: keeps the flags it is given.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mRotateGestures = true, mMapToolbar = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGestures = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mMapToolbar = enabled;
	}
}
