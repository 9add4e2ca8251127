/*
 * Returns the device's last known location, taking GPS over the network provider, or null when
 * neither has one.
 */
package com.syrinex.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
    static String TAG = "LOCATION";


    public static Location getBestLocation(Context context) {
        Location gpslocation = getLocationByProvider(context, LocationManager.GPS_PROVIDER);
        Location networkLocation = getLocationByProvider(context, LocationManager.NETWORK_PROVIDER);

        // GPS is preferred; the network location is the fallback
        if (gpslocation == null) {
            if (networkLocation != null)
                return networkLocation;
            else
                return null;
        }
        else
            return gpslocation;
    }

    /**
     * Reads only the cached last fix of an enabled provider and requests no new one; a disabled
     * provider, or an IllegalArgumentException thrown for an unknown provider name, gives null.
     */
    private static Location getLocationByProvider(Context context, String provider) {
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
        }
        return location;
    }
}
