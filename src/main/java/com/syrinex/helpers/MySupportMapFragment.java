package com.syrinex.helpers;

import com.google.android.gms.maps.MapFragment;

/**
 * Map fragment of the radar screen (a framework fragment, found through getFragmentManager()).
 */
public class MySupportMapFragment extends MapFragment {
}
