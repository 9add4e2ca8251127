/*
 * Pairs a Marker with an InfoMarker in two public, mutable fields.
 */
package com.syrinex.cluster;

import com.google.android.gms.maps.model.Marker;

public class MarkersCompare {
    public Marker marker;
    public InfoMarker item;

    public MarkersCompare(Marker m, InfoMarker i) {
        this.marker = m;
        this.item = i;
    }
}
