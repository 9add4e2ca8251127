/*
 * Holds shared constants and helpers: time spans in milliseconds, display names read from string
 * resources into static fields, and intents that open a web page or the dialer. The constructor
 * fills the names, so they stay null until a DataStatic has been created with a Context. Each
 * later construction overwrites them for all callers.
 */
package com.syrinex.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syrinex.R;

public class DataStatic {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    public static final long HOURS = 60 * 60 * 1000;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; the int product fits below 2^31 before it is
     * widened to long.
     */
    public static final long MILLIS = 24 * 3600 * 1000;
    public static String Car2Go;
    public static String Enjoy;
    public static String Twist;
    public static String Evai;
    public static String EQSharing;
    public static String Sharengo;
    public static String Guidami;
    public static String GiraciCarsharing;
    public static String Bikemi;
    public static String RomaCarsharing;
    public static String RomaBikesharing;
    public static String TorinoCar;
    public static String TorinoBike;
    public static String DriveNow;
    public static String Zego;
    public static String Uber;
    public static String AppTaxi;
    /**
     * Read only by setNames, which runs once per construction.
     */
    private final Context c;

    public DataStatic(Context c){
        this.c = c;
        setNames();
    }

    private void setNames(){
        Car2Go = c.getResources().getString(R.string.car2go_name);
        Enjoy = c.getResources().getString(R.string.eni_name);
        Twist = c.getResources().getString(R.string.twist_name);
        Evai = c.getResources().getString(R.string.e_vai_name);
        EQSharing = c.getResources().getString(R.string.eq_sharing_name);
        Sharengo = c.getResources().getString(R.string.sharengo_name);
        Guidami = c.getResources().getString(R.string.guidami_name);
        Bikemi = c.getResources().getString(R.string.bikemi_name);
        RomaCarsharing = c.getResources().getString(R.string.roma_sharing_name);
        RomaBikesharing = c.getResources().getString(R.string.roma_bike_sharing_name);
        GiraciCarsharing = c.getResources().getString(R.string.giraci_name);
        TorinoCar = c.getResources().getString(R.string.torino_car);
        TorinoBike = c.getResources().getString(R.string.torino_bike);
        DriveNow = c.getResources().getString(R.string.drivenow_name);
        Zego = c.getResources().getString(R.string.zego_name);
        Uber = c.getResources().getString(R.string.uber_name);
        AppTaxi = c.getResources().getString(R.string.apptaxi_name);
    }

    /**
     * No new-task flag is set, so mContext needs to be an Activity; Uri.parse does not validate
     * the text.
     */
    public static void openWebURL(Context mContext, String inURL) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
        mContext.startActivity(browse);

    }

    public static void call(Context mContext, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user; for example, "123" becomes "tel:123".
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        mContext.startActivity(callIntent);
    }
}
