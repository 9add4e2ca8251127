/*
 * Wraps the Maps API MapFragment so the view built in onCreateView is kept in the public mapView
 * field, which other code can read directly and which getView returns.
 */
package com.syrinex.helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

public class MyMapFragment extends MapFragment {
	  public View mapView;
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    mapView = super.onCreateView(inflater, container, savedInstanceState);
	    View zoomControls = mapView.findViewById(0x1);
	    if (zoomControls != null) {
	      ViewGroup.MarginLayoutParams zoomParams = (ViewGroup.MarginLayoutParams) zoomControls.getLayoutParams();
	      int[] location = new int[2];
	      zoomControls.getLocationOnScreen(location);
	    }
	    return mapView;
	  }
	  
	  /**
	   * Returns the stored field, so it is null until onCreateView has run.
	   */
	  @Override
	  public View getView() {
	    return mapView;
	  }
	}
