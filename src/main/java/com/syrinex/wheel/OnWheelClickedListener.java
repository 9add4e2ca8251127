package com.syrinex.wheel;

/**
 * Told when a visible item of the wheel is tapped.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
