/*
 * Mutable static fields read and written directly by other classes, with no synchronisation. Each
 * starts at its Java default: null, false or 0.
 */
package com.syrinex.constans;

import android.content.Context;
import android.view.View;

import com.syrinex.database.DbMarkerStatic;
import com.syrinex.helpersJSON.Points;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * State shared by the map screen, its helpers and the booking screens.
 */
public class StaticVar {
    public static int SELECTED_CITY;
    public static CameraPosition mCameraPosition;
    public static LatLng mMyPosition;
    public static Marker mMyPositionMarker;
    /** The live MainActivity; it must be an Activity. */
    public static Context sContext;
    public static View sCostAndTimeLayout;
    public static Marker sDestinyMarker;
    public static Points sSelectedPoint;
    public static DbMarkerStatic sStaticSelectedPoint;
    public static boolean isDrawRunning;

    /**
     * AsyncCheckBookingTwist in TwistConnect sets and clears this together with
     * bookedCarPlatesTwist.
     */
    public static boolean isCarBooking;
    public static boolean isTimer;
    public static long endTime;
    public static boolean timerEnjoyMode;
    public static boolean isCarCancelled, isCarDone;
    /**
     * One plate per provider; TwistConnect treats a null Twist plate as no known booking.
     */
    public static String bookedCarPlatesCar2go, bookedCarPlatesEnjoy, bookedCarPlatesTwist;
}
