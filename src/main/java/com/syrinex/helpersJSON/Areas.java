package com.syrinex.helpersJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A provider's home area: {"providerID": int, "points": [{"geoLat": .., "geoLng": ..}, ...]}.
 */
public class Areas implements Serializable {

    private int providerID;

    private Points[] points;

    public int getProviderID() {
        return providerID;
    }

    /**
     * The polygon's vertices in array order.
     */
    public List<Points> getListPoints() {
        List<Points> listPoints = new ArrayList<Points>();

        for (int i = 0; i < points.length; i++) {
            listPoints.add(points[i]);
        }

        return listPoints;
    }
}
